package com.lordalio.sysitems.asset.pointofmeasure;

import org.json.simple.JSONObject;

/**
 * A dynamic point of a point of measure: waveforms and spectra, with their parameters.
 */
public class PointOfMeasureDynamic {

	private final JSONObject row;

	public PointOfMeasureDynamic(JSONObject row) {
		this.row = row;
	}

	/** The id of the point of measure it belongs to. */
	public int getPointOfMeasure() {
		return ((Number) row.get("pointOfMeasureId")).intValue();
	}

	public JSONObject toJson() {
		return row;
	}
}
