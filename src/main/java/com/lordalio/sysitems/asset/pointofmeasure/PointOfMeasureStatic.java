package com.lordalio.sysitems.asset.pointofmeasure;

import com.lordalio.alarms.AlarmDef;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A static point of a point of measure: one value a reading, with its active alarm definitions
 * of each type.
 */
public class PointOfMeasureStatic {

	private final JSONObject row;
	private final List<AlarmDef> absolute;
	private final List<AlarmDef> relative;
	private final List<AlarmDef> safe;

	public PointOfMeasureStatic(JSONObject row, List<AlarmDef> absolute, List<AlarmDef> relative, List<AlarmDef> safe) {
		this.row = row;
		this.absolute = absolute;
		this.relative = relative;
		this.safe = safe;
	}

	public int getId() {
		return ((Number) row.get("id")).intValue();
	}

	/** The id of the point of measure it belongs to. */
	public int getPointOfMeasure() {
		return ((Number) row.get("pointOfMeasureId")).intValue();
	}

	/** The unit id. */
	public int getUnit() {
		return row.get("unit") == null ? 0 : ((Number) row.get("unit")).intValue();
	}

	/** The magnitude id. */
	public int getMagnitude() {
		return row.get("magnitude") == null ? 0 : ((Number) row.get("magnitude")).intValue();
	}

	public List<AlarmDef> getAlarmDefAbsoluteStaticPointList() {
		return absolute;
	}

	public List<AlarmDef> getAlarmDefRelativeStaticPointList() {
		return relative;
	}

	public List<AlarmDef> getAlarmDefSafeStaticPointList() {
		return safe;
	}

	public JSONObject toJson() {
		return row;
	}
}
