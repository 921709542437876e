/*
 * Copies a user's row from the customer database into fields; afterwards only the language can be
 * changed.
 */
package com.lordalio.sysitems.customer;

import org.json.simple.JSONObject;

/**
 * A user as the customer database keeps it.
 */
public class User {

	private final int id;
	private String timeZone;
	private String language;
	private Integer groupId;
	private String searches;

	public User(JSONObject row) {
		id = ((Number) row.get("id")).intValue();
		timeZone = (String) row.get("timeZone");
		language = (String) row.get("language");
		// A row without a group keeps groupId null; casting null to Number and calling intValue
		// would throw a NullPointerException.
		groupId = row.get("groupId") == null ? null : ((Number) row.get("groupId")).intValue();
		searches = (String) row.get("searches");
	}

	public int getId() {
		return id;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getSearches() {
		return searches;
	}
}
