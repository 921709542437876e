package com.lordalio.sysitems.customer.data;

import com.lordalio.readings.ReadingAsset;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.Location;
import com.lordalio.sysitems.customer.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The data of one customer, read from and written to the customer's own database.
 */
public class CustomerDataManager {

	private final Customer customer;
	private final CustomerDBManager db;
	private final CustomerDataContainer customerDataContainer;

	public CustomerDataManager(Customer customer) {
		this.customer = customer;
		try {
			db = LaunchProcess.getDataManagerMaster().openCustomerDatabase(customer);
			customerDataContainer = new CustomerDataContainer(db);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open the database of customer " + customer.getCustomerId(), e);
		}
	}

	public Customer getCustomer() {
		return customer;
	}

	public CustomerDBManager getCustomerDBManager() {
		return db;
	}

	public CustomerDataContainer getCustomerDataContainer() {
		return customerDataContainer;
	}

	// Users

	public User getUserById(int id) {
		try {
			JSONObject row = db.queryObject("SELECT * FROM users WHERE id = ?", id);
			return row == null ? null : new User(row);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores the user's profile; the session's user follows when it is the same user. */
	public void updateUser(AppUser appUser, User user) throws SQLException, NamingException {
		db.update("UPDATE users SET language = ?, time_zone = ? WHERE id = ?", user.getLanguage(), user.getTimeZone(), user.getId());
		if (appUser.getCustomerUserId() == user.getId()) {
			appUser.setLanguage(user.getLanguage());
		}
	}

	// Form lists

	public JSONArray getEnabledDBServersList() {
		return LaunchProcess.getDataManagerMaster().getEnabledDBServersList();
	}

	public JSONArray getCountriesJson() {
		return list("SELECT id, code, name FROM countries ORDER BY name");
	}

	public JSONArray getCurrenciesJSon() {
		return list("SELECT id, code, name FROM currencies ORDER BY code");
	}

	// System management: plants and users

	// Basic management: manufacturers, suppliers, models, data collectors, sensor models

	// Reference management: locations, periodicities, frequencies, techniques, magnitudes, units,
	// bearings, calculation constants, detections

	public JSONArray getLocationListJson() {
		return list("SELECT * FROM location ORDER BY plant_id, sort_order, name");
	}

	/** The location with the locations right under it and its name path, "Plant\Area\Location". */
	@SuppressWarnings("unchecked")
	public JSONObject getLocationByIdInfoName(int id) throws SQLException {
		JSONObject location = row("location", id);
		if (location != null) {
			location.put("locations", db.queryList("SELECT * FROM location WHERE parent_id = ? ORDER BY sort_order, name", id));
			String path = (String) location.get("name");
			Set<Object> seen = new HashSet<Object>();
			for (JSONObject l = location; l.get("parentId") != null && seen.add(l.get("id"));) {
				l = row("location", ((Number) l.get("parentId")).intValue());
				path = l.get("name") + "\\" + path;
			}
			JSONObject plant = row("plant", ((Number) location.get("plantId")).intValue());
			location.put("namePath", plant == null ? path : plant.get("name") + "\\" + path);
		}
		return location;
	}

	/** A location under another one (parent not 0) without a plant of its own takes its parent's plant. */
	public JSONObject insertLocation(String name, String description, int sortOrder, int parent, int plantId, String tagId,
			boolean active, Integer createdBy, Long createdDate) {
		try {
			return row("location", db.insert("INSERT INTO location (name, description, sort_order, tag_id, active, created_by, created_date,"
					+ " parent_id, plant_id) VALUES (?, ?, ?, ?, ?, ?, ?, NULLIF(?, 0), COALESCE(NULLIF(?, 0), (SELECT p.plant_id FROM location p WHERE p.id = ?)))",
					name, description, sortOrder, tagId, active, createdBy, createdDate, parent, plantId, parent));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hangs the location from the plant and parent given (a parent without a plant: the parent's plant;
	 * a plant without a parent: the top of the plant; neither: the plant and parent it has). The
	 * locations under it follow it to its plant. Null when no location has the id.
	 */
	public JSONObject updateLocation(int id, String name, String description, int sortOrder, int parent, int plantId, String tagId,
			boolean active, Integer updatedBy, Long updatedDate) {
		try {
			JSONObject location = updateRow("location", id, "name = ?, description = ?, sort_order = ?, tag_id = ?, active = ?,"
					+ " updated_by = ?, updated_date = ?, parent_id = CASE WHEN ? = 0 AND ? = 0 THEN parent_id ELSE NULLIF(?, 0) END,"
					+ " plant_id = COALESCE(NULLIF(?, 0), (SELECT p.plant_id FROM location p WHERE p.id = ?), plant_id)",
					name, description, sortOrder, tagId, active, updatedBy, updatedDate, plantId, parent, parent, plantId, parent);
			if (location != null) {
				for (Location l : getAllLocationsByLocationId(id)) {
					db.update("UPDATE location SET plant_id = ? WHERE id = ?", location.get("plantId"), l.getId());
				}
			}
			return location;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "Ok", or the message key of why the location stays: locations under it, or no such location. */
	public String removeLocation(int id) {
		try {
			if (db.queryObject("SELECT id FROM location WHERE parent_id = ?", id) != null) {
				return "locations.remove";
			}
			return removeRow("location", id) ? "Ok" : "error.default";
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The location and all the locations under it, at any depth. */
	public List<Location> getAllLocationsByLocationId(int id) {
		List<Location> locations = new ArrayList<Location>();
		for (Object o : list("WITH RECURSIVE sub(id) AS (SELECT id FROM location WHERE id = ?"
				+ " UNION SELECT l.id FROM location l JOIN sub ON l.parent_id = sub.id) SELECT id FROM sub", id)) {
			locations.add(new Location((JSONObject) o));
		}
		return locations;
	}

	public JSONArray getTechniquesJson() {
		return list("SELECT * FROM technique ORDER BY id");
	}

	public JSONObject updateTechnique(int id, String name) throws SQLException {
		return updateRow("technique", id, "name = ?", name);
	}

	public JSONArray getPeriodicityTypesJson() {
		return list("SELECT * FROM periodicity_type ORDER BY technique_id, id");
	}

	public JSONObject insertPeriodicityType(String name, int technique) throws SQLException {
		return insertRow("periodicity_type", "name, technique_id", name, technique);
	}

	public JSONObject updatePeriodicityType(int id, String name, int technique) throws SQLException {
		return updateRow("periodicity_type", id, "name = ?, technique_id = ?", name, technique);
	}

	public boolean removePeriodicityType(int id) throws SQLException {
		return removeRow("periodicity_type", id);
	}

	public JSONArray getTypeFrequenciesJSon() {
		return list("SELECT * FROM type_frequency ORDER BY id");
	}

	public JSONObject insertTypeFrequency(String name) throws SQLException {
		return insertRow("type_frequency", "name", name);
	}

	public JSONObject updateTypeFrequency(int id, String name) throws SQLException {
		return updateRow("type_frequency", id, "name = ?", name);
	}

	public boolean removeTypeFrequency(int id) throws SQLException {
		return removeRow("type_frequency", id);
	}

	public JSONArray getTypeCalcConstantsJSon() {
		return list("SELECT * FROM type_calc_constant ORDER BY id");
	}

	public JSONObject insertTypeCalcConstant(String name, String tagId) throws SQLException {
		return insertRow("type_calc_constant", "name, tag_id", name, tagId);
	}

	public JSONObject updateTypeCalcConstant(int id, String name, String tagId) throws SQLException {
		return updateRow("type_calc_constant", id, "name = ?, tag_id = ?", name, tagId);
	}

	public boolean removeTypeCalcConstant(int id) throws SQLException {
		return removeRow("type_calc_constant", id);
	}

	public JSONArray getMagnitudesJson() {
		return list("SELECT * FROM magnitude ORDER BY id");
	}

	public JSONObject updateMagnitude(int id, String name) throws SQLException {
		return updateRow("magnitude", id, "name = ?", name);
	}

	/** Units with their conversion to the base unit of their magnitude (see unit in customer.sql). */
	public JSONArray getUnitListJson() {
		return list("SELECT * FROM unit ORDER BY magnitude_id, id");
	}

	public JSONArray getUnitListByMagnitudeJson(int magnitudeId) {
		return list("SELECT * FROM unit WHERE magnitude_id = ? ORDER BY id", magnitudeId);
	}

	public JSONArray getBearingListJson() {
		return list("SELECT * FROM bearing ORDER BY id");
	}

	public JSONArray getTypeDetectionsJson() {
		return list("SELECT * FROM type_detection ORDER BY id");
	}

	/** The row of the table with the id, or null. */
	private JSONObject row(String table, int id) throws SQLException {
		return db.queryObject("SELECT * FROM " + table + " WHERE id = ?", id);
	}

	/** Inserts the values into the columns (comma-separated) and gives the new row. */
	private JSONObject insertRow(String table, String columns, Object... values) throws SQLException {
		String marks = String.join(", ", Collections.nCopies(values.length, "?"));
		return row(table, db.insert("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values));
	}

	/** Sets the assignments ("name = ?, ...") on the row with the id; gives the row, or null when none has it. */
	private JSONObject updateRow(String table, int id, String assignments, Object... values) throws SQLException {
		Object[] params = Arrays.copyOf(values, values.length + 1);
		params[values.length] = id;
		return db.update("UPDATE " + table + " SET " + assignments + " WHERE id = ?", params) == 0 ? null : row(table, id);
	}

	private boolean removeRow(String table, int id) throws SQLException {
		return db.update("DELETE FROM " + table + " WHERE id = ?", id) == 1;
	}

	// Asset management: categories, classes, types, groups, assets

	// Assets and readings

	public List<AssetReadable> getAssetReadableList() {
		List<AssetReadable> list = new ArrayList<AssetReadable>();
		for (Object o : list("SELECT id, asset_id FROM asset_readable ORDER BY id")) {
			JSONObject row = (JSONObject) o;
			int id = ((Number) row.get("id")).intValue();
			List<Integer> readingIds = new ArrayList<Integer>();
			for (Object r : list("SELECT id FROM reading_asset WHERE asset_readable_id = ? ORDER BY reading_date", id)) {
				readingIds.add(((Number) ((JSONObject) r).get("id")).intValue());
			}
			list.add(new AssetReadable(id, ((Number) row.get("assetId")).intValue(), readingIds));
		}
		return list;
	}

	public ReadingAsset getReadingById(int id) {
		try {
			JSONObject row = db.queryObject("SELECT r.id, r.asset_readable_id, r.reading_date,"
					+ " (SELECT COUNT(*) FROM reading_waveform w WHERE w.reading_asset_id = r.id) AS waveforms"
					+ " FROM reading_asset r WHERE r.id = ?", id);
			return row == null ? null : new ReadingAsset(id, ((Number) row.get("assetReadableId")).intValue(),
					((Number) row.get("readingDate")).longValue(), ((Number) row.get("waveforms")).intValue());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A query whose callers declare no SQLException. */
	private JSONArray list(String sql, Object... params) {
		try {
			return db.queryList(sql, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
