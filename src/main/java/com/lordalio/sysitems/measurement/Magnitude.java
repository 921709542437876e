package com.lordalio.sysitems.measurement;

import org.json.simple.JSONObject;

/**
 * A physical magnitude (acceleration, velocity, temperature...) whose units convert into each other.
 */
public class Magnitude {

	private final JSONObject row;

	public Magnitude(JSONObject row) {
		this.row = row;
	}

	public String getName() {
		return (String) row.get("name");
	}
}
