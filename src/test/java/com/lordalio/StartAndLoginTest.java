/*
 * Drives the login and start-up behaviour of the webapp over HTTP, against the embedded server
 * that WebTestSupport starts once for this class. All tests share that server, its data folder and
 * its seeded users. Setting a password therefore changes what later tests see: login("admin")
 * leaves admin with "secret", and the first-login test leaves root with "n3w". Tests that need
 * admin's password set call login first, since login handles both a first and a later login.
 * Stored state is then read straight from LaunchProcess and DataManagerMaster to check what the
 * HTTP calls saved.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.auth.Crypt;
import com.lordalio.sys.data.DataManagerMaster;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.ui.servlets.listener.StartUpListener;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartAndLoginTest extends WebTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before any test; the @AfterClass in WebTestSupport stops the server again.
		startServer();
	}

	@Test
	public void firstStartSeedsCustomersAndUsersAndRestartKeepsThem() throws Exception {
		// Customer 1 is the system customer, and customer 2 already has its data manager in memory
		// once start-up is done.
		assertEquals("System", LaunchProcess.getMemoryMgr().getCustomerById(1).getCompanyName());
		assertNotNull(LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager());
		// A DataManagerMaster over a new empty temp folder shows what a first start seeds: root
		// and admin with empty passwords, and admin bound to customer 2. The running server's data
		// is not touched.
		DataManagerMaster fresh = new DataManagerMaster(Files.createTempDirectory("lordalio-fresh").toString());
		assertEquals("", fresh.getUserByUserName("root").get("password"));
		assertEquals("", fresh.getUserByUserName("admin").get("password"));
		assertEquals(2, fresh.getUserByUserName("admin").get("customerId"));

		// After login sets admin's password, a second DataManagerMaster over the server's own
		// folder reads the saved state back from disk. The comparison relies on Crypt.encrypt
		// giving the same output for the same input.
		login("admin");
		DataManagerMaster reopened = new DataManagerMaster(dataDir.toString());
		assertEquals(2, reopened.getCustomerList().size());
		assertEquals(Crypt.encrypt("secret"), reopened.getUserByUserName("admin").get("password"));
	}

	@Test
	public void startUpListenerEndsItsThreadWhenTheContextStops() throws Exception {
		// The count is taken first because the server's own listener may already run such a
		// thread, so the test checks a change of one rather than an absolute number.
		int running = listenerThreads();
		StartUpListener listener = new StartUpListener();
		listener.contextInitialized(null);
		// The thread starts asynchronously, so this polls up to 500 times at 10 ms, about 5
		// seconds, until the count moves.
		for (int i = 0; i < 500 && listenerThreads() == running; i++) {
			Thread.sleep(10);
		}
		assertEquals(running + 1, listenerThreads());
		listener.contextDestroyed(null);
		// Same bounded wait, this time for the thread to end after contextDestroyed.
		for (int i = 0; i < 500 && listenerThreads() > running; i++) {
			Thread.sleep(10);
		}
		assertEquals(running, listenerThreads());
	}

	/** The live threads running a StartUpListener's loop. */
	private static int listenerThreads() {
		// A thread counts if any frame's class name starts with the listener's name, which also
		// matches nested classes such as StartUpListener$1. The calling test thread is never
		// inside the listener here, so it is not counted.
		return (int) Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(StartUpListener.class.getName()))).count();
	}

	@Test
	public void unknownUserOrWrongPasswordIsRefusedAndGetIsUnauthorized() throws Exception {
		Client client = new Client();
		// An unknown user and a wrong password both get a JSON answer with login KO rather than an
		// HTTP error, whether or not admin's password was set yet.
		assertEquals("KO", client.json("/doLogin", "username", "nobody", "password", "x", "company", "sdt").get("login"));
		assertEquals("KO", client.json("/doLogin", "username", "admin", "password", "wrong", "company", "sdt").get("login"));
		assertEquals(401, client.get("/doLogin").statusCode());
	}

	@Test
	public void firstLoginMustChangePasswordThenConfirmStoresItCrypted() throws Exception {
		Client client = new Client();
		// Any call opens a session, so there is a session id to compare with after the login.
		client.post("/getDashboard");
		String sessionBefore = client.sessionId();
		assertNotNull(sessionBefore);
		JSONObject first = client.json("/doLogin", "username", "root", "password", "", "company", "sdt");
		// The flag comes back as the string "true", not a JSON boolean.
		assertEquals("true", first.get("mustChangePassword"));

		// The second call repeats the old empty password and adds passwordConfirm with the new
		// one, which completes the login and answers with the user's profile.
		JSONObject data = client.json("/doLogin", "username", "root", "password", "", "passwordConfirm", "n3w", "company", "air");
		assertEquals("OK", data.get("login"));
		assertEquals("root", data.get("username"));
		assertEquals("ROOT", data.get("usertype"));
		assertEquals("airPodium", data.get("appname"));
		assertEquals("English", data.get("userLanguageLabel"));
		// These counts are fixed by the seed data: five languages, two user options and six
		// options.
		assertEquals(5, ((JSONArray) data.get("userLanguages")).size());
		assertEquals(2, ((JSONArray) data.get("userOptions")).size());
		assertEquals(6, ((JSONArray) data.get("options")).size());
		assertNotNull(data.get("surveyOptions"));
		// Index 1 of the apps array is the system app, which for ROOT includes CUSTOMERS.
		String systemApp = ((JSONArray) data.get("apps")).get(1).toString();
		assertTrue(systemApp, systemApp.contains("CUSTOMERS"));
		// the login takes a new session id
		assertNotEquals(sessionBefore, client.sessionId());

		String crypted = Crypt.encrypt("n3w");
		// Root belongs to customer 1, so the crypted password must be in both the master record
		// and customer 1's own users table.
		assertEquals(crypted, LaunchProcess.getDataManagerMaster().getUserByUserName("root").get("password"));
		assertEquals(crypted, LaunchProcess.getMemoryMgr().getCustomerById(1).getCustomerDataManager().getCustomerDBManager()
				.queryObject("SELECT password FROM users WHERE user_name = 'root'").get("password"));

		// A fresh client has no session, so the old empty password is checked against the stored
		// one and now fails.
		Client next = new Client();
		assertEquals("KO", next.json("/doLogin", "username", "root", "password", "", "company", "sdt").get("login"));
		assertEquals("OK", next.json("/doLogin", "username", "root", "password", "n3w", "company", "sdt").get("login"));
	}

	@Test
	public void administratorGetsAppsWithoutCustomers() throws Exception {
		Client client = login("admin");
		// A second login on the same client with the password that login set gives the profile for
		// another company value.
		JSONObject data = client.json("/doLogin", "username", "admin", "password", "secret", "company", "pdm");
		assertEquals("ADMINISTRATOR", data.get("usertype"));
		String apps = data.get("apps").toString();
		assertTrue(apps.contains("SYSTEM"));
		// An ADMINISTRATOR gets the SYSTEM app without the CUSTOMERS entry that ROOT sees.
		assertFalse(apps.contains("CUSTOMERS"));
		// Once a password is set, an empty-password login no longer carries the mustChangePassword
		// key at all, so get returns null.
		assertNull(new Client().json("/doLogin", "username", "admin", "password", "", "company", "sdt").get("mustChangePassword"));
	}
}
