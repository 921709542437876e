/*
 * Checks the /system routes for customers, users, plants and the lists that join them, called by
 * root (customer 1) and the seeded admin (customer 2). DataManagerMaster.insertUser is also called
 * directly. Results are checked over HTTP and against stored state: through DataManagerMaster for
 * master users and customers, and through each customer's CustomerDBManager for its own tables.
 * This shows a change reaches both places. Users are made with the fixed password "pw" and license
 * serials 101 to 105, one of them reused on purpose. Tests that add or try to add customers assert
 * that the count is back at 2 afterwards.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordalio.license.LicenseType;
import com.lordalio.sys.auth.Crypt;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;

import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemManagementTest extends WebTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Test
	public void rootAddsModifiesAndRemovesCustomersWithTheirOwnDatabase() throws Exception {
		assertTrue(LaunchProcess.getMemoryMgr().isLoaded());
		// An admin asking for the customer list gets a JSON Ko with error.default.
		JSONObject refused = login("admin").json("/system/getCustomerList");
		assertEquals("Ko", refused.get("result"));
		assertEquals("error.default", refused.get("msgError"));
		// customers are root's alone, and so is the users list of another customer
		String[] acme = { "companyName", "Acme", "enabled", "true", "dbServer", "1", "dbUrl", "acme" };
		// Admin and an anonymous client are both refused with a JSON Ko, not an HTTP 401.
		assertEquals("Ko", login("admin").json("/system/addCustomer", acme).get("result"));
		assertEquals("Ko", new Client().json("/system/addCustomer", acme).get("result"));
		assertEquals("Ko", login("admin").json("/system/removeCustomer", "customerId", "1").get("result"));
		assertEquals("Ko", new Client().json("/system/modifyCustomer", "customerId", "2", "companyName", "Mine", "enabled", "true").get("result"));
		assertEquals("error.default", login("admin").json("/system/getUsersListByCustomer", "customerId", "1").get("msgError"));
		// Admin may list the users of its own customer 2, but not those of customer 1.
		assertTrue(login("admin").json("/system/getUsersListByCustomer", "customerId", "2").toString().contains("admin"));
		// The refused calls changed nothing: still two customers, and customer 2 keeps its name.
		assertEquals(2, LaunchProcess.getDataManagerMaster().getCustomerList().size());
		assertEquals("Default company", LaunchProcess.getMemoryMgr().getCustomerById(2).getCompanyName());

		Client root = login("root");
		JSONObject added = root.json("/system/addCustomer", "companyName", "Acme", "address", "Main St", "country", "ES",
				"currency", "EUR", "enabled", "true", "dbServer", "1", "dbUrl", "acme", "dbMaxConnections", "5");
		assertEquals("Ok", added.get("result"));
		String id = ((JSONObject) added.get("customer")).get("id").toString();
		// Adding a customer creates its own database file in the data folder, named from dbUrl.
		assertTrue(Files.exists(dataDir.resolve("acme.mv.db")));
		// A second customer with the same dbUrl is refused.
		assertEquals("error.default", root.json("/system/addCustomer", "companyName", "Acme 3", "dbServer", "1", "dbUrl", "acme", "enabled", "true").get("msgError"));
		// The plants list comes back as the string "[]", not a JSON array.
		assertEquals("[]", root.json("/system/getPlantsListByCustomer", "customerId", id).get("plantsListByCustomer"));
		// The new database starts with three user groups.
		assertEquals(3, customerDb(Integer.parseInt(id)).queryList("SELECT * FROM user_groups").size());
		assertTrue(root.json("/system/getCustomerList").get("customerList").toString().contains("\"companyName\":\"Acme\""));

		JSONObject modified = root.json("/system/modifyCustomer", "customerId", id, "companyName", "Acme 2", "address", "Side St",
				"country", "FR", "currency", "USD", "enabled", "true", "reloadPeriodMin", "7");
		assertEquals("Ok", modified.get("result"));
		// json-simple parses whole numbers as Long, hence 7L.
		assertEquals(7L, ((JSONObject) modified.get("customer")).get("reloadPeriodMin"));
		String list = root.json("/system/getCustomerList").get("customerList").toString();
		assertTrue(list, list.contains("\"companyName\":\"Acme 2\"") && list.contains("\"currency\":\"USD\""));

		assertEquals("Ok", root.json("/system/removeCustomer", "customerId", id).get("result"));
		// Removal also drops the customer from memory, so the lookup gives null.
		assertNull(LaunchProcess.getMemoryMgr().getCustomerById(Integer.parseInt(id)));
		assertFalse(root.json("/system/getCustomerList").get("customerList").toString().contains("Acme"));
		assertEquals(2, LaunchProcess.getDataManagerMaster().getCustomerList().size());
	}

	@Test
	public void addCustomerNeedsNameServerAndUrl() throws Exception {
		Client root = login("root");
		// A name of only a space counts as missing. Each later call fills one more field to reach
		// the next check, in the order name, server, then URL.
		assertEquals("error.mustfillname", root.json("/system/addCustomer", "companyName", " ", "enabled", "true").get("msgError"));
		assertEquals("error.mustfilldbserver", root.json("/system/addCustomer", "companyName", "A", "enabled", "true").get("msgError"));
		assertEquals("error.mustfilldburl", root.json("/system/addCustomer", "companyName", "A", "dbServer", "1", "enabled", "true").get("msgError"));
		// A URL the database refuses to open gives error.default, and the count check below shows
		// no customer is left behind.
		assertEquals("error.default", root.json("/system/addCustomer", "companyName", "A", "dbServer", "1", "dbUrl", "bad;NOSUCH=1", "enabled", "true").get("msgError"));
		assertEquals(2, LaunchProcess.getDataManagerMaster().getCustomerList().size());
	}

	@Test
	public void userListAndAddingUsersIsRefusedByTheLicenceCheck() throws Exception {
		Client admin = login("admin");
		JSONObject users = admin.json("/system/getUserList");
		assertTrue(users.toString(), users.get("userList").toString().contains("\"userName\":\"admin\""));
		// The hardware code is the license manager's generated code, parsed back from JSON as a
		// Long.
		assertEquals((long) LaunchProcess.getLicenseManager().getGeneratedHardwareCode(), users.get("hardwareCode"));
		assertEquals(users.get("hardwareCode"), admin.json("/system/getHardwareCode").get("hardwareCode"));

		// Fields are checked in the order username, role (the group parameter), then license.
		assertEquals("error.mustfillusername", admin.json("/system/addUser", "userUsername", "").get("msgError"));
		assertEquals("error.mustfilluserrole", admin.json("/system/addUser", "userUsername", "new").get("msgError"));
		// All fields are filled, but this license data fails the license check, so no user is
		// stored.
		assertEquals("error.license.add", admin.json("/system/addUser", "userUsername", "new", "group", "3",
				"licenseSerialNo", "1", "hardwareCode", users.get("hardwareCode").toString(), "licenseActivationCode", "1").get("msgError"));
		assertNull(LaunchProcess.getDataManagerMaster().getUserByUserName("new"));
	}

	@Test
	public void insertUserStoresItInBothDatabasesAndRefusesATakenSerial() throws Exception {
		assertTrue(insertUser(2, "op1", 101));
		assertEquals("OK", loginAs("op1", "pw").get("login"));
		// A serial already taken makes insertUser return false and store nothing in the master
		// data.
		assertFalse(insertUser(2, "op2", 101));
		assertNull(LaunchProcess.getDataManagerMaster().getUserByUserName("op2"));
	}

	@Test
	public void modifyAndRemoveUsersOfTheCallersCustomer() throws Exception {
		insertUser(2, "op3", 103);
		// The user id comes from the master record.
		String id = LaunchProcess.getDataManagerMaster().getUserByUserName("op3").get("id").toString();
		Client admin = login("admin");
		assertEquals("Ok", admin.json("/system/modifyUser", "userId", id, "userUsername", "op3", "userFirstname", "Ann",
				"group", "2", "password", "pw2", "userLanguage", "").get("result"));
		assertTrue(admin.json("/system/getUserList").toString().contains("\"firstName\":\"Ann\""));
		// The group_id column comes back under the key groupId.
		assertEquals(2, customerDb(2).queryObject("SELECT group_id FROM users WHERE id = ?", Integer.parseInt(id)).get("groupId"));
		assertEquals("OK", loginAs("op3", "pw2").get("login"));
		// The old password stops working once the new one is stored.
		assertEquals("KO", loginAs("op3", "pw").get("login"));

		// User 1 is root, of customer 1, so admin cannot modify it.
		assertEquals("error.default", admin.json("/system/modifyUser", "userId", "1", "userUsername", "root", "group", "2").get("msgError"));
		// the root group is root's to give
		assertEquals("Ko", admin.json("/system/modifyUser", "userId", id, "userUsername", "op3", "group", "1").get("result"));
		// The refused change left the group at 2.
		assertEquals(2, customerDb(2).queryObject("SELECT group_id FROM users WHERE id = ?", Integer.parseInt(id)).get("groupId"));
		assertEquals("error.default", admin.json("/system/removeUser", "userId", "1").get("msgError"));
		assertEquals("Ok", admin.json("/system/removeUser", "userId", id).get("result"));
		assertFalse(admin.json("/system/getUserList").toString().contains("op3"));
		// queryObject returns null when no row matches, so the user is gone from customer 2's
		// table too.
		assertNull(customerDb(2).queryObject("SELECT id FROM users WHERE id = ?", Integer.parseInt(id)));
		assertEquals("KO", loginAs("op3", "pw2").get("login"));
	}

	@Test
	public void changePwdStoresTheNewPasswordCryptedForTheNextLogin() throws Exception {
		insertUser(2, "op4", 104);
		Client client = new Client();
		// changePwd takes no user id; it acts on the user logged in on this session.
		client.json("/doLogin", "username", "op4", "password", "pw", "company", "sdt");
		assertEquals("Ok", client.json("/system/changePwd", "pwd", "pw9").get("result"));
		assertEquals(Crypt.encrypt("pw9"), LaunchProcess.getDataManagerMaster().getUserByUserName("op4").get("password"));
		// The crypted password must match in the master record and in the customer's own table.
		assertEquals(Crypt.encrypt("pw9"), customerDb(2).queryObject("SELECT password FROM users WHERE user_name = 'op4'").get("password"));
		assertEquals("OK", loginAs("op4", "pw9").get("login"));
		assertEquals("KO", loginAs("op4", "pw").get("login"));
	}

	@Test
	public void plantsAreAddedModifiedAndRemovedUnlessTheyHaveLocations() throws Exception {
		Client admin = login("admin");
		assertEquals("error.mustfillname", admin.json("/system/addPlant", "plantName", "").get("msgError"));
		JSONObject north = (JSONObject) admin.json("/system/addPlant", "plantName", "North", "plantAddress", "Road 1").get("plant");
		// With no tagId sent, the server makes a 36-character tag.
		assertEquals(36, north.get("tagId").toString().length());
		// createdBy, and later updatedBy, is 2 for this admin caller.
		assertEquals(2L, north.get("createdBy"));
		JSONObject south = (JSONObject) admin.json("/system/addPlant", "plantName", "South", "tagId", "T-2").get("plant");
		// A tagId sent on add is kept as given.
		assertEquals("T-2", south.get("tagId"));
		String plants = admin.json("/plantMaintenance/getPlantList").get("plantList").toString();
		assertTrue(plants, plants.contains("\"name\":\"North\"") && plants.contains("\"name\":\"South\""));
		assertEquals(401, new Client().post("/plantMaintenance/getPlantList").statusCode());

		// Modify takes the tag under plantTagId, not tagId, and reads active from the string
		// "false".
		JSONObject modified = (JSONObject) admin.json("/system/modifyPlant", "plantId", north.get("id").toString(),
				"plantName", "North 2", "plantTagId", "T-1", "active", "false").get("plant");
		assertEquals("North 2", modified.get("name"));
		assertEquals(false, modified.get("active"));
		assertEquals(2L, modified.get("updatedBy"));

		// A location inserted straight into the database for South makes its removal refused.
		customerDb(2).insert("INSERT INTO location (name, plant_id) VALUES ('Hall', ?)", ((Number) south.get("id")).intValue());
		assertEquals("error.plant.haslocations", admin.json("/system/removePlant", "plantId", south.get("id").toString()).get("msgError"));
		assertEquals("Ok", admin.json("/system/removePlant", "plantId", north.get("id").toString()).get("result"));
		// Removing North a second time gives error.default.
		assertEquals("error.default", admin.json("/system/removePlant", "plantId", north.get("id").toString()).get("msgError"));
		plants = admin.json("/system/getPlantList").get("plantList").toString();
		assertTrue(plants, !plants.contains("North") && plants.contains("South"));
	}

	@Test
	public void listsByCustomerUserAndPlant() throws Exception {
		Client root = login("root");
		// Root adds the plant, so it belongs to customer 1, as does op5 below.
		JSONObject east = (JSONObject) root.json("/system/addPlant", "plantName", "East").get("plant");
		insertUser(1, "op5", 105);
		int op5 = ((Number) LaunchProcess.getDataManagerMaster().getUserByUserName("op5").get("id")).intValue();
		// The user-to-plant link is written straight into customer 1's table.
		customerDb(1).insert("INSERT INTO user_plant (user_id, plant_id) VALUES (?, ?)", op5, ((Number) east.get("id")).intValue());

		assertTrue(root.json("/system/getPlantsListByCustomer", "customerId", "1").toString().contains("East"));
		String users = root.json("/system/getUsersListByCustomer", "customerId", "1").get("usersListByCustomer").toString();
		assertTrue(users, users.contains("\"userName\":\"root\"") && users.contains("\"userName\":\"op5\""));
		// This call takes no parameter and still lists East.
		assertTrue(root.json("/system/getPlantsListByUser").toString().contains("East"));
		JSONArray byPlant = (JSONArray) root.json("/system/getUsersListByPlant", "plantId", east.get("id").toString()).get("usersListByPlant");
		// Only op5 is linked to East, so the plant's user list has one entry.
		assertEquals(1, byPlant.size());
		assertEquals("op5", ((JSONObject) byPlant.get(0)).get("userName"));
	}

	/**
	 * Creates a user with fixed details, plain password "pw" and group 3. It returns false when
	 * the license serial is already taken.
	 */
	private static boolean insertUser(int customerId, String userName, long serial) throws Exception {
		return LaunchProcess.getDataManagerMaster().insertUser(customerId, userName, "First", "S1", "S2", "600", userName + "@example.com", "Europe/Madrid",
				"en_US", "pw", 3, LicenseType.appUAS4LocalServerUser, serial, 1, 2L);
	}

	/**
	 * A fresh client each time, so no session from an earlier login carries over.
	 */
	private static JSONObject loginAs(String userName, String password) throws Exception {
		return new Client().json("/doLogin", "username", userName, "password", password, "company", "sdt");
	}

	/**
	 * Unlike db(), which is fixed to customer 2, this looks up any customer's database manager
	 * through memory.
	 */
	private static CustomerDBManager customerDb(int customerId) {
		return LaunchProcess.getMemoryMgr().getCustomerById(customerId).getCustomerDataManager().getCustomerDBManager();
	}
}
