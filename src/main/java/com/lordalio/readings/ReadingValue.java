package com.lordalio.readings;

/**
 * One value read at a time, as static points and dynamic parameters store them.
 */
abstract class ReadingValue {

	private final long measureDatetime;
	private final double val;

	ReadingValue(long measureDatetime, double val) {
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
