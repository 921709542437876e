package com.lordalio.sysitems.measurement;

import org.json.simple.JSONObject;

/**
 * A unit of a magnitude, with its conversion to the magnitude's base unit: v * factor + offset, or for a
 * logarithmic unit factor * logBase ^ (v / logScale) + offset (see table unit in customer.sql).
 */
public class Unit {

	private final JSONObject row;

	public Unit(JSONObject row) {
		this.row = row;
	}

	public String getName() {
		return (String) row.get("name");
	}

	public int getMagnitudeId() {
		return ((Number) row.get("magnitudeId")).intValue();
	}

	/** The value v of this unit in the target unit (of the same magnitude). */
	public double convert(double v, Unit target) {
		double base = logBase() == null ? v * factor() + offset() : factor() * Math.pow(logBase(), v / logScale()) + offset();
		base = (base - target.offset()) / target.factor();
		return target.logBase() == null ? base : target.logScale() * Math.log(base) / Math.log(target.logBase());
	}

	private double factor() {
		return ((Number) row.get("conversionFactor")).doubleValue();
	}

	private double offset() {
		return ((Number) row.get("conversionOffset")).doubleValue();
	}

	private Double logBase() {
		return row.get("conversionLogBase") == null ? null : ((Number) row.get("conversionLogBase")).doubleValue();
	}

	private double logScale() {
		return ((Number) row.get("conversionLogScale")).doubleValue();
	}
}
