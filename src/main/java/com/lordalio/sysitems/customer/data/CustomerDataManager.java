package com.lordalio.sysitems.customer.data;

import com.lordalio.readings.ReadingAsset;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetCategoryRepository;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.Location;
import com.lordalio.sysitems.customer.User;
import com.lordalio.sysitems.utils.Constants.AssetItemType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
		return list("SELECT id, name, asset_data_reader_type, asset_model, asset_type FROM asset WHERE asset_item_type = 'DATAREADER' ORDER BY name");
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

	/** One row of a table by id, or null. */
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

	public AssetCategoryRepository getAssetCategoryRepo() {
		return new AssetCategoryRepository(db);
	}

	public JSONArray getAssetCategoriesJson() {
		return list("SELECT * FROM asset_category ORDER BY name");
	}

	public JSONArray getAssetClassesJSon() {
		return list("SELECT * FROM asset_class ORDER BY name");
	}

	public JSONArray getAssetClassesByCategoryIdJSon(int assetCategoryId) throws SQLException {
		return db.queryList("SELECT * FROM asset_class WHERE asset_category_id = ? ORDER BY name", assetCategoryId);
	}

	public JSONObject insertAssetClass(String name, String code, int assetCategoryId) throws SQLException {
		return insertAndFetch("asset_class", "INSERT INTO asset_class (name, code, asset_category_id) VALUES (?, ?, ?)", name, code, assetCategoryId);
	}

	public JSONObject updateAssetClass(int id, String name, String code, int assetCategoryId) throws SQLException {
		return updateAndFetch("asset_class", id, "UPDATE asset_class SET name = ?, code = ?, asset_category_id = ? WHERE id = ?", name, code, assetCategoryId, id);
	}

	public boolean removeAssetClass(int id) throws SQLException {
		return db.update("DELETE FROM asset_class WHERE id = ?", id) > 0;
	}

	public JSONArray getAssetAttrTypesJSon() {
		return list("SELECT * FROM asset_attr_type ORDER BY id");
	}

	/** The attributes of all kinds of a class, each with its kind as attrType. */
	public JSONArray getAttrListByAssetClassId(Integer assetClassId) throws SQLException {
		return db.queryList(ATTR_SELECT + " WHERE a.asset_class_id = ? ORDER BY a.sort_order, a.id", assetClassId);
	}

	public JSONObject insertAssetClassIntAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "INT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassIntAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "INT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassIntAttr(int id) throws SQLException {
		return removeClassAttr(id, "INT");
	}

	public JSONObject insertAssetClassFloatAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "FLOAT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassFloatAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "FLOAT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassFloatAttr(int id) throws SQLException {
		return removeClassAttr(id, "FLOAT");
	}

	public JSONObject insertAssetClassDoubleAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "DOUBLE", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassDoubleAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "DOUBLE", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassDoubleAttr(int id) throws SQLException {
		return removeClassAttr(id, "DOUBLE");
	}

	public JSONObject insertAssetClassBooleanAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "BOOLEAN", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassBooleanAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "BOOLEAN", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassBooleanAttr(int id) throws SQLException {
		return removeClassAttr(id, "BOOLEAN");
	}

	public JSONObject insertAssetClassTextAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "TEXT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassTextAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "TEXT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassTextAttr(int id) throws SQLException {
		return removeClassAttr(id, "TEXT");
	}

	public JSONObject insertAssetClassPeriodicityAttr(Integer assetClassId, int periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "PERIODICITY", assetClassId, periodicityTypeId, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassPeriodicityAttr(int id, Integer assetClassId, int periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "PERIODICITY", assetClassId, periodicityTypeId, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassPeriodicityAttr(int id) throws SQLException {
		return removeClassAttr(id, "PERIODICITY");
	}

	public JSONObject insertAssetClassBearingAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "BEARING", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassBearingAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "BEARING", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassBearingAttr(int id) throws SQLException {
		return removeClassAttr(id, "BEARING");
	}

	public JSONObject insertAssetClassOpcAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(0, "OPC", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassOpcAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "OPC", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassOpcAttr(int id) throws SQLException {
		return removeClassAttr(id, "OPC");
	}

	/** The OPC texts of an OPC attribute. */
	public JSONArray getAssetAttrOpcDetAttrListByIdJSon(int assetClassOpcAttrId) throws SQLException {
		return db.queryList("SELECT * FROM asset_class_opc_attr_det WHERE asset_class_opc_attr_id = ? ORDER BY id", assetClassOpcAttrId);
	}

	public JSONObject insertAssetClassOpcAttrDet(int assetClassOpcAttrId, String opcText) throws SQLException {
		return insertAndFetch("asset_class_opc_attr_det", "INSERT INTO asset_class_opc_attr_det (asset_class_opc_attr_id, opc_text)"
				+ " SELECT id, ? FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, opcText, assetClassOpcAttrId, "OPC");
	}

	public JSONObject updateAssetClassOpcAttrDet(int id, int assetClassOpcAttrId, String opcText) throws SQLException {
		return updateAndFetch("asset_class_opc_attr_det", id, "UPDATE asset_class_opc_attr_det SET asset_class_opc_attr_id = ?, opc_text = ? WHERE id = ?",
				assetClassOpcAttrId, opcText, id);
	}

	public boolean removeAssetClassOpcAttrDet(int id) throws SQLException {
		return db.update("DELETE FROM asset_class_opc_attr_det WHERE id = ?", id) > 0;
	}

	public JSONArray getAssetTypesJson() {
		return list("SELECT * FROM asset_type ORDER BY name");
	}

	public JSONArray getAssetTypesByClassIdJSon(int assetClassId) throws SQLException {
		return db.queryList("SELECT * FROM asset_type WHERE asset_class_id = ? ORDER BY name", assetClassId);
	}

	public JSONObject insertAssetType(String name, int assetClassId) throws SQLException {
		return insertAndFetch("asset_type", "INSERT INTO asset_type (name, asset_class_id) VALUES (?, ?)", name, assetClassId);
	}

	public JSONObject updateAssetType(int id, String name, int assetClassId) throws SQLException {
		return updateAndFetch("asset_type", id, "UPDATE asset_type SET name = ?, asset_class_id = ? WHERE id = ?", name, assetClassId, id);
	}

	public boolean removeAssetType(int id) throws SQLException {
		return db.update("DELETE FROM asset_type WHERE id = ?", id) > 0;
	}

	public JSONArray getAssetGroupsJson() {
		return list("SELECT * FROM asset_group ORDER BY name");
	}

	/** The groups as tree nodes, each under its parent. */
	@SuppressWarnings("unchecked")
	public JSONArray getAssetGroupTreeJson() {
		JSONArray groups = getAssetGroupsJson();
		Map<Object, JSONObject> nodes = new HashMap<Object, JSONObject>();
		for (Object o : groups) {
			JSONObject group = (JSONObject) o;
			JSONObject node = new JSONObject();
			node.put("id", group.get("id"));
			node.put("name", group.get("name"));
			node.put("typenode", "ASSETGROUP");
			node.put("childs", new JSONArray());
			nodes.put(group.get("id"), node);
		}
		JSONArray tree = new JSONArray();
		for (Object o : groups) {
			JSONObject group = (JSONObject) o;
			JSONObject parent = nodes.get(group.get("parentId"));
			(parent == null ? tree : (JSONArray) parent.get("childs")).add(nodes.get(group.get("id")));
		}
		return tree;
	}

	public JSONObject insertAssetGroup(String name, int parentId) throws SQLException {
		return insertAndFetch("asset_group", "INSERT INTO asset_group (name, parent_id) VALUES (?, ?)", name, nullIfZero(parentId));
	}

	public JSONObject updateAssetGroup(int id, String name, int parentId) throws SQLException {
		return updateAndFetch("asset_group", id, "UPDATE asset_group SET name = ?, parent_id = ? WHERE id = ?", name, nullIfZero(parentId), id);
	}

	/** Removes the group with its subgroups. */
	public boolean removeAssetGroup(int id) throws SQLException {
		return db.update("DELETE FROM asset_group WHERE id = ?", id) > 0;
	}

	public JSONArray getAssetListByAssetGroupId(int assetGroupId) throws SQLException {
		return db.queryList(ASSET_SELECT + " JOIN asset_group_asset g ON g.asset_id = a.id WHERE g.asset_group_id = ? ORDER BY a.sort_order, a.name", assetGroupId);
	}

	/** Puts the asset in the group (once) and gives the group. */
	public JSONObject insertAsset2AssetGroup(int assetGroupId, int assetId) throws SQLException {
		db.update("MERGE INTO asset_group_asset KEY (asset_group_id, asset_id) VALUES (?, ?)", assetGroupId, assetId);
		return row("asset_group", assetGroupId);
	}

	public boolean removeAssetFromAssetGroup(int assetGroupId, int assetId) throws SQLException {
		return db.update("DELETE FROM asset_group_asset WHERE asset_group_id = ? AND asset_id = ?", assetGroupId, assetId) > 0;
	}

	public JSONArray getAssetListJson() {
		return list(ASSET_SELECT + " ORDER BY a.sort_order, a.name");
	}

	public JSONArray getAssetListJson(int assetCategoryId) {
		return list(ASSET_SELECT + " JOIN asset_type t ON t.id = a.asset_type JOIN asset_class c ON c.id = t.asset_class_id"
				+ " WHERE c.asset_category_id = ? ORDER BY a.sort_order, a.name", assetCategoryId);
	}

	public JSONArray getAssetReadableJson() {
		return list(ASSET_SELECT + " WHERE r.id IS NOT NULL ORDER BY a.sort_order, a.name");
	}

	public JSONObject getAssetReadableByIdJSon(int assetId) throws SQLException {
		return asset(assetId, AssetItemType.READABLE);
	}

	public JSONObject getAssetDataReaderByIdJSon(int assetId) throws SQLException {
		return asset(assetId, AssetItemType.DATAREADER);
	}

	public JSONObject insertAssetDataReader(String name, String description, long purchaseDate, long productionDate, double purchasePrice,
			String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int assetDataReaderType, int criticality, String infoMetaData) throws SQLException {
		int id = db.insert("INSERT INTO asset (" + ASSET_COLUMNS + ", asset_item_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, nullIfZero(assetDataReaderType),
				AssetItemType.DATAREADER.name());
		return getAssetDataReaderByIdJSon(id);
	}

	public JSONObject updateAssetDataReader(int assetId, String name, String description, long purchaseDate, long productionDate,
			double purchasePrice, String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int assetDataReaderType, int criticality, String infoMetaData) throws SQLException {
		if (db.update("UPDATE asset SET (" + ASSET_COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = ? AND asset_item_type = ?",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, nullIfZero(assetDataReaderType),
				assetId, AssetItemType.DATAREADER.name()) == 0) {
			return null;
		}
		return getAssetDataReaderByIdJSon(assetId);
	}

	public JSONObject insertAssetReadable(String name, String description, long purchaseDate, long productionDate, double purchasePrice,
			String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder, int location,
			String tagId, int criticality, String infoMetaData, boolean active, Integer createdBy, Long createdDate) throws SQLException {
		int id = db.insert("INSERT INTO asset (" + ASSET_COLUMNS + ", asset_item_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, null, AssetItemType.READABLE.name());
		db.insert("INSERT INTO asset_readable (asset_id, location, tag_id, active, created_by, created_date) VALUES (?, ?, ?, ?, ?, ?)",
				id, nullIfZero(location), tagId, active, createdBy, createdDate);
		return getAssetReadableByIdJSon(id);
	}

	public JSONObject updateAssetReadable(int assetId, String name, String description, long purchaseDate, long productionDate,
			double purchasePrice, String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int location, String tagId, int criticality, String infoMetaData, boolean active, int updatedBy, long updatedDate) throws SQLException {
		if (db.update("UPDATE asset SET (" + ASSET_COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = ? AND asset_item_type = ?",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, null,
				assetId, AssetItemType.READABLE.name()) == 0) {
			return null;
		}
		db.update("UPDATE asset_readable SET location = ?, tag_id = ?, active = ?, updated_by = ?, updated_date = ? WHERE asset_id = ?",
				nullIfZero(location), tagId, active, updatedBy, updatedDate, assetId);
		return getAssetReadableByIdJSon(assetId);
	}

	/** The readable assets under the asset, at any depth. */
	public List<AssetReadable> getAllAssetReadableComponentsByAssetId(int assetId) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = -1; i < ids.size(); i++) {
			for (Object o : list("SELECT id FROM asset WHERE parent = ?", i < 0 ? assetId : ids.get(i))) {
				if (!ids.contains(((JSONObject) o).get("id"))) {
					ids.add(((JSONObject) o).get("id"));
				}
			}
		}
		List<AssetReadable> components = new ArrayList<AssetReadable>();
		for (AssetReadable ar : getAssetReadableList()) {
			if (ids.contains(ar.getAssetId())) {
				components.add(ar);
			}
		}
		return components;
	}

	public boolean removeAssetDataReader(int assetId) throws SQLException {
		return db.update("DELETE FROM asset WHERE id = ? AND asset_item_type = ?", assetId, AssetItemType.DATAREADER.name()) > 0;
	}

	/** Removes the readable asset with its components, readings and values; "Ok" or the message key of the failure. */
	public String removeAssetReadable(int assetId) throws SQLException {
		return db.update("DELETE FROM asset WHERE id = ? AND asset_item_type = ?", assetId, AssetItemType.READABLE.name()) > 0 ? "Ok" : "error.default";
	}

	public JSONObject insertAssetAttrValueInt(AssetItemType assetItemType, int assetId, int assetClassIntAttr, int val) throws SQLException {
		return attrValue(0, "INT", "int_val", assetClassIntAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueInt(int id, int assetClassIntAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		return attrValue(id, "INT", "int_val", assetClassIntAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueInt(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "INT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueFloat(AssetItemType assetItemType, int assetId, int assetClassFloatAttr, float val) throws SQLException {
		return attrValue(0, "FLOAT", "float_val", assetClassFloatAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueFloat(int id, int assetClassFloatAttr, AssetItemType assetItemType, int assetId, float val) throws SQLException {
		return attrValue(id, "FLOAT", "float_val", assetClassFloatAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueFloat(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "FLOAT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueDouble(AssetItemType assetItemType, int assetId, int assetClassDoubleAttr, double val) throws SQLException {
		return attrValue(0, "DOUBLE", "double_val", assetClassDoubleAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueDouble(int id, int assetClassDoubleAttr, AssetItemType assetItemType, int assetId, double val) throws SQLException {
		return attrValue(id, "DOUBLE", "double_val", assetClassDoubleAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueDouble(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "DOUBLE", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueBoolean(AssetItemType assetItemType, int assetId, int assetClassBooleanAttr, boolean val) throws SQLException {
		return attrValue(0, "BOOLEAN", "boolean_val", assetClassBooleanAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueBoolean(int id, int assetClassBooleanAttr, AssetItemType assetItemType, int assetId, boolean val) throws SQLException {
		return attrValue(id, "BOOLEAN", "boolean_val", assetClassBooleanAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueBoolean(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "BOOLEAN", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueText(AssetItemType assetItemType, int assetId, int assetClassTextAttr, String val) throws SQLException {
		return attrValue(0, "TEXT", "text_val", assetClassTextAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueText(int id, int assetClassTextAttr, AssetItemType assetItemType, int assetId, String val) throws SQLException {
		return attrValue(id, "TEXT", "text_val", assetClassTextAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueText(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "TEXT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValuePeriodicity(AssetItemType assetItemType, int assetId, int assetClassPeriodicityAttr, int val) throws SQLException {
		return attrValue(0, "PERIODICITY", "int_val", assetClassPeriodicityAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValuePeriodicity(int id, int assetClassPeriodicityAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		return attrValue(id, "PERIODICITY", "int_val", assetClassPeriodicityAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValuePeriodicity(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "PERIODICITY", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueBearing(AssetItemType assetItemType, int assetId, int assetClassBearingAttr, int bearingRef) throws SQLException {
		return attrValue(0, "BEARING", "int_val", assetClassBearingAttr, assetItemType, assetId, bearingRef);
	}

	public JSONObject updateAssetAttrValueBearing(int id, int assetClassBearingAttr, AssetItemType assetItemType, int assetId, int bearingRef) throws SQLException {
		return attrValue(id, "BEARING", "int_val", assetClassBearingAttr, assetItemType, assetId, bearingRef);
	}

	public boolean removeAssetAttrValueBearing(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "BEARING", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueOpc(AssetItemType assetItemType, int assetId, int assetClassOpcAttr, int val) throws SQLException {
		return attrValue(0, "OPC", "int_val", assetClassOpcAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueOpc(int id, int assetClassOpcAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		return attrValue(id, "OPC", "int_val", assetClassOpcAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueOpc(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "OPC", assetItemType, assetId);
	}

	private static final String ATTR_TYPE = "(SELECT id FROM asset_attr_type WHERE code = ?)";
	private static final String ATTR_SELECT = "SELECT a.*, t.code AS attr_type FROM asset_class_attr a JOIN asset_attr_type t ON t.id = a.asset_attr_type_id";
	private static final String ASSET_COLUMNS = "name, description, purchase_date, production_date, purchase_price, serial_number,"
			+ " purchase_price_currency, parent, asset_type, asset_model, sort_order, criticality, info_meta_data, asset_data_reader_type";
	private static final String ASSET_SELECT = "SELECT a.*, r.id AS asset_readable_id, r.location, r.tag_id, r.active, r.created_by,"
			+ " r.created_date, r.updated_by, r.updated_date FROM asset a LEFT JOIN asset_readable r ON r.asset_id = a.id";

	/** Inserts (id 0) or updates an attribute of the kind of a class; null when there is none of that id and kind. */
	private JSONObject classAttr(int id, String kind, Integer assetClassId, Integer periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		if (id == 0) {
			id = db.insert("INSERT INTO asset_class_attr (asset_class_id, periodicity_type_id, name, mandatory, sort_order, asset_attr_type_id)"
					+ " VALUES (?, ?, ?, ?, ?, " + ATTR_TYPE + ")", assetClassId, periodicityTypeId, name, mandatory, sortOrder, kind);
		} else if (db.update("UPDATE asset_class_attr SET asset_class_id = ?, periodicity_type_id = ?, name = ?, mandatory = ?, sort_order = ?"
				+ " WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, assetClassId, periodicityTypeId, name, mandatory, sortOrder, id, kind) == 0) {
			return null;
		}
		return db.queryObject(ATTR_SELECT + " WHERE a.id = ?", id);
	}

	private boolean removeClassAttr(int id, String kind) throws SQLException {
		return db.update("DELETE FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, id, kind) > 0;
	}

	/**
	 * Inserts (id 0) or updates the value of an attribute of that kind for the asset, the value going to the kind's column;
	 * null when the asset of that item type, the attribute of that kind or the value is not there.
	 */
	private JSONObject attrValue(int id, String kind, String column, int assetClassAttrId, AssetItemType assetItemType, int assetId, Object val)
			throws SQLException {
		String attrOfKind = "(SELECT id FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE + ")";
		if (id == 0) {
			id = db.insert("INSERT INTO asset_attr_value (asset_id, asset_item_type, asset_class_attr_id, " + column + ") SELECT id, asset_item_type, "
					+ attrOfKind + ", ? FROM asset WHERE id = ? AND asset_item_type = ? AND " + attrOfKind + " IS NOT NULL",
					assetClassAttrId, kind, val, assetId, assetItemType.name(), assetClassAttrId, kind);
		} else if (db.update("UPDATE asset_attr_value SET asset_class_attr_id = " + attrOfKind + ", " + column + " = ?"
				+ " WHERE id = ? AND asset_id = ? AND asset_item_type = ? AND " + attrOfKind + " IS NOT NULL",
				assetClassAttrId, kind, val, id, assetId, assetItemType.name(), assetClassAttrId, kind) == 0) {
			return null;
		}
		return db.queryObject("SELECT id, asset_id, asset_item_type, asset_class_attr_id, " + column + " AS val FROM asset_attr_value WHERE id = ?", id);
	}

	private boolean removeAttrValue(int id, String kind, AssetItemType assetItemType, int assetId) throws SQLException {
		return db.update("DELETE FROM asset_attr_value WHERE id = ? AND asset_id = ? AND asset_item_type = ? AND asset_class_attr_id IN"
				+ " (SELECT id FROM asset_class_attr WHERE asset_attr_type_id = " + ATTR_TYPE + ")", id, assetId, assetItemType.name(), kind) > 0;
	}

	/** The asset of that item type with its attribute values (attrValues), or null. */
	@SuppressWarnings("unchecked")
	private JSONObject asset(int assetId, AssetItemType assetItemType) throws SQLException {
		JSONObject asset = db.queryObject(ASSET_SELECT + " WHERE a.id = ? AND a.asset_item_type = ?", assetId, assetItemType.name());
		if (asset != null) {
			asset.put("attrValues", db.queryList("SELECT v.*, a.name, t.code AS attr_type FROM asset_attr_value v"
					+ " JOIN asset_class_attr a ON a.id = v.asset_class_attr_id JOIN asset_attr_type t ON t.id = a.asset_attr_type_id"
					+ " WHERE v.asset_id = ? ORDER BY a.sort_order, a.id", assetId));
		}
		return asset;
	}

	/** Runs the INSERT and gives the new row (null when nothing was inserted). */
	private JSONObject insertAndFetch(String table, String sql, Object... params) throws SQLException {
		return row(table, db.insert(sql, params));
	}

	/** Runs the UPDATE and gives the row, or null when there is no row of that id. */
	private JSONObject updateAndFetch(String table, int id, String sql, Object... params) throws SQLException {
		return db.update(sql, params) == 0 ? null : row(table, id);
	}

	private static Integer nullIfZero(int id) {
		return id == 0 ? null : id;
	}

	// Points of measure, alarms and their readings

	// Surveys, routes, questionnaires and operators

	public JSONArray getSurveyJson() {
		return list("SELECT * FROM survey ORDER BY planned_date, id");
	}

	/** The surveys planned between the two dates (epoch millis), both included. */
	public JSONArray getSurveyJson(long fromDate, long toDate) {
		return list("SELECT * FROM survey WHERE planned_date BETWEEN ? AND ? ORDER BY planned_date, id", fromDate, toDate);
	}

	public JSONObject insertSurvey(String name, long plannedDate, long startDate, long endDate) throws SQLException {
		return insertRow("survey", "name, planned_date, start_date, end_date", name, plannedDate, startDate, endDate);
	}

	public JSONObject updateSurvey(int id, String name, long plannedDate, long startDate, long endDate) throws SQLException {
		return updateRow("survey", id, "name = ?, planned_date = ?, start_date = ?, end_date = ?", name, plannedDate, startDate, endDate);
	}

	/** Removes the survey with its list of assets. */
	public boolean removeSurvey(int id) throws SQLException {
		return remove("survey", id);
	}

	/** The readable part of the asset, or null when the asset has none. */
	public AssetReadable getAssetReadableByAssetId(int assetId) throws SQLException {
		JSONObject row = db.queryObject("SELECT id FROM asset_readable WHERE asset_id = ?", assetId);
		if (row == null) {
			return null;
		}
		int id = ((Number) row.get("id")).intValue();
		List<Integer> readingIds = new ArrayList<Integer>();
		for (Object r : db.queryList("SELECT id FROM reading_asset WHERE asset_readable_id = ? ORDER BY reading_date", id)) {
			readingIds.add(((Number) ((JSONObject) r).get("id")).intValue());
		}
		return new AssetReadable(id, assetId, readingIds);
	}

	public boolean surveyContainsAssetReadable(int surveyId, int assetReadableId) throws SQLException {
		return db.queryObject("SELECT id FROM survey_asset_readable WHERE survey_id = ? AND asset_readable_id = ?", surveyId, assetReadableId) != null;
	}

	public void insertInspectionRouteSurveyAssetReadable(int surveyId, int assetReadableId, AppUser user) throws SQLException {
		db.insert("INSERT INTO survey_asset_readable (survey_id, asset_readable_id, created_by, created_date) VALUES (?, ?, ?, ?)",
				surveyId, assetReadableId, user.getCustomerUserId(), System.currentTimeMillis());
	}

	/** Takes out of the survey the entry (the id of its row in survey_asset_readable). */
	public boolean removeAssetFromSurvey(int surveyId, int surveyAssetReadableId) throws SQLException {
		return db.update("DELETE FROM survey_asset_readable WHERE survey_id = ? AND id = ?", surveyId, surveyAssetReadableId) > 0;
	}

	/** The survey's entries (id of the entry) with their asset, by the asset's sort order. */
	public JSONArray getAssetListBySurveyIdJson(int surveyId) throws SQLException {
		return db.queryList("SELECT s.id, s.survey_id, s.asset_readable_id, a.id AS asset_id, a.name, a.description, a.sort_order, r.location, r.tag_id"
				+ " FROM survey_asset_readable s JOIN asset_readable r ON r.id = s.asset_readable_id JOIN asset a ON a.id = r.asset_id"
				+ " WHERE s.survey_id = ? ORDER BY a.sort_order, a.name", surveyId);
	}

	/**
	 * The branches of the survey's assets of that sort order: each asset under the assets it is a component of and, above
	 * the topmost one, the locations it hangs from, joined into one tree of nodes (id, name, typenode, sortOrder, childs),
	 * siblings by sortOrder. A loop of parents ends where it comes back.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getSurveyBranchesById(int surveyId, int sortOrder) throws SQLException {
		Map<String, JSONObject> nodes = new HashMap<String, JSONObject>();
		JSONArray tree = new JSONArray();
		for (Object o : db.queryList("SELECT a.id FROM survey_asset_readable s JOIN asset_readable r ON r.id = s.asset_readable_id"
				+ " JOIN asset a ON a.id = r.asset_id WHERE s.survey_id = ? AND a.sort_order = ? ORDER BY a.id", surveyId, sortOrder)) {
			Set<String> walk = new HashSet<String>();
			JSONObject child = null;
			String type = ASSET_NODE;
			for (Object id = ((JSONObject) o).get("id");;) {
				String key = type + id;
				JSONObject node = nodes.get(key);
				if (node != null && !walk.contains(key)) {
					if (child != null) {
						((JSONArray) node.get("childs")).add(child);
					}
					break;
				}
				JSONObject row = id == null || node != null ? null : db.queryObject(ASSET_NODE.equals(type)
						? "SELECT a.id, a.name, a.sort_order, a.parent, r.location FROM asset a LEFT JOIN asset_readable r ON r.asset_id = a.id WHERE a.id = ?"
						: "SELECT id, name, sort_order, parent_id AS parent FROM location WHERE id = ?", id);
				if (row == null) {
					if (child != null) {
						tree.add(child);
					}
					break;
				}
				walk.add(key);
				node = new JSONObject();
				node.put("id", row.get("id"));
				node.put("name", row.get("name"));
				node.put("typenode", type);
				node.put("sortOrder", row.get("sortOrder"));
				node.put("childs", new JSONArray());
				if (child != null) {
					((JSONArray) node.get("childs")).add(child);
				}
				nodes.put(key, node);
				child = node;
				if (ASSET_NODE.equals(type) && row.get("parent") == null) {
					type = LOCATION_NODE;
					id = row.get("location");
				} else {
					id = row.get("parent");
				}
			}
		}
		return bySortOrder(tree);
	}

	private static final String ASSET_NODE = com.lordalio.sysitems.utils.Constants.TypeTreeNode.ASSETREADABLE.name();
	private static final String LOCATION_NODE = com.lordalio.sysitems.utils.Constants.TypeTreeNode.LOCATION.name();

	@SuppressWarnings("unchecked")
	private static JSONArray bySortOrder(JSONArray nodes) {
		Collections.sort(nodes, (a, b) -> Integer.compare(((Number) ((JSONObject) a).get("sortOrder")).intValue(),
				((Number) ((JSONObject) b).get("sortOrder")).intValue()));
		for (Object node : nodes) {
			bySortOrder((JSONArray) ((JSONObject) node).get("childs"));
		}
		return nodes;
	}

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
