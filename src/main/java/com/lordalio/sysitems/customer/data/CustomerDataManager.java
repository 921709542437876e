package com.lordalio.sysitems.customer.data;

import com.lordalio.readings.ReadingAsset;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetCategoryRepository;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.User;
import com.lordalio.sysitems.utils.Constants.AssetItemType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		return insertRow("asset_class", "INSERT INTO asset_class (name, code, asset_category_id) VALUES (?, ?, ?)", name, code, assetCategoryId);
	}

	public JSONObject updateAssetClass(int id, String name, String code, int assetCategoryId) throws SQLException {
		return updateRow("asset_class", id, "UPDATE asset_class SET name = ?, code = ?, asset_category_id = ? WHERE id = ?", name, code, assetCategoryId, id);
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
		return insertRow("asset_class_opc_attr_det", "INSERT INTO asset_class_opc_attr_det (asset_class_opc_attr_id, opc_text)"
				+ " SELECT id, ? FROM asset_class_attr WHERE id = ? AND asset_attr_type_id = " + ATTR_TYPE, opcText, assetClassOpcAttrId, "OPC");
	}

	public JSONObject updateAssetClassOpcAttrDet(int id, int assetClassOpcAttrId, String opcText) throws SQLException {
		return updateRow("asset_class_opc_attr_det", id, "UPDATE asset_class_opc_attr_det SET asset_class_opc_attr_id = ?, opc_text = ? WHERE id = ?",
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
		return insertRow("asset_type", "INSERT INTO asset_type (name, asset_class_id) VALUES (?, ?)", name, assetClassId);
	}

	public JSONObject updateAssetType(int id, String name, int assetClassId) throws SQLException {
		return updateRow("asset_type", id, "UPDATE asset_type SET name = ?, asset_class_id = ? WHERE id = ?", name, assetClassId, id);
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
		return insertRow("asset_group", "INSERT INTO asset_group (name, parent_id) VALUES (?, ?)", name, nullIfZero(parentId));
	}

	public JSONObject updateAssetGroup(int id, String name, int parentId) throws SQLException {
		return updateRow("asset_group", id, "UPDATE asset_group SET name = ?, parent_id = ? WHERE id = ?", name, nullIfZero(parentId), id);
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

	private JSONObject row(String table, int id) throws SQLException {
		return db.queryObject("SELECT * FROM " + table + " WHERE id = ?", id);
	}

	/** Runs the INSERT and gives the new row (null when nothing was inserted). */
	private JSONObject insertRow(String table, String sql, Object... params) throws SQLException {
		return row(table, db.insert(sql, params));
	}

	/** Runs the UPDATE and gives the row, or null when there is no row of that id. */
	private JSONObject updateRow(String table, int id, String sql, Object... params) throws SQLException {
		return db.update(sql, params) == 0 ? null : row(table, id);
	}

	private static Integer nullIfZero(int id) {
		return id == 0 ? null : id;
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
