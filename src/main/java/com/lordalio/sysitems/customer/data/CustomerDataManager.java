package com.lordalio.sysitems.customer.data;

import com.lordalio.readings.ReadingAsset;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

	public PlantManager getPlantManager() {
		return new PlantManager(db);
	}

	/** The customer's users, with their profile and group, without passwords. */
	public JSONArray getFullUsersJSon() {
		return list("SELECT u.id, u.user_name, u.first_name, u.surname1, u.surname2, u.mobile, u.email, u.time_zone,"
				+ " u.language, u.group_id, g.code AS group_code, g.name AS group_name"
				+ " FROM users u LEFT JOIN user_groups g ON g.id = u.group_id ORDER BY u.user_name");
	}

	public JSONArray getUsersJSon() {
		return list("SELECT " + USER_NAMES + " FROM users u ORDER BY u.user_name");
	}

	/** The users assigned to the plant. */
	public JSONArray getUsersByPlantIdJSon(int plantId) {
		return list("SELECT " + USER_NAMES + " FROM users u JOIN user_plant up ON up.user_id = u.id"
				+ " WHERE up.plant_id = ? ORDER BY u.user_name", plantId);
	}

	private static final String USER_NAMES = "u.id, u.user_name, u.first_name, u.surname1, u.surname2";

	// Basic management: manufacturers, suppliers, models, data collectors, sensor models

	// Reference management: locations, periodicities, frequencies, techniques, magnitudes, units,
	// bearings, calculation constants, detections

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
