/*
 * Holds one asset category's database id, fixed at construction, and its editable name, and
 * renders both as a JSON object under the keys id and name.
 */
package com.lordalio.sysitems.asset;

import org.json.simple.JSONObject;

/**
 * A category of asset classes.
 */
public class AssetCategory {

	private final int id;
	private String name;

	public AssetCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("name", name);
		return obj;
	}
}
