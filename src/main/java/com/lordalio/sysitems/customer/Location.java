package com.lordalio.sysitems.customer;

import org.json.simple.JSONObject;

/**
 * A location of a plant, as the customer database keeps it.
 */
public class Location {

	private final int id;

	public Location(JSONObject row) {
		id = ((Number) row.get("id")).intValue();
	}

	public int getId() {
		return id;
	}
}
