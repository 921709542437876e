package com.lordalio.sysitems.user;

import org.json.simple.JSONObject;

/**
 * A workspace a user saved for a node of the navigation tree: a named layout holding widgets.
 */
public class UserWorkspace {

	private final JSONObject row;

	public UserWorkspace(JSONObject row) {
		this.row = row;
	}

	public int getId() {
		return ((Number) row.get("id")).intValue();
	}
}
