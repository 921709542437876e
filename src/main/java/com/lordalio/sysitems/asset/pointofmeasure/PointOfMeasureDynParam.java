package com.lordalio.sysitems.asset.pointofmeasure;

import com.lordalio.alarms.AlarmDef;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A parameter of a dynamic point (a value computed from its waveform), with its active alarm definitions
 * of each type.
 */
public class PointOfMeasureDynParam extends AlarmedPoint {

	public PointOfMeasureDynParam(JSONObject row, List<AlarmDef> absolute, List<AlarmDef> relative, List<AlarmDef> safe) {
		super(row, absolute, relative, safe);
	}

	/** The id of the dynamic point it belongs to. */
	public int getPointOfMeasureDynamic() {
		return ((Number) row.get("pointOfMeasureDynamicId")).intValue();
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
}
