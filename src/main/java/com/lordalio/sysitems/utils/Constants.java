package com.lordalio.sysitems.utils;

/**
 * Constants and enums shared by the system items and the web layer.
 */
public class Constants {

	/** What an asset is: a readable asset (readings are stored for it) or a data collector. */
	public enum AssetItemType {
		READABLE, DATAREADER
	}

	/** The kind of a node of the tree, its typenode. */
	public enum TypeTreeNode {
		LOCATION, ASSETREADABLE
	}

}
