package com.lordalio.sys.data;

import com.lordalio.license.LicenseType;
import com.lordalio.sys.auth.Crypt;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.Customer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The master database: database servers, customers and users.
 */
public class DataManagerMaster {

	private static final String FILE_URL = "jdbc:h2:file:";

	private final String dataDir;
	private final CustomerDBManager db;

	public DataManagerMaster(String dataDir) throws SQLException {
		this.dataDir = new File(dataDir).getAbsolutePath();
		db = new CustomerDBManager(FILE_URL + this.dataDir + "/master;AUTO_SERVER=TRUE", 0);
		db.createIfNew("/sql/master.sql");
	}

	/** The enabled customers of the master database; those loaded in memory are given as loaded. */
	public List<Customer> getCustomerList() throws SQLException {
		List<Customer> list = new ArrayList<Customer>();
		for (Object o : db.queryList("SELECT * FROM customers WHERE enabled ORDER BY id")) {
			Customer customer = new Customer((JSONObject) o);
			Customer loaded = LaunchProcess.getMemoryMgr().getCustomerById(customer.getCustomerId());
			list.add(loaded != null ? loaded : customer);
		}
		return list;
	}

	/**
	 * Stores a new customer, creates its own database at dbUrl on the database server dbServer
	 * (schema and reference data) and loads it when enabled; a customer that fails to load is not kept.
	 * The scripts ship on the classpath, so dirPath (the webapp's resource folder) is not read.
	 */
	public JSONObject createCustomer(String companyName, String address, String country, String currency, String dbServer,
			String dbUrl, boolean enabled, String dirPath, int reloadPeriodMin, int maxLoadedFullReadingsByAsset,
			int maxLoadedReadingsByAsset, int minsAllowedInMemoryExceedingConf, int dbMaxConnections) throws SQLException {
		int id = db.insert("INSERT INTO customers (company_name, address, country, currency, enabled, db_server, db_url,"
				+ " reload_period_min, max_loaded_full_readings_by_asset, max_loaded_readings_by_asset,"
				+ " mins_allowed_in_memory_exceeding_conf, db_max_connections) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				companyName, address, country, currency, enabled, Integer.parseInt(dbServer), dbUrl, reloadPeriodMin,
				maxLoadedFullReadingsByAsset, maxLoadedReadingsByAsset, minsAllowedInMemoryExceedingConf, dbMaxConnections);
		try {
			if (enabled) {
				LaunchProcess.getMemoryMgr().loadCustomer(new Customer(getCustomerRow(id)));
			}
		} catch (RuntimeException e) {
			db.update("DELETE FROM customers WHERE id = ?", id);
			throw e;
		}
		return customerResult(getCustomerRow(id));
	}

	/** Stores the customer's new fields, in the master database and in the loaded customer; (un)loads it as it is (dis)abled. */
	@SuppressWarnings("unchecked")
	public JSONObject updateCustomer(int customerId, String companyName, String address, String country, String currency,
			boolean enabled, int reloadPeriodMin, int maxLoadedFullReadingsByAsset, int maxLoadedReadingsByAsset,
			int minsAllowedInMemoryExceedingConf, int dbMaxConnections) throws SQLException {
		db.update("UPDATE customers SET company_name = ?, address = ?, country = ?, currency = ?, enabled = ?,"
				+ " reload_period_min = ?, max_loaded_full_readings_by_asset = ?, max_loaded_readings_by_asset = ?,"
				+ " mins_allowed_in_memory_exceeding_conf = ?, db_max_connections = ? WHERE id = ?",
				companyName, address, country, currency, enabled, reloadPeriodMin, maxLoadedFullReadingsByAsset,
				maxLoadedReadingsByAsset, minsAllowedInMemoryExceedingConf, dbMaxConnections, customerId);
		JSONObject row = getCustomerRow(customerId);
		Customer loaded = LaunchProcess.getMemoryMgr().getCustomerById(customerId);
		if (row != null && !enabled) {
			LaunchProcess.getMemoryMgr().unloadCustomer(customerId);
		} else if (row != null && loaded == null) {
			LaunchProcess.getMemoryMgr().loadCustomer(new Customer(row));
		} else if (row != null) {
			loaded.toJson().putAll(row);
		}
		return customerResult(row);
	}

	/** Removes the customer and its users from the master database and unloads it. */
	public JSONObject removeCustomer(int customerId) throws SQLException {
		JSONObject row = getCustomerRow(customerId);
		db.update("DELETE FROM users WHERE customer_id = ?", customerId);
		db.update("DELETE FROM customers WHERE id = ?", customerId);
		LaunchProcess.getMemoryMgr().unloadCustomer(customerId);
		return customerResult(row);
	}

	private JSONObject getCustomerRow(int customerId) throws SQLException {
		return db.queryObject("SELECT * FROM customers WHERE id = ?", customerId);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject customerResult(JSONObject customer) {
		JSONObject obj = new JSONObject();
		obj.put("result", customer == null ? "Ko" : "Ok");
		if (customer == null) {
			obj.put("msgError", "error.default");
		}
		obj.put("customer", customer);
		return obj;
	}

	public JSONArray getEnabledDBServersList() {
		try {
			return db.queryList("SELECT id, name FROM db_servers WHERE enabled ORDER BY id");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public JSONObject getUserByUserName(String userName) throws SQLException {
		return db.queryObject("SELECT * FROM users WHERE user_name = ?", userName);
	}

	public void updateUserPasswordUncrypted(int userId, String userName, String password) throws SQLException {
		db.update("UPDATE users SET password = ? WHERE id = ? AND user_name = ?",
				Crypt.encrypt(password), userId, userName);
	}

	/**
	 * Stores a new user of the customer in the master database and in the customer's database;
	 * false when the licence serial number is already taken.
	 */
	public boolean insertUser(int customerId, String userName, String firstName, String surname1, String surname2,
			String mobile, String email, String timeZone, String language, String password, int groupId,
			LicenseType licenseType, long licenseSerialNo, int hardwareCode, long licenseActivationCode) throws SQLException {
		if (db.queryObject("SELECT id FROM users WHERE license_serial_no = ?", licenseSerialNo) != null) {
			return false;
		}
		int id = db.insert("INSERT INTO users (user_name, password, first_name, surname1, surname2, mobile, email, time_zone,"
				+ " language, group_id, customer_id, license_type, license_serial_no, hardware_code, license_activation_code)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				userName, password == null || password.isEmpty() ? "" : Crypt.encrypt(password), firstName, surname1, surname2,
				mobile, email, timeZone, language, groupId, customerId, licenseType.name(), licenseSerialNo, hardwareCode,
				licenseActivationCode);
		insertCustomerUser(getCustomerDb(customerId), db.queryObject("SELECT * FROM users WHERE id = ?", id));
		return true;
	}

	/** Stores the user's new fields in both databases, and its password when one is given; "Ok" when the user is the customer's. */
	public String updateUser(int userId, int customerId, String userName, String firstName, String surname1, String surname2,
			String mobile, String email, String timeZone, String language, String password, int groupId) throws SQLException {
		String set = "user_name = ?, first_name = ?, surname1 = ?, surname2 = ?, mobile = ?, email = ?, time_zone = ?,"
				+ " language = ?, group_id = ?";
		if (db.update("UPDATE users SET " + set + " WHERE id = ? AND customer_id = ?", userName, firstName, surname1, surname2,
				mobile, email, timeZone, language, groupId, userId, customerId) == 0) {
			return "Ko";
		}
		CustomerDBManager customerDb = getCustomerDb(customerId);
		customerDb.update("UPDATE users SET " + set + " WHERE id = ?", userName, firstName, surname1, surname2, mobile, email,
				timeZone, language, groupId, userId);
		if (password != null && !password.isEmpty()) {
			updateUserPasswordUncrypted(userId, userName, password);
			customerDb.updateUserPasswordUncrypted(userId, password);
		}
		return "Ok";
	}

	/** Removes the customer's user from both databases; false when the customer has no such user. */
	public boolean removeUser(int customerId, int userId) throws SQLException {
		if (db.update("DELETE FROM users WHERE id = ? AND customer_id = ?", userId, customerId) == 0) {
			return false;
		}
		getCustomerDb(customerId).update("DELETE FROM users WHERE id = ?", userId);
		return true;
	}

	private static CustomerDBManager getCustomerDb(int customerId) {
		return LaunchProcess.getMemoryMgr().getCustomerById(customerId).getCustomerDataManager().getCustomerDBManager();
	}

	/**
	 * Opens the customer's own database on its database server; a new one gets the schema, the
	 * reference data and the customer's users.
	 */
	public CustomerDBManager openCustomerDatabase(Customer customer) throws SQLException {
		JSONObject server = db.queryObject("SELECT url FROM db_servers WHERE id = ?", customer.getDbServer());
		String url = ((String) server.get("url")).replace("{dataDir}", dataDir) + customer.getDbUrl();
		if (url.startsWith(FILE_URL)) {
			url += ";AUTO_SERVER=TRUE";
		}
		CustomerDBManager customerDb = new CustomerDBManager(url, customer.getDbMaxConnections());
		if (customerDb.createIfNew("/sql/customer.sql")) {
			for (Object o : db.queryList("SELECT * FROM users WHERE customer_id = ?", customer.getCustomerId())) {
				insertCustomerUser(customerDb, (JSONObject) o);
			}
		}
		return customerDb;
	}

	private void insertCustomerUser(CustomerDBManager customerDb, JSONObject user) throws SQLException {
		customerDb.update("INSERT INTO users (id, user_name, password, first_name, surname1, surname2, mobile, email,"
				+ " time_zone, language, group_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				user.get("id"), user.get("userName"), user.get("password"), user.get("firstName"), user.get("surname1"),
				user.get("surname2"), user.get("mobile"), user.get("email"), user.get("timeZone"), user.get("language"),
				user.get("groupId"));
	}
}
