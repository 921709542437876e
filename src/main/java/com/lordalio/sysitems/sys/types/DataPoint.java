package com.lordalio.sysitems.sys.types;

/**
 * A point of a chart: time or frequency on x, amplitude on y.
 */
public class DataPoint {

	private final double x;
	private final double y;

	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
