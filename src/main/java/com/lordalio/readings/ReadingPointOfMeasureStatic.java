package com.lordalio.readings;

/**
 * The value of a static point in one reading of its asset.
 */
public class ReadingPointOfMeasureStatic extends ReadingValue {

	public ReadingPointOfMeasureStatic(long measureDatetime, double val) {
		super(measureDatetime, val);
	}
}
