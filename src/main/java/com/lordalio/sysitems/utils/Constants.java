package com.lordalio.sysitems.utils;

/**
 * Constants and enums shared by the system items and the web layer.
 */
public class Constants {

	/** What an asset is: a readable asset (readings are stored for it) or a data collector. */
	public enum AssetItemType {
		READABLE, DATAREADER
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
