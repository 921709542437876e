package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.ui.utils.JSONItem;
import com.lordalio.ui.utils.StaticValues;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class CoreServicesTest extends WebTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Test
	public void sessionControllerIsDisabledByDefault() throws Exception {
		assertEquals(false, login("admin").getJson("/sessionController").get("enabled"));
	}

	@Test
	public void longPollReturnsTheMessagesQueuedForTheSessionTab() throws Exception {
		assertEquals(401, new Client().get("/asyncController?tabts=7").statusCode());
		Client client = login("admin");
		String tab = LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getSessionId() + "-7";
		JSONItem item = new JSONItem(tab + ":12", 12);
		JSONArray array = new JSONArray();
		array.add("alarm");
		item.setArray(array);
		StaticValues.getMessagesQueue().put(item.getIdSubscriber(), item);

		JSONArray answer = (JSONArray) new JSONParser().parse(client.get("/asyncController?tabts=7").body());
		assertEquals("[{\"array\":[\"alarm\"],\"id\":12}]", answer.toJSONString());
		assertTrue(StaticValues.getMessagesQueue().isEmpty());
	}

	@Test
	public void appsSelectionGivesCustomersOnlyToRootAndUsersOnlyWithLicence() throws Exception {
		JSONObject admin = login("admin").json("/getAppsSelection", "selection", "SYSTEM");
		assertEquals("[PLANTS]", ids(admin.get("options")));
		assertEquals(false, admin.get("showAlarms"));
		assertEquals("[CUSTOMERS, PLANTS]", ids(login("root").json("/getAppsSelection", "selection", "SYSTEM").get("options")));
		JSONObject data = login("admin").json("/getAppsSelection", "selection", "DATAA");
		assertEquals("[DATAA, MENU_DEV, MENU_REP, MENU_ASSET, MENU_BASIC, MENU_BASIC2]", ids(data.get("options")));
		assertEquals(401, new Client().post("/getAppsSelection", "selection", "DATAA").statusCode());
	}

	@Test
	public void rightsAndGroupsOfTheUser() throws Exception {
		Client client = login("admin");
		JSONObject rights = client.json("/userMgt/getRightsJson");
		assertEquals("[\"VIEW\",\"ADD\",\"MODIFY\",\"REMOVE\"]", ((JSONArray) rights.get("SYSTEM")).toJSONString());
		assertEquals(9, rights.size());
		JSONObject groups = client.json("/userMgt/loadGroups");
		assertEquals("{\"2\":\"Administrator\",\"3\":\"User\"}", groups.toJSONString());
	}

	@Test
	public void setLanguageStoresItAndAnswersTheOthers() throws Exception {
		JSONObject answer = login("admin").json("/language/setLanguage", "lang", "es_ES");
		assertEquals("es", answer.get("lang"));
		assertEquals("Español", answer.get("userLanguageLabel"));
		assertEquals(5, ((JSONArray) answer.get("userLanguages")).size());
		assertEquals("es_ES", db().queryObject("SELECT language FROM users WHERE user_name = 'admin'").get("language"));
		assertEquals("es", login("admin").json("/doLogin", "username", "admin", "password", "secret", "company", "sdt").get("lang"));
	}

	@Test
	public void formListsComeFromTheDatabase() throws Exception {
		Client client = login("admin");
		assertEquals("Local", ((JSONObject) ((JSONArray) client.json("/types/getDBServersList").get("dbServersList")).get(0)).get("name"));
		JSONArray countries = (JSONArray) client.json("/types/getCountriesList").get("countriesList");
		assertTrue(countries.toJSONString().contains("\"name\":\"Spain\""));
		JSONArray currencies = (JSONArray) client.json("/types/getCurrenciesList").get("currenciesList");
		assertTrue(currencies.toJSONString().contains("\"code\":\"EUR\""));
	}

	@Test
	public void utilitiesGivePidAndReadingStatistics() throws Exception {
		Client client = new Client();
		assertTrue(client.get("/utils/pid").body().startsWith("Process pid is "));

		CustomerDBManager db = db();
		int asset = db.insert("INSERT INTO asset (name) VALUES ('Pump')");
		int readable = db.insert("INSERT INTO asset_readable (asset_id) VALUES (?)", asset);
		int reading = db.insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, CURRENT_TIMESTAMP)", readable);
		db.insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, CURRENT_TIMESTAMP)", readable);
		db.insert("INSERT INTO reading_waveform (reading_asset_id, sample_rate, samples) VALUES (?, 1000, '0,1')", reading);

		String stats = client.get("/utils/stats").body();
		assertTrue(stats, stats.contains("Customer: 2-Default company\nassetReadablesCount: 1\n"
				+ "assetReadablesReadingsCount: 2\nassetReadablesWaveFormCount: 1\n"));
		assertTrue(stats, stats.contains("assetReadablesReadingsCountTotal: 2\n"));
		assertFalse(stats.contains("Exception"));
	}


	private static String ids(Object options) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (Object o : (JSONArray) new JSONParser().parse(options.toString())) {
			ids.append(ids.length() == 0 ? "" : ", ").append(((JSONObject) o).get("id"));
		}
		return "[" + ids + "]";
	}
}
