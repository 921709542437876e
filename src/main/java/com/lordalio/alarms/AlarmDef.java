package com.lordalio.alarms;

import org.json.simple.JSONObject;

/**
 * An alarm definition of a static point or of a dynamic parameter, as its row in alarm_def. It
 * applies to the readings from its use start on. ABSOLUTE: a value reaching the warning, alert or
 * danger value is at that level; SAFE: a value out of the min-max band is at danger level. A
 * level value of 0 is a level not set. Among definitions of several types that a reading passes,
 * the one of lowest priority number counts (then the highest level).
 */
public class AlarmDef {

	public enum TypeAlarmDefinition {
		ABSOLUTE, RELATIVE, SAFE
	}

	private static final int WARNING = 1;
	private static final int ALERT = 2;
	private static final int DANGER = 3;

	protected final JSONObject row;

	public AlarmDef(JSONObject row) {
		this.row = row;
	}

	public int getId() {
		return ((Number) row.get("id")).intValue();
	}

	/** The epoch millis from which it applies; Long.MIN_VALUE when it applies to every reading. */
	public long getUseStart() {
		return row.get("useStart") == null ? Long.MIN_VALUE : ((Number) row.get("useStart")).longValue();
	}

	public int getPriority() {
		return row.get("priority") == null ? 0 : ((Number) row.get("priority")).intValue();
	}

	/** The alarm level of the value (0 when none). */
	public int getLevel(double value) {
		if (TypeAlarmDefinition.SAFE.name().equals(row.get("typeAlarmDefinition"))) {
			return value < val("minVal") || value > val("maxVal") ? DANGER : 0;
		}
		return level(reached(value, val("warningVal")), reached(value, val("alertVal")), reached(value, val("dangerVal")));
	}

	protected double val(String key) {
		return row.get(key) == null ? 0 : ((Number) row.get(key)).doubleValue();
	}

	private static boolean reached(double value, double levelValue) {
		return levelValue != 0 && value >= levelValue;
	}

	/** The highest of the levels passed. */
	protected static int level(boolean warning, boolean alert, boolean danger) {
		return danger ? DANGER : alert ? ALERT : warning ? WARNING : 0;
	}
}
