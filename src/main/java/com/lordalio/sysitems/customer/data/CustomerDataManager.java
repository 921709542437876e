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

	public JSONArray getAssetManufacturersJson() {
		return list("SELECT * FROM asset_manufacturer ORDER BY name");
	}

	public JSONObject insertAssetManufacturer(String name, String address, String country) throws SQLException {
		return row("asset_manufacturer", db.insert("INSERT INTO asset_manufacturer (name, address, country) VALUES (?, ?, ?)", name, address, country));
	}

	public JSONObject updateAssetManufacturer(int id, String name, String address, String country) throws SQLException {
		db.update("UPDATE asset_manufacturer SET name = ?, address = ?, country = ? WHERE id = ?", name, address, country, id);
		return row("asset_manufacturer", id);
	}

	public boolean removeAssetManufacturer(int id) throws SQLException {
		return remove("asset_manufacturer", id);
	}

	public JSONArray getAssetModelsJson() {
		return list("SELECT * FROM asset_model ORDER BY name");
	}

	public JSONArray getAssetModelsByManufacturer(int manufacturerId) {
		return list("SELECT * FROM asset_model WHERE asset_manufacturer_id = ? ORDER BY name", manufacturerId);
	}

	public JSONObject insertAssetModel(String name, String description, int manufacturerId, long marketDate) throws SQLException {
		return row("asset_model", db.insert("INSERT INTO asset_model (name, description, asset_manufacturer_id, market_date) VALUES (?, ?, ?, ?)",
				name, description, manufacturerId, marketDate));
	}

	public JSONObject updateAssetModel(int id, String name, String description, int manufacturerId, long marketDate) throws SQLException {
		db.update("UPDATE asset_model SET name = ?, description = ?, asset_manufacturer_id = ?, market_date = ? WHERE id = ?",
				name, description, manufacturerId, marketDate, id);
		return row("asset_model", id);
	}

	public boolean removeAssetModel(int id) throws SQLException {
		return remove("asset_model", id);
	}

	public JSONArray getAssetDataReaderTypesJson() {
		return list("SELECT * FROM asset_data_reader_type ORDER BY name");
	}

	public JSONObject insertAssetDataReaderType(String name, String description) throws SQLException {
		return row("asset_data_reader_type", db.insert("INSERT INTO asset_data_reader_type (name, description) VALUES (?, ?)", name, description));
	}

	public JSONObject updateAssetDataReaderType(int id, String name, String description) throws SQLException {
		db.update("UPDATE asset_data_reader_type SET name = ?, description = ? WHERE id = ?", name, description, id);
		return row("asset_data_reader_type", id);
	}

	public boolean removeAssetDataReaderType(int id) throws SQLException {
		return remove("asset_data_reader_type", id);
	}

	public JSONArray getAssetSensorListByAssetDataReaderTypeId(int readerTypeId) {
		return list("SELECT * FROM asset_sensor WHERE asset_data_reader_type_id = ? ORDER BY name", readerTypeId);
	}

	public JSONObject insertAssetSensor(int readerTypeId, String name, String description, int sensorModelId) throws SQLException {
		return row("asset_sensor", db.insert("INSERT INTO asset_sensor (asset_data_reader_type_id, name, description, asset_sensor_model_id) VALUES (?, ?, ?, ?)",
				readerTypeId, name, description, sensorModelId));
	}

	public JSONObject updateAssetSensor(int id, int readerTypeId, String name, String description, int sensorModelId) throws SQLException {
		db.update("UPDATE asset_sensor SET asset_data_reader_type_id = ?, name = ?, description = ?, asset_sensor_model_id = ? WHERE id = ?",
				readerTypeId, name, description, sensorModelId, id);
		return row("asset_sensor", id);
	}

	public boolean removeAssetSensor(int id) throws SQLException {
		return remove("asset_sensor", id);
	}

	/** Data collectors are the assets of item type DATAREADER. */
	public JSONArray getAssetDataReadersJson() {
		return list("SELECT id, name, asset_data_reader_type_id, asset_model_id, asset_type_id FROM asset WHERE item_type = 'DATAREADER' ORDER BY name");
	}

	public JSONArray getAssetSensorModelJson() {
		return list("SELECT * FROM asset_sensor_model ORDER BY name");
	}

	public JSONObject insertAssetSensorModel(String name, String description, int techniqueId, int hardId) throws SQLException {
		return row("asset_sensor_model", db.insert("INSERT INTO asset_sensor_model (name, description, technique_id, hard_id) VALUES (?, ?, ?, ?)",
				name, description, techniqueId, hardId));
	}

	public JSONObject updateAssetSensorModel(int id, String name, String description, int techniqueId, int hardId) throws SQLException {
		db.update("UPDATE asset_sensor_model SET name = ?, description = ?, technique_id = ?, hard_id = ? WHERE id = ?",
				name, description, techniqueId, hardId, id);
		return row("asset_sensor_model", id);
	}

	public boolean removeAssetSensorModel(int id) throws SQLException {
		return remove("asset_sensor_model", id);
	}

	/** The static capabilities of a sensor model, each with its calculation constants. */
	public JSONArray getAssetSensorModelStaticCapabilityByIdJson(int sensorModelId) throws SQLException {
		return withChildren(db.queryList("SELECT * FROM sensor_static_capability WHERE asset_sensor_model_id = ? ORDER BY sort_order, id", sensorModelId),
				"SELECT * FROM sensor_static_calc_constant WHERE static_capability_id = ? ORDER BY id");
	}

	public JSONObject insertSensorModelStaticCapability(String name, String description, int magnitudeId, int unitId, int sensorModelId, int sortOrder)
			throws SQLException {
		return row("sensor_static_capability", db.insert("INSERT INTO sensor_static_capability (name, description, magnitude_id, unit_id, asset_sensor_model_id, sort_order)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", name, description, magnitudeId, unitId, sensorModelId, sortOrder));
	}

	public JSONObject updateAssetSensorModelStaticCapability(int id, String name, String description, int magnitudeId, int unitId, int sortOrder)
			throws SQLException {
		db.update("UPDATE sensor_static_capability SET name = ?, description = ?, magnitude_id = ?, unit_id = ?, sort_order = ? WHERE id = ?",
				name, description, magnitudeId, unitId, sortOrder, id);
		return row("sensor_static_capability", id);
	}

	public boolean removeAssetSensorStaticCapability(int id) throws SQLException {
		return remove("sensor_static_capability", id);
	}

	/** The dynamic capabilities of a sensor model, each with its calculation constants. */
	public JSONArray getAssetSensorModelDynamicCapabilityByIdJson(int sensorModelId) throws SQLException {
		return withChildren(db.queryList("SELECT * FROM sensor_dynamic_capability WHERE asset_sensor_model_id = ? ORDER BY sort_order, id", sensorModelId),
				"SELECT * FROM sensor_dyn_calc_constant WHERE dynamic_capability_id = ? ORDER BY id");
	}

	public JSONObject insertSensorModelDynamicCapability(String name, String description, int sensorModelId, int sortOrder, int wfMagnitudeId,
			int wfUnitId, int wfTypeDetectionId, int spMagnitudeId, int spUnitId, int spTypeDetectionId) throws SQLException {
		return row("sensor_dynamic_capability", db.insert("INSERT INTO sensor_dynamic_capability (name, description, asset_sensor_model_id, sort_order,"
				+ " wf_magnitude_id, wf_unit_id, wf_type_detection_id, sp_magnitude_id, sp_unit_id, sp_type_detection_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				name, description, sensorModelId, sortOrder, wfMagnitudeId, wfUnitId, wfTypeDetectionId, spMagnitudeId, spUnitId, spTypeDetectionId));
	}

	public JSONObject updateAssetSensorModelDynamicCapability(int id, String name, String description, int sortOrder, int wfMagnitudeId,
			int wfUnitId, int wfTypeDetectionId, int spMagnitudeId, int spUnitId, int spTypeDetectionId) throws SQLException {
		db.update("UPDATE sensor_dynamic_capability SET name = ?, description = ?, sort_order = ?, wf_magnitude_id = ?, wf_unit_id = ?,"
				+ " wf_type_detection_id = ?, sp_magnitude_id = ?, sp_unit_id = ?, sp_type_detection_id = ? WHERE id = ?",
				name, description, sortOrder, wfMagnitudeId, wfUnitId, wfTypeDetectionId, spMagnitudeId, spUnitId, spTypeDetectionId, id);
		return row("sensor_dynamic_capability", id);
	}

	public boolean removeAssetSensorDynamicCapability(int id) throws SQLException {
		return remove("sensor_dynamic_capability", id);
	}

	public JSONObject insertSensorModelStaticCalcConstant(int staticCapabilityId, String name, int typeCalcConstantId, float value, String textValue)
			throws SQLException {
		return row("sensor_static_calc_constant", db.insert("INSERT INTO sensor_static_calc_constant (static_capability_id, name, type_calc_constant_id, val, text_value)"
				+ " VALUES (?, ?, ?, ?, ?)", staticCapabilityId, name, typeCalcConstantId, value, textValue));
	}

	public JSONObject updateSensorModelStaticCalcConstant(int id, String name, int typeCalcConstantId, float value, String textValue) throws SQLException {
		db.update("UPDATE sensor_static_calc_constant SET name = ?, type_calc_constant_id = ?, val = ?, text_value = ? WHERE id = ?",
				name, typeCalcConstantId, value, textValue, id);
		return row("sensor_static_calc_constant", id);
	}

	public boolean removeSensorModelStaticCalcConstant(int id) throws SQLException {
		return remove("sensor_static_calc_constant", id);
	}

	public JSONObject insertSensorModelDynCalcConstant(int dynamicCapabilityId, String name, int typeCalcConstantId, float value, String textValue)
			throws SQLException {
		return row("sensor_dyn_calc_constant", db.insert("INSERT INTO sensor_dyn_calc_constant (dynamic_capability_id, name, type_calc_constant_id, val, text_value)"
				+ " VALUES (?, ?, ?, ?, ?)", dynamicCapabilityId, name, typeCalcConstantId, value, textValue));
	}

	public JSONObject updateSensorModelDynCalcConstant(int id, String name, int typeCalcConstantId, float value, String textValue) throws SQLException {
		db.update("UPDATE sensor_dyn_calc_constant SET name = ?, type_calc_constant_id = ?, val = ?, text_value = ? WHERE id = ?",
				name, typeCalcConstantId, value, textValue, id);
		return row("sensor_dyn_calc_constant", id);
	}

	public boolean removeSensorModelDynCalcConstant(int id) throws SQLException {
		return remove("sensor_dyn_calc_constant", id);
	}

	public JSONArray getAssetSensorModelDynParamByIdJson(int dynamicCapabilityId) throws SQLException {
		return db.queryList("SELECT * FROM sensor_dyn_param WHERE dynamic_capability_id = ? ORDER BY sort_order, id", dynamicCapabilityId);
	}

	public JSONObject insertAssetSensorModelDynParam(String name, String description, int magnitudeId, int unitId, int typeDetectionId,
			int dynamicCapabilityId, int sortOrder) throws SQLException {
		return row("sensor_dyn_param", db.insert("INSERT INTO sensor_dyn_param (name, description, magnitude_id, unit_id, type_detection_id,"
				+ " dynamic_capability_id, sort_order) VALUES (?, ?, ?, ?, ?, ?, ?)", name, description, magnitudeId, unitId, typeDetectionId,
				dynamicCapabilityId, sortOrder));
	}

	public JSONObject updateAssetSensorModelDynParam(int id, String name, String description, int magnitudeId, int unitId, int typeDetectionId,
			int sortOrder) throws SQLException {
		db.update("UPDATE sensor_dyn_param SET name = ?, description = ?, magnitude_id = ?, unit_id = ?, type_detection_id = ?, sort_order = ? WHERE id = ?",
				name, description, magnitudeId, unitId, typeDetectionId, sortOrder, id);
		return row("sensor_dyn_param", id);
	}

	public boolean removeAssetSensorDynParam(int id) throws SQLException {
		return remove("sensor_dyn_param", id);
	}

	/** The units of every magnitude, for the capability forms. */
	public JSONArray getUnitsJson() {
		return list("SELECT * FROM unit ORDER BY name");
	}

	// Asset management writes the same method: on merging, keep theirs and drop this.

	public JSONArray getAssetTypesJson() {
		return list("SELECT * FROM asset_type ORDER BY name");
	}

	/** One row of a table of this area by id, or null. */
	private JSONObject row(String table, int id) throws SQLException {
		return db.queryObject("SELECT * FROM " + table + " WHERE id = ?", id);
	}

	private boolean remove(String table, int id) throws SQLException {
		return db.update("DELETE FROM " + table + " WHERE id = ?", id) > 0;
	}

	/** Puts under each row, as calcConstantList, the rows that the query gives for the row's id. */
	@SuppressWarnings("unchecked")
	private JSONArray withChildren(JSONArray rows, String childSql) throws SQLException {
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			row.put("calcConstantList", db.queryList(childSql, row.get("id")));
		}
		return rows;
	}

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
			return remove("location", id) ? "Ok" : "error.default";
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
		return remove("periodicity_type", id);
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
		return remove("type_frequency", id);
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
		return remove("type_calc_constant", id);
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
