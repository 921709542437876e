package com.lordalio.sysitems.utils;

/**
 * Constants and enums shared by the system items and the web layer.
 */
public class Constants {

	/** What an asset is: a readable asset (readings are stored for it) or a data collector. */
	public enum AssetItemType {
		READABLE, DATAREADER
	}

	/** The span of time back from now that a trend shows (ALL: every reading); unknown ids give ALL. */
	public enum TrendInterval {
		ALL(0, 0), LAST_WEEK(1, 7), LAST_MONTH(2, 31), LAST_QUARTER(3, 92), LAST_HALF_YEAR(4, 183), LAST_YEAR(5, 366);

		private final int id;
		private final int days;

		TrendInterval(int id, int days) {
			this.id = id;
			this.days = days;
		}

		public static TrendInterval getTrendIntervalById(int id) {
			for (TrendInterval interval : values()) {
				if (interval.id == id) {
					return interval;
				}
			}
			return ALL;
		}

		/** The epoch millis the span starts at, or null for ALL. */
		public Long getStartDate() {
			return days == 0 ? null : System.currentTimeMillis() - days * 86400000L;
		}
	}

}
