package com.lordalio.alarms;

import org.json.simple.JSONObject;

/**
 * A relative alarm definition: a value at or above the base plus a level's increase, or at or
 * below the base minus its decrease, is at that level (an increase or decrease of 0 is not set).
 * The base is the manual value, or the value of the reference reading, by TypeAlarmRelative.
 */
public class AlarmDefRelative extends AlarmDef {

	public enum TypeAlarmRelative {
		MANUAL(1), REFERENCE(2);

		private final int id;

		TypeAlarmRelative(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/** The type of the id, or null. */
		public static TypeAlarmRelative getTypeById(int id) {
			for (TypeAlarmRelative type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			return null;
		}
	}

	private final Double base;

	/** base: the value compared against, null when there is none (no reference reading). */
	public AlarmDefRelative(JSONObject row, Double base) {
		super(row);
		this.base = base;
	}

	@Override
	public int getLevel(double value) {
		if (base == null) {
			return 0;
		}
		return level(passed(value, "incWarning", "decWarning"), passed(value, "incAlert", "decAlert"), passed(value, "incDanger", "decDanger"));
	}

	private boolean passed(double value, String inc, String dec) {
		return val(inc) != 0 && value >= base + val(inc) || val(dec) != 0 && value <= base - val(dec);
	}
}
