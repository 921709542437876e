/*
 * Loads a customer's languages and user-management groups once, when built, and keeps them for
 * reads from memory. A failed query aborts construction with SQLException, so no half-filled
 * container exists.
 */
package com.lordalio.sysitems.customer.data;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sysitems.customer.Language;
import com.lordalio.user.management.Group;
import com.lordalio.user.management.UserManagementManager;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The reference maps of one customer that callers read from memory.
 */
public class CustomerDataContainer {

	/**
	 * A LinkedHashMap keeps the query's order, by language name, when the map is iterated; the
	 * keys are language codes.
	 */
	private final Map<String, Language> languageMap = new LinkedHashMap<String, Language>();
	private final Map<Integer, Group> userManagementGroupMap;

	public CustomerDataContainer(CustomerDBManager db) throws SQLException {
		for (Object o : db.queryList("SELECT code, name FROM languages ORDER BY name")) {
			JSONObject row = (JSONObject) o;
			languageMap.put((String) row.get("code"), new Language((String) row.get("name")));
		}
		// loadGroups is given the same database manager as the languages query.
		userManagementGroupMap = new UserManagementManager().loadGroups(db);
	}

	public Map<String, Language> getLanguageMap() {
		return languageMap;
	}

	public Map<Integer, Group> getUserManagementGroupMap() {
		return userManagementGroupMap;
	}
}
