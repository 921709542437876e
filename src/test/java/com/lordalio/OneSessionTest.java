/*
 * Checks that with lordalio.forceOneSession set, a new login as the same user ends the earlier
 * session. Requests on the ended session fail with 500, and a live session's sessionController
 * poll reports terminate once a further login happens.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class OneSessionTest extends WebTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		// Set before startServer(), so the server starts with the property already in effect.
		System.setProperty("lordalio.forceOneSession", "true");
		startServer();
	}

	@Test
	public void secondLoginTerminatesTheFirstSession() throws Exception {
		Client first = login("admin");
		assertEquals(false, first.getJson("/sessionController").get("terminate"));
		assertEquals(200, first.post("/language/setLanguage", "lang", "es_ES").statusCode());

		Client second = login("admin");
		assertEquals(500, first.post("/language/setLanguage", "lang", "es_ES").statusCode());
		assertEquals(true, second.getJson("/sessionController").get("enabled"));
		assertEquals(false, second.getJson("/sessionController").get("terminate"));
		assertEquals(200, second.post("/language/setLanguage", "lang", "es_ES").statusCode());

		login("admin");
		assertEquals(true, second.getJson("/sessionController").get("terminate"));
	}
}
