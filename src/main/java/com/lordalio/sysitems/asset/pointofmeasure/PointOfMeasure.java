package com.lordalio.sysitems.asset.pointofmeasure;

import org.json.simple.JSONObject;

/**
 * A point of measure of a readable asset: where its sensor sits. It holds static points and
 * dynamic points.
 */
public class PointOfMeasure {

	private final JSONObject row;

	public PointOfMeasure(JSONObject row) {
		this.row = row;
	}

	/** The id of the readable asset (asset_readable) the point belongs to. */
	public int getAssetReadable() {
		return ((Number) row.get("assetReadableId")).intValue();
	}

	public JSONObject toJson() {
		return row;
	}
}
