package com.lordalio.readings;

/**
 * The value of a parameter of a dynamic point in one reading of its asset.
 */
public class ReadingPointOfMeasureDynParam {

	private final long measureDatetime;
	private final double val;

	public ReadingPointOfMeasureDynParam(long measureDatetime, double val) {
		this.measureDatetime = measureDatetime;
		this.val = val;
	}

	/** The epoch millis of the reading. */
	public long getMeasureDatetime() {
		return measureDatetime;
	}

	public double getValToDouble() {
		return val;
	}
}
