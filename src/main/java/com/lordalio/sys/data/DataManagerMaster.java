package com.lordalio.sys.data;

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

	/** The customers of the master database; those loaded in memory are given as loaded. */
	public List<Customer> getCustomerList() throws SQLException {
		List<Customer> list = new ArrayList<Customer>();
		for (Object o : db.queryList("SELECT * FROM customers ORDER BY id")) {
			Customer customer = new Customer((JSONObject) o);
			Customer loaded = LaunchProcess.getMemoryMgr().getCustomerById(customer.getCustomerId());
			list.add(loaded != null ? loaded : customer);
		}
		return list;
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
