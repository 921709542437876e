package com.lordalio.sysitems.asset.pointofmeasure;

import com.lordalio.alarms.AlarmDef;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * What a static point and a dynamic parameter share: their row, unit, magnitude and active alarm
 * definitions of each type.
 */
abstract class AlarmedPoint {

	protected final JSONObject row;
	protected final List<AlarmDef> absolute;
	protected final List<AlarmDef> relative;
	protected final List<AlarmDef> safe;

	AlarmedPoint(JSONObject row, List<AlarmDef> absolute, List<AlarmDef> relative, List<AlarmDef> safe) {
		this.row = row;
		this.absolute = absolute;
		this.relative = relative;
		this.safe = safe;
	}

	public int getId() {
		return ((Number) row.get("id")).intValue();
	}

	/** The unit id. */
	public int getUnit() {
		return row.get("unit") == null ? 0 : ((Number) row.get("unit")).intValue();
	}

	/** The magnitude id. */
	public int getMagnitude() {
		return row.get("magnitude") == null ? 0 : ((Number) row.get("magnitude")).intValue();
	}

	public JSONObject toJson() {
		return row;
	}
}
