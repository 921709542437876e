package com.lordalio.readings;

/**
 * The value of a static point in one reading of its asset.
 */
public class ReadingPointOfMeasureStatic {

	private final long measureDatetime;
	private final double val;

	public ReadingPointOfMeasureStatic(long measureDatetime, double val) {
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
