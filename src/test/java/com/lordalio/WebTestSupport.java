package com.lordalio;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;

/**
 * Starts the webapp in an embedded Jetty over the real web.xml and annotated servlets, on a free
 * loopback port with a fresh data folder (each test class runs in its own JVM), and calls it over
 * HTTP keeping the session cookie as the browser client does.
 */
public abstract class WebTestSupport {

	protected static Server server;
	protected static String baseUrl;
	protected static Path dataDir;

	protected static void startServer() throws Exception {
		dataDir = Files.createTempDirectory("lordalio-test");
		System.setProperty("lordalio.dataDir", dataDir.toString());
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
				new WebXmlConfiguration() });
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** A browser tab: one session cookie across its calls. */
	public static class Client {
		private final CookieManager cookies = new CookieManager();
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

		/** The session cookie's value, null before the first session. */
		public String sessionId() {
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).map(c -> c.getValue()).findFirst().orElse(null);
		}

		public HttpResponse<String> post(String path, String... params) throws IOException, InterruptedException {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
			return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> get(String path) throws IOException, InterruptedException {
			return http.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Sends a GET and gives its answer when it comes, as a waiting long poll does. */
		public CompletableFuture<HttpResponse<String>> getAsync(String path) {
			return http.sendAsync(HttpRequest.newBuilder(URI.create(baseUrl + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		public JSONObject getJson(String path) throws Exception {
			return (JSONObject) new JSONParser().parse(get(path).body());
		}

		/** Posts and parses the JSON answer. */
		public JSONObject json(String path, String... params) throws Exception {
			return (JSONObject) new JSONParser().parse(post(path, params).body());
		}
	}

	/** The database of customer 2, the seeded admin's. */
	protected static CustomerDBManager db() {
		return LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager().getCustomerDBManager();
	}

	/** Logs a seeded user in, giving it the password on its first login. */
	protected static Client login(String userName) throws Exception {
		Client client = new Client();
		JSONObject answer = client.json("/doLogin", "username", userName, "password", "", "company", "sdt");
		if ("true".equals(answer.get("mustChangePassword"))) {
			client.json("/doLogin", "username", userName, "password", "", "passwordConfirm", "secret", "company", "sdt");
		} else {
			client.json("/doLogin", "username", userName, "password", "secret", "company", "sdt");
		}
		return client;
	}
}
