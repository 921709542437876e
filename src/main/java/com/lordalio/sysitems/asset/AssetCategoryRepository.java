/*
 * Reads and writes rows of the asset_category table through one customer's database manager and
 * turns them into AssetCategory objects. An unknown id on fetch or remove is reported as
 * InvalidArgumentException with the message key error.default, not as null or false.
 */
package com.lordalio.sysitems.asset;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.data.db.CustomerDBManager;

import java.sql.SQLException;

import org.json.simple.JSONObject;

/**
 * The asset categories of one customer database.
 */
public class AssetCategoryRepository {

	private final CustomerDBManager db;

	public AssetCategoryRepository(CustomerDBManager db) {
		this.db = db;
	}

	public AssetCategory create(String name) throws SQLException {
		// The id that the insert gives becomes the category's id; the name is not read back.
		return new AssetCategory(db.insert("INSERT INTO asset_category (name) VALUES (?)", name), name);
	}

	/** The category of that id; an unknown id is a wrong argument. */
	public AssetCategory fetch(int id) throws SQLException, InvalidArgumentException {
		JSONObject row = db.queryObject("SELECT name FROM asset_category WHERE id = ?", id);
		if (row == null) {
			throw new InvalidArgumentException("No asset category " + id, "error.default");
		}
		return new AssetCategory(id, (String) row.get("name"));
	}

	public void save(AssetCategory category) throws SQLException {
		db.update("UPDATE asset_category SET name = ? WHERE id = ?", category.getName(), category.getId());
	}

	public void remove(int id) throws SQLException, InvalidArgumentException {
		// An update count of 0 means no row had the id, so nothing was deleted.
		if (db.update("DELETE FROM asset_category WHERE id = ?", id) == 0) {
			throw new InvalidArgumentException("No asset category " + id, "error.default");
		}
	}
}
