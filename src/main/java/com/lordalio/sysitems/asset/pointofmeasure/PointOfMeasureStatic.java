package com.lordalio.sysitems.asset.pointofmeasure;

import com.lordalio.alarms.AlarmDef;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A static point of a point of measure: one value a reading, with its active alarm definitions
 * of each type.
 */
public class PointOfMeasureStatic extends AlarmedPoint {

	public PointOfMeasureStatic(JSONObject row, List<AlarmDef> absolute, List<AlarmDef> relative, List<AlarmDef> safe) {
		super(row, absolute, relative, safe);
	}

	/** The id of the point of measure it belongs to. */
	public int getPointOfMeasure() {
		return ((Number) row.get("pointOfMeasureId")).intValue();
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
}
