package com.lordalio.sysitems.customer.data;

import com.lordalio.sys.data.db.CustomerDBManager;

import java.sql.SQLException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The plants of one customer, in the customer's database.
 */
public class PlantManager {

	private final CustomerDBManager db;

	public PlantManager(CustomerDBManager db) {
		this.db = db;
	}

	public JSONArray listAllJson() {
		try {
			return db.queryList("SELECT * FROM plant ORDER BY name");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores a new plant and gives it. */
	public JSONObject insert(String name, String address, String country, String tagId, boolean active, int createdBy,
			long createdDate) throws SQLException {
		return get(db.insert("INSERT INTO plant (name, address, country, tag_id, active, created_by, created_date)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?)", name, address, country, tagId, active, createdBy, createdDate));
	}

	/** Stores the plant's new fields and gives it; null when there is no such plant. */
	public JSONObject update(int id, String name, String address, String country, String tagId, boolean active,
			Integer updatedBy, Long updatedDate) throws SQLException {
		db.update("UPDATE plant SET name = ?, address = ?, country = ?, tag_id = ?, active = ?, updated_by = ?,"
				+ " updated_date = ? WHERE id = ?", name, address, country, tagId, active, updatedBy, updatedDate, id);
		return get(id);
	}

	/** Removes the plant: "Ok", or the message key of why it cannot go (or "error.default": no such plant). */
	public String remove(int id) throws SQLException {
		if (db.queryObject("SELECT id FROM location WHERE plant_id = ?", id) != null) {
			return "error.plant.haslocations";
		}
		return db.update("DELETE FROM plant WHERE id = ?", id) > 0 ? "Ok" : "error.default";
	}

	private JSONObject get(int id) throws SQLException {
		return db.queryObject("SELECT * FROM plant WHERE id = ?", id);
	}
}
