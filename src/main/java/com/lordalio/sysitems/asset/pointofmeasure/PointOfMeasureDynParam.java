package com.lordalio.sysitems.asset.pointofmeasure;

import com.lordalio.alarms.AlarmDef;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A parameter of a dynamic point (a value computed from its waveform), with its active alarm definitions
 * of each type.
 */
public class PointOfMeasureDynParam {

	private final JSONObject row;
	private final List<AlarmDef> absolute;
	private final List<AlarmDef> relative;
	private final List<AlarmDef> safe;

	public PointOfMeasureDynParam(JSONObject row, List<AlarmDef> absolute, List<AlarmDef> relative, List<AlarmDef> safe) {
		this.row = row;
		this.absolute = absolute;
		this.relative = relative;
		this.safe = safe;
	}

	public int getId() {
		return ((Number) row.get("id")).intValue();
	}

	/** The id of the dynamic point it belongs to. */
	public int getPointOfMeasureDynamic() {
		return ((Number) row.get("pointOfMeasureDynamicId")).intValue();
	}

	/** The unit id. */
	public int getUnit() {
		return row.get("unit") == null ? 0 : ((Number) row.get("unit")).intValue();
	}

	/** The magnitude id. */
	public int getMagnitude() {
		return row.get("magnitude") == null ? 0 : ((Number) row.get("magnitude")).intValue();
	}

	public List<AlarmDef> getAlarmDefAbsoluteDynParamList() {
		return absolute;
	}

	public List<AlarmDef> getAlarmDefRelativeDynParamList() {
		return relative;
	}

	public List<AlarmDef> getAlarmDefSafeDynParamList() {
		return safe;
	}

	public JSONObject toJson() {
		return row;
	}
}
