/*
 * Reads and writes one customer's data in the customer's own database, mostly as JSON rows built
 * by a few helpers (list, row, insertRow, updateRow, remove, removeChild) that splice fixed table
 * and column names into the SQL and bind the values. Besides plain editing it turns readings into
 * alarm notices against the active alarm definitions, builds the navigation tree and survey
 * branches from parent links, deep-copies tree nodes guided by table metadata, shapes trends,
 * waveforms and spectra for charts, and keeps user workspaces and widgets. Its one piece of
 * mutable state is loadedFrom, the per-asset start of the loaded readings.
 */
package com.lordalio.sysitems.customer.data;

import com.lordalio.alarms.AlarmDef;
import com.lordalio.alarms.AlarmDef.TypeAlarmDefinition;
import com.lordalio.alarms.AlarmDefRelative;
import com.lordalio.alarms.AlarmDefRelative.TypeAlarmRelative;
import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.readings.ReadingAsset;
import com.lordalio.readings.ReadingPointOfMeasureDynParam;
import com.lordalio.readings.ReadingPointOfMeasureStatic;
import com.lordalio.readings.ReadingWaveform;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetCategoryRepository;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasure;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynParam;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynamic;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureStatic;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.Location;
import com.lordalio.sysitems.customer.User;
import com.lordalio.sysitems.measurement.Magnitude;
import com.lordalio.sysitems.measurement.Unit;
import com.lordalio.sysitems.sys.types.DataPoint;
import com.lordalio.sysitems.user.UserWorkspace;
import com.lordalio.sysitems.utils.Constants.AssetItemType;
import com.lordalio.sysitems.utils.Constants.TrendInterval;
import com.lordalio.sysitems.utils.Constants.TypeTreeNode;
import com.lordalio.sysitems.utils.Constants.TypeWidget;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import javax.naming.NamingException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The data of one customer, read from and written to the customer's own database.
 */
public class CustomerDataManager {

	/**
	 * The customer's master row supplies maxLoadedReadingsByAsset, which oldestLoaded reads to
	 * bound how many readings per asset are offered.
	 */
	private final Customer customer;
	/**
	 * Opened once, in the constructor; every query of this class goes through it, and
	 * MemoryManager.unloadCustomer closes it when the customer is unloaded.
	 */
	private final CustomerDBManager db;
	/**
	 * Built right after the database opens, so its languages and groups are in memory before any
	 * caller can reach this manager.
	 */
	private final CustomerDataContainer customerDataContainer;

	/**
	 * Opens the customer's database through the master data manager and loads the reference maps
	 * at once; a SQLException from either becomes an IllegalStateException naming the customer id,
	 * so no manager is returned without a database.
	 */
	public CustomerDataManager(Customer customer) {
		this.customer = customer;
		try {
			db = LaunchProcess.getDataManagerMaster().openCustomerDatabase(customer);
			customerDataContainer = new CustomerDataContainer(db);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open the database of customer " + customer.getCustomerId(), e);
		}
	}

	/**
	 * The customer this manager serves, whose master row also feeds oldestLoaded.
	 */
	public Customer getCustomer() {
		return customer;
	}

	/**
	 * The open database manager; MemoryManager.unloadCustomer reaches it through this getter to
	 * close it.
	 */
	public CustomerDBManager getCustomerDBManager() {
		return db;
	}

	/**
	 * The languages and groups loaded at construction.
	 */
	public CustomerDataContainer getCustomerDataContainer() {
		return customerDataContainer;
	}

	// Users

	public User getUserById(int id) {
		// SELECT * feeds User, which reads id, timeZone, language, groupId and searches from the
		// row; an unknown id gives null, and a SQL failure becomes IllegalStateException since the
		// method declares none.
		try {
			JSONObject row = db.queryObject("SELECT * FROM users WHERE id = ?", id);
			return row == null ? null : new User(row);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores the user's profile; the session's user follows when it is the same user. */
	public void updateUser(AppUser appUser, User user) throws SQLException, NamingException {
		// Only language and time zone are written; the group and searches held in the User are not
		// stored by this update.
		db.update("UPDATE users SET language = ?, time_zone = ? WHERE id = ?", user.getLanguage(), user.getTimeZone(), user.getId());
		// The session user's language follows only when the edited profile is that session user's,
		// matched by customer user id, so editing another user's profile leaves the session as it
		// was.
		if (appUser.getCustomerUserId() == user.getId()) {
			appUser.setLanguage(user.getLanguage());
		}
	}

	// Form lists

	public JSONArray getEnabledDBServersList() {
		// Comes from the master data manager, not from this customer's database.
		return LaunchProcess.getDataManagerMaster().getEnabledDBServersList();
	}

	public JSONArray getCountriesJson() {
		// Countries by name; the list helper turns a SQL failure into IllegalStateException.
		return list("SELECT id, code, name FROM countries ORDER BY name");
	}

	public JSONArray getCurrenciesJSon() {
		// Currencies by code rather than by name.
		return list("SELECT id, code, name FROM currencies ORDER BY code");
	}

	// System management: plants and users

	public PlantManager getPlantManager() {
		// A new PlantManager on each call, over this manager's database, so it holds no state
		// between calls.
		return new PlantManager(db);
	}

	/** The customer's users, with their profile and group, without passwords. */
	public JSONArray getFullUsersJSon() {
		// The LEFT JOIN keeps users with no group, whose group_code and group_name come back null;
		// users are ordered by user name.
		return list("SELECT u.id, u.user_name, u.first_name, u.surname1, u.surname2, u.mobile, u.email, u.time_zone,"
				+ " u.language, u.group_id, g.code AS group_code, g.name AS group_name"
				+ " FROM users u LEFT JOIN user_groups g ON g.id = u.group_id ORDER BY u.user_name");
	}

	public JSONArray getUsersJSon() {
		// The short form of the user list: id, user name and name parts only.
		return list("SELECT " + USER_NAMES + " FROM users u ORDER BY u.user_name");
	}

	/** The users assigned to the plant. */
	public JSONArray getUsersByPlantIdJSon(int plantId) {
		// The join through user_plant keeps only users assigned to the plant; a plant with none
		// gives an empty list.
		return list("SELECT " + USER_NAMES + " FROM users u JOIN user_plant up ON up.user_id = u.id"
				+ " WHERE up.plant_id = ? ORDER BY u.user_name", plantId);
	}

	/**
	 * Column list shared by the short user lists; it expects the users table under the alias u.
	 */
	private static final String USER_NAMES = "u.id, u.user_name, u.first_name, u.surname1, u.surname2";

	// Basic management: manufacturers, suppliers, models, data collectors, sensor models

	public JSONArray getAssetManufacturersJson() {
		// Every column of the manufacturers, by name.
		return list("SELECT * FROM asset_manufacturer ORDER BY name");
	}

	public JSONObject insertAssetManufacturer(String name, String address, String country) throws SQLException {
		// insertRow reads the new row back by its id, so values set by the database itself appear
		// in the answer.
		return insertRow("asset_manufacturer", "name, address, country", name, address, country);
	}

	public JSONObject updateAssetManufacturer(int id, String name, String address, String country) throws SQLException {
		// updateRow gives null when no manufacturer has the id, and the stored row otherwise.
		return updateRow("asset_manufacturer", id, "name = ?, address = ?, country = ?", name, address, country);
	}

	public boolean removeAssetManufacturer(int id) throws SQLException {
		// True only when a row was deleted; an unknown id gives false.
		return remove("asset_manufacturer", id);
	}

	public JSONArray getAssetModelsJson() {
		// Every model of every manufacturer, by name.
		return list("SELECT * FROM asset_model ORDER BY name");
	}

	public JSONArray getAssetModelsByManufacturer(int manufacturerId) {
		// The models of one manufacturer; 0 matches none, since models without a manufacturer hold
		// NULL there.
		return list("SELECT * FROM asset_model WHERE asset_manufacturer_id = ? ORDER BY name", manufacturerId);
	}

	public JSONObject insertAssetModel(String name, String description, int manufacturerId, long marketDate) throws SQLException {
		// A manufacturer id of 0 is stored as NULL, so 0 means no manufacturer instead of a
		// reference to a row 0; marketDate is stored as the long given.
		return insertRow("asset_model", "name, description, asset_manufacturer_id, market_date", name, description, nullIfZero(manufacturerId), marketDate);
	}

	public JSONObject updateAssetModel(int id, String name, String description, int manufacturerId, long marketDate) throws SQLException {
		// Same 0-to-NULL rule for the manufacturer as on insert; the five values are followed by
		// the id that updateRow appends.
		return updateRow("asset_model", id, "name = ?, description = ?, asset_manufacturer_id = ?, market_date = ?",
				name, description, nullIfZero(manufacturerId), marketDate);
	}

	public boolean removeAssetModel(int id) throws SQLException {
		// True only when a model row was deleted.
		return remove("asset_model", id);
	}

	public JSONArray getAssetDataReaderTypesJson() {
		// Collector types by name; the collectors themselves are assets (getAssetDataReadersJson).
		return list("SELECT * FROM asset_data_reader_type ORDER BY name");
	}

	public JSONObject insertAssetDataReaderType(String name, String description) throws SQLException {
		// Name and description are stored as given.
		return insertRow("asset_data_reader_type", "name, description", name, description);
	}

	public JSONObject updateAssetDataReaderType(int id, String name, String description) throws SQLException {
		return updateRow("asset_data_reader_type", id, "name = ?, description = ?", name, description);
	}

	public boolean removeAssetDataReaderType(int id) throws SQLException {
		// True only when a type row was deleted.
		return remove("asset_data_reader_type", id);
	}

	public JSONArray getAssetSensorListByAssetDataReaderTypeId(int readerTypeId) {
		// The sensors of one collector type, by name.
		return list("SELECT * FROM asset_sensor WHERE asset_data_reader_type_id = ? ORDER BY name", readerTypeId);
	}

	public JSONObject insertAssetSensor(int readerTypeId, String name, String description, int sensorModelId) throws SQLException {
		// A sensor model id of 0 is stored as NULL; the collector type id is stored as given, 0
		// included.
		return insertRow("asset_sensor", "asset_data_reader_type_id, name, description, asset_sensor_model_id",
				readerTypeId, name, description, nullIfZero(sensorModelId));
	}

	public JSONObject updateAssetSensor(int id, int readerTypeId, String name, String description, int sensorModelId) throws SQLException {
		// Same mapping as the insert, so the sensor can move to another collector type or lose its
		// model.
		return updateRow("asset_sensor", id, "asset_data_reader_type_id = ?, name = ?, description = ?, asset_sensor_model_id = ?",
				readerTypeId, name, description, nullIfZero(sensorModelId));
	}

	public boolean removeAssetSensor(int id) throws SQLException {
		// True only when a sensor row was deleted.
		return remove("asset_sensor", id);
	}

	/** Data collectors are the assets of item type DATAREADER. */
	public JSONArray getAssetDataReadersJson() {
		// asset_item_type is matched as the text DATAREADER, the same text insertAssetDataReader
		// writes through AssetItemType.DATAREADER.name().
		return list("SELECT id, name, asset_data_reader_type, asset_model, asset_type FROM asset WHERE asset_item_type = 'DATAREADER' ORDER BY name");
	}

	public JSONArray getAssetSensorModelJson() {
		// Every sensor model, by name.
		return list("SELECT * FROM asset_sensor_model ORDER BY name");
	}

	public JSONObject insertAssetSensorModel(String name, String description, int techniqueId, int hardId) throws SQLException {
		// techniqueId and hardId are stored as given, without the 0-to-NULL mapping that
		// nullIfZero applies elsewhere, so 0 is written as 0.
		return insertRow("asset_sensor_model", "name, description, technique_id, hard_id", name, description, techniqueId, hardId);
	}

	public JSONObject updateAssetSensorModel(int id, String name, String description, int techniqueId, int hardId) throws SQLException {
		// All four fields are replaced; the id goes last, appended by updateRow.
		return updateRow("asset_sensor_model", id, "name = ?, description = ?, technique_id = ?, hard_id = ?", name, description, techniqueId, hardId);
	}

	public boolean removeAssetSensorModel(int id) throws SQLException {
		return remove("asset_sensor_model", id);
	}

	/** The static capabilities of a sensor model, each with its calculation constants. */
	public JSONArray getAssetSensorModelStaticCapabilityByIdJson(int sensorModelId) throws SQLException {
		// withChildren runs one more query per capability, so n capabilities cost n + 1 queries;
		// capabilities come by sort order, ties by id.
		return withChildren(db.queryList("SELECT * FROM sensor_static_capability WHERE asset_sensor_model_id = ? ORDER BY sort_order, id", sensorModelId),
				"SELECT * FROM sensor_static_calc_constant WHERE static_capability_id = ? ORDER BY id");
	}

	public JSONObject insertSensorModelStaticCapability(String name, String description, int magnitudeId, int unitId, int sensorModelId, int sortOrder)
			throws SQLException {
		// sortOrder is the order getAssetSensorModelStaticCapabilityByIdJson lists the
		// capabilities in, ties broken by id.
		return insertRow("sensor_static_capability", "name, description, magnitude_id, unit_id, asset_sensor_model_id, sort_order",
				name, description, magnitudeId, unitId, sensorModelId, sortOrder);
	}

	public JSONObject updateAssetSensorModelStaticCapability(int id, String name, String description, int magnitudeId, int unitId, int sortOrder)
			throws SQLException {
		// The sensor model of a capability is not among the assignments, so a capability cannot be
		// moved to another model here.
		return updateRow("sensor_static_capability", id, "name = ?, description = ?, magnitude_id = ?, unit_id = ?, sort_order = ?",
				name, description, magnitudeId, unitId, sortOrder);
	}

	public boolean removeAssetSensorStaticCapability(int id) throws SQLException {
		// True only when a capability row was deleted.
		return remove("sensor_static_capability", id);
	}

	/** The dynamic capabilities of a sensor model, each with its calculation constants. */
	public JSONArray getAssetSensorModelDynamicCapabilityByIdJson(int sensorModelId) throws SQLException {
		// Same shape as the static list, with constants from sensor_dyn_calc_constant under
		// calcConstantList.
		return withChildren(db.queryList("SELECT * FROM sensor_dynamic_capability WHERE asset_sensor_model_id = ? ORDER BY sort_order, id", sensorModelId),
				"SELECT * FROM sensor_dyn_calc_constant WHERE dynamic_capability_id = ? ORDER BY id");
	}

	public JSONObject insertSensorModelDynamicCapability(String name, String description, int sensorModelId, int sortOrder, int wfMagnitudeId,
			int wfUnitId, int wfTypeDetectionId, int spMagnitudeId, int spUnitId, int spTypeDetectionId) throws SQLException {
		// The wf_ and sp_ columns each take a magnitude, a unit and a detection type id, all
		// stored as given, 0 included.
		return insertRow("sensor_dynamic_capability", "name, description, asset_sensor_model_id, sort_order, wf_magnitude_id, wf_unit_id,"
				+ " wf_type_detection_id, sp_magnitude_id, sp_unit_id, sp_type_detection_id",
				name, description, sensorModelId, sortOrder, wfMagnitudeId, wfUnitId, wfTypeDetectionId, spMagnitudeId, spUnitId, spTypeDetectionId);
	}

	public JSONObject updateAssetSensorModelDynamicCapability(int id, String name, String description, int sortOrder, int wfMagnitudeId,
			int wfUnitId, int wfTypeDetectionId, int spMagnitudeId, int spUnitId, int spTypeDetectionId) throws SQLException {
		// Nine values for the nine assignments, then updateRow appends the id for the tenth
		// placeholder; the sensor model stays as it was.
		return updateRow("sensor_dynamic_capability", id, "name = ?, description = ?, sort_order = ?, wf_magnitude_id = ?, wf_unit_id = ?,"
				+ " wf_type_detection_id = ?, sp_magnitude_id = ?, sp_unit_id = ?, sp_type_detection_id = ?",
				name, description, sortOrder, wfMagnitudeId, wfUnitId, wfTypeDetectionId, spMagnitudeId, spUnitId, spTypeDetectionId);
	}

	public boolean removeAssetSensorDynamicCapability(int id) throws SQLException {
		// True only when a capability row was deleted.
		return remove("sensor_dynamic_capability", id);
	}

	public JSONObject insertSensorModelStaticCalcConstant(int staticCapabilityId, String name, int typeCalcConstantId, float value, String textValue)
			throws SQLException {
		// The float goes to val and the text to text_value, both stored as given.
		return insertRow("sensor_static_calc_constant", "static_capability_id, name, type_calc_constant_id, val, text_value",
				staticCapabilityId, name, typeCalcConstantId, value, textValue);
	}

	public JSONObject updateSensorModelStaticCalcConstant(int id, String name, int typeCalcConstantId, float value, String textValue) throws SQLException {
		// The capability a constant belongs to is not among the assignments, so it stays.
		return updateRow("sensor_static_calc_constant", id, "name = ?, type_calc_constant_id = ?, val = ?, text_value = ?",
				name, typeCalcConstantId, value, textValue);
	}

	public boolean removeSensorModelStaticCalcConstant(int id) throws SQLException {
		// True only when a constant row was deleted.
		return remove("sensor_static_calc_constant", id);
	}

	public JSONObject insertSensorModelDynCalcConstant(int dynamicCapabilityId, String name, int typeCalcConstantId, float value, String textValue)
			throws SQLException {
		// Same columns as the static constants, tied to a dynamic capability.
		return insertRow("sensor_dyn_calc_constant", "dynamic_capability_id, name, type_calc_constant_id, val, text_value",
				dynamicCapabilityId, name, typeCalcConstantId, value, textValue);
	}

	public JSONObject updateSensorModelDynCalcConstant(int id, String name, int typeCalcConstantId, float value, String textValue) throws SQLException {
		// The dynamic capability stays; only name, type, value and text change.
		return updateRow("sensor_dyn_calc_constant", id, "name = ?, type_calc_constant_id = ?, val = ?, text_value = ?",
				name, typeCalcConstantId, value, textValue);
	}

	public boolean removeSensorModelDynCalcConstant(int id) throws SQLException {
		// True only when a constant row was deleted.
		return remove("sensor_dyn_calc_constant", id);
	}

	public JSONArray getAssetSensorModelDynParamByIdJson(int dynamicCapabilityId) throws SQLException {
		// The parameters of one dynamic capability by sort order, without child rows; it declares
		// SQLException instead of wrapping it.
		return db.queryList("SELECT * FROM sensor_dyn_param WHERE dynamic_capability_id = ? ORDER BY sort_order, id", dynamicCapabilityId);
	}

	public JSONObject insertAssetSensorModelDynParam(String name, String description, int magnitudeId, int unitId, int typeDetectionId,
			int dynamicCapabilityId, int sortOrder) throws SQLException {
		// Every id is stored as given; the dynamic capability id ties the parameter to its
		// capability.
		return insertRow("sensor_dyn_param", "name, description, magnitude_id, unit_id, type_detection_id, dynamic_capability_id, sort_order",
				name, description, magnitudeId, unitId, typeDetectionId, dynamicCapabilityId, sortOrder);
	}

	public JSONObject updateAssetSensorModelDynParam(int id, String name, String description, int magnitudeId, int unitId, int typeDetectionId,
			int sortOrder) throws SQLException {
		// The capability a parameter belongs to is not among the assignments, so it stays.
		return updateRow("sensor_dyn_param", id, "name = ?, description = ?, magnitude_id = ?, unit_id = ?, type_detection_id = ?, sort_order = ?",
				name, description, magnitudeId, unitId, typeDetectionId, sortOrder);
	}

	public boolean removeAssetSensorDynParam(int id) throws SQLException {
		// True only when a parameter row was deleted.
		return remove("sensor_dyn_param", id);
	}

	/** The units of every magnitude, for the capability forms. */
	public JSONArray getUnitsJson() {
		// The same list as getUnitListJson, ordered by magnitude then id.
		return getUnitListJson();
	}

	/** One row of a table by id, or null. */
	private JSONObject row(String table, int id) throws SQLException {
		// The table name goes into the SQL text unbound, so callers pass only the table names
		// written in this class; the id is bound. Gives what queryObject gives, null when no row
		// matches.
		return db.queryObject("SELECT * FROM " + table + " WHERE id = ?", id);
	}

	private boolean remove(String table, int id) throws SQLException {
		// Shared by the plain removers: true when at least one row with the id was deleted.
		return db.update("DELETE FROM " + table + " WHERE id = ?", id) > 0;
	}

	/** Puts under each row, as calcConstantList, the rows that the query gives for the row's id. */
	@SuppressWarnings("unchecked")
	private JSONArray withChildren(JSONArray rows, String childSql) throws SQLException {
		// Changes and returns the same JSONArray it is given; each child query binds the row's id
		// value as read.
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			// The key is calcConstantList whatever the child table, since both callers attach
			// calculation constants.
			row.put("calcConstantList", db.queryList(childSql, row.get("id")));
		}
		return rows;
	}

	// Reference management: locations, periodicities, frequencies, techniques, magnitudes, units,
	// bearings, calculation constants, detections

	public JSONArray getLocationListJson() {
		// Every location of every plant, grouped by plant and then in sort order.
		return list("SELECT * FROM location ORDER BY plant_id, sort_order, name");
	}

	/** The location with the locations right under it and its name path, "Plant\Area\Location". */
	@SuppressWarnings("unchecked")
	public JSONObject getLocationByIdInfoName(int id) throws SQLException {
		// row gives null for an unknown id, and then null is returned with nothing added.
		JSONObject location = row("location", id);
		if (location != null) {
			// Only the direct children, not the whole subtree.
			location.put("locations", db.queryList("SELECT * FROM location WHERE parent_id = ? ORDER BY sort_order, name", id));
			String path = (String) location.get("name");
			Set<Object> seen = new HashSet<Object>();
			// The climb stops at a location with no parent, or when seen already holds the current
			// id; a loop of parents therefore ends, after one location's name has been added
			// twice.
			for (JSONObject l = location; l.get("parentId") != null && seen.add(l.get("id"));) {
				l = row("location", ((Number) l.get("parentId")).intValue());
				// Example: location Bearing with parent 4 named Area, which has no parent, in
				// plant Mill gives Area\Bearing here and Mill\Area\Bearing below.
				path = l.get("name") + "\\" + path;
			}
			JSONObject plant = row("plant", ((Number) location.get("plantId")).intValue());
			// With no plant row for the plantId the path keeps no plant prefix.
			location.put("namePath", plant == null ? path : plant.get("name") + "\\" + path);
		}
		return location;
	}

	/** A location under another one (parent not 0) without a plant of its own takes its parent's plant. */
	public JSONObject insertLocation(String name, String description, int sortOrder, int parent, int plantId, String tagId,
			boolean active, Integer createdBy, Long createdDate) {
		try {
			// NULLIF turns parent 0 into NULL; COALESCE takes plantId unless it is 0, else the
			// parent's plant from the subquery, bound with parent a second time. Example: parent
			// 12 in plant 3 with plantId 0 stores plant_id 3; parent 0 and plantId 0 store NULL,
			// since the subquery finds no location 0.
			return row("location", db.insert("INSERT INTO location (name, description, sort_order, tag_id, active, created_by, created_date,"
					+ " parent_id, plant_id) VALUES (?, ?, ?, ?, ?, ?, ?, NULLIF(?, 0), COALESCE(NULLIF(?, 0), (SELECT p.plant_id FROM location p WHERE p.id = ?)))",
					name, description, sortOrder, tagId, active, createdBy, createdDate, parent, plantId, parent));
		} catch (SQLException e) {
			// Wrapped because the method declares no SQLException.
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
			// The twelve values follow the placeholders left to right: plantId and parent for the
			// CASE test, parent for NULLIF, then plantId and parent for the plant. Example: a
			// location under parent 5 in plant 1, called with parent 0 and plantId 2, gets no
			// parent and plant 2; called with parent 9 of plant 4 and plantId 0, it gets parent 9
			// and plant 4; with both 0 both stay.
			JSONObject location = updateRow("location", id, "name = ?, description = ?, sort_order = ?, tag_id = ?, active = ?,"
					+ " updated_by = ?, updated_date = ?, parent_id = CASE WHEN ? = 0 AND ? = 0 THEN parent_id ELSE NULLIF(?, 0) END,"
					+ " plant_id = COALESCE(NULLIF(?, 0), (SELECT p.plant_id FROM location p WHERE p.id = ?), plant_id)",
					name, description, sortOrder, tagId, active, updatedBy, updatedDate, plantId, parent, parent, plantId, parent);
			// A null location means no row had the id, and the subtree is left alone.
			if (location != null) {
				// The list includes the location itself, rewritten with the plant it already has;
				// the rest take it at any depth, one update per location.
				for (Location l : getAllLocationsByLocationId(id)) {
					// Each update binds the plantId as read back from the updated row.
					db.update("UPDATE location SET plant_id = ? WHERE id = ?", location.get("plantId"), l.getId());
				}
			}
			return location;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "Ok", or the message key of why the location stays: locations or readable assets under it, or no such location. */
	public String removeLocation(int id) {
		try {
			// Either a child location or a readable asset placed in the location stops the removal
			// before anything is deleted; one matching row is enough.
			if (db.queryObject("SELECT id FROM location WHERE parent_id = ?", id) != null
					|| db.queryObject("SELECT id FROM asset_readable WHERE location = ?", id) != null) {
				// Message key returned instead of deleting, so no location or readable asset is
				// left pointing at a removed location.
				return "locations.remove";
			}
			// remove is true only when a row with the id was deleted.
			return remove("location", id) ? "Ok" : "error.default";
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The location and all the locations under it, at any depth. */
	public List<Location> getAllLocationsByLocationId(int id) {
		List<Location> locations = new ArrayList<Location>();
		// The recursion starts at the location itself and adds every child of a found id; UNION,
		// not UNION ALL, discards rows already produced. An unknown id gives an empty list.
		for (Object o : list("WITH RECURSIVE sub(id) AS (SELECT id FROM location WHERE id = ?"
				+ " UNION SELECT l.id FROM location l JOIN sub ON l.parent_id = sub.id) SELECT id FROM sub", id)) {
			// Location reads only the id from each row.
			locations.add(new Location((JSONObject) o));
		}
		return locations;
	}

	public JSONArray getTechniquesJson() {
		// Techniques can be listed and renamed in this class, not added or removed.
		return list("SELECT * FROM technique ORDER BY id");
	}

	public JSONObject updateTechnique(int id, String name) throws SQLException {
		// Gives null when no technique has the id.
		return updateRow("technique", id, "name = ?", name);
	}

	public JSONArray getPeriodicityTypesJson() {
		// Grouped by technique, so each technique's periodicities come together.
		return list("SELECT * FROM periodicity_type ORDER BY technique_id, id");
	}

	public JSONObject insertPeriodicityType(String name, int technique) throws SQLException {
		// The technique id is stored as given.
		return insertRow("periodicity_type", "name, technique_id", name, technique);
	}

	public JSONObject updatePeriodicityType(int id, String name, int technique) throws SQLException {
		// Both name and technique can change.
		return updateRow("periodicity_type", id, "name = ?, technique_id = ?", name, technique);
	}

	public boolean removePeriodicityType(int id) throws SQLException {
		// True only when a row was deleted.
		return remove("periodicity_type", id);
	}

	public JSONArray getTypeFrequenciesJSon() {
		// Frequency types by id.
		return list("SELECT * FROM type_frequency ORDER BY id");
	}

	public JSONObject insertTypeFrequency(String name) throws SQLException {
		// Only a name is stored.
		return insertRow("type_frequency", "name", name);
	}

	public JSONObject updateTypeFrequency(int id, String name) throws SQLException {
		// Gives null when no row has the id.
		return updateRow("type_frequency", id, "name = ?", name);
	}

	public boolean removeTypeFrequency(int id) throws SQLException {
		// True only when a row was deleted.
		return remove("type_frequency", id);
	}

	public JSONArray getTypeCalcConstantsJSon() {
		// Calculation constant types by id.
		return list("SELECT * FROM type_calc_constant ORDER BY id");
	}

	public JSONObject insertTypeCalcConstant(String name, String tagId) throws SQLException {
		// The tag id is stored as given.
		return insertRow("type_calc_constant", "name, tag_id", name, tagId);
	}

	public JSONObject updateTypeCalcConstant(int id, String name, String tagId) throws SQLException {
		// Name and tag id are both replaced.
		return updateRow("type_calc_constant", id, "name = ?, tag_id = ?", name, tagId);
	}

	public boolean removeTypeCalcConstant(int id) throws SQLException {
		// True only when a row was deleted.
		return remove("type_calc_constant", id);
	}

	public JSONArray getMagnitudesJson() {
		// Magnitudes can be listed and renamed here, not added or removed.
		return list("SELECT * FROM magnitude ORDER BY id");
	}

	public JSONObject updateMagnitude(int id, String name) throws SQLException {
		// Gives null when no magnitude has the id.
		return updateRow("magnitude", id, "name = ?", name);
	}

	/** Units with their conversion to the base unit of their magnitude (see unit in customer.sql). */
	public JSONArray getUnitListJson() {
		// Ordering by magnitude first keeps the units of one magnitude together.
		return list("SELECT * FROM unit ORDER BY magnitude_id, id");
	}

	public JSONArray getUnitListByMagnitudeJson(int magnitudeId) {
		// The units one magnitude offers, which converter can convert between.
		return list("SELECT * FROM unit WHERE magnitude_id = ? ORDER BY id", magnitudeId);
	}

	public JSONArray getBearingListJson() {
		// Read-only list of bearings, by id.
		return list("SELECT * FROM bearing ORDER BY id");
	}

	public JSONArray getTypeDetectionsJson() {
		// Read-only list of detection types, by id.
		return list("SELECT * FROM type_detection ORDER BY id");
	}

	/** Inserts the values into the columns (comma-separated) and gives the new row. */
	private JSONObject insertRow(String table, String columns, Object... values) throws SQLException {
		// One placeholder per value: columns "name, tag_id" with two values give VALUES (?, ?).
		// Nothing checks that the column count matches the values, so the two lists must be kept
		// in step by the caller.
		String marks = String.join(", ", Collections.nCopies(values.length, "?"));
		// The new row is read back by the id the insert gives.
		return row(table, db.insert("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values));
	}

	/** Sets the assignments ("name = ?, ...") on the row with the id; gives the row, or null when none has it. */
	private JSONObject updateRow(String table, int id, String assignments, Object... values) throws SQLException {
		// The id is appended as the last parameter to match the trailing WHERE id = ?: assignments
		// "name = ?" with value Pump and id 5 bind (Pump, 5).
		Object[] params = Arrays.copyOf(values, values.length + 1);
		params[values.length] = id;
		// An update count of 0 gives null without a second query; otherwise the row is read again,
		// so the caller sees the values as stored.
		return db.update("UPDATE " + table + " SET " + assignments + " WHERE id = ?", params) == 0 ? null : row(table, id);
	}


	// Asset management: categories, classes, types, groups, assets

	public AssetCategoryRepository getAssetCategoryRepo() {
		// A new repository on each call, over this manager's database.
		return new AssetCategoryRepository(db);
	}

	public JSONArray getAssetCategoriesJson() {
		// Every category, by name.
		return list("SELECT * FROM asset_category ORDER BY name");
	}

	public JSONArray getAssetClassesJSon() {
		// Every asset class, by name.
		return list("SELECT * FROM asset_class ORDER BY name");
	}

	public JSONArray getAssetClassesByCategoryIdJSon(int assetCategoryId) throws SQLException {
		// Declares SQLException instead of wrapping it, unlike the list-based getters.
		return db.queryList("SELECT * FROM asset_class WHERE asset_category_id = ? ORDER BY name", assetCategoryId);
	}

	public JSONObject insertAssetClass(String name, String code, int assetCategoryId) throws SQLException {
		// The category id is stored as given.
		return insertRow("asset_class", "name, code, asset_category_id", name, code, assetCategoryId);
	}

	public JSONObject updateAssetClass(int id, String name, String code, int assetCategoryId) throws SQLException {
		// A class can be moved to another category.
		return updateRow("asset_class", id, "name = ?, code = ?, asset_category_id = ?", name, code, assetCategoryId);
	}

	public boolean removeAssetClass(int id) throws SQLException {
		// True only when a row was deleted.
		return remove("asset_class", id);
	}

	public JSONArray getAssetAttrTypesJSon() {
		// The kinds of attribute (INT, FLOAT and so on), by id.
		return list("SELECT * FROM asset_attr_type ORDER BY id");
	}

	/** The attributes of all kinds of a class, each with its kind as attrType. */
	public JSONArray getAttrListByAssetClassId(Integer assetClassId) throws SQLException {
		// attr_type holds the code of the attribute's kind; the inner join drops an attribute
		// whose kind row is missing.
		return db.queryList(ATTR_SELECT + " WHERE a.asset_class_id = ? ORDER BY a.sort_order, a.id", assetClassId);
	}

	public JSONObject insertAssetClassIntAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// An id of 0 tells classAttr to insert; the INT kind's id is looked up by its code inside
		// the SQL.
		return classAttr(0, "INT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassIntAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Gives null when the attribute id belongs to an attribute of another kind.
		return classAttr(id, "INT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassIntAttr(int id) throws SQLException {
		// Deletes only an attribute of the INT kind; the same id of another kind is left alone.
		return removeClassAttr(id, "INT");
	}

	public JSONObject insertAssetClassFloatAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Same path as the INT methods, with the FLOAT kind code.
		return classAttr(0, "FLOAT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassFloatAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Refused, with null, for an attribute id of another kind.
		return classAttr(id, "FLOAT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassFloatAttr(int id) throws SQLException {
		return removeClassAttr(id, "FLOAT");
	}

	public JSONObject insertAssetClassDoubleAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Same path as the INT methods, with the DOUBLE kind code.
		return classAttr(0, "DOUBLE", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassDoubleAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "DOUBLE", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassDoubleAttr(int id) throws SQLException {
		return removeClassAttr(id, "DOUBLE");
	}

	public JSONObject insertAssetClassBooleanAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Same path as the INT methods, with the BOOLEAN kind code.
		return classAttr(0, "BOOLEAN", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassBooleanAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "BOOLEAN", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassBooleanAttr(int id) throws SQLException {
		return removeClassAttr(id, "BOOLEAN");
	}

	public JSONObject insertAssetClassTextAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Same path as the INT methods, with the TEXT kind code.
		return classAttr(0, "TEXT", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassTextAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "TEXT", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassTextAttr(int id) throws SQLException {
		return removeClassAttr(id, "TEXT");
	}

	public JSONObject insertAssetClassPeriodicityAttr(Integer assetClassId, int periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// Only the PERIODICITY kind passes a periodicity type; every other kind stores NULL in
		// periodicity_type_id.
		return classAttr(0, "PERIODICITY", assetClassId, periodicityTypeId, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassPeriodicityAttr(int id, Integer assetClassId, int periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// The periodicity type is replaced in the same update as the other fields.
		return classAttr(id, "PERIODICITY", assetClassId, periodicityTypeId, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassPeriodicityAttr(int id) throws SQLException {
		return removeClassAttr(id, "PERIODICITY");
	}

	public JSONObject insertAssetClassBearingAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// A bearing attribute stores no bearing itself; the bearing chosen goes into each asset's
		// value (int_val).
		return classAttr(0, "BEARING", assetClassId, null, name, mandatory, sortOrder);
	}

	public JSONObject updateAssetClassBearingAttr(int id, Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		return classAttr(id, "BEARING", assetClassId, null, name, mandatory, sortOrder);
	}

	public boolean removeAssetClassBearingAttr(int id) throws SQLException {
		return removeClassAttr(id, "BEARING");
	}

	public JSONObject insertAssetClassOpcAttr(Integer assetClassId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// OPC attributes also own a list of texts in asset_class_opc_attr_det, edited below.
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
		// The texts of one OPC attribute, by id.
		return db.queryList("SELECT * FROM asset_class_opc_attr_det WHERE asset_class_opc_attr_id = ? ORDER BY id", assetClassOpcAttrId);
	}

	public JSONObject insertAssetClassOpcAttrDet(int assetClassOpcAttrId, String opcText) throws SQLException {
		// The INSERT ... SELECT makes a row only when the attribute exists and is of the OPC kind;
		// the values bind as opcText, attribute id, then OPC for the kind lookup.
		return insertAndFetch("asset_class_opc_attr_det", "INSERT INTO asset_class_opc_attr_det (asset_class_opc_attr_id, opc_text)"
				+ " SELECT id, ? FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, opcText, assetClassOpcAttrId, "OPC");
	}

	public JSONObject updateAssetClassOpcAttrDet(int id, int assetClassOpcAttrId, String opcText) throws SQLException {
		// The EXISTS test refuses to attach the text to an attribute that is not of the OPC kind;
		// the attribute id is bound twice, once in SET and once in the test, and a refusal gives
		// null.
		return updateAndFetch("asset_class_opc_attr_det", id, "UPDATE asset_class_opc_attr_det SET asset_class_opc_attr_id = ?, opc_text = ? WHERE id = ?"
				+ " AND EXISTS (SELECT 1 FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE + ")", assetClassOpcAttrId, opcText, id,
				assetClassOpcAttrId, "OPC");
	}

	public boolean removeAssetClassOpcAttrDet(int id) throws SQLException {
		// True only when a text row was deleted.
		return remove("asset_class_opc_attr_det", id);
	}

	public JSONArray getAssetTypesJson() {
		// Every asset type, by name.
		return list("SELECT * FROM asset_type ORDER BY name");
	}

	public JSONArray getAssetTypesByClassIdJSon(int assetClassId) throws SQLException {
		// The types of one class; declares SQLException instead of wrapping it.
		return db.queryList("SELECT * FROM asset_type WHERE asset_class_id = ? ORDER BY name", assetClassId);
	}

	public JSONObject insertAssetType(String name, int assetClassId) throws SQLException {
		// The class id is stored as given.
		return insertRow("asset_type", "name, asset_class_id", name, assetClassId);
	}

	public JSONObject updateAssetType(int id, String name, int assetClassId) throws SQLException {
		// A type can be moved to another class.
		return updateRow("asset_type", id, "name = ?, asset_class_id = ?", name, assetClassId);
	}

	public boolean removeAssetType(int id) throws SQLException {
		// True only when a row was deleted.
		return remove("asset_type", id);
	}

	public JSONArray getAssetGroupsJson() {
		// Flat list of every group, by name; getAssetGroupTreeJson nests it.
		return list("SELECT * FROM asset_group ORDER BY name");
	}

	/** The groups as tree nodes, each under its parent. */
	@SuppressWarnings("unchecked")
	public JSONArray getAssetGroupTreeJson() {
		JSONArray groups = getAssetGroupsJson();
		// Nodes keyed by the group's id value; the first pass makes every node so that the second
		// can attach a child whatever order the rows come in.
		Map<Object, JSONObject> nodes = new HashMap<Object, JSONObject>();
		for (Object o : groups) {
			JSONObject group = (JSONObject) o;
			JSONObject node = new JSONObject();
			node.put("id", group.get("id"));
			node.put("name", group.get("name"));
			// Every node gets the type ASSETGROUP and an empty childs array.
			node.put("typenode", "ASSETGROUP");
			node.put("childs", new JSONArray());
			nodes.put(group.get("id"), node);
		}
		JSONArray tree = new JSONArray();
		for (Object o : groups) {
			JSONObject group = (JSONObject) o;
			// A group whose parentId is null or names no listed group becomes a root. Example:
			// groups 1 (no parent), 2 (parent 1) and 3 (parent 9) give roots 1 and 3 with 2 under
			// 1; groups whose parents form a loop attach to each other and none of them reaches
			// the roots.
			JSONObject parent = nodes.get(group.get("parentId"));
			(parent == null ? tree : (JSONArray) parent.get("childs")).add(nodes.get(group.get("id")));
		}
		return tree;
	}

	public JSONObject insertAssetGroup(String name, int parentId) throws SQLException {
		// A parent id of 0 is stored as NULL, which makes the group a root.
		return insertRow("asset_group", "name, parent_id", name, nullIfZero(parentId));
	}

	public JSONObject updateAssetGroup(int id, String name, int parentId) throws SQLException {
		// Gives null when no group has the id; 0 again means no parent.
		return updateRow("asset_group", id, "name = ?, parent_id = ?", name, nullIfZero(parentId));
	}

	/** Removes the group with its subgroups. */
	public boolean removeAssetGroup(int id) throws SQLException {
		return remove("asset_group", id);
	}

	public JSONArray getAssetListByAssetGroupId(int assetGroupId) throws SQLException {
		// ASSET_SELECT brings the readable fields too, null for assets without a readable part;
		// order is the assets' sort order, then name.
		return db.queryList(ASSET_SELECT + " JOIN asset_group_asset g ON g.asset_id = a.id WHERE g.asset_group_id = ? ORDER BY a.sort_order, a.name", assetGroupId);
	}

	/** Puts the asset in the group (once) and gives the group. */
	public JSONObject insertAsset2AssetGroup(int assetGroupId, int assetId) throws SQLException {
		// The MERGE keyed on (asset_group_id, asset_id) updates a pair that is already there
		// instead of adding a second one, so repeating the call leaves one row.
		db.update("MERGE INTO asset_group_asset KEY (asset_group_id, asset_id) VALUES (?, ?)", assetGroupId, assetId);
		// The group is read back whether or not the pair existed before; null when no group has
		// the id.
		return row("asset_group", assetGroupId);
	}

	public boolean removeAssetFromAssetGroup(int assetGroupId, int assetId) throws SQLException {
		// True only when that pair was there and deleted.
		return db.update("DELETE FROM asset_group_asset WHERE asset_group_id = ? AND asset_id = ?", assetGroupId, assetId) > 0;
	}

	public JSONArray getAssetListJson() {
		// Every asset, data collectors included, with readable columns null where there is no
		// readable part.
		return list(ASSET_SELECT + " ORDER BY a.sort_order, a.name");
	}

	public JSONArray getAssetListJson(int assetCategoryId) {
		// Inner joins through type and class drop assets without a type, so only typed assets of
		// the category are listed.
		return list(ASSET_SELECT + " JOIN asset_type t ON t.id = a.asset_type JOIN asset_class c ON c.id = t.asset_class_id"
				+ " WHERE c.asset_category_id = ? ORDER BY a.sort_order, a.name", assetCategoryId);
	}

	public JSONArray getAssetReadableJson() {
		// r.id IS NOT NULL keeps only assets that have a readable part.
		return list(ASSET_SELECT + " WHERE r.id IS NOT NULL ORDER BY a.sort_order, a.name");
	}

	public JSONObject getAssetReadableByIdJSon(int assetId) throws SQLException {
		// Null unless the asset exists and is of item type READABLE.
		return asset(assetId, AssetItemType.READABLE);
	}

	public JSONObject getAssetDataReaderByIdJSon(int assetId) throws SQLException {
		// Null unless the asset exists and is of item type DATAREADER.
		return asset(assetId, AssetItemType.DATAREADER);
	}

	public JSONObject insertAssetDataReader(String name, String description, long purchaseDate, long productionDate, double purchasePrice,
			String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int assetDataReaderType, int criticality, String infoMetaData) throws SQLException {
		// ASSET_COLUMNS names fourteen columns and asset_item_type is the fifteenth; the values
		// follow that order. Parent, type, model and collector type ids of 0 are stored as NULL.
		int id = db.insert("INSERT INTO asset (" + ASSET_COLUMNS + ", asset_item_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, nullIfZero(assetDataReaderType),
				AssetItemType.DATAREADER.name());
		// Read back through the item-type check, with its attribute values.
		return getAssetDataReaderByIdJSon(id);
	}

	public JSONObject updateAssetDataReader(int assetId, String name, String description, long purchaseDate, long productionDate,
			double purchasePrice, String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int assetDataReaderType, int criticality, String infoMetaData) throws SQLException {
		// The row-value form SET (...) = (...) assigns all fourteen columns at once; the item-type
		// test keeps this method from rewriting a readable asset with the same id, and a miss
		// gives null.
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
		// A readable asset stores NULL as collector type; the rest of the columns follow
		// ASSET_COLUMNS.
		int id = db.insert("INSERT INTO asset (" + ASSET_COLUMNS + ", asset_item_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, null, AssetItemType.READABLE.name());
		// The readable-only fields go to asset_readable, keyed by the new asset's id; a location
		// of 0 is stored as NULL.
		db.insert("INSERT INTO asset_readable (asset_id, location, tag_id, active, created_by, created_date) VALUES (?, ?, ?, ?, ?, ?)",
				id, nullIfZero(location), tagId, active, createdBy, createdDate);
		// Read back through the READABLE check, with the readable fields and attribute values.
		return getAssetReadableByIdJSon(id);
	}

	public JSONObject updateAssetReadable(int assetId, String name, String description, long purchaseDate, long productionDate,
			double purchasePrice, String serialNumber, String purchasePriceCurrency, int parent, int assetType, int assetModel, int sortOrder,
			int location, String tagId, int criticality, String infoMetaData, boolean active, int updatedBy, long updatedDate) throws SQLException {
		// Matched on id and item type READABLE, so a data collector is never rewritten here; the
		// collector type stays NULL.
		if (db.update("UPDATE asset SET (" + ASSET_COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = ? AND asset_item_type = ?",
				name, description, purchaseDate, productionDate, purchasePrice, serialNumber, purchasePriceCurrency, nullIfZero(parent),
				nullIfZero(assetType), nullIfZero(assetModel), sortOrder, criticality, infoMetaData, null,
				assetId, AssetItemType.READABLE.name()) == 0) {
			return null;
		}
		// Runs only after the asset row matched, and finds the readable part by asset id.
		db.update("UPDATE asset_readable SET location = ?, tag_id = ?, active = ?, updated_by = ?, updated_date = ? WHERE asset_id = ?",
				nullIfZero(location), tagId, active, updatedBy, updatedDate, assetId);
		return getAssetReadableByIdJSon(assetId);
	}

	/** The readable assets under the asset, at any depth. */
	public List<AssetReadable> getAllAssetReadableComponentsByAssetId(int assetId) {
		// ids is both the result and the queue: i = -1 asks for the asset's own children, each
		// later i asks for the children of ids[i], and new ids are appended, so the loop ends when
		// a round adds nothing. Example: asset 1 with children 2 and 3, and 3 with child 4, grows
		// ids to [2, 3] and then [2, 3, 4].
		List<Object> ids = new ArrayList<Object>();
		for (int i = -1; i < ids.size(); i++) {
			for (Object o : list("SELECT id FROM asset WHERE parent = ?", i < 0 ? assetId : ids.get(i))) {
				// An id already found is not added again, so a loop of parents ends; the starting
				// asset is in the result only if such a loop leads back to it.
				if (!ids.contains(((JSONObject) o).get("id"))) {
					ids.add(((JSONObject) o).get("id"));
				}
			}
		}
		List<AssetReadable> components = new ArrayList<AssetReadable>();
		// Filters the full list of readable assets, each loaded with its reading ids, rather than
		// querying by the ids found.
		for (AssetReadable ar : getAssetReadableList()) {
			if (ids.contains(ar.getAssetId())) {
				components.add(ar);
			}
		}
		return components;
	}

	public boolean removeAssetDataReader(int assetId) throws SQLException {
		// Matches the item type too, so a readable asset's id deletes nothing here.
		return db.update("DELETE FROM asset WHERE id = ? AND asset_item_type = ?", assetId, AssetItemType.DATAREADER.name()) > 0;
	}

	/** Removes the readable asset with its components, readings and values; "Ok" or the message key of the failure. */
	public String removeAssetReadable(int assetId) throws SQLException {
		// Matched on item type READABLE; a data collector's id gives error.default.
		return db.update("DELETE FROM asset WHERE id = ? AND asset_item_type = ?", assetId, AssetItemType.READABLE.name()) > 0 ? "Ok" : "error.default";
	}

	public JSONObject insertAssetAttrValueInt(AssetItemType assetItemType, int assetId, int assetClassIntAttr, int val) throws SQLException {
		// INT, PERIODICITY, BEARING and OPC values all go to int_val; the kind decides which
		// attribute ids are accepted.
		return attrValue(0, "INT", "int_val", assetClassIntAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueInt(int id, int assetClassIntAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		// The parameters come in a different order from the insert (value id first, attribute
		// second) but reach attrValue in the same order.
		return attrValue(id, "INT", "int_val", assetClassIntAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueInt(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		// Deletes only when the value belongs to that asset and item type and its attribute is of
		// the INT kind.
		return removeAttrValue(id, "INT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueFloat(AssetItemType assetItemType, int assetId, int assetClassFloatAttr, float val) throws SQLException {
		// float_val holds FLOAT values; an attribute of another kind is refused.
		return attrValue(0, "FLOAT", "float_val", assetClassFloatAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueFloat(int id, int assetClassFloatAttr, AssetItemType assetItemType, int assetId, float val) throws SQLException {
		// The value can move to another FLOAT attribute of the asset.
		return attrValue(id, "FLOAT", "float_val", assetClassFloatAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueFloat(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		// Same checks as the INT removal, with the FLOAT kind.
		return removeAttrValue(id, "FLOAT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueDouble(AssetItemType assetItemType, int assetId, int assetClassDoubleAttr, double val) throws SQLException {
		// double_val holds DOUBLE values.
		return attrValue(0, "DOUBLE", "double_val", assetClassDoubleAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueDouble(int id, int assetClassDoubleAttr, AssetItemType assetItemType, int assetId, double val) throws SQLException {
		return attrValue(id, "DOUBLE", "double_val", assetClassDoubleAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueDouble(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "DOUBLE", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueBoolean(AssetItemType assetItemType, int assetId, int assetClassBooleanAttr, boolean val) throws SQLException {
		// boolean_val holds BOOLEAN values.
		return attrValue(0, "BOOLEAN", "boolean_val", assetClassBooleanAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueBoolean(int id, int assetClassBooleanAttr, AssetItemType assetItemType, int assetId, boolean val) throws SQLException {
		return attrValue(id, "BOOLEAN", "boolean_val", assetClassBooleanAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueBoolean(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "BOOLEAN", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueText(AssetItemType assetItemType, int assetId, int assetClassTextAttr, String val) throws SQLException {
		// text_val holds TEXT values.
		return attrValue(0, "TEXT", "text_val", assetClassTextAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueText(int id, int assetClassTextAttr, AssetItemType assetItemType, int assetId, String val) throws SQLException {
		return attrValue(id, "TEXT", "text_val", assetClassTextAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueText(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "TEXT", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValuePeriodicity(AssetItemType assetItemType, int assetId, int assetClassPeriodicityAttr, int val) throws SQLException {
		// A periodicity value is an int in int_val, like an INT value, but the attribute must be
		// of the PERIODICITY kind.
		return attrValue(0, "PERIODICITY", "int_val", assetClassPeriodicityAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValuePeriodicity(int id, int assetClassPeriodicityAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		return attrValue(id, "PERIODICITY", "int_val", assetClassPeriodicityAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValuePeriodicity(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "PERIODICITY", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueBearing(AssetItemType assetItemType, int assetId, int assetClassBearingAttr, int bearingRef) throws SQLException {
		// The bearing reference is stored in int_val.
		return attrValue(0, "BEARING", "int_val", assetClassBearingAttr, assetItemType, assetId, bearingRef);
	}

	public JSONObject updateAssetAttrValueBearing(int id, int assetClassBearingAttr, AssetItemType assetItemType, int assetId, int bearingRef) throws SQLException {
		return attrValue(id, "BEARING", "int_val", assetClassBearingAttr, assetItemType, assetId, bearingRef);
	}

	public boolean removeAssetAttrValueBearing(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "BEARING", assetItemType, assetId);
	}

	public JSONObject insertAssetAttrValueOpc(AssetItemType assetItemType, int assetId, int assetClassOpcAttr, int val) throws SQLException {
		// The chosen OPC value is stored in int_val.
		return attrValue(0, "OPC", "int_val", assetClassOpcAttr, assetItemType, assetId, val);
	}

	public JSONObject updateAssetAttrValueOpc(int id, int assetClassOpcAttr, AssetItemType assetItemType, int assetId, int val) throws SQLException {
		return attrValue(id, "OPC", "int_val", assetClassOpcAttr, assetItemType, assetId, val);
	}

	public boolean removeAssetAttrValueOpc(int id, AssetItemType assetItemType, int assetId) throws SQLException {
		return removeAttrValue(id, "OPC", assetItemType, assetId);
	}

	/**
	 * Subquery giving the id of the attribute kind whose code is bound at its own placeholder, so
	 * wherever it is spliced in, the kind code must be bound at that position.
	 */
	private static final String ATTR_TYPE = "(SELECT id FROM asset_attr_type WHERE code = ?)";
	/**
	 * Joins each class attribute to its kind, read back as attr_type.
	 */
	private static final String ATTR_SELECT = "SELECT a.*, t.code AS attr_type FROM asset_class_attr a JOIN asset_attr_type t ON t.id = a.asset_attr_type_id";
	/**
	 * Shared column order of the four asset writers; their placeholder lists and values follow it
	 * exactly.
	 */
	private static final String ASSET_COLUMNS = "name, description, purchase_date, production_date, purchase_price, serial_number,"
			+ " purchase_price_currency, parent, asset_type, asset_model, sort_order, criticality, info_meta_data, asset_data_reader_type";
	/**
	 * The LEFT JOIN keeps data collectors, whose readable columns come back null;
	 * asset_readable_id is the readable part's own id, not the asset id.
	 */
	private static final String ASSET_SELECT = "SELECT a.*, r.id AS asset_readable_id, r.location, r.tag_id, r.active, r.created_by,"
			+ " r.created_date, r.updated_by, r.updated_date FROM asset a LEFT JOIN asset_readable r ON r.asset_id = a.id";

	/** Inserts (id 0) or updates an attribute of the kind of a class; null when there is none of that id and kind. */
	private JSONObject classAttr(int id, String kind, Integer assetClassId, Integer periodicityTypeId, String name, boolean mandatory, int sortOrder) throws SQLException {
		// An id of 0 inserts; any other id updates.
		if (id == 0) {
			// The kind code binds last, to the ATTR_TYPE subquery.
			id = db.insert("INSERT INTO asset_class_attr (asset_class_id, periodicity_type_id, name, mandatory, sort_order, asset_attr_type_id)"
					+ " VALUES (?, ?, ?, ?, ?, " + ATTR_TYPE + ")", assetClassId, periodicityTypeId, name, mandatory, sortOrder, kind);
		} else if (db.update("UPDATE asset_class_attr SET asset_class_id = ?, periodicity_type_id = ?, name = ?, mandatory = ?, sort_order = ?"
				+ " WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, assetClassId, periodicityTypeId, name, mandatory, sortOrder, id, kind) == 0) {
			// The update matches id and kind together, so, for example, an INT method cannot edit
			// a FLOAT attribute, and gets null instead.
			return null;
		}
		// Read back with its kind code, on insert and on update alike.
		return db.queryObject(ATTR_SELECT + " WHERE a.id = ?", id);
	}

	private boolean removeClassAttr(int id, String kind) throws SQLException {
		// The kind code binds to ATTR_TYPE after the id.
		return db.update("DELETE FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, id, kind) > 0;
	}

	/**
	 * Inserts (id 0) or updates the value of an attribute of that kind for the asset, the value going to the kind's column;
	 * null when the asset of that item type, the attribute of that kind or the value is not there.
	 */
	private JSONObject attrValue(int id, String kind, String column, int assetClassAttrId, AssetItemType assetItemType, int assetId, Object val)
			throws SQLException {
		// Gives the attribute id back only when that attribute is of the kind, else NULL; each use
		// binds two values, the attribute id and the kind code.
		String attrOfKind = "(SELECT id FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE + ")";
		if (id == 0) {
			// The INSERT ... SELECT from asset inserts only when the asset has that id and item
			// type and the attribute is of the kind; the item type is copied from the asset row.
			// The values bind as attribute id and kind, val, asset id, item type, then attribute
			// id and kind again for the guard.
			id = db.insert("INSERT INTO asset_attr_value (asset_id, asset_item_type, asset_class_attr_id, " + column + ") SELECT id, asset_item_type, "
					+ attrOfKind + ", ? FROM asset WHERE id = ? AND asset_item_type = ? AND " + attrOfKind + " IS NOT NULL",
					assetClassAttrId, kind, val, assetId, assetItemType.name(), assetClassAttrId, kind);
		} else if (db.update("UPDATE asset_attr_value SET asset_class_attr_id = " + attrOfKind + ", " + column + " = ?"
				+ " WHERE id = ? AND asset_id = ? AND asset_item_type = ? AND " + attrOfKind + " IS NOT NULL",
				assetClassAttrId, kind, val, id, assetId, assetItemType.name(), assetClassAttrId, kind) == 0) {
			// The update matched no value of that id, asset, item type and attribute kind.
			return null;
		}
		// The kind's column is returned under the alias val, so callers read every kind from the
		// same key.
		return db.queryObject("SELECT id, asset_id, asset_item_type, asset_class_attr_id, " + column + " AS val FROM asset_attr_value WHERE id = ?", id);
	}

	private boolean removeAttrValue(int id, String kind, AssetItemType assetItemType, int assetId) throws SQLException {
		// The value must belong to the asset and item type given, and its attribute must be of the
		// kind.
		return db.update("DELETE FROM asset_attr_value WHERE id = ? AND asset_id = ? AND asset_item_type = ? AND asset_class_attr_id IN"
				+ " (SELECT id FROM asset_class_attr WHERE asset_attr_type_id = " + ATTR_TYPE + ")", id, assetId, assetItemType.name(), kind) > 0;
	}

	/** The asset of that item type with its attribute values (attrValues), or null. */
	@SuppressWarnings("unchecked")
	private JSONObject asset(int assetId, AssetItemType assetItemType) throws SQLException {
		// The item type is part of the match, so a data collector is not returned as a readable
		// asset, nor the other way round.
		JSONObject asset = db.queryObject(ASSET_SELECT + " WHERE a.id = ? AND a.asset_item_type = ?", assetId, assetItemType.name());
		if (asset != null) {
			// Values of every kind, with the attribute's name and kind code, in the class's
			// attribute order; the inner joins drop a value whose attribute or kind row is
			// missing.
			asset.put("attrValues", db.queryList("SELECT v.*, a.name, t.code AS attr_type FROM asset_attr_value v"
					+ " JOIN asset_class_attr a ON a.id = v.asset_class_attr_id JOIN asset_attr_type t ON t.id = a.asset_attr_type_id"
					+ " WHERE v.asset_id = ? ORDER BY a.sort_order, a.id", assetId));
		}
		return asset;
	}

	/** Runs the INSERT and gives the new row (null when nothing was inserted). */
	private JSONObject insertAndFetch(String table, String sql, Object... params) throws SQLException {
		// The caller writes the whole INSERT, so it can be an INSERT ... SELECT that adds a row
		// only under a condition.
		return row(table, db.insert(sql, params));
	}

	/** Runs the UPDATE and gives the row, or null when there is no row of that id. */
	private JSONObject updateAndFetch(String table, int id, String sql, Object... params) throws SQLException {
		// Unlike updateRow, the caller writes the whole UPDATE and can add conditions such as the
		// owner; the row is then read again by id alone.
		return db.update(sql, params) == 0 ? null : row(table, id);
	}

	/**
	 * Boxes a nonzero id; 0 gives null, so the column is stored as NULL, which this class uses for
	 * no reference.
	 */
	private static Integer nullIfZero(int id) {
		return id == 0 ? null : id;
	}

	// Points of measure, alarms and their readings

	public JSONArray getPointOfMeasureListByAssetId(int assetId) {
		// Joins through asset_readable, so an asset without a readable part, such as a data
		// collector, has no points.
		return list("SELECT p.* FROM point_of_measure p JOIN asset_readable r ON r.id = p.asset_readable_id WHERE r.asset_id = ?"
				+ " ORDER BY p.sort_order, p.id", assetId);
	}

	public PointOfMeasure getPointOfMeasureById(int id) {
		// unchecked turns a SQL failure into IllegalStateException.
		JSONObject row = unchecked(() -> row("point_of_measure", id));
		return row == null ? null : new PointOfMeasure(row);
	}

	/** Inserts the point on the asset's readable part, with the static and dynamic points of its sensor's model when copyCapabilities. */
	public JSONObject insertPointOfMeasure(String name, String description, int assetId, int sortOrder, String tagId, int assetDataReaderType,
			int assetSensor, boolean copyCapabilities, AppUser appUser) {
		return unchecked(() -> {
			// The INSERT ... SELECT puts the point on the readable part of assetId; an asset
			// without one gets no row. created_by is the session user's id and created_date the
			// current epoch millis.
			int id = db.insert("INSERT INTO point_of_measure (asset_readable_id, name, description, sort_order, tag_id, asset_data_reader_type,"
					+ " asset_sensor, created_by, created_date) SELECT id, ?, ?, ?, ?, ?, ?, ?, ? FROM asset_readable WHERE asset_id = ?", name, description,
					sortOrder, tagId, nullIfZero(assetDataReaderType), nullIfZero(assetSensor), appUser.getId(), System.currentTimeMillis(), assetId);
			// Copying runs only when asked and when the insert gave a positive id.
			if (copyCapabilities && id > 0) {
				copyCapabilities(id, assetSensor, appUser);
			}
			// The new point read back by the id the insert gave.
			return row("point_of_measure", id);
		});
	}

	public JSONObject updatePointOfMeasure(int id, String name, String description, int sortOrder, String tagId, int assetDataReaderType,
			int assetSensor, boolean copyCapabilities, boolean active, AppUser appUser) {
		return unchecked(() -> {
			// The row before the update, kept so a change of sensor can be detected.
			JSONObject old = row("point_of_measure", id);
			JSONObject pom = updateRow("point_of_measure", id, "name = ?, description = ?, sort_order = ?, tag_id = ?, asset_data_reader_type = ?,"
					+ " asset_sensor = ?, active = ?, updated_by = ?, updated_date = ?", name, description, sortOrder, tagId,
					nullIfZero(assetDataReaderType), nullIfZero(assetSensor), active, appUser.getId(), System.currentTimeMillis());
			// Objects.equals compares the old and new assetSensor, nulls included, so saving with
			// the same sensor copies nothing; when no point has the id, pom is null and nothing is
			// copied. copyCapabilities adds points and removes none.
			if (copyCapabilities && pom != null && !java.util.Objects.equals(old.get("assetSensor"), pom.get("assetSensor"))) {
				copyCapabilities(id, assetSensor, appUser);
			}
			return pom;
		});
	}

	/** Removes the point with its static and dynamic points; "Ok", or error.default when the asset has no such point. */
	public String removePointOfMeasure(int id, int assetId) {
		// The subquery limits the delete to points on that asset's readable part, so a wrong
		// assetId deletes nothing.
		return unchecked(() -> db.update("DELETE FROM point_of_measure WHERE id = ? AND asset_readable_id IN"
				+ " (SELECT id FROM asset_readable WHERE asset_id = ?)", id, assetId) > 0) ? "Ok" : "error.default";
	}

	public JSONArray getPointOfMeasureStaticListByPointOfMeasureId(int pointOfMeasureId) {
		// The static points of one point of measure, by sort order.
		return list("SELECT * FROM point_of_measure_static WHERE point_of_measure_id = ? ORDER BY sort_order, id", pointOfMeasureId);
	}

	/** The static point with its active alarm definitions, or null. */
	public PointOfMeasureStatic getPointOfMeasureStaticById(int id) {
		// Gives null for an unknown id without loading any definitions.
		JSONObject row = unchecked(() -> row("point_of_measure_static", id));
		// One query per definition type, and for relative ones possibly one more per definition
		// for its reference value.
		return row == null ? null : new PointOfMeasureStatic(row, alarmDefs(STATIC, id, TypeAlarmDefinition.ABSOLUTE),
				alarmDefs(STATIC, id, TypeAlarmDefinition.RELATIVE), alarmDefs(STATIC, id, TypeAlarmDefinition.SAFE));
	}

	public JSONObject insertPointOfMeasureStatic(String name, String description, int magnitude, int unit, String tagId, int pointOfMeasureId,
			int sortOrder, int technique, int assetSensorModel, boolean active, int createdBy, long createdDate) {
		// Magnitude, unit, technique and sensor model ids of 0 are stored as NULL; the point of
		// measure id is stored as given.
		return unchecked(() -> insertRow("point_of_measure_static", "name, description, magnitude, unit, tag_id, point_of_measure_id, sort_order,"
				+ " technique, asset_sensor_model, active, created_by, created_date", name, description, nullIfZero(magnitude), nullIfZero(unit), tagId,
				pointOfMeasureId, sortOrder, nullIfZero(technique), nullIfZero(assetSensorModel), active, createdBy, createdDate));
	}

	public JSONObject updatePointOfMeasureStatic(int id, String name, String description, int magnitude, int unit, String tagId, int sortOrder,
			int technique, int assetSensorModel, boolean active, int updatedBy, long updatedDate) {
		// The point of measure is not among the assignments, so a static point cannot move to
		// another one here.
		return unchecked(() -> updateRow("point_of_measure_static", id, "name = ?, description = ?, magnitude = ?, unit = ?, tag_id = ?, sort_order = ?,"
				+ " technique = ?, asset_sensor_model = ?, active = ?, updated_by = ?, updated_date = ?", name, description, nullIfZero(magnitude),
				nullIfZero(unit), tagId, sortOrder, nullIfZero(technique), nullIfZero(assetSensorModel), active, updatedBy, updatedDate));
	}

	public String removePointOfMeasureStatic(int id, int pointOfMeasureId) {
		// removeChild deletes only when the static point belongs to that point of measure.
		return removeChild("point_of_measure_static", id, "point_of_measure_id", pointOfMeasureId) ? "Ok" : "error.default";
	}

	public JSONArray getPointOfMeasureDynamicListByPointOfMeasureId(int pointOfMeasureId) {
		// The dynamic points of one point of measure, by sort order.
		return list("SELECT * FROM point_of_measure_dynamic WHERE point_of_measure_id = ? ORDER BY sort_order, id", pointOfMeasureId);
	}

	public PointOfMeasureDynamic getPointOfMeasureDynamicById(int id) {
		// Null for an unknown id.
		JSONObject row = unchecked(() -> row("point_of_measure_dynamic", id));
		return row == null ? null : new PointOfMeasureDynamic(row);
	}

	public JSONObject insertPointOfMeasureDynamic(String name, String description, int technique, int pointOfMeasureId, int sortOrder,
			int assetSensorModel, String tagId, int wfMagnitude, int wfUnit, int wfTypeDetection, int spMagnitude, int spUnit, int spTypeDetection,
			boolean active, int createdBy, long createdDate) {
		// Every optional id, the wf_ and sp_ ones included, maps 0 to NULL; the point of measure
		// id is stored as given.
		return unchecked(() -> insertRow("point_of_measure_dynamic", "name, description, technique, point_of_measure_id, sort_order, asset_sensor_model,"
				+ " tag_id, wf_magnitude, wf_unit, wf_type_detection, sp_magnitude, sp_unit, sp_type_detection, active, created_by, created_date",
				name, description, nullIfZero(technique), pointOfMeasureId, sortOrder, nullIfZero(assetSensorModel), tagId, nullIfZero(wfMagnitude),
				nullIfZero(wfUnit), nullIfZero(wfTypeDetection), nullIfZero(spMagnitude), nullIfZero(spUnit), nullIfZero(spTypeDetection), active,
				createdBy, createdDate));
	}

	public JSONObject updatePointOfMeasureDynamic(int id, String name, String description, int technique, int sortOrder, int assetSensorModel,
			String tagId, int wfMagnitude, int wfUnit, int wfTypeDetection, int spMagnitude, int spUnit, int spTypeDetection, boolean active,
			int updatedBy, long updatedDate) {
		// The point of measure stays; the sixteen assignments are followed by the id appended by
		// updateRow.
		return unchecked(() -> updateRow("point_of_measure_dynamic", id, "name = ?, description = ?, technique = ?, sort_order = ?,"
				+ " asset_sensor_model = ?, tag_id = ?, wf_magnitude = ?, wf_unit = ?, wf_type_detection = ?, sp_magnitude = ?, sp_unit = ?,"
				+ " sp_type_detection = ?, active = ?, updated_by = ?, updated_date = ?", name, description, nullIfZero(technique), sortOrder,
				nullIfZero(assetSensorModel), tagId, nullIfZero(wfMagnitude), nullIfZero(wfUnit), nullIfZero(wfTypeDetection), nullIfZero(spMagnitude),
				nullIfZero(spUnit), nullIfZero(spTypeDetection), active, updatedBy, updatedDate));
	}

	public String removePointOfMeasureDynamic(int id, int pointOfMeasureId) {
		// Deletes only when the dynamic point belongs to that point of measure.
		return removeChild("point_of_measure_dynamic", id, "point_of_measure_id", pointOfMeasureId) ? "Ok" : "error.default";
	}

	public JSONArray getPointOfMeasureDynParamListByPointOfMeasureDynamicId(int pointOfMeasureDynamicId) {
		// The parameters of one dynamic point, by sort order.
		return list("SELECT * FROM point_of_measure_dyn_param WHERE point_of_measure_dynamic_id = ? ORDER BY sort_order, id", pointOfMeasureDynamicId);
	}

	/** The parameter with its active alarm definitions, or null. */
	public PointOfMeasureDynParam getPointOfMeasureDynParamById(int id) {
		JSONObject row = unchecked(() -> row("point_of_measure_dyn_param", id));
		// Definitions are loaded under the parameter column PARAM, the same way as for static
		// points.
		return row == null ? null : new PointOfMeasureDynParam(row, alarmDefs(PARAM, id, TypeAlarmDefinition.ABSOLUTE),
				alarmDefs(PARAM, id, TypeAlarmDefinition.RELATIVE), alarmDefs(PARAM, id, TypeAlarmDefinition.SAFE));
	}

	public JSONObject insertPointOfMeasureDynParam(String name, String description, int magnitude, int unit, String tagId, int typeDetection,
			int pointOfMeasureDynamicId, int sortOrder, boolean visible, boolean active, int createdBy, long createdDate) {
		// Magnitude, unit and detection type ids of 0 are stored as NULL.
		return unchecked(() -> insertRow("point_of_measure_dyn_param", "name, description, magnitude, unit, tag_id, type_detection,"
				+ " point_of_measure_dynamic_id, sort_order, visible, active, created_by, created_date", name, description, nullIfZero(magnitude),
				nullIfZero(unit), tagId, nullIfZero(typeDetection), pointOfMeasureDynamicId, sortOrder, visible, active, createdBy, createdDate));
	}

	public JSONObject updatePointOfMeasureDynParam(int id, String name, String description, int magnitude, int unit, String tagId, int typeDetection,
			int sortOrder, boolean visible, boolean active, AppUser appUser) {
		// Unlike the static update, who and when come from the session user and the clock rather
		// than from parameters.
		return unchecked(() -> updateRow("point_of_measure_dyn_param", id, "name = ?, description = ?, magnitude = ?, unit = ?, tag_id = ?,"
				+ " type_detection = ?, sort_order = ?, visible = ?, active = ?, updated_by = ?, updated_date = ?", name, description,
				nullIfZero(magnitude), nullIfZero(unit), tagId, nullIfZero(typeDetection), sortOrder, visible, active, appUser.getId(),
				System.currentTimeMillis()));
	}

	public String removePointOfMeasureDynParam(int id, int pointOfMeasureDynamicId) {
		// Deletes only when the parameter belongs to that dynamic point.
		return removeChild("point_of_measure_dyn_param", id, "point_of_measure_dynamic_id", pointOfMeasureDynamicId) ? "Ok" : "error.default";
	}

	public JSONArray getPointOfMeasureDynFreqSetListByPointOfMeasureDynamicId(int pointOfMeasureDynamicId) {
		// The frequency sets of one dynamic point, by id.
		return list("SELECT * FROM pom_dyn_freq_set WHERE point_of_measure_dynamic_id = ? ORDER BY id", pointOfMeasureDynamicId);
	}

	public JSONObject insertPointOfMeasureDynFreqSet(int typeFrequencyId, int bearingRef, int pointOfMeasureDynamicId) {
		// Frequency type and bearing ids of 0 are stored as NULL.
		return unchecked(() -> insertRow("pom_dyn_freq_set", "type_frequency_id, bearing_ref, point_of_measure_dynamic_id",
				nullIfZero(typeFrequencyId), nullIfZero(bearingRef), pointOfMeasureDynamicId));
	}

	public JSONObject updatePointOfMeasureDynFreqSet(int id, int typeFrequencyId, int bearingRef) {
		// The dynamic point a set belongs to stays.
		return unchecked(() -> updateRow("pom_dyn_freq_set", id, "type_frequency_id = ?, bearing_ref = ?", nullIfZero(typeFrequencyId), nullIfZero(bearingRef)));
	}

	public boolean removePointOfMeasureDynFreqSet(int id, int pointOfMeasureDynamicId) {
		// Answers true or false, not a message key like the point removals.
		return removeChild("pom_dyn_freq_set", id, "point_of_measure_dynamic_id", pointOfMeasureDynamicId);
	}

	public JSONArray getPointOfMeasureDynFreqSetDetListByPointOfMeasureDynFreqSetId(int pomDynFreqSetId) {
		// The entries of one frequency set, by id.
		return list("SELECT * FROM pom_dyn_freq_set_det WHERE pom_dyn_freq_set_id = ? ORDER BY id", pomDynFreqSetId);
	}

	public JSONObject insertPointOfMeasureDynFreqSetDet(int pomDynFreqSetId, String name, float frequency, int orders) {
		// Frequency and orders are stored as given.
		return unchecked(() -> insertRow("pom_dyn_freq_set_det", "pom_dyn_freq_set_id, name, frequency, orders", pomDynFreqSetId, name, frequency, orders));
	}

	public JSONObject updatePointOfMeasureDynFreqSetDet(int id, int pomDynFreqSetId, String name, float frequency, int orders) {
		// An entry can be moved to another frequency set.
		return unchecked(() -> updateRow("pom_dyn_freq_set_det", id, "pom_dyn_freq_set_id = ?, name = ?, frequency = ?, orders = ?",
				pomDynFreqSetId, name, frequency, orders));
	}

	public boolean removePointOfMeasureDynFreqSetDet(int id, int pomDynFreqSetId) {
		// Deletes only when the entry belongs to that set.
		return removeChild("pom_dyn_freq_set_det", id, "pom_dyn_freq_set_id", pomDynFreqSetId);
	}

	public JSONArray getPointOfMeasureDynamicCalcConstantListByPointOfMeasureDynamicId(int pointOfMeasureDynamicId) {
		// The constants of one dynamic point, by id.
		return list("SELECT * FROM pom_dyn_calc_constant WHERE point_of_measure_dynamic_id = ? ORDER BY id", pointOfMeasureDynamicId);
	}

	public JSONObject insertPointOfMeasureDynamicCalcConstant(int pointOfMeasureDynamicId, String name, int typeCalcConstantId, float value, String textValue) {
		// A constant type id of 0 is stored as NULL.
		return unchecked(() -> insertRow("pom_dyn_calc_constant", "point_of_measure_dynamic_id, name, type_calc_constant_id, val, text_value",
				pointOfMeasureDynamicId, name, nullIfZero(typeCalcConstantId), value, textValue));
	}

	public JSONObject updatePointOfMeasureDynamicCalcConstant(int id, int pointOfMeasureDynamicId, String name, int typeCalcConstantId, float value,
			String textValue) {
		// The constant can be moved to another dynamic point.
		return unchecked(() -> updateRow("pom_dyn_calc_constant", id, "point_of_measure_dynamic_id = ?, name = ?, type_calc_constant_id = ?, val = ?,"
				+ " text_value = ?", pointOfMeasureDynamicId, name, nullIfZero(typeCalcConstantId), value, textValue));
	}

	public boolean removePointOfMeasureDynamicCalcConstant(int id, int pointOfMeasureDynamicId) {
		// Deletes only when the constant belongs to that dynamic point.
		return removeChild("pom_dyn_calc_constant", id, "point_of_measure_dynamic_id", pointOfMeasureDynamicId);
	}

	public JSONArray getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId(int pointOfMeasureStaticId) {
		// The constants of one static point, by id.
		return list("SELECT * FROM pom_static_calc_constant WHERE point_of_measure_static_id = ? ORDER BY id", pointOfMeasureStaticId);
	}

	public JSONObject insertPointOfMeasureStaticCalcConstant(int pointOfMeasureStaticId, String name, int typeCalcConstantId, float value, String textValue) {
		// A constant type id of 0 is stored as NULL.
		return unchecked(() -> insertRow("pom_static_calc_constant", "point_of_measure_static_id, name, type_calc_constant_id, val, text_value",
				pointOfMeasureStaticId, name, nullIfZero(typeCalcConstantId), value, textValue));
	}

	public JSONObject updatePointOfMeasureStaticCalcConstant(int id, int pointOfMeasureStaticId, String name, int typeCalcConstantId, float value,
			String textValue) {
		// The constant can be moved to another static point.
		return unchecked(() -> updateRow("pom_static_calc_constant", id, "point_of_measure_static_id = ?, name = ?, type_calc_constant_id = ?, val = ?,"
				+ " text_value = ?", pointOfMeasureStaticId, name, nullIfZero(typeCalcConstantId), value, textValue));
	}

	public boolean removePointOfMeasureStaticCalcConstant(int id, int pointOfMeasureStaticId) {
		// Deletes only when the constant belongs to that static point.
		return removeChild("pom_static_calc_constant", id, "point_of_measure_static_id", pointOfMeasureStaticId);
	}

	/** The alarm definitions of the static point, active or cancelled, under their type (ABSOLUTE, RELATIVE, SAFE). */
	public JSONObject getAlarmsDefListByPointOfMeasureStaticId(int pointOfMeasureStaticId) {
		// Unlike alarmDefs, alarmsDef lists inactive definitions too, for editing.
		return alarmsDef(STATIC, pointOfMeasureStaticId);
	}

	public JSONObject getAlarmsDefListByPointOfMeasureDynParamId(int pointOfMeasureDynParamId) {
		// The parameter's definitions, active or not, under their type.
		return alarmsDef(PARAM, pointOfMeasureDynParamId);
	}

	public JSONObject addAlarmStaticPointAbsolute(int pointId, String name, Long useStart, int priority, double warningVal, double alertVal,
			double dangerVal, AppUser appUser) {
		// A new definition starts active; the three thresholds bind in ABSOLUTE_COLUMNS order,
		// warning, alert, danger.
		return alarmDef(0, STATIC, pointId, TypeAlarmDefinition.ABSOLUTE, name, useStart, priority, true, appUser, ABSOLUTE_COLUMNS,
				warningVal, alertVal, dangerVal);
	}

	public JSONObject addAlarmDynParamAbsolute(int pointId, String name, Long useStart, int priority, double warningVal, double alertVal,
			double dangerVal, AppUser appUser) {
		// Same as the static variant, stored under the parameter column.
		return alarmDef(0, PARAM, pointId, TypeAlarmDefinition.ABSOLUTE, name, useStart, priority, true, appUser, ABSOLUTE_COLUMNS,
				warningVal, alertVal, dangerVal);
	}

	public JSONObject updateAlarmStaticPointAbsolute(int alarmId, int pointId, String name, Long useStart, int priority, double warningVal,
			double alertVal, double dangerVal, boolean active, AppUser appUser) {
		// An update can make the definition inactive; null when the alarm id is not an ABSOLUTE
		// definition of that point.
		return alarmDef(alarmId, STATIC, pointId, TypeAlarmDefinition.ABSOLUTE, name, useStart, priority, active, appUser, ABSOLUTE_COLUMNS,
				warningVal, alertVal, dangerVal);
	}

	public JSONObject updateAlarmDynParamAbsolute(int alarmId, int pointId, String name, Long useStart, int priority, double warningVal,
			double alertVal, double dangerVal, boolean active, AppUser appUser) {
		// Null when the alarm id is not an ABSOLUTE definition of that parameter.
		return alarmDef(alarmId, PARAM, pointId, TypeAlarmDefinition.ABSOLUTE, name, useStart, priority, active, appUser, ABSOLUTE_COLUMNS,
				warningVal, alertVal, dangerVal);
	}

	/** readingId: the reading (of the point) compared against when REFERENCE; 0 for the point's value in the reading marked as reference. */
	public JSONObject addAlarmStaticPointRelative(int pointId, String name, Long useStart, int priority, TypeAlarmRelative typeAlarmRelative,
			double manualValue, double incWarning, double decWarning, double incAlert, double decAlert, double incDanger, double decDanger,
			int readingId, AppUser appUser) {
		// A null typeAlarmRelative is stored as NULL, otherwise its id; the nine values follow
		// RELATIVE_COLUMNS, with readingId last in reading_ref_id.
		return alarmDef(0, STATIC, pointId, TypeAlarmDefinition.RELATIVE, name, useStart, priority, true, appUser, RELATIVE_COLUMNS,
				typeAlarmRelative == null ? null : typeAlarmRelative.getId(), manualValue, incWarning, decWarning, incAlert, decAlert, incDanger,
				decDanger, readingId);
	}

	public JSONObject addAlarmDynParamRelative(int pointId, String name, Long useStart, int priority, TypeAlarmRelative typeAlarmRelative,
			double manualValue, double incWarning, double decWarning, double incAlert, double decAlert, double incDanger, double decDanger,
			int readingId, AppUser appUser) {
		// Same as the static variant, stored under the parameter column.
		return alarmDef(0, PARAM, pointId, TypeAlarmDefinition.RELATIVE, name, useStart, priority, true, appUser, RELATIVE_COLUMNS,
				typeAlarmRelative == null ? null : typeAlarmRelative.getId(), manualValue, incWarning, decWarning, incAlert, decAlert, incDanger,
				decDanger, readingId);
	}

	public JSONObject updateAlarmStaticPointRelative(int alarmId, int pointId, String name, Long useStart, int priority,
			TypeAlarmRelative typeAlarmRelative, double manualValue, double incWarning, double decWarning, double incAlert, double decAlert,
			double incDanger, double decDanger, int readingId, boolean active, AppUser appUser) {
		// Null when the alarm id is not a RELATIVE definition of that point.
		return alarmDef(alarmId, STATIC, pointId, TypeAlarmDefinition.RELATIVE, name, useStart, priority, active, appUser, RELATIVE_COLUMNS,
				typeAlarmRelative == null ? null : typeAlarmRelative.getId(), manualValue, incWarning, decWarning, incAlert, decAlert, incDanger,
				decDanger, readingId);
	}

	public JSONObject updateAlarmDynParamRelative(int alarmId, int pointId, String name, Long useStart, int priority,
			TypeAlarmRelative typeAlarmRelative, double manualValue, double incWarning, double decWarning, double incAlert, double decAlert,
			double incDanger, double decDanger, int readingId, boolean active, AppUser appUser) {
		// Null when the alarm id is not a RELATIVE definition of that parameter.
		return alarmDef(alarmId, PARAM, pointId, TypeAlarmDefinition.RELATIVE, name, useStart, priority, active, appUser, RELATIVE_COLUMNS,
				typeAlarmRelative == null ? null : typeAlarmRelative.getId(), manualValue, incWarning, decWarning, incAlert, decAlert, incDanger,
				decDanger, readingId);
	}

	public JSONObject addAlarmStaticPointSafe(int pointId, String name, Long useStart, int priority, double minVal, double maxVal, AppUser appUser) {
		// The bounds bind in SAFE_COLUMNS order, minimum then maximum.
		return alarmDef(0, STATIC, pointId, TypeAlarmDefinition.SAFE, name, useStart, priority, true, appUser, SAFE_COLUMNS, minVal, maxVal);
	}

	public JSONObject addAlarmDynParamSafe(int pointId, String name, Long useStart, int priority, double minVal, double maxVal, AppUser appUser) {
		// Same as the static variant, under the parameter column.
		return alarmDef(0, PARAM, pointId, TypeAlarmDefinition.SAFE, name, useStart, priority, true, appUser, SAFE_COLUMNS, minVal, maxVal);
	}

	public JSONObject updateAlarmStaticPointSafe(int alarmId, int pointId, String name, Long useStart, int priority, double minVal, double maxVal,
			boolean active, AppUser appUser) {
		// Null when the alarm id is not a SAFE definition of that point.
		return alarmDef(alarmId, STATIC, pointId, TypeAlarmDefinition.SAFE, name, useStart, priority, active, appUser, SAFE_COLUMNS, minVal, maxVal);
	}

	public JSONObject updateAlarmDynParamSafe(int alarmId, int pointId, String name, Long useStart, int priority, double minVal, double maxVal,
			boolean active, AppUser appUser) {
		// Null when the alarm id is not a SAFE definition of that parameter.
		return alarmDef(alarmId, PARAM, pointId, TypeAlarmDefinition.SAFE, name, useStart, priority, active, appUser, SAFE_COLUMNS, minVal, maxVal);
	}

	public JSONObject cancelAlarmStaticPointAbsolute(int pointId) {
		// Every ABSOLUTE definition of the point goes inactive, and its asset is evaluated again.
		return cancelAlarmDefs(STATIC, pointId, TypeAlarmDefinition.ABSOLUTE);
	}

	public JSONObject cancelAlarmStaticPointRelative(int pointId) {
		// Every RELATIVE definition of the point goes inactive.
		return cancelAlarmDefs(STATIC, pointId, TypeAlarmDefinition.RELATIVE);
	}

	public JSONObject cancelAlarmStaticPointSafe(int pointId) {
		// Every SAFE definition of the point goes inactive.
		return cancelAlarmDefs(STATIC, pointId, TypeAlarmDefinition.SAFE);
	}

	public JSONObject cancelAlarmDynParamAbsolute(int pointId) {
		// Same as the static variant, for a parameter.
		return cancelAlarmDefs(PARAM, pointId, TypeAlarmDefinition.ABSOLUTE);
	}

	public JSONObject cancelAlarmDynParamRelative(int pointId) {
		return cancelAlarmDefs(PARAM, pointId, TypeAlarmDefinition.RELATIVE);
	}

	public JSONObject cancelAlarmDynParamSafe(int pointId) {
		return cancelAlarmDefs(PARAM, pointId, TypeAlarmDefinition.SAFE);
	}

	public JSONObject setAlarmStaticPointPriorities(int pointId, int prioritySafe, int priorityAbsolute, int priorityRelative) {
		// One priority per type for all the point's definitions, active or not; the asset is
		// evaluated again since priorities decide which definition counts.
		return setAlarmPriorities(STATIC, pointId, prioritySafe, priorityAbsolute, priorityRelative);
	}

	public JSONObject setAlarmDynParamPointPriorities(int pointId, int prioritySafe, int priorityAbsolute, int priorityRelative) {
		// Same for a parameter's definitions.
		return setAlarmPriorities(PARAM, pointId, prioritySafe, priorityAbsolute, priorityRelative);
	}

	public AssetReadable getAssetReadableByAssetReadableId(int assetReadableId) {
		// Null when no readable part has the id.
		List<AssetReadable> list = assetReadables(" WHERE id = ?", assetReadableId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Evaluates the readings of every static point and dynamic parameter of the asset against their active alarm definitions
	 * and keeps one alarm notice per excursion past a level: from the first reading at that level to the first reading at another
	 * level (no end while it lasts). Notices of excursions that remain keep their acknowledgement; the others go.
	 */
	public void launchAlarmEvaluator(AssetReadable ar) {
		int arId = ar.getAssetReadableId();
		// old maps each stored notice's key (point column, point id, level, start date) to its id;
		// notice removes the keys it meets again, and whatever remains is deleted at the end.
		Map<String, Object> old = new HashMap<String, Object>();
		for (Object o : list("SELECT * FROM alarm_notice WHERE asset_readable_id = ?", arId)) {
			JSONObject n = (JSONObject) o;
			// A notice belongs to a static point when pointOfMeasureStaticId is set, else to a
			// dynamic parameter.
			boolean isStatic = n.get("pointOfMeasureStaticId") != null;
			// Keys compare as text, so a stored notice is found again only when its point id,
			// level and start date print the same as the values evaluate uses.
			old.put(noticeKey(isStatic ? STATIC : PARAM, isStatic ? n.get("pointOfMeasureStaticId") : n.get("pointOfMeasureDynParamId"),
					n.get("alarmLevel"), n.get("startDate")), n.get("id"));
		}
		// Only the asset's active static points are evaluated; notices of inactive points stay in
		// old and are deleted at the end.
		for (Object o : list("SELECT s.id" + STATIC_JOIN + " WHERE p.asset_readable_id = ? AND s.active", arId)) {
			PointOfMeasureStatic point = getPointOfMeasureStaticById(((Number) ((JSONObject) o).get("id")).intValue());
			// A LinkedHashMap keeps the readings' date order, oldest first, which evaluate needs;
			// two readings with the same date leave the later value at the earlier position.
			Map<Long, Double> values = new LinkedHashMap<Long, Double>();
			// Null bounds take every active reading.
			for (ReadingPointOfMeasureStatic r : getPointOfMeasureStaticReadings(point, null, null)) {
				values.put(r.getMeasureDatetime(), r.getValToDouble());
			}
			// The lists go in absolute, relative, safe order; at equal priority and level the
			// earlier list wins, since a later one needs a strictly higher level.
			evaluate(arId, STATIC, point.getId(), values, old, point.getAlarmDefAbsoluteStaticPointList(), point.getAlarmDefRelativeStaticPointList(),
					point.getAlarmDefSafeStaticPointList());
		}
		// The same pass for the asset's active dynamic parameters.
		for (Object o : list("SELECT s.id" + PARAM_JOIN + " WHERE p.asset_readable_id = ? AND s.active", arId)) {
			PointOfMeasureDynParam point = getPointOfMeasureDynParamById(((Number) ((JSONObject) o).get("id")).intValue());
			Map<Long, Double> values = new LinkedHashMap<Long, Double>();
			for (ReadingPointOfMeasureDynParam r : getParamReadings(point, null, null)) {
				values.put(r.getMeasureDatetime(), r.getValToDouble());
			}
			evaluate(arId, PARAM, point.getId(), values, old, point.getAlarmDefAbsoluteDynParamList(), point.getAlarmDefRelativeDynParamList(),
					point.getAlarmDefSafeDynParamList());
		}
		// Notices of excursions that no longer occur, for example after a definition was cancelled
		// or a threshold raised, are deleted with their acknowledgement.
		for (Object id : old.values()) {
			unchecked(() -> remove("alarm_notice", ((Number) id).intValue()));
		}
	}

	/** The point's values in the readings between the dates (epoch millis, null for no bound), oldest first. */
	public List<ReadingPointOfMeasureStatic> getPointOfMeasureStaticReadings(PointOfMeasureStatic point, Long from, Long to) {
		// Each row becomes a reading through the constructor reference, date first, value second.
		return readingList(STATIC, point.getId(), from, to, ReadingPointOfMeasureStatic::new);
	}

	public List<ReadingPointOfMeasureDynParam> getParamReadings(PointOfMeasureDynParam param, Long from, Long to) {
		// Same path as the static readings, under the parameter column.
		return readingList(PARAM, param.getId(), from, to, ReadingPointOfMeasureDynParam::new);
	}

	/** The point's values as readings (date, value). */
	private <T> List<T> readingList(String point, int pointId, Long from, Long to, java.util.function.BiFunction<Long, Double, T> reading) {
		List<T> readings = new ArrayList<T>();
		for (Object o : readings(point, pointId, from, to)) {
			// The date is read as a long and the value as a double before the constructor is
			// applied.
			readings.add(reading.apply(((Number) ((JSONObject) o).get("readingDate")).longValue(), ((Number) ((JSONObject) o).get("val")).doubleValue()));
		}
		return readings;
	}

	/** The readings (id, readingDate, isReference) of the asset holding a waveform or a parameter value of the dynamic point, as datos. */
	@SuppressWarnings("unchecked")
	public JSONObject getDatesByAssetPoMDPId(int assetId, int pointOfMeasureId, int pointOfMeasureDynamicId, AppUser appUser) {
		JSONObject dates = new JSONObject();
		// Readings older than loadedFrom are left out, so only the loaded window is offered; a
		// reading counts when it holds a waveform of the dynamic point or a value of one of its
		// parameters. The dynamic point id is bound twice, once per EXISTS.
		dates.put("datos", list("SELECT r.id, r.reading_date, r.is_reference FROM reading_asset r JOIN asset_readable a ON a.id = r.asset_readable_id"
				+ " WHERE a.asset_id = ? AND r.active AND r.reading_date >= ? AND (EXISTS (SELECT 1 FROM reading_waveform w WHERE w.reading_asset_id = r.id AND w.point_of_measure_dynamic_id = ?)"
				+ " OR EXISTS (SELECT 1 FROM reading_point_of_measure_dyn_param v JOIN point_of_measure_dyn_param s ON s.id = v.point_of_measure_dyn_param_id"
				+ " WHERE v.reading_asset_id = r.id AND s.point_of_measure_dynamic_id = ?)) ORDER BY r.reading_date",
				assetId, new Timestamp(loadedFrom(assetId)), pointOfMeasureDynamicId, pointOfMeasureDynamicId));
		return dates;
	}

	/** Alarm notices, with their asset and point names, by start and end date (epoch millis, 0 for no bound), acknowledged (-1 either) and level (0 any). */
	public JSONArray getAlarmNoticesFiltered(long startFrom, long startTo, long endFrom, long endTo, int acknowledged, int alarmLevel) {
		// Each filter value is bound twice: in the first copy 0 (or -1 for acknowledged) switches
		// the test off, the second copy is compared. Example: acknowledged 0 keeps unacknowledged
		// notices, 1 acknowledged ones, -1 both. Date bounds are from inclusive, to exclusive; a
		// notice with no end date fails any end bound.
		return list("SELECT n.*, a.name AS asset_name, COALESCE(s.name, dp.name) AS point_name FROM alarm_notice n"
				+ " JOIN asset_readable r ON r.id = n.asset_readable_id JOIN asset a ON a.id = r.asset_id"
				+ " LEFT JOIN point_of_measure_static s ON s.id = n.point_of_measure_static_id LEFT JOIN point_of_measure_dyn_param dp ON dp.id = n.point_of_measure_dyn_param_id"
				+ " WHERE (? = 0 OR n.start_date >= ?) AND (? = 0 OR n.start_date < ?) AND (? = 0 OR n.end_date >= ?) AND (? = 0 OR n.end_date < ?)"
				+ " AND (? = -1 OR n.acknowledged = (? = 1)) AND (? = 0 OR n.alarm_level = ?) ORDER BY n.start_date DESC, n.id",
				startFrom, startFrom, startTo, startTo, endFrom, endFrom, endTo, endTo, acknowledged, acknowledged, alarmLevel, alarmLevel);
	}

	/** Records the acknowledgement by the user; false when there is no such notice. */
	public boolean ackAlarmNotice(int id, int userId) {
		// updateRow gives null for an unknown id, hence false; acknowledging again overwrites who
		// and when.
		return unchecked(() -> updateRow("alarm_notice", id, "acknowledged = TRUE, ack_by = ?, ack_date = ?", userId, System.currentTimeMillis())) != null;
	}

	/** The readable assets in the location or under it, each with the highest level of its unacknowledged alarm notices (0 none). */
	public JSONArray getLocationAlarmStates(int locationId) {
		// The subtree of locations comes from the recursive query; COALESCE turns no
		// unacknowledged notice into level 0.
		return list("WITH RECURSIVE sub(id) AS (SELECT id FROM location WHERE id = ? UNION SELECT l.id FROM location l JOIN sub ON l.parent_id = sub.id)"
				+ " SELECT a.id, a.name, 'ASSETREADABLE' AS typenode, COALESCE((SELECT MAX(n.alarm_level) FROM alarm_notice n"
				+ " WHERE n.asset_readable_id = r.id AND NOT n.acknowledged), 0) AS alarm_level FROM asset a JOIN asset_readable r ON r.asset_id = a.id"
				+ " WHERE r.location IN (SELECT id FROM sub) ORDER BY a.sort_order, a.name", locationId);
	}

	/**
	 * The column naming a static point in alarm_def, alarm_notice and reading values; it doubles
	 * as the tag telling helpers which kind of point they serve, and pointTable drops its trailing
	 * _id to get the table.
	 */
	private static final String STATIC = "point_of_measure_static_id";
	/**
	 * The parameter counterpart of STATIC.
	 */
	private static final String PARAM = "point_of_measure_dyn_param_id";
	/**
	 * Joins a static point, alias s, to its point of measure, alias p.
	 */
	private static final String STATIC_JOIN = " FROM point_of_measure_static s JOIN point_of_measure p ON p.id = s.point_of_measure_id";
	/**
	 * Uses s for the parameter as well, so queries built on either join read s.id and
	 * p.asset_readable_id alike.
	 */
	private static final String PARAM_JOIN = " FROM point_of_measure_dyn_param s JOIN point_of_measure_dynamic d ON d.id = s.point_of_measure_dynamic_id"
			+ " JOIN point_of_measure p ON p.id = d.point_of_measure_id";
	/**
	 * Order in which the absolute thresholds are bound.
	 */
	private static final String ABSOLUTE_COLUMNS = "warning_val, alert_val, danger_val";
	/**
	 * Order in which the relative values are bound, reading_ref_id last.
	 */
	private static final String RELATIVE_COLUMNS = "type_alarm_relative, manual_value, inc_warning, dec_warning, inc_alert, dec_alert, inc_danger,"
			+ " dec_danger, reading_ref_id";
	/**
	 * Order in which the safe bounds are bound.
	 */
	private static final String SAFE_COLUMNS = "min_val, max_val";

	/**
	 * A supplier whose body may throw SQLException, which java.util.function.Supplier does not
	 * allow.
	 */
	private interface SqlCall<T> {
		T run() throws SQLException;
	}

	/** Runs the call for callers that declare no SQLException. */
	private static <T> T unchecked(SqlCall<T> call) {
		try {
			return call.run();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes only when the row belongs to the parent given, so a mismatched parent id deletes
	 * nothing.
	 */
	private boolean removeChild(String table, int id, String parentColumn, int parentId) {
		return unchecked(() -> db.update("DELETE FROM " + table + " WHERE id = ? AND " + parentColumn + " = ?", id, parentId) > 0);
	}

	/** Makes static and dynamic points (with their calculation constants and parameters) of the capabilities of the sensor's model. */
	private void copyCapabilities(int pointOfMeasureId, int assetSensor, AppUser appUser) throws SQLException {
		// Taken once, so every point made by one copy shares the same creator and timestamp.
		Object[] created = { appUser.getId(), System.currentTimeMillis() };
		// One row per static capability of the sensor's model, with the model's technique; a
		// sensor without a model, or no sensor with the id, gives none.
		for (Object o : db.queryList("SELECT c.id, m.technique_id FROM asset_sensor s JOIN asset_sensor_model m ON m.id = s.asset_sensor_model_id"
				+ " JOIN sensor_static_capability c ON c.asset_sensor_model_id = m.id WHERE s.id = ? ORDER BY c.sort_order, c.id", assetSensor)) {
			JSONObject c = (JSONObject) o;
			// Copies name, description, magnitude, unit, sort order and model from the capability;
			// each new point gets a fresh RANDOM_UUID() as its tag id.
			int id = db.insert("INSERT INTO point_of_measure_static (point_of_measure_id, technique, created_by, created_date, name, description, magnitude,"
					+ " unit, sort_order, asset_sensor_model, tag_id) SELECT ?, ?, ?, ?, name, description, magnitude_id, unit_id, sort_order,"
					+ " asset_sensor_model_id, RANDOM_UUID() FROM sensor_static_capability WHERE id = ?", pointOfMeasureId, c.get("techniqueId"),
					created[0], created[1], c.get("id"));
			// The capability's constants are copied in one INSERT ... SELECT, run through
			// db.update since no single new id is needed.
			db.update("INSERT INTO pom_static_calc_constant (point_of_measure_static_id, name, type_calc_constant_id, val, text_value)"
					+ " SELECT ?, name, type_calc_constant_id, val, text_value FROM sensor_static_calc_constant WHERE static_capability_id = ?", id, c.get("id"));
		}
		// The same walk over the dynamic capabilities of the model.
		for (Object o : db.queryList("SELECT c.id, m.technique_id FROM asset_sensor s JOIN asset_sensor_model m ON m.id = s.asset_sensor_model_id"
				+ " JOIN sensor_dynamic_capability c ON c.asset_sensor_model_id = m.id WHERE s.id = ? ORDER BY c.sort_order, c.id", assetSensor)) {
			JSONObject c = (JSONObject) o;
			// Copies the wf_ and sp_ magnitude, unit and detection type along with the plain
			// fields; the tag id is again a fresh RANDOM_UUID().
			int id = db.insert("INSERT INTO point_of_measure_dynamic (point_of_measure_id, technique, created_by, created_date, name, description,"
					+ " sort_order, asset_sensor_model, tag_id, wf_magnitude, wf_unit, wf_type_detection, sp_magnitude, sp_unit, sp_type_detection)"
					+ " SELECT ?, ?, ?, ?, name, description, sort_order, asset_sensor_model_id, RANDOM_UUID(), wf_magnitude_id, wf_unit_id,"
					+ " wf_type_detection_id, sp_magnitude_id, sp_unit_id, sp_type_detection_id FROM sensor_dynamic_capability WHERE id = ?",
					pointOfMeasureId, c.get("techniqueId"), created[0], created[1], c.get("id"));
			// The dynamic capability's constants go to the new dynamic point.
			db.update("INSERT INTO pom_dyn_calc_constant (point_of_measure_dynamic_id, name, type_calc_constant_id, val, text_value)"
					+ " SELECT ?, name, type_calc_constant_id, val, text_value FROM sensor_dyn_calc_constant WHERE dynamic_capability_id = ?", id, c.get("id"));
			// Each parameter of the capability becomes a parameter of the new dynamic point, with
			// its own RANDOM_UUID() tag id.
			db.update("INSERT INTO point_of_measure_dyn_param (point_of_measure_dynamic_id, created_by, created_date, name, description, magnitude, unit,"
					+ " type_detection, sort_order, tag_id) SELECT ?, ?, ?, name, description, magnitude_id, unit_id, type_detection_id, sort_order,"
					+ " RANDOM_UUID() FROM sensor_dyn_param WHERE dynamic_capability_id = ?", id, created[0], created[1], c.get("id"));
		}
	}

	/** The active definitions of the type of the point, by use start; relative ones with the value they compare against. */
	private List<AlarmDef> alarmDefs(String point, int pointId, TypeAlarmDefinition type) {
		List<AlarmDef> defs = new ArrayList<AlarmDef>();
		// Sorted by use start, undated ones first, so evaluate, which keeps the last definition
		// started by a reading's date, picks the most recently started one.
		for (Object o : list("SELECT * FROM alarm_def WHERE " + point + " = ? AND type_alarm_definition = ? AND active"
				+ " ORDER BY use_start NULLS FIRST, id", pointId, type.name())) {
			JSONObject row = (JSONObject) o;
			// Absolute and safe definitions need nothing more.
			if (type != TypeAlarmDefinition.RELATIVE) {
				defs.add(new AlarmDef(row));
				continue;
			}
			// By default a relative definition compares against its manual value.
			Object base = row.get("manualValue");
			// The type is compared as a boxed Integer with the row's typeAlarmRelative; on a
			// REFERENCE match the base comes from a reading instead.
			if (Integer.valueOf(TypeAlarmRelative.REFERENCE.getId()).equals(row.get("typeAlarmRelative"))) {
				// A missing readingRefId counts as 0.
				int ref = row.get("readingRefId") == null ? 0 : ((Number) row.get("readingRefId")).intValue();
				// A nonzero ref picks the value row whose id it is; 0 takes the newest active
				// reading marked as reference or, for a parameter, holding its dynamic point's
				// reference waveform. ref is bound twice.
				JSONObject reading = unchecked(() -> db.queryObject("SELECT v.val FROM " + readingTable(point) + " v"
						+ " JOIN reading_asset r ON r.id = v.reading_asset_id WHERE v." + point + " = ? AND (v.id = ? OR ? = 0 AND (r.is_reference" + referenceWaveformReadings(point) + ")) AND r.active"
						+ " ORDER BY r.reading_date DESC LIMIT 1", pointId, ref, ref));
				// No such reading leaves the base null.
				base = reading == null ? null : reading.get("val");
			}
			// A null base reaches AlarmDefRelative as null; otherwise it is passed as a double.
			defs.add(new AlarmDefRelative(row, base == null ? null : ((Number) base).doubleValue()));
		}
		return defs;
	}

	@SuppressWarnings("unchecked")
	private JSONObject alarmsDef(String point, int pointId) {
		// One key per TypeAlarmDefinition name, each list including inactive definitions.
		JSONObject defs = new JSONObject();
		for (TypeAlarmDefinition type : TypeAlarmDefinition.values()) {
			defs.put(type.name(), list("SELECT * FROM alarm_def WHERE " + point + " = ? AND type_alarm_definition = ? ORDER BY use_start NULLS FIRST, id",
					pointId, type.name()));
		}
		return defs;
	}

	/** Inserts (alarmId 0) or updates a definition of the type of the point; the point's definitions, or null when there is no such definition. */
	private JSONObject alarmDef(int alarmId, String point, int pointId, TypeAlarmDefinition type, String name, Long useStart, int priority,
			boolean active, AppUser appUser, String columns, Object... values) {
		// Picks the audit columns: created_by and created_date on insert, updated_by and
		// updated_date on update.
		String by = alarmId == 0 ? "created" : "updated";
		// The first six values match the first six columns of cols; the type's own values follow.
		List<Object> params = new ArrayList<Object>(Arrays.asList(name, useStart, priority, active, appUser.getId(), System.currentTimeMillis()));
		params.addAll(Arrays.asList(values));
		// The type's columns come last, in the order its values were passed.
		String cols = "name, use_start, priority, active, " + by + "_by, " + by + "_date, " + columns;
		if (alarmId == 0) {
			// An insert adds the point column and the type to both the columns and the values.
			params.addAll(Arrays.asList(pointId, type.name()));
			unchecked(() -> insertRow("alarm_def", cols + ", " + point + ", type_alarm_definition", params.toArray()));
		} else {
			params.addAll(Arrays.asList(alarmId, pointId, type.name()));
			// cols.replace(", ", " = ?, ") plus " = ?" turns the column list into assignments:
			// "name, use_start, priority" becomes "name = ?, use_start = ?, priority = ?". The
			// WHERE checks point and type too, so an id of another point or type updates nothing
			// and gives null.
			if (unchecked(() -> db.update("UPDATE alarm_def SET " + cols.replace(", ", " = ?, ") + " = ? WHERE id = ? AND " + point + " = ? AND type_alarm_definition = ?",
					params.toArray())) == 0) {
				return null;
			}
		}
		// The point's definitions of every type, as stored now.
		return alarmsDef(point, pointId);
	}

	/** Cancels the active definitions of the type of the point and evaluates the asset again; the point's definitions. */
	private JSONObject cancelAlarmDefs(String point, int pointId, TypeAlarmDefinition type) {
		// Every definition of the type for the point goes inactive in one update, whatever its use
		// start.
		unchecked(() -> db.update("UPDATE alarm_def SET active = FALSE WHERE " + point + " = ? AND type_alarm_definition = ?", pointId, type.name()));
		// Run again so notices that came from the cancelled definitions go away.
		evaluateAssetOf(point, pointId);
		return alarmsDef(point, pointId);
	}

	private JSONObject setAlarmPriorities(String point, int pointId, int prioritySafe, int priorityAbsolute, int priorityRelative) {
		// Any type other than SAFE and ABSOLUTE gets priorityRelative.
		unchecked(() -> db.update("UPDATE alarm_def SET priority = CASE type_alarm_definition WHEN 'SAFE' THEN ? WHEN 'ABSOLUTE' THEN ? ELSE ? END"
				+ " WHERE " + point + " = ?", prioritySafe, priorityAbsolute, priorityRelative, pointId));
		// Run again because priorities decide which definition counts at each reading.
		evaluateAssetOf(point, pointId);
		return alarmsDef(point, pointId);
	}

	private void evaluateAssetOf(String point, int pointId) {
		// The point id picks one point and so one readable asset; an unknown id gives no row and
		// evaluates nothing.
		for (Object o : list("SELECT p.asset_readable_id" + (point.equals(STATIC) ? STATIC_JOIN : PARAM_JOIN) + " WHERE s.id = ?", pointId)) {
			launchAlarmEvaluator(getAssetReadableByAssetReadableId(((Number) ((JSONObject) o).get("assetReadableId")).intValue()));
		}
	}

	/** The table of the values of a static point or of a dynamic parameter (by its column in alarm_def). */
	private static String readingTable(String point) {
		// reading_ plus the point's table: STATIC gives reading_point_of_measure_static.
		return "reading_" + pointTable(point);
	}

	private JSONArray readings(String point, int pointId, Long from, Long to) {
		// Null bounds become 0 and END_OF_TIME, so BETWEEN covers every date; only active readings
		// count, and readings with the same date follow the value row's id.
		return list("SELECT v.val, r.reading_date FROM " + readingTable(point) + " v JOIN reading_asset r ON r.id = v.reading_asset_id"
				+ " WHERE v." + point + " = ? AND r.active AND r.reading_date BETWEEN ? AND ? ORDER BY r.reading_date, v.id",
				pointId, new Timestamp(from == null ? 0 : from), new Timestamp(to == null ? END_OF_TIME : to));
	}

	/**
	 * Stores the excursions of the point's values (by date, oldest first): at each reading the definition of each type that applies
	 * (the last one started by then) gives a level, and the one of lowest priority number (then highest level) counts.
	 */
	@SafeVarargs
	private final void evaluate(int assetReadableId, String point, int pointId, Map<Long, Double> values, Map<String, Object> old,
			List<AlarmDef>... types) {
		// level is the level of the excursion under way (0: none), and notice holds its definition
		// id and start date.
		int level = 0;
		Object[] notice = null;
		for (Map.Entry<Long, Double> value : values.entrySet()) {
			AlarmDef best = null;
			int bestLevel = 0;
			for (List<AlarmDef> defs : types) {
				AlarmDef def = null;
				for (AlarmDef d : defs) {
					// The last definition in use-start order whose start is not after the
					// reading's date applies; a list with none started gives that type no level at
					// this reading.
					def = d.getUseStart() <= value.getKey() ? d : def;
				}
				// A type whose definition gives level 0 takes no part in the choice.
				int l = def == null ? 0 : def.getLevel(value.getValue());
				// Lower priority number wins, then higher level. Example: absolute at level 2 with
				// priority 1 beats safe at level 3 with priority 2; at equal priority the level 3
				// wins.
				if (l > 0 && (best == null || def.getPriority() < best.getPriority() || def.getPriority() == best.getPriority() && l > bestLevel)) {
					best = def;
					bestLevel = l;
				}
			}
			// A change of level closes the running excursion at this reading and opens another
			// here. Example: levels 0, 2, 2, 3, 0 at dates 10 to 50 give notices of level 2 from
			// 20 to 40 and level 3 from 40 to 50. A change of definition at the same level keeps
			// the first definition's id.
			if (bestLevel != level) {
				if (level > 0) {
					notice(assetReadableId, point, pointId, level, notice, value.getKey(), old);
				}
				level = bestLevel;
				// With no level, best is null and the stored definition id is null, but notice is
				// used only while level is above 0.
				notice = new Object[] { best == null ? null : best.getId(), value.getKey() };
			}
		}
		// An excursion still under way at the last reading is kept with no end date.
		if (level > 0) {
			notice(assetReadableId, point, pointId, level, notice, null, old);
		}
	}

	/** Keeps the notice of the excursion (alarm definition id, start) with its end: the one there was, or a new one. */
	private void notice(int assetReadableId, String point, int pointId, int level, Object[] notice, Long end, Map<String, Object> old) {
		// Removing the key both finds a stored notice of this excursion and marks it as kept, so
		// launchAlarmEvaluator will not delete it.
		Object id = old.remove(noticeKey(point, pointId, level, notice[1]));
		// A stored notice gets its definition and end updated and keeps its acknowledgement; an
		// unmatched one is inserted with only these columns set.
		unchecked(() -> id == null
				? insertRow("alarm_notice", "asset_readable_id, " + point + ", alarm_level, alarm_def_id, start_date, end_date", assetReadableId, pointId,
						level, notice[0], notice[1], end)
				: updateRow("alarm_notice", ((Number) id).intValue(), "alarm_def_id = ?, end_date = ?", notice[0], end));
	}

	/**
	 * Example: STATIC, point 12, level 2, start 1000 give point_of_measure_static_id:12:2:1000.
	 */
	private static String noticeKey(String point, Object pointId, Object level, Object start) {
		return point + ":" + pointId + ":" + level + ":" + start;
	}

	// Surveys, routes, questionnaires and operators

	public JSONArray getSurveyJson() {
		// Every survey, by planned date then id.
		return list("SELECT * FROM survey ORDER BY planned_date, id");
	}

	/** The surveys planned between the two dates (epoch millis), both included. */
	public JSONArray getSurveyJson(long fromDate, long toDate) {
		// BETWEEN includes both dates.
		return list("SELECT * FROM survey WHERE planned_date BETWEEN ? AND ? ORDER BY planned_date, id", fromDate, toDate);
	}

	public JSONObject insertSurvey(String name, long plannedDate, long startDate, long endDate) throws SQLException {
		// The dates are stored as the longs given.
		return insertRow("survey", "name, planned_date, start_date, end_date", name, plannedDate, startDate, endDate);
	}

	public JSONObject updateSurvey(int id, String name, long plannedDate, long startDate, long endDate) throws SQLException {
		// Gives null when no survey has the id.
		return updateRow("survey", id, "name = ?, planned_date = ?, start_date = ?, end_date = ?", name, plannedDate, startDate, endDate);
	}

	/** Removes the survey with its list of assets. */
	public boolean removeSurvey(int id) throws SQLException {
		// True only when a survey row was deleted.
		return remove("survey", id);
	}

	/** The readable part of the asset, or null when the asset has none. */
	public AssetReadable getAssetReadableByAssetId(int assetId) {
		// Looks up by asset id, not by the readable part's own id.
		List<AssetReadable> list = assetReadables(" WHERE asset_id = ?", assetId);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean surveyContainsAssetReadable(int surveyId, int assetReadableId) throws SQLException {
		// True when the pair is in the survey.
		return db.queryObject("SELECT id FROM survey_asset_readable WHERE survey_id = ? AND asset_readable_id = ?", surveyId, assetReadableId) != null;
	}

	public void insertInspectionRouteSurveyAssetReadable(int surveyId, int assetReadableId, AppUser user) throws SQLException {
		// created_by takes the session user's customer user id; nothing here checks for the pair
		// already being there, which surveyContainsAssetReadable answers.
		db.insert("INSERT INTO survey_asset_readable (survey_id, asset_readable_id, created_by, created_date) VALUES (?, ?, ?, ?)",
				surveyId, assetReadableId, user.getCustomerUserId(), System.currentTimeMillis());
	}

	/** Takes out of the survey the entry (the id of its row in survey_asset_readable). */
	public boolean removeAssetFromSurvey(int surveyId, int surveyAssetReadableId) {
		// Deletes only when the entry belongs to that survey.
		return removeChild("survey_asset_readable", surveyAssetReadableId, "survey_id", surveyId);
	}

	/** The survey's entries (id of the entry) with their asset, by the asset's sort order. */
	public JSONArray getAssetListBySurveyIdJson(int surveyId) throws SQLException {
		// The entry id, not the asset id, is what removeAssetFromSurvey takes.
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
		// Nodes already made, keyed by kind and id (as ASSETREADABLE12), shared by every branch,
		// so two assets under one parent join under one node.
		Map<String, JSONObject> nodes = new HashMap<String, JSONObject>();
		JSONArray tree = new JSONArray();
		for (Object o : db.queryList("SELECT a.id FROM survey_asset_readable s JOIN asset_readable r ON r.id = s.asset_readable_id"
				+ " JOIN asset a ON a.id = r.asset_id WHERE s.survey_id = ? AND a.sort_order = ? ORDER BY a.id", surveyId, sortOrder)) {
			// The keys made during this asset's climb; meeting one again means a loop of parents.
			Set<String> walk = new HashSet<String>();
			JSONObject child = null;
			String type = ASSET_NODE;
			// Climbs from the survey asset through parent assets, then through locations.
			for (Object id = ((JSONObject) o).get("id");;) {
				String key = type + id;
				JSONObject node = nodes.get(key);
				// A node made by an earlier branch: the branch hangs there and the climb stops,
				// since the path above it is already in the tree.
				if (node != null && !walk.contains(key)) {
					if (child != null) {
						((JSONArray) node.get("childs")).add(child);
					}
					break;
				}
				// No query when id is null (the top was reached) or the key is one of this walk's
				// own (a loop); then, as for an id with no row, row is null.
				JSONObject row = id == null || node != null ? null : db.queryObject(ASSET_NODE.equals(type)
						? "SELECT a.id, a.name, a.sort_order, a.parent, r.location FROM asset a LEFT JOIN asset_readable r ON r.asset_id = a.id WHERE a.id = ?"
						: "SELECT id, name, sort_order, parent_id AS parent FROM location WHERE id = ?", id);
				if (row == null) {
					if (child != null) {
						// The branch built so far becomes a root of the tree.
						tree.add(child);
					}
					break;
				}
				walk.add(key);
				node = treeNode(row, type);
				// The sortOrder that bySortOrder sorts siblings by.
				node.put("sortOrder", row.get("sortOrder"));
				if (child != null) {
					((JSONArray) node.get("childs")).add(child);
				}
				nodes.put(key, node);
				child = node;
				// A top asset continues to its readable part's location; locations climb by
				// parent_id, aliased to parent so both kinds read one key. Example: asset 7 under
				// asset 3, asset 3 in location 5, location 5 under location 2 give the branch 2 >
				// 5 > 3 > 7, rooted at location 2.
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

	/**
	 * Kind names as the tree uses them, taken from TypeTreeNode.
	 */
	private static final String ASSET_NODE = TypeTreeNode.ASSETREADABLE.name();
	/**
	 * The kind a survey branch switches to after its top asset.
	 */
	private static final String LOCATION_NODE = TypeTreeNode.LOCATION.name();

	@SuppressWarnings("unchecked")
	private static JSONArray bySortOrder(JSONArray nodes) {
		// Sorts siblings in place by sortOrder, then each node's children recursively;
		// Collections.sort is stable, so equal sort orders keep their order.
		Collections.sort(nodes, (a, b) -> Integer.compare(((Number) ((JSONObject) a).get("sortOrder")).intValue(),
				((Number) ((JSONObject) b).get("sortOrder")).intValue()));
		for (Object node : nodes) {
			bySortOrder((JSONArray) ((JSONObject) node).get("childs"));
		}
		return nodes;
	}

	// Readings and analysis: timeline, trends, waveforms, spectra, audio, parameter matrix, references, events

	/** The oldest reading date loaded, by asset id, of the assets whose prior readings were loaded (tryToLoadPriorReadings). */
	private final Map<Integer, Long> loadedFrom = new ConcurrentHashMap<Integer, Long>();
	/**
	 * Upper bound, in epoch millis, used where no later date is given.
	 */
	private static final long END_OF_TIME = 253402300799000L;
	/** The most points a chart gives when not asked for all of them. */
	private static final int REDUCED_POINTS = 1024;
	/**
	 * The LEFT JOIN brings the dynamic point's unit as wfUnit, which chart converts from.
	 */
	private static final String WAVEFORM_SELECT = "SELECT w.*, d.wf_unit FROM reading_waveform w"
			+ " LEFT JOIN point_of_measure_dynamic d ON d.id = w.point_of_measure_dynamic_id";

	/**
	 * The loaded readings (id, readingDate, isReference) of the asset, oldest first, as datos: the newest maxLoadedReadingsByAsset
	 * of the customer (0: all) and those older that tryToLoadPriorReadings loaded; only those with waveforms when onlyWFReadings.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getDatesByAssetId(int assetId, AppUser appUser, boolean onlyWFReadings) {
		JSONObject dates = new JSONObject();
		// NOT ? OR EXISTS: with onlyWFReadings false the test passes for every reading; with true
		// only readings holding a waveform remain.
		dates.put("datos", list("SELECT r.id, r.reading_date, r.is_reference FROM reading_asset r JOIN asset_readable a ON a.id = r.asset_readable_id"
				+ " WHERE a.asset_id = ? AND r.active AND r.reading_date >= ? AND (NOT ? OR EXISTS (SELECT 1 FROM reading_waveform w WHERE w.reading_asset_id = r.id))"
				+ " ORDER BY r.reading_date", assetId, new Timestamp(loadedFrom(assetId)), onlyWFReadings));
		return dates;
	}

	/** Loads also the maxLoadedReadingsByAsset readings of the asset older than the timestamp (epoch millis). */
	public void tryToLoadPriorReadings(int assetId, AppUser appUser, long timestamp) {
		// The window only widens: the smaller of the current bound and the oldest of the next
		// batch before the timestamp. Example: limit 100 and bound 5000; 100 older readings, the
		// oldest at 3000, move it to 3000; with none older it stays. The bound is per asset, so
		// every user of the customer sees it.
		loadedFrom.put(assetId, Math.min(loadedFrom(assetId), oldestLoaded(assetId, timestamp)));
	}

	public Unit getUnitById(int id) {
		// Null for an unknown unit.
		JSONObject row = unchecked(() -> row("unit", id));
		return row == null ? null : new Unit(row);
	}

	public Magnitude getMagnitudeById(int id) {
		// Null for an unknown magnitude.
		JSONObject row = unchecked(() -> row("magnitude", id));
		return row == null ? null : new Magnitude(row);
	}

	/** The values of the parameter in the readings of the interval, [date, value] oldest first as datos, in the unit when it is one of their magnitude. */
	public JSONObject getTrendByParamId(int paramId, TrendInterval interval, AppUser appUser, int unitId) {
		// Null when no parameter has the id.
		return trend(PARAM, paramId, interval, unitId);
	}

	public JSONObject getTrendByStaticPointOfMeasureId(int pointId, TrendInterval interval, AppUser appUser, int unitId) {
		// Null when no static point has the id.
		return trend(STATIC, pointId, interval, unitId);
	}

	/** The trends of the parameters and then of the static points, as trends. */
	@SuppressWarnings("unchecked")
	public JSONObject getCombinedTrends(List<Integer> paramIds, List<Integer> staticPointIds, TrendInterval interval, AppUser appUser, int unitId) {
		// Unknown ids are skipped; every trend gets the same target unit and is converted only
		// when it shares that unit's magnitude.
		JSONArray trends = new JSONArray();
		for (String point : new String[] { PARAM, STATIC }) {
			for (int id : point.equals(PARAM) ? paramIds : staticPointIds) {
				JSONObject trend = trend(point, id, interval, unitId);
				if (trend != null) {
					trends.add(trend);
				}
			}
		}
		JSONObject combined = new JSONObject();
		combined.put("trends", trends);
		return combined;
	}

	public ReadingWaveform getWaveformById(int id) {
		// Null when no waveform has the id.
		JSONObject row = unchecked(() -> db.queryObject(WAVEFORM_SELECT + " WHERE w.id = ?", id));
		return row == null ? null : new ReadingWaveform(row);
	}

	/** The samples on a time axis (seconds from the first). */
	public List<DataPoint> getDataPointsFromWF(ReadingWaveform rwf) {
		List<DataPoint> points = new ArrayList<DataPoint>();
		for (int i = 0; i < rwf.getSamples().length; i++) {
			// Sample i sits at i divided by the sample rate, so the first sample is at 0.
			points.add(new DataPoint(i / rwf.getSampleRate(), rwf.getSamples()[i]));
		}
		return points;
	}

	/**
	 * The waveform of the dynamic point in the reading of the asset, [seconds, value] as datos, in the unit when it is one of the
	 * waveform's magnitude; all samples, or at most REDUCED_POINTS (the largest of each run); null when there is none.
	 */
	public JSONObject getWaveformReadingByRAssetId(int readingAssetId, int assetId, int pointOfMeasureId, int dynPointOfMeasureId, boolean alldata,
			AppUser appUser, int unitId) {
		ReadingWaveform wf = waveform(readingAssetId, assetId, pointOfMeasureId, dynPointOfMeasureId);
		// Null when the reading has no such waveform of the point.
		return wf == null ? null : chart(wf, getDataPointsFromWF(wf), unitId, alldata);
	}

	/** The amplitude spectrum of that waveform, [Hz, amplitude] as datos, with the same options. */
	public JSONObject getSpectrumFromWaveformReadingByRAssetId(int readingAssetId, int assetId, int pointOfMeasureId, int dynPointOfMeasureId,
			boolean alldata, AppUser appUser, int unitId) {
		ReadingWaveform wf = waveform(readingAssetId, assetId, pointOfMeasureId, dynPointOfMeasureId);
		// The spectrum amplitudes are converted from the waveform's unit as well.
		return wf == null ? null : chart(wf, wf.getFFTDataPoints(), unitId, alldata);
	}

	/** The waveform as WAV bytes; none when there is no such waveform. */
	public byte[] getWaveformReadingBytesForAudioById(int id) {
		ReadingWaveform wf = getWaveformById(id);
		// An empty array, not null, when there is no waveform.
		return wf == null ? new byte[0] : wf.getAudioBytes();
	}

	/**
	 * The matrix of a reading of the asset: config.rows its points of measure, config.headers the names of their static points and,
	 * under each dynamic point's name, of its parameters; data the values read (value, row, column); null when the reading is not the asset's.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getMPMByAssetIdReadingId(int assetId, int readingAssetId) throws SQLException {
		// Checks that the reading belongs to the asset's readable part before building anything.
		JSONObject asset = db.queryObject("SELECT a.name FROM asset a JOIN asset_readable ar ON ar.asset_id = a.id JOIN reading_asset r"
				+ " ON r.asset_readable_id = ar.id WHERE a.id = ? AND r.id = ?", assetId, readingAssetId);
		if (asset == null) {
			return null;
		}
		JSONArray rows = new JSONArray();
		// Row ids are the point of measure ids as strings, the same form the cells use.
		for (Object o : getPointOfMeasureListByAssetId(assetId)) {
			rows.add(matrixNode(((JSONObject) o).get("name"), "" + ((JSONObject) o).get("id")));
		}
		JSONArray headers = new JSONArray();
		// Keys: s/name for static points, d/dynamic name for a dynamic point's group, d/dynamic
		// name/parameter name for parameters.
		Map<String, JSONObject> headerById = new HashMap<String, JSONObject>();
		JSONArray data = new JSONArray();
		// Static points first, then parameters, so static columns come before the dynamic groups.
		for (String point : new String[] { STATIC, PARAM }) {
			boolean isStatic = point.equals(STATIC);
			// The LEFT JOIN on the reading's values keeps every point, with val null when the
			// reading lacks it, so every column exists even if empty; the reading id and asset id
			// bind in that order.
			for (Object o : db.queryList("SELECT p.id AS pom, " + (isStatic ? "NULL" : "d.name") + " AS grp, s.name, v.val" + (isStatic ? STATIC_JOIN : PARAM_JOIN)
					+ " JOIN asset_readable a ON a.id = p.asset_readable_id LEFT JOIN " + readingTable(point) + " v ON v." + point + " = s.id"
					+ " AND v.reading_asset_id = ? WHERE a.asset_id = ? ORDER BY " + (isStatic ? "" : "d.sort_order, d.id, ") + "s.sort_order, s.id",
					readingAssetId, assetId)) {
				JSONObject r = (JSONObject) o;
				// Columns are keyed by names, not ids: a static point named Temp under points 4
				// and 9 gives one column s/Temp with a cell in row 4 and one in row 9.
				String column = (isStatic ? "s/" : "d/" + r.get("grp") + "/") + r.get("name");
				if (!headerById.containsKey(column)) {
					JSONArray siblings = headers;
					if (!isStatic) {
						// A group node is made once per dynamic point name and added to headers
						// the first time it gets its headers list.
						JSONObject group = headerById.computeIfAbsent("d/" + r.get("grp"), id -> matrixNode(r.get("grp"), id));
						if (!group.containsKey("headers")) {
							group.put("headers", new JSONArray());
							headers.add(group);
						}
						siblings = (JSONArray) group.get("headers");
					}
					// Each column node is made and added once.
					siblings.add(headerById.computeIfAbsent(column, id -> matrixNode(r.get("name"), id)));
				}
				// Cells are made only for values read; a missing value leaves its cell out.
				if (r.get("val") != null) {
					JSONObject cell = new JSONObject();
					cell.put("value", r.get("val"));
					cell.put("row", "" + r.get("pom"));
					cell.put("column", column);
					data.add(cell);
				}
			}
		}
		JSONObject config = new JSONObject();
		// The asset's name heads the matrix.
		config.put("main", asset.get("name"));
		config.put("headers", headers);
		config.put("rows", rows);
		JSONObject matrix = new JSONObject();
		matrix.put("config", config);
		matrix.put("data", data);
		return matrix;
	}

	/**
	 * Makes the waveform the reference of its dynamic point (the one before is no longer), with the metadata; the relative alarms
	 * of the point's parameters then compare against their values in its reading. False when the reading has no such waveform of the point.
	 */
	public boolean setReadingWaveformAsRef(int readingAssetId, int readingWaveformId, int dynPointOfMeasureId, String infometadata) throws SQLException {
		// Marked first, with every condition, so a waveform of another reading or point changes
		// nothing and the earlier reference stays.
		if (db.update("UPDATE reading_waveform SET is_reference = TRUE, ref_info_metadata = ? WHERE id = ? AND reading_asset_id = ?"
				+ " AND point_of_measure_dynamic_id = ?", infometadata, readingWaveformId, readingAssetId, dynPointOfMeasureId) == 0) {
			return false;
		}
		// Then every other waveform of the dynamic point is unmarked, across all readings, leaving
		// one reference per dynamic point.
		db.update("UPDATE reading_waveform SET is_reference = FALSE WHERE point_of_measure_dynamic_id = ? AND id <> ?", dynPointOfMeasureId,
				readingWaveformId);
		// The asset is evaluated again since relative definitions of the parameters may now
		// compare against another value.
		evaluateReadingAsset(readingAssetId);
		return true;
	}

	/** Makes the reading the reference of its asset (the one before is no longer), with the metadata; false when there is no such reading. */
	public boolean setReadingAssetAsRef(int readingAssetId, String infometadata) throws SQLException {
		// Gives false without unmarking anything when no reading has the id.
		if (db.update("UPDATE reading_asset SET is_reference = TRUE, ref_info_metadata = ? WHERE id = ?", infometadata, readingAssetId) == 0) {
			return false;
		}
		// The subquery finds the asset from the reading just marked, so only that asset's other
		// readings are unmarked.
		db.update("UPDATE reading_asset SET is_reference = FALSE WHERE id <> ? AND asset_readable_id = (SELECT asset_readable_id FROM reading_asset"
				+ " WHERE id = ?)", readingAssetId, readingAssetId);
		// Relative definitions against the reference reading may now compare against another
		// value.
		evaluateReadingAsset(readingAssetId);
		return true;
	}

	/** Stores the note on the asset at the date (epoch millis); the event, or null when there is no such asset. */
	public JSONObject insertEventToAsset(int assetId, long date, String text) throws SQLException {
		// The INSERT ... SELECT adds the event only when the asset exists; the date is bound as a
		// Timestamp.
		return insertAndFetch("asset_event", "INSERT INTO asset_event (asset_id, event_date, event_text) SELECT id, ?, ? FROM asset WHERE id = ?",
				new Timestamp(date), text, assetId);
	}

	/** The readings of the parameter's dynamic point that hold its reference waveform, for the reference of relative alarms. */
	private static String referenceWaveformReadings(String point) {
		// Empty for static points; for a parameter it adds the readings holding its dynamic
		// point's reference waveform, and it refers to v and r of the calling query.
		return point.equals(PARAM) ? " OR r.id IN (SELECT w.reading_asset_id FROM reading_waveform w JOIN point_of_measure_dyn_param dp"
				+ " ON dp.point_of_measure_dynamic_id = w.point_of_measure_dynamic_id WHERE w.is_reference AND dp.id = v." + PARAM + ")" : "";
	}

	private void evaluateReadingAsset(int readingAssetId) throws SQLException {
		// Finds the readable part of the reading and runs the evaluator on it.
		launchAlarmEvaluator(getAssetReadableByAssetReadableId(((Number) row("reading_asset", readingAssetId).get("assetReadableId")).intValue()));
	}

	/**
	 * Without an entry the bound is recomputed on each call rather than stored, so newer readings
	 * move it forward.
	 */
	private long loadedFrom(int assetId) {
		Long from = loadedFrom.get(assetId);
		return from != null ? from : oldestLoaded(assetId, END_OF_TIME);
	}

	/** The date of the oldest of the customer's maxLoadedReadingsByAsset newest readings of the asset before the date: 0 with no limit, the date with none. */
	private long oldestLoaded(int assetId, long before) {
		Object max = customer.toJson().get("maxLoadedReadingsByAsset");
		// A missing or non-positive limit means no limit: 0 lets every date through.
		if (max == null || ((Number) max).intValue() <= 0) {
			return 0;
		}
		// The inner query takes the newest max readings before the date and MIN gives the oldest
		// of them. Example: limit 3 with readings at 10, 20, 30 and 40 before END_OF_TIME takes
		// 40, 30, 20 and gives 20.
		JSONObject oldest = unchecked(() -> db.queryObject("SELECT MIN(reading_date) AS reading_date FROM (SELECT r.reading_date FROM reading_asset r"
				+ " JOIN asset_readable a ON a.id = r.asset_readable_id WHERE a.asset_id = ? AND r.active AND r.reading_date < ? ORDER BY r.reading_date DESC LIMIT ?)",
				assetId, new Timestamp(before), max));
		// No reading before the date leaves MIN null, and the date itself is returned, so the
		// bound does not move.
		return oldest.get("readingDate") == null ? before : ((Number) oldest.get("readingDate")).longValue();
	}

	@SuppressWarnings("unchecked")
	private JSONObject trend(String point, int pointId, TrendInterval interval, int unitId) {
		// Reads id, name and unit of the point or parameter row; the chart gets them plus datos.
		JSONObject trend = unchecked(() -> db.queryObject("SELECT id, name, unit FROM " + pointTable(point) + " WHERE id = ?", pointId));
		if (trend == null) {
			return null;
		}
		// converter also sets unit on the answer to the unit the values end up in.
		DoubleUnaryOperator convert = converter(trend, trend.get("unit"), unitId);
		JSONArray datos = new JSONArray();
		// From the interval's start date on, with no upper bound.
		for (Object o : readings(point, pointId, interval.getStartDate(), null)) {
			// Each pair is [date, converted value].
			datos.add(pair(((JSONObject) o).get("readingDate"), convert.applyAsDouble(((Number) ((JSONObject) o).get("val")).doubleValue())));
		}
		trend.put("datos", datos);
		return trend;
	}

	/** The table of a static point or of a dynamic parameter (by its column in alarm_def). */
	private static String pointTable(String point) {
		// Drops the last three characters, _id: point_of_measure_dyn_param_id becomes
		// point_of_measure_dyn_param.
		return point.substring(0, point.length() - 3);
	}

	private ReadingWaveform waveform(int readingAssetId, int assetId, int pointOfMeasureId, int dynPointOfMeasureId) {
		// All four ids must agree: the reading, its asset, the point of measure and the dynamic
		// point; a mismatch gives null.
		JSONObject row = unchecked(() -> db.queryObject(WAVEFORM_SELECT + " JOIN reading_asset r ON r.id = w.reading_asset_id JOIN asset_readable a"
				+ " ON a.id = r.asset_readable_id WHERE w.reading_asset_id = ? AND a.asset_id = ? AND d.point_of_measure_id = ? AND d.id = ?",
				readingAssetId, assetId, pointOfMeasureId, dynPointOfMeasureId));
		return row == null ? null : new ReadingWaveform(row);
	}

	/** The waveform's fields with the points, [x, y] converted, as datos: all, or at most REDUCED_POINTS (of each run the largest). */
	@SuppressWarnings("unchecked")
	private JSONObject chart(ReadingWaveform wf, List<DataPoint> points, int unitId, boolean alldata) {
		// The chart starts as a copy of the waveform's JSON fields, so adding datos and unit
		// leaves the waveform's own JSON as it was.
		JSONObject chart = new JSONObject(wf.toJson());
		DoubleUnaryOperator convert = converter(chart, chart.get("wfUnit"), unitId);
		// Ceiling division: 5000 points give step 5 and so 1000 points, and 1024 or fewer give
		// step 1. An empty list gives step 0, and the loop does not run.
		int step = alldata ? 1 : (points.size() + REDUCED_POINTS - 1) / REDUCED_POINTS;
		JSONArray datos = new JSONArray();
		for (int i = 0; i < points.size(); i += step) {
			DataPoint largest = points.get(i);
			// Each run of step points keeps the one with the largest absolute value, so peaks
			// survive the reduction; the last run may be shorter.
			for (int j = i + 1; j < Math.min(i + step, points.size()); j++) {
				largest = Math.abs(points.get(j).getY()) > Math.abs(largest.getY()) ? points.get(j) : largest;
			}
			// Only y is converted; x stays seconds or hertz.
			datos.add(pair(largest.getX(), convert.applyAsDouble(largest.getY())));
		}
		chart.put("datos", datos);
		return chart;
	}

	/** Converts values of the unit fromUnit into the unit toUnit when both are units of one magnitude, else not; puts the values' unit as unit. */
	@SuppressWarnings("unchecked")
	private DoubleUnaryOperator converter(JSONObject answer, Object fromUnit, int toUnit) {
		// A null fromUnit gives no unit, so nothing is converted.
		Unit from = fromUnit == null ? null : getUnitById(((Number) fromUnit).intValue());
		Unit to = getUnitById(toUnit);
		// Converting needs both units found and of one magnitude; a toUnit of 0 or of another
		// magnitude leaves the values as they are.
		boolean convert = from != null && to != null && from.getMagnitudeId() == to.getMagnitudeId();
		// The answer's unit is toUnit only when converting, else the source unit.
		answer.put("unit", convert ? toUnit : fromUnit);
		return convert ? v -> from.convert(v, to) : v -> v;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray pair(Object x, Object y) {
		JSONArray pair = new JSONArray();
		pair.add(x);
		pair.add(y);
		return pair;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject matrixNode(Object name, String id) {
		JSONObject node = new JSONObject();
		node.put("name", name);
		node.put("id", id);
		return node;
	}

	// Navigation tree, dashboard, widgets, workspaces, tree editing, device adapter

	/** The whole tree: plants, locations, readable assets (a component under its asset), points of measure, their static and dynamic points and parameters. */
	public JSONArray getFullLocationTreeJSON() {
		// Every TREE level; only plants become roots.
		JSONArray plants = new JSONArray();
		treeNodes(TREE.length, plants, new HashMap<String, String>());
		return plants;
	}

	/**
	 * The same tree serialized as a JSON string.
	 */
	public String getFullLocationTree() {
		return getFullLocationTreeJSON().toJSONString();
	}

	/** The plants with their locations. */
	public JSONArray getLocationTreeJSON() {
		// Only the first two TREE levels: plants and locations.
		JSONArray plants = new JSONArray();
		treeNodes(2, plants, new HashMap<String, String>());
		return plants;
	}

	/** The nodes right under the readable asset (its components and points of measure), each with all under it. */
	public String getAssetReadableChildsTree(int assetId) {
		// Builds the whole tree to find one asset's node; an asset that is not an active readable
		// asset gives [].
		JSONObject asset = treeNodes(TREE.length, new JSONArray(), new HashMap<String, String>()).get(TypeTreeNode.ASSETREADABLE + ":" + assetId);
		return asset == null ? "[]" : ((JSONArray) asset.get("childs")).toJSONString();
	}

	/** The plant of the node with only the nodes down to it, and the node with all under it; empty when the tree has no such node. */
	@SuppressWarnings("unchecked")
	public JSONArray getPlantBranchByItem(String nodeType, int nodeId) {
		Map<String, String> parents = new HashMap<String, String>();
		Map<String, JSONObject> nodes = treeNodes(TREE.length, new JSONArray(), parents);
		JSONArray branch = new JSONArray();
		Set<String> seen = new HashSet<String>();
		// Climbs from the node through its parents until a plant's null parent; seen stops a loop.
		// Each step wraps the branch so far in a copy of the parent whose childs is only that
		// branch. Example: parameter 8 under dynamic point 5, point 3, asset 2, location 1, plant
		// 9 gives plant 9 > 1 > 2 > 3 > 5 > 8, the last with all under it.
		for (String key = TypeTreeNode.getTypeByStr(nodeType) + ":" + nodeId; key != null && seen.add(key); key = parents.get(key)) {
			// A key missing on the way, such as a disabled ancestor, gives an empty answer.
			if (!nodes.containsKey(key)) {
				return new JSONArray();
			}
			// A shallow copy, so replacing childs leaves the shared tree node untouched; the
			// starting node keeps its own childs.
			JSONObject node = new JSONObject(nodes.get(key));
			if (!branch.isEmpty()) {
				node.put("childs", branch);
			}
			branch = new JSONArray();
			branch.add(node);
		}
		return branch;
	}

	/** Takes the node (of a kind in NODES) out of the tree, or the reading (READINGASSET) out of the readings; "Ok", or error.default when there is no such node. */
	public String disableTreeNode(TypeTreeNode type, int id, AppUser appUser) {
		// Kinds outside NODES, and a null kind, give error.default.
		String[] node = type == null ? null : NODES.get(type);
		if (node == null) {
			return "error.default";
		}
		// Reading rows are only made inactive; other kinds also record who and when. For a
		// readable asset node[1] is asset_id, so the id given is the asset's.
		return unchecked(() -> type == TypeTreeNode.READINGASSET ? db.update("UPDATE reading_asset SET active = FALSE WHERE id = ?", id)
				: db.update("UPDATE " + node[0] + " SET active = FALSE, updated_by = ?, updated_date = ? WHERE " + node[1] + " = ?", appUser.getId(),
						System.currentTimeMillis(), id)) > 0 ? "Ok" : "error.default";
	}

	/**
	 * Copies the node with what hangs under it (points, their constants, frequency sets and alarm definitions; an asset's
	 * attribute values and components) to the target: an asset to a location or an asset, a point of measure to an asset,
	 * a static or dynamic point to a point of measure, a parameter to a dynamic point. "Ok", or error.generic.invalidargument.
	 */
	public String copyTreeNode(TypeTreeNode fromType, int fromId, TypeTreeNode toType, int toId, AppUser appUser) throws SQLException {
		// node reads the row whatever its active flag.
		JSONObject target = node(toType, toId);
		// Null for kinds copyRow does not copy on its own.
		String[] under = COPY_UNDER.get(fromType);
		// Both the source and the target must exist.
		if (target == null || node(fromType, fromId) == null) {
			return INVALID;
		} else if (fromType == TypeTreeNode.ASSETREADABLE && toType == TypeTreeNode.LOCATION) {
			// An asset copied into a location becomes a top-level asset there.
			copyAsset(fromId, null, toId, appUser);
		} else if (fromType == TypeTreeNode.ASSETREADABLE && toType == TypeTreeNode.ASSETREADABLE && db.queryObject("WITH RECURSIVE up(id) AS"
				+ " (SELECT id FROM asset WHERE id = ? UNION SELECT a.parent FROM asset a JOIN up ON a.id = up.id WHERE a.parent IS NOT NULL)"
				+ " SELECT id FROM up WHERE id = ?", toId, fromId) == null) {
			// Reached only when the climb from the target through its parents never meets fromId,
			// so an asset is not copied under itself or its own components; the copy takes the
			// target's location.
			copyAsset(fromId, toId, target.get("location"), appUser);
		} else if (under != null && under[1].equals(toType.name())) {
			// Other kinds go by COPY_UNDER; the parent column gets the target row's own id, which
			// for a readable asset is asset_readable.id, the value asset_readable_id refers to.
			copyRow(NODES.get(fromType)[0], fromId, appUser, under[0], target.get("id"));
		} else {
			return INVALID;
		}
		return "Ok";
	}

	/** Keeps in the session's user the ids of the workspaces the user saved, by node. */
	public void loadUserWorkspaces(AppUser appUser) {
		// TypeTreeNode.valueOf needs node_type to hold an enum name exactly; each call appends to
		// the user's per-node lists.
		for (Object o : list("SELECT id, node_type, node_id FROM user_workspace WHERE user_id = ? ORDER BY id", appUser.getId())) {
			JSONObject w = (JSONObject) o;
			workspaceIds(appUser, TypeTreeNode.valueOf((String) w.get("nodeType")), ((Number) w.get("nodeId")).intValue()).add(((Number) w.get("id")).intValue());
		}
	}

	public JSONObject getPlantWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// Default plant workspaces, then the user's of the plant.
		return workspaces(TypeTreeNode.PLANT, workspaceIds, nodeId);
	}

	public JSONObject getLocationWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// Default location workspaces, then the user's of the location.
		return workspaces(TypeTreeNode.LOCATION, workspaceIds, nodeId);
	}

	public JSONObject getAssetReadableWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// For a readable asset node, by asset id.
		return workspaces(TypeTreeNode.ASSETREADABLE, workspaceIds, nodeId);
	}

	public JSONObject getPointOfMeasureWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// For a point of measure node.
		return workspaces(TypeTreeNode.POINTOFMEASURE, workspaceIds, nodeId);
	}

	public JSONObject getDynamicPointOfMeasureWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// For a dynamic point node.
		return workspaces(TypeTreeNode.DYNPOINTOFMEASURE, workspaceIds, nodeId);
	}

	public JSONObject getDynamicPointOfMeasureParameterWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// For a dynamic parameter node.
		return workspaces(TypeTreeNode.PARAMDYNPOINTOFMEASURE, workspaceIds, nodeId);
	}

	public JSONObject getStaticPointOfMeasureWorkspaces(List<Integer> workspaceIds, int nodeId) {
		// For a static point node.
		return workspaces(TypeTreeNode.STATICPOINTOFMEASURE, workspaceIds, nodeId);
	}

	/** Inserts (workspaceId 0 or less) or updates the user's workspace of the node; result Ok with the workspace, or Ko. */
	public JSONObject saveWorkspace(AppUser appUser, TypeTreeNode type, int nodeId, String name, String layoutJson, int workspaceId, int sortOrder) {
		return workspaceResult(unchecked(() -> {
			if (workspaceId > 0) {
				// Updates only a workspace the user owns; its node type and node id never change
				// here.
				return updateAndFetch("user_workspace", workspaceId, "UPDATE user_workspace SET name = ?, layout_json = ?, sort_order = ? WHERE id = ?"
						+ " AND user_id = ?", name, layoutJson, sortOrder, workspaceId, appUser.getId());
			} else if (type == null) {
				// A new workspace needs a node type; null turns into Ko.
				return null;
			}
			JSONObject w = insertRow("user_workspace", "user_id, node_type, node_id, name, layout_json, sort_order", appUser.getId(), type.name(), nodeId,
					name, layoutJson, sortOrder);
			// The user's per-node ids take the new id, so later workspace lists include it.
			workspaceIds(appUser, type, nodeId).add(((Number) w.get("id")).intValue());
			return w;
		}));
	}

	/** Removes the user's workspace of the node with its widgets; "Ok", or error.generic.invalidargument. */
	public String removeWorkspace(AppUser appUser, TypeTreeNode type, int nodeId, int workspaceId) {
		// Id, owner, node type and node id must all match.
		if (type == null || unchecked(() -> db.update("DELETE FROM user_workspace WHERE id = ? AND user_id = ? AND node_type = ? AND node_id = ?",
				workspaceId, appUser.getId(), type.name(), nodeId)) == 0) {
			return INVALID;
		}
		// remove(Integer.valueOf(...)) removes that value, not the element at that index.
		workspaceIds(appUser, type, nodeId).remove(Integer.valueOf(workspaceId));
		return "Ok";
	}

	public JSONObject updateWorkspaceOrder(AppUser appUser, int workspaceId, int sortOrder) {
		// Ko when the workspace is not the user's.
		return workspaceResult(unchecked(() -> updateAndFetch("user_workspace", workspaceId, "UPDATE user_workspace SET sort_order = ? WHERE id = ? AND user_id = ?",
				sortOrder, workspaceId, appUser.getId())));
	}

	/** The workspace when it is one of the user's, else null. */
	public UserWorkspace getUserWorkspaceById(AppUser appUser, int workspaceId) {
		// The owner check keeps other users' workspaces out.
		JSONObject row = unchecked(() -> db.queryObject("SELECT * FROM user_workspace WHERE id = ? AND user_id = ?", workspaceId, appUser.getId()));
		return row == null ? null : new UserWorkspace(row);
	}

	/** The widgets saved in the workspace, none for no workspace. */
	@SuppressWarnings("unchecked")
	public JSONObject getWidgetsConfigJSON(UserWorkspace uws) {
		JSONArray widgets = new JSONArray();
		// No workspace gives an empty widgets list rather than null.
		for (Object o : uws == null ? new JSONArray() : list("SELECT * FROM user_widget WHERE user_workspace_id = ? ORDER BY id", uws.getId())) {
			widgets.add(widget((JSONObject) o));
		}
		JSONObject obj = new JSONObject();
		obj.put("widgets", widgets);
		return obj;
	}

	public JSONObject getDefaultPlantWidgetsJSON(int nodeId) {
		// -1 selects the first default workspace of the kind.
		return defaultWidgets(TypeTreeNode.PLANT, nodeId, -1);
	}

	public JSONObject getDefaultLocationWidgetsJSON(int nodeId) {
		// The location's first default workspace.
		return defaultWidgets(TypeTreeNode.LOCATION, nodeId, -1);
	}

	public JSONObject getDefaultAssetreadableWidgetsJSON(int nodeId, int workspaceId) {
		// workspaceId -1, -2 and so on picks the default workspace.
		return defaultWidgets(TypeTreeNode.ASSETREADABLE, nodeId, workspaceId);
	}

	public JSONObject getDefaultPointOfMeasureWidgetsJSON(int nodeId, int workspaceId) {
		// Same as for assets, for a point of measure.
		return defaultWidgets(TypeTreeNode.POINTOFMEASURE, nodeId, workspaceId);
	}

	public JSONObject getDefaultPointOfMeasureDynamicWidgetsJSON(int nodeId, int workspaceId) {
		// Same, for a dynamic point.
		return defaultWidgets(TypeTreeNode.DYNPOINTOFMEASURE, nodeId, workspaceId);
	}

	public JSONObject getDefaultPointOfMeasureDynParamWidgetsJSON(int nodeId, int workspaceId) {
		// Same, for a dynamic parameter.
		return defaultWidgets(TypeTreeNode.PARAMDYNPOINTOFMEASURE, nodeId, workspaceId);
	}

	public JSONObject getDefaultPointOfMeasureStaticWidgetsJSON(int nodeId, int workspaceId) {
		// Same, for a static point.
		return defaultWidgets(TypeTreeNode.STATICPOINTOFMEASURE, nodeId, workspaceId);
	}

	/** Inserts (widgetId 0 or less) or updates a widget of the user's workspace; the widget. */
	@SuppressWarnings("unchecked")
	public JSONObject saveWorkspaceWidget(AppUser appUser, int workspaceId, int widgetId, TypeWidget type, String config) throws InvalidArgumentException {
		JSONObject widget = unchecked(() -> {
			// The owner check runs first, so a widget of another user's workspace cannot be
			// reached.
			if (db.queryObject("SELECT id FROM user_workspace WHERE id = ? AND user_id = ?", workspaceId, appUser.getId()) == null) {
				return null;
			} else if (widgetId <= 0) {
				// A widgetId of 0 or less inserts.
				return insertRow("user_widget", "user_workspace_id, widget_type, config", workspaceId, type.name(), config);
			}
			// The update requires the widget to belong to that workspace.
			return updateAndFetch("user_widget", widgetId, "UPDATE user_widget SET widget_type = ?, config = ? WHERE id = ? AND user_workspace_id = ?",
					type.name(), config, widgetId, workspaceId);
		});
		if (widget == null) {
			// Raised for an unknown or foreign workspace and for a widget outside it alike.
			throw new InvalidArgumentException("No widget " + widgetId + " in workspace " + workspaceId + " of the user", INVALID);
		}
		JSONObject obj = new JSONObject();
		// The widget as widget() shapes it, with config parsed.
		obj.put("widget", widget(widget));
		return obj;
	}

	public boolean removeWidget(AppUser appUser, int workspaceId, int widgetId) {
		// Deletes only when the widget belongs to the workspace and the workspace to the user.
		return unchecked(() -> db.update("DELETE FROM user_widget WHERE id = ? AND user_workspace_id IN"
				+ " (SELECT id FROM user_workspace WHERE id = ? AND user_id = ?)", widgetId, workspaceId, appUser.getId())) > 0;
	}

	/**
	 * The message key for a wrong or foreign id.
	 */
	private static final String INVALID = "error.generic.invalidargument";

	/** The levels of the tree, top down: the query of each kind's enabled nodes, with the key (typenode:id) of the node they hang from. */
	private static final String[][] TREE = {
			{ "PLANT", "SELECT id, name, NULL AS parent FROM plant WHERE active ORDER BY name, id" },
			{ "LOCATION", "SELECT id, name, CASE WHEN parent_id IS NULL THEN 'PLANT:' || plant_id ELSE 'LOCATION:' || parent_id END AS parent"
					+ " FROM location WHERE active ORDER BY sort_order, name, id" },
			{ "ASSETREADABLE", "SELECT a.id, a.name, CASE WHEN a.parent IS NULL THEN 'LOCATION:' || r.location ELSE 'ASSETREADABLE:' || a.parent END"
					+ " AS parent FROM asset a JOIN asset_readable r ON r.asset_id = a.id WHERE r.active ORDER BY a.sort_order, a.name, a.id" },
			{ "POINTOFMEASURE", "SELECT p.id, p.name, 'ASSETREADABLE:' || r.asset_id AS parent FROM point_of_measure p"
					+ " JOIN asset_readable r ON r.id = p.asset_readable_id WHERE p.active ORDER BY p.sort_order, p.id" },
			{ "STATICPOINTOFMEASURE", "SELECT id, name, 'POINTOFMEASURE:' || point_of_measure_id AS parent FROM point_of_measure_static WHERE active"
					+ " ORDER BY sort_order, id" },
			{ "DYNPOINTOFMEASURE", "SELECT id, name, 'POINTOFMEASURE:' || point_of_measure_id AS parent FROM point_of_measure_dynamic WHERE active"
					+ " ORDER BY sort_order, id" },
			{ "PARAMDYNPOINTOFMEASURE", "SELECT id, name, 'DYNPOINTOFMEASURE:' || point_of_measure_dynamic_id AS parent FROM point_of_measure_dyn_param"
					+ " WHERE active ORDER BY sort_order, id" } };

	/** The table of each kind of node and the column its node id is in (a readable asset's node id is its asset's). */
	private static final Map<TypeTreeNode, String[]> NODES = new EnumMap<TypeTreeNode, String[]>(TypeTreeNode.class);
	/** Of each kind of node copied by copyRow, the column of its parent and the kind of node the parent is. */
	private static final Map<TypeTreeNode, String[]> COPY_UNDER = new EnumMap<TypeTreeNode, String[]>(TypeTreeNode.class);
	/** What copyRow copies with a row: table, table of the rows under it, their column of the row's id. */
	private static final String[][] COPY_CHILDS = { { "asset", "asset_attr_value", "asset_id" }, { "asset", "asset_readable", "asset_id" },
			{ "asset_readable", "point_of_measure", "asset_readable_id" }, { "point_of_measure", "point_of_measure_static", "point_of_measure_id" },
			{ "point_of_measure", "point_of_measure_dynamic", "point_of_measure_id" },
			{ "point_of_measure_static", "pom_static_calc_constant", "point_of_measure_static_id" },
			{ "point_of_measure_static", "alarm_def", "point_of_measure_static_id" },
			{ "point_of_measure_dynamic", "pom_dyn_calc_constant", "point_of_measure_dynamic_id" },
			{ "point_of_measure_dynamic", "point_of_measure_dyn_param", "point_of_measure_dynamic_id" },
			{ "point_of_measure_dynamic", "pom_dyn_freq_set", "point_of_measure_dynamic_id" },
			{ "pom_dyn_freq_set", "pom_dyn_freq_set_det", "pom_dyn_freq_set_id" },
			{ "point_of_measure_dyn_param", "alarm_def", "point_of_measure_dyn_param_id" } };
	/** The default workspaces of each kind of node (ids -1, -2, ...): a name and the widgets it shows side by side. */
	private static final Map<TypeTreeNode, String[][]> DEFAULT_WORKSPACES = new EnumMap<TypeTreeNode, String[][]>(TypeTreeNode.class);

	static {
		NODES.put(TypeTreeNode.PLANT, new String[] { "plant", "id" });
		NODES.put(TypeTreeNode.LOCATION, new String[] { "location", "id" });
		// A readable asset's node is found in asset_readable by asset_id, the id the tree uses for
		// it.
		NODES.put(TypeTreeNode.ASSETREADABLE, new String[] { "asset_readable", "asset_id" });
		NODES.put(TypeTreeNode.POINTOFMEASURE, new String[] { "point_of_measure", "id" });
		NODES.put(TypeTreeNode.STATICPOINTOFMEASURE, new String[] { "point_of_measure_static", "id" });
		NODES.put(TypeTreeNode.DYNPOINTOFMEASURE, new String[] { "point_of_measure_dynamic", "id" });
		NODES.put(TypeTreeNode.PARAMDYNPOINTOFMEASURE, new String[] { "point_of_measure_dyn_param", "id" });
		// READINGASSET is not a tree level but is listed so disableTreeNode and node accept it.
		NODES.put(TypeTreeNode.READINGASSET, new String[] { "reading_asset", "id" });
		// Each entry pairs the parent column copyRow sets with the kind name the target must have;
		// copyTreeNode compares it with toType.name().
		COPY_UNDER.put(TypeTreeNode.POINTOFMEASURE, new String[] { "asset_readable_id", "ASSETREADABLE" });
		COPY_UNDER.put(TypeTreeNode.STATICPOINTOFMEASURE, new String[] { "point_of_measure_id", "POINTOFMEASURE" });
		COPY_UNDER.put(TypeTreeNode.DYNPOINTOFMEASURE, new String[] { "point_of_measure_id", "POINTOFMEASURE" });
		COPY_UNDER.put(TypeTreeNode.PARAMDYNPOINTOFMEASURE, new String[] { "point_of_measure_dynamic_id", "DYNPOINTOFMEASURE" });
		// Each inner array is a workspace name followed by its widget types.
		DEFAULT_WORKSPACES.put(TypeTreeNode.PLANT, new String[][] { { "Alarms", "ALARM" } });
		DEFAULT_WORKSPACES.put(TypeTreeNode.LOCATION, new String[][] { { "Alarms", "ALARM" } });
		// The asset's Timeline shows two widgets side by side; Parameters one.
		DEFAULT_WORKSPACES.put(TypeTreeNode.ASSETREADABLE, new String[][] { { "Timeline", "TIMELINE", "ASSETEVENT" }, { "Parameters", "PARAMMATRIX" } });
		DEFAULT_WORKSPACES.put(TypeTreeNode.POINTOFMEASURE, new String[][] { { "Timeline", "TIMELINE" } });
		// A dynamic point's Waveform shows the waveform and its spectrum side by side.
		DEFAULT_WORKSPACES.put(TypeTreeNode.DYNPOINTOFMEASURE, new String[][] { { "Waveform", "WAVEFORM", "SPECTRUM" }, { "Audio", "AUDIO" } });
		DEFAULT_WORKSPACES.put(TypeTreeNode.PARAMDYNPOINTOFMEASURE, new String[][] { { "Trend", "TREND" } });
		DEFAULT_WORKSPACES.put(TypeTreeNode.STATICPOINTOFMEASURE, new String[][] { { "Trend", "TREND" } });
	}

	/** Fills the roots with the plants, each node under its parent (a node whose parent is disabled, or in a loop of parents, hangs nowhere); the nodes by key. */
	@SuppressWarnings("unchecked")
	private Map<String, JSONObject> treeNodes(int levels, JSONArray roots, Map<String, String> parents) {
		// A LinkedHashMap keeps level order, so each child list follows its query's order.
		Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < levels; i++) {
			// Each query gives id, name and the parent's key as typenode:id, built in SQL with ||.
			for (Object o : list(TREE[i][1])) {
				JSONObject row = (JSONObject) o;
				JSONObject node = treeNode(row, TREE[i][0]);
				nodes.put(TREE[i][0] + ":" + row.get("id"), node);
				parents.put(TREE[i][0] + ":" + row.get("id"), (String) row.get("parent"));
				// Only plants, the first level, become roots.
				if (i == 0) {
					roots.add(node);
				}
			}
		}
		// Hangs each node under its parent when that parent is loaded and the climb from the node
		// ends at a root.
		for (Map.Entry<String, JSONObject> node : nodes.entrySet()) {
			JSONObject parent = nodes.get(parents.get(node.getKey()));
			Set<String> seen = new HashSet<String>();
			String up = node.getKey();
			// The climb stops at a null parent or a repeat. Example: LOCATION:4 to PLANT:1 to null
			// is hung; LOCATION:5 and LOCATION:6 as each other's parents repeat, and neither they
			// nor nodes under them are hung.
			while (up != null && seen.add(up)) {
				up = parents.get(up);
			}
			if (parent != null && up == null) {
				((JSONArray) parent.get("childs")).add(node.getValue());
			}
		}
		return nodes;
	}

	/** A node of the tree (id, name, typenode, childs) of the row. */
	@SuppressWarnings("unchecked")
	private static JSONObject treeNode(JSONObject row, String typenode) {
		// Every tree node starts with an empty childs array.
		JSONObject node = new JSONObject();
		node.put("id", row.get("id"));
		node.put("name", row.get("name"));
		node.put("typenode", typenode);
		node.put("childs", new JSONArray());
		return node;
	}

	/** The row of the node, or null. */
	private JSONObject node(TypeTreeNode type, int id) throws SQLException {
		// Kinds outside NODES give null; the row is read whatever its active flag.
		String[] node = type == null ? null : NODES.get(type);
		return node == null ? null : db.queryObject("SELECT * FROM " + node[0] + " WHERE " + node[1] + " = ?", id);
	}

	/** Copies the asset (fetching its components first, so that a copy under itself is not copied again) into the location or under the parent. */
	private void copyAsset(int assetId, Integer parent, Object location, AppUser appUser) throws SQLException {
		JSONArray components = db.queryList("SELECT id FROM asset WHERE parent = ? ORDER BY id", assetId);
		// id is the new asset's id; its readable part and points come along through COPY_CHILDS.
		int id = copyRow("asset", assetId, appUser, "parent", parent);
		// The readable part copied with the old location moves to the target's location, and
		// components take the same.
		db.update("UPDATE asset_readable SET location = ? WHERE asset_id = ?", location, id);
		for (Object c : components) {
			// Each component goes under the copy with the same location.
			copyAsset(((Number) ((JSONObject) c).get("id")).intValue(), id, location, appUser);
		}
	}

	/** Copies the row with the column set to the value, created by the user now, then the rows under it (COPY_CHILDS); the copy's id. */
	private int copyRow(String table, int id, AppUser appUser, String column, Object value) throws SQLException {
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		// The table's columns come from information_schema, the name upper-cased for schema
		// PUBLIC; id is left out so the copy gets a new one.
		for (Object o : db.queryList("SELECT LOWER(column_name) AS col FROM information_schema.columns WHERE table_schema = 'PUBLIC'"
				+ " AND table_name = UPPER(?) AND LOWER(column_name) <> 'id' ORDER BY ordinal_position", table)) {
			String col = (String) ((JSONObject) o).get("col");
			// Given columns take a bound value: the parent column gets value, created_by the user,
			// created_date now, and every other created_ or updated_ column null; the rest are
			// copied by name in the INSERT ... SELECT.
			boolean given = col.equals(column) || col.startsWith("created_") || col.startsWith("updated_");
			columns.add(col);
			values.add(given ? "?" : col);
			if (given) {
				// The casts to Object stop the conditional from promoting the user's id and the
				// time to one numeric type.
				params.add(col.equals(column) ? value : col.equals("created_by") ? (Object) appUser.getId()
						: col.equals("created_date") ? (Object) System.currentTimeMillis() : null);
			}
		}
		// The source id binds last, to WHERE id = ?.
		params.add(id);
		int copy = db.insert("INSERT INTO " + table + " (" + String.join(", ", columns) + ") SELECT " + String.join(", ", values) + " FROM " + table
				+ " WHERE id = ?", params.toArray());
		// Children are copied after the parent so each takes the copy's id; recursion reaches any
		// depth, down to frequency set entries and alarm definitions.
		for (String[] child : COPY_CHILDS) {
			if (child[0].equals(table)) {
				for (Object o : db.queryList("SELECT id FROM " + child[1] + " WHERE " + child[2] + " = ? ORDER BY id", id)) {
					copyRow(child[1], ((Number) ((JSONObject) o).get("id")).intValue(), appUser, child[2], copy);
				}
			}
		}
		return copy;
	}

	private static List<Integer> workspaceIds(AppUser appUser, TypeTreeNode type, int nodeId) {
		// The list is created on first use and lives in the session user.
		return appUser.getNode2Workspace(type).computeIfAbsent(nodeId, n -> new ArrayList<Integer>());
	}

	/** The default workspaces of the kind of node, then the user's (of the ids given) of the node, by sort order, as workspace. */
	@SuppressWarnings("unchecked")
	private JSONObject workspaces(TypeTreeNode type, List<Integer> workspaceIds, int nodeId) {
		JSONArray list = new JSONArray();
		String[][] defaults = DEFAULT_WORKSPACES.get(type);
		// Default workspaces take ids -1, -2 and so on by position, the index defaultWidgets reads
		// back.
		for (int i = 0; i < defaults.length; i++) {
			JSONObject w = new JSONObject();
			w.put("id", -1 - i);
			w.put("name", defaults[i][0]);
			w.put("sortOrder", 0);
			StringBuilder layout = new StringBuilder();
			// One cell per widget, named a, b and so on across row 0: Waveform, WAVEFORM, SPECTRUM
			// gives a at x 0, b at x 1, layoutColumns 2.
			for (int c = 1; c < defaults[i].length; c++) {
				layout.append(c > 1 ? "," : "").append("{\"i\":\"").append((char) ('a' + c - 1)).append("\",\"x\":").append(c - 1)
						.append(",\"y\":0,\"w\":1,\"h\":1}");
			}
			w.put("layoutJson", JSONValue.parse("{\"icon\":\"gauge\",\"configOptions\":true,\"layoutColumns\":" + (defaults[i].length - 1)
					+ ",\"layout\":[" + layout + "]}"));
			list.add(w);
		}
		// Only the node's workspaces whose ids are in the list; each id binds to its own
		// placeholder.
		if (workspaceIds != null && !workspaceIds.isEmpty()) {
			List<Object> params = new ArrayList<Object>(Arrays.asList(type.name(), nodeId));
			params.addAll(workspaceIds);
			for (Object o : list("SELECT * FROM user_workspace WHERE node_type = ? AND node_id = ? AND id IN ("
					+ String.join(", ", Collections.nCopies(workspaceIds.size(), "?")) + ") ORDER BY sort_order, id", params.toArray())) {
				list.add(workspace((JSONObject) o));
			}
		}
		JSONObject obj = new JSONObject();
		obj.put("workspace", list);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject workspace(JSONObject row) {
		JSONObject w = new JSONObject();
		w.put("id", row.get("id"));
		w.put("name", row.get("name"));
		w.put("sortOrder", row.get("sortOrder"));
		// Stored layout text is parsed; null stays null.
		w.put("layoutJson", row.get("layoutJson") == null ? null : JSONValue.parse((String) row.get("layoutJson")));
		return w;
	}

	/** result Ok with the workspace, or Ko when there is none. */
	@SuppressWarnings("unchecked")
	private static JSONObject workspaceResult(JSONObject row) {
		JSONObject obj = new JSONObject();
		// Ko carries INVALID as msgError.
		obj.put("result", row == null ? "Ko" : "Ok");
		if (row == null) {
			obj.put("msgError", INVALID);
		} else {
			obj.put("workspace", workspace(row));
		}
		return obj;
	}

	/** The widgets of the default workspace (-1, -2, ...) of the kind of node, each placed in its column; none for no such node or workspace. */
	@SuppressWarnings("unchecked")
	private JSONObject defaultWidgets(TypeTreeNode type, int nodeId, int workspaceId) {
		String[][] defaults = DEFAULT_WORKSPACES.get(type);
		// -1 is index 0 and -2 index 1; any workspaceId of 0 or more also gives index 0.
		int index = workspaceId < 0 ? -workspaceId - 1 : 0;
		// An index past the kind's defaults, or a node not found, gives no widgets.
		boolean none = index >= defaults.length || unchecked(() -> node(type, nodeId)) == null;
		JSONArray widgets = new JSONArray();
		for (int c = 1; !none && c < defaults[index].length; c++) {
			JSONObject widget = new JSONObject();
			JSONObject config = new JSONObject();
			// The layout letter ties each widget to the cell workspaces made for it.
			config.put("layout", String.valueOf((char) ('a' + c - 1)));
			config.put("nodeId", nodeId);
			config.put("nodeType", type.name());
			// Negative ids keep default widgets apart from stored ones.
			widget.put("id", -c);
			widget.put("name", defaults[index][c]);
			widget.put("type", defaults[index][c]);
			widget.put("config", config);
			widgets.add(widget);
		}
		JSONObject obj = new JSONObject();
		obj.put("widgets", widgets);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject widget(JSONObject row) {
		JSONObject widget = new JSONObject();
		widget.put("id", row.get("id"));
		// Name and type both come from the widget type.
		widget.put("name", row.get("widgetType"));
		widget.put("type", row.get("widgetType"));
		widget.put("config", row.get("config") == null ? null : JSONValue.parse((String) row.get("config")));
		return widget;
	}

	// Assets and readings

	public List<AssetReadable> getAssetReadableList() {
		// Every readable asset, by id, with its reading ids.
		return assetReadables("");
	}

	/** The readable assets that the condition (" WHERE ...", or empty for all) selects, with their reading ids. */
	private List<AssetReadable> assetReadables(String where, Object... params) {
		List<AssetReadable> list = new ArrayList<AssetReadable>();
		// One more query per readable asset for its reading ids, by reading date, so the cost
		// grows with the number of assets.
		for (Object o : list("SELECT id, asset_id FROM asset_readable" + where + " ORDER BY id", params)) {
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
			JSONObject row = db.queryObject("SELECT (SELECT COUNT(*) FROM reading_waveform w WHERE w.reading_asset_id = r.id) AS waveforms"
					+ " FROM reading_asset r WHERE r.id = ?", id);
			// Only the waveform count is read; null for an unknown reading.
			return row == null ? null : new ReadingAsset(((Number) row.get("waveforms")).intValue());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A query whose callers declare no SQLException. */
	private JSONArray list(String sql, Object... params) {
		try {
			// For the many getters that declare no SQLException: a failure becomes
			// IllegalStateException.
			return db.queryList(sql, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
