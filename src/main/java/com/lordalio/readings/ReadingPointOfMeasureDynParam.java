package com.lordalio.readings;

/**
 * The value of a parameter of a dynamic point in one reading of its asset.
 */
public class ReadingPointOfMeasureDynParam extends ReadingValue {

	public ReadingPointOfMeasureDynParam(long measureDatetime, double val) {
		super(measureDatetime, val);
	}
}
