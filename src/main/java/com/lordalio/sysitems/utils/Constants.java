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

	/** The kinds of node of the navigation tree; a node's typenode is its name. */
	public enum TypeTreeNode {
		PLANT, LOCATION, ASSETREADABLE, POINTOFMEASURE, STATICPOINTOFMEASURE, DYNPOINTOFMEASURE, PARAMDYNPOINTOFMEASURE, READINGASSET, SURVEY;

		/** The kind named by the string (any case), or null. */
		public static TypeTreeNode getTypeByStr(String str) {
			for (TypeTreeNode type : values()) {
				if (type.name().equalsIgnoreCase(str)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The kinds of widget a workspace shows, each served by its widget servlet. */
	public enum TypeWidget {
		TREE, ALARM, ASSETEVENT, AUDIO, PARAMMATRIX, REFERENCE, SPECTRUM, TIMELINE, TREND, WAVEFORM
	}

}
