/*
 * Checks the shared services: session settings, the long-poll message channel, the apps selection,
 * rights and groups, language, form lists and utility pages. The long-poll tests work directly on
 * StaticValues' messages queue and context queue, which the server answers from. Poll contexts are
 * keyed by the session id, a dash and the tab's tabts value. Messages are keyed by that tab key, a
 * colon and a widget id, and the tab's held poll is expected to answer them as a JSON array.
 * waitForPoll holds a test back until the server has stored a new poll for a tab.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.ui.utils.JSONItem;
import com.lordalio.ui.utils.StaticValues;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;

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
		// The session controller is expected to report enabled false with no setting made in the
		// test.
		assertEquals(false, login("admin").getJson("/sessionController").get("enabled"));
	}

	@Test
	public void longPollReturnsTheMessagesQueuedForTheSessionTab() throws Exception {
		// The GET poll itself needs a login.
		assertEquals(401, new Client().get("/asyncController?tabts=7").statusCode());
		Client client = login("admin");
		// Builds the tab key the server is expected to use: the session id, a dash and tabts.
		String tab = LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getSessionId() + "-7";
		JSONItem item = new JSONItem(tab + ":12", 12);
		JSONArray array = new JSONArray();
		array.add("alarm");
		item.setArray(array);
		// Keyed by getIdSubscriber, which is the tab key plus :12.
		StaticValues.getMessagesQueue().put(item.getIdSubscriber(), item);

		// The message is already queued, so this poll can answer at once.
		JSONArray answer = (JSONArray) new JSONParser().parse(client.get("/asyncController?tabts=7").body());
		assertEquals("[{\"array\":[\"alarm\"],\"id\":12}]", answer.toJSONString());
		// Answering the poll takes the message out of the queue.
		assertTrue(StaticValues.getMessagesQueue().isEmpty());
	}

	@Test
	public void aReconnectedTabStillGetsItsMessagesWhenItsOldPollEnds() throws Exception {
		Client client = login("admin");
		String tab = LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getSessionId() + "-8";
		CompletableFuture<HttpResponse<String>> old = client.getAsync("/asyncController?tabts=8");
		// Waits for the first poll to be held before reconnecting.
		AsyncContext oldPoll = waitForPoll(tab, null);
		CompletableFuture<HttpResponse<String>> reconnected = client.getAsync("/asyncController?tabts=8");
		// Returns once the second poll has replaced the first in the context queue.
		waitForPoll(tab, oldPoll);
		// Ends the old held poll directly; the message is queued only after its answer arrives, so
		// it must go to the reconnected poll.
		oldPoll.complete();
		old.get(5, TimeUnit.SECONDS);
		queue(tab + ":13", 13);
		assertEquals("[{\"array\":[\"alarm\"],\"id\":13}]", reconnected.get(5, TimeUnit.SECONDS).body());
	}

	@Test
	public void idleTabsDoNotDelayTheMessagesOfAnother() throws Exception {
		Client client = login("admin");
		String session = LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getSessionId();
		// Fifteen tabs each hold a poll with nothing queued for them.
		for (int i = 0; i < 15; i++) {
			client.getAsync("/asyncController?tabts=idle" + i);
			waitForPoll(session + "-idle" + i, null);
		}
		CompletableFuture<HttpResponse<String>> poll = client.getAsync("/asyncController?tabts=9");
		AsyncContext first = waitForPoll(session + "-9", null);
		// The first message goes to the held poll of tab 9.
		queue(session + "-9:14", 14);
		poll.get(10, TimeUnit.SECONDS);
		// the tab polls again at once, and its next message comes without a round of sleeps over the idle tabs
		poll = client.getAsync("/asyncController?tabts=9");
		// Waits for the new poll, not the one that just answered.
		waitForPoll(session + "-9", first);
		long start = System.currentTimeMillis();
		queue(session + "-9:15", 15);
		assertEquals("[{\"array\":[\"alarm\"],\"id\":15}]", poll.get(10, TimeUnit.SECONDS).body());
		// Sets a one-second bound on delivery of the second message.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void appsSelectionGivesCustomersOnlyToRootAndUsersOnlyWithLicence() throws Exception {
		JSONObject admin = login("admin").json("/getAppsSelection", "selection", "SYSTEM");
		// Admin gets only PLANTS in the SYSTEM menu and no alarms flag; root also gets CUSTOMERS.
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
		// SYSTEM lists the four actions in ActionEnum order.
		assertEquals("[\"VIEW\",\"ADD\",\"MODIFY\",\"REMOVE\"]", ((JSONArray) rights.get("SYSTEM")).toJSONString());
		// One key per ControllerEnum constant, nine in all.
		assertEquals(9, rights.size());
		JSONObject groups = client.json("/userMgt/loadGroups");
		// Keys are group ids as text; no root group is offered.
		assertEquals("{\"2\":\"Administrator\",\"3\":\"User\"}", groups.toJSONString());
	}

	@Test
	public void setLanguageStoresItAndAnswersTheOthers() throws Exception {
		JSONObject answer = login("admin").json("/language/setLanguage", "lang", "es_ES");
		assertEquals("es", answer.get("lang"));
		// The answer gives the short code es, its label and five languages to choose from.
		assertEquals("Español", answer.get("userLanguageLabel"));
		assertEquals(5, ((JSONArray) answer.get("userLanguages")).size());
		// The full code es_ES is what is stored for the user.
		assertEquals("es_ES", db().queryObject("SELECT language FROM users WHERE user_name = 'admin'").get("language"));
		// A new login answers the stored language.
		assertEquals("es", login("admin").json("/doLogin", "username", "admin", "password", "secret", "company", "sdt").get("lang"));
	}

	@Test
	public void formListsComeFromTheDatabase() throws Exception {
		Client client = login("admin");
		// Local is expected as the first database server.
		assertEquals("Local", ((JSONObject) ((JSONArray) client.json("/types/getDBServersList").get("dbServersList")).get(0)).get("name"));
		JSONArray countries = (JSONArray) client.json("/types/getCountriesList").get("countriesList");
		assertTrue(countries.toJSONString().contains("\"name\":\"Spain\""));
		JSONArray currencies = (JSONArray) client.json("/types/getCurrenciesList").get("currenciesList");
		assertTrue(currencies.toJSONString().contains("\"code\":\"EUR\""));
	}

	@Test
	public void utilitiesGivePidAndReadingStatistics() throws Exception {
		Client client = new Client();
		// The pid page answers without a login.
		assertTrue(client.get("/utils/pid").body().startsWith("Process pid is "));

		CustomerDBManager db = db();
		// Builds one readable asset with two readings, one of them with a waveform.
		int asset = db.insert("INSERT INTO asset (name) VALUES ('Pump')");
		int readable = db.insert("INSERT INTO asset_readable (asset_id) VALUES (?)", asset);
		int reading = db.insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, CURRENT_TIMESTAMP)", readable);
		db.insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, CURRENT_TIMESTAMP)", readable);
		db.insert("INSERT INTO reading_waveform (reading_asset_id, sample_rate, samples) VALUES (?, 1000, '0,1')", reading);

		String stats = client.get("/utils/stats").body();
		// The stats text is expected to hold these counts for customer 2 and the total of
		// readings; the whole text is the failure message.
		assertTrue(stats, stats.contains("Customer: 2-Default company\nassetReadablesCount: 1\n"
				+ "assetReadablesReadingsCount: 2\nassetReadablesWaveFormCount: 1\n"));
		assertTrue(stats, stats.contains("assetReadablesReadingsCountTotal: 2\n"));
		// No exception text may show in the page.
		assertFalse(stats.contains("Exception"));
	}


	/** The poll the servlet holds for the tab, once it is there and is not the given old one. */
	private static AsyncContext waitForPoll(String tab, AsyncContext old) throws InterruptedException {
		AsyncContext poll;
		// Sleeps 10 ms between checks for at most 500 rounds, about five seconds; if time runs
		// out, the value after the loop may still be null or the old poll.
		for (int i = 0; i < 500 && ((poll = StaticValues.getContextQueue().get(tab)) == null || poll == old); i++) {
			Thread.sleep(10);
		}
		return StaticValues.getContextQueue().get(tab);
	}

	private static void queue(String subscriber, int widget) {
		// Puts a one-element array under the subscriber key, the shape the tests expect back.
		JSONItem item = new JSONItem(subscriber, widget);
		JSONArray array = new JSONArray();
		array.add("alarm");
		item.setArray(array);
		StaticValues.getMessagesQueue().put(subscriber, item);
	}

	private static String ids(Object options) throws Exception {
		StringBuilder ids = new StringBuilder();
		// options arrives as an Object, so its text is parsed again; e.g. ids CUSTOMERS and PLANTS
		// give "[CUSTOMERS, PLANTS]".
		for (Object o : (JSONArray) new JSONParser().parse(options.toString())) {
			ids.append(ids.length() == 0 ? "" : ", ").append(((JSONObject) o).get("id"));
		}
		return "[" + ids + "]";
	}
}
