/*
 * Exercises the navigation tree, dashboard, widget, workspace, node copy, node disabling and
 * device adapter endpoints of a started server, with one admin session for the whole class. Each
 * test first builds its own plant through plant(). plant() writes a fixed chain of locations,
 * assets and points of measure straight into the customer database and returns the generated ids
 * keyed by letter. The tests then call endpoints with those ids and walk the returned JSON with
 * find(), child() and name(). Every test passes a different plant name, so tests that share one
 * server and database can find their own subtree whatever order they run in.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordalio.license.LicenseType;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigationTreeTest extends WebTestSupport {

	/**
	 * Admin client shared by every test. start() sets it after the server is up, so all tests
	 * depend on start() having run first.
	 */
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		// The server must be running before login() can authenticate against it.
		startServer();
		admin = login("admin");
	}

	@Test
	public void dashboardOfEachApp() throws Exception {
		// The dashboard tree is expected to stop at M (plant -> L -> M) with no children. The full
		// navigation tree goes on below M.
		plant("Dash");
		JSONObject dash = admin.json("/getDashboard", "selection", "DATAA");
		// The dashboard nests the tree under navigationTree.hierachy, while /getNavigationTree
		// uses tree.hierachy. find() takes the hierachy array directly as well.
		JSONObject plant = find(((JSONObject) dash.get("navigationTree")).get("hierachy"), "Dash");
		assertEquals("M", name(child(child(plant, 0), 0)));
		assertEquals(0, ((JSONArray) child(child(plant, 0), 0).get("childs")).size());
		assertTrue(((JSONArray) ((JSONObject) dash.get("rights")).get("DATAA")).contains("VIEW"));
		assertEquals(new JSONArray(), dash.get("searches"));
		assertEquals(33L, ((JSONObject) ((JSONArray) admin.json("/getDashboard", "selection", "DEVICE").get("workspace")).get(0)).get("id"));
		assertEquals(false, admin.json("/getDashboard", "selection", "REPORTS").get("utilities"));
	}

	@Test
	public void navigationTreeAndAnAssetsChildren() throws Exception {
		Map<String, Integer> ids = plant("Nav");
		JSONObject plant = find(((JSONObject) admin.json("/getNavigationTree").get("tree")).get("hierachy"), "Nav");
		// A sits three levels below the plant: plant -> L -> M -> A.
		JSONObject asset = child(child(child(plant, 0), 0), 0);
		assertEquals("ASSETREADABLE", asset.get("typenode"));
		// A's first child is its component C and its second child is point P. P's children are S
		// at index 0 and D at index 1, and D carries the parameter Q.
		assertEquals("C", name(child(asset, 0)));
		JSONObject dyn = child(child(asset, 1), 1);
		assertEquals("DYNPOINTOFMEASURE", dyn.get("typenode"));
		assertEquals("PARAMDYNPOINTOFMEASURE", child(dyn, 0).get("typenode"));
		assertEquals("STATICPOINTOFMEASURE", child(child(asset, 1), 0).get("typenode"));
		// Posting a node id as selection returns only that node's children as a bare JSON array.
		// That array must equal the childs embedded in the full tree.
		JSONArray childs = array(admin.post("/getNavigationTree", "selection", "" + ids.get("A")).body());
		assertEquals(asset.get("childs"), childs);
	}

	@Test
	public void defaultAndSavedWidgets() throws Exception {
		Map<String, Integer> ids = plant("Widgets");
		// With workspace -1 the defaults for the node type come back. For a dynamic point the
		// second default widget is a spectrum.
		JSONArray widgets = (JSONArray) widgets("getWidgetsConfig", ids.get("D"), "DYNPOINTOFMEASURE", "-1").get("widgets");
		assertEquals("SPECTRUM", ((JSONObject) widgets.get(1)).get("type"));
		assertEquals("TREE", ((JSONObject) ((JSONArray) widgets("getWidgetsConfig", 1, "PLANT", "33").get("widgets")).get(0)).get("type"));
		// no such node, or no node or workspace given
		assertEquals(new JSONArray(), widgets("getWidgetsConfig", 999, "PLANT", "-1").get("widgets"));
		// Workspace 0 is answered with an error key instead of the empty list given for the
		// unknown node 999.
		assertEquals("error.generic.invalidargument", widgets("getWidgetsConfig", ids.get("D"), "DYNPOINTOFMEASURE", "0").get("msgError"));

		// Saving with workspaceId 0 creates a new workspace. Its generated id is read back and
		// used for the widget calls below.
		String ws = "" + ((JSONObject) wsSave("DYNPOINTOFMEASURE", ids.get("D"), "0", "Mine").get("workspace")).get("id");
		// Widget id -1 asks for a new widget. config is sent as JSON text and is read back as a
		// parsed object.
		JSONObject saved = admin.json("/getWidgets/saveWidgetsConfig", "nodeId", "" + ids.get("D"), "nodeType", "DYNPOINTOFMEASURE", "workspace", ws,
				"id", "-1", "type", "TREND", "config", "{\"layout\":\"a\"}");
		// Kept so the same widget can be removed at the end.
		String widget = "" + ((JSONObject) saved.get("widget")).get("id");
		JSONObject config = (JSONObject) ((JSONObject) ((JSONArray) widgets("getWidgetsConfig", ids.get("D"), "DYNPOINTOFMEASURE", ws).get("widgets")).get(0)).get("config");
		assertEquals("a", config.get("layout"));
		// only into a workspace of the user
		assertEquals("error.generic.invalidargument", admin.json("/getWidgets/saveWidgetsConfig", "nodeId", "1", "nodeType", "PLANT", "workspace", "4",
				"id", "-1", "type", "TREND").get("msgError"));
		// Removal is looked up by workspace and widget id. Although plant 1 is passed instead of
		// D, the first removal succeeds and the repeat finds nothing and answers Ko.
		assertEquals("Ok", admin.json("/getWidgets/removeWidget", "nodeId", "1", "nodeType", "PLANT", "workspace", ws, "id", widget).get("result"));
		assertEquals("Ko", admin.json("/getWidgets/removeWidget", "nodeId", "1", "nodeType", "PLANT", "workspace", ws, "id", widget).get("result"));
	}

	@Test
	public void workspacesOfANode() throws Exception {
		String asset = "" + plant("Workspaces").get("A");
		JSONObject ws = (JSONObject) wsSave("ASSETREADABLE", Integer.valueOf(asset), "0", "Vibration").get("workspace");
		String id = "" + ws.get("id");
		// Saved workspaces are expected to get ids of 100 or more. json-simple parses JSON
		// integers as Long, which is why numbers throughout are compared as Long.
		assertTrue(ws.get("id") instanceof Long && (Long) ws.get("id") >= 100);
		// Moves the new workspace to sort order 5, which is checked below on the third entry.
		admin.json("/getWorkspaces/updateWSOrder", "workspaceId", id, "sortOrder", "5");
		// the saved workspace follows the defaults, also in a new session
		JSONArray list = (JSONArray) login("admin").json("/getWorkspaces/getWSConfig", "nodeType", "ASSETREADABLE", "nodeId", asset).get("workspace");
		// Three entries: two defaults for the asset type, then the saved workspace carrying its
		// new sort order. The first default has two layout columns and the second has id -2.
		assertEquals(3, list.size());
		assertEquals(2L, ((JSONObject) ((JSONObject) list.get(0)).get("layoutJson")).get("layoutColumns"));
		assertEquals(-2L, ((JSONObject) list.get(1)).get("id"));
		assertEquals(5L, ((JSONObject) list.get(2)).get("sortOrder"));
		assertEquals("PARAMMATRIX", ((JSONObject) ((JSONArray) admin.json("/getWorkspaces/getWSActive", "nodeType", "ASSETREADABLE", "nodeId", asset,
				"workspace", "-2").get("widgets")).get(0)).get("type"));
		assertEquals(new JSONArray(), admin.json("/getWorkspaces/getWSActive", "nodeType", "ASSETREADABLE", "nodeId", asset, "workspace", id).get("widgets"));
		// another user of the customer neither sees nor reorders it
		admin.json("/getWidgets/saveWidgetsConfig", "nodeId", asset, "nodeType", "ASSETREADABLE", "workspace", id, "id", "-1", "type", "TREND", "config", "{}");
		// The second user is inserted straight through the master data manager, with no endpoint
		// involved, and logs in below with its own fresh client.
		LaunchProcess.getDataManagerMaster().insertUser(2, "other", "O", "", "", "", "", "Europe/Madrid", "en_US", "pw", 3,
				LicenseType.appUAS4LocalServerUser, 7L, 1, 2L);
		Client other = new Client();
		other.json("/doLogin", "username", "other", "password", "pw", "company", "sdt");
		assertEquals(new JSONArray(), other.json("/getWorkspaces/getWSActive", "nodeType", "ASSETREADABLE", "nodeId", asset, "workspace", id).get("widgets"));
		// Reordering another user's workspace answers Ko. The admin afterwards still sees the one
		// widget.
		assertEquals("Ko", other.json("/getWorkspaces/updateWSOrder", "workspaceId", id, "sortOrder", "1").get("result"));
		assertEquals(1, ((JSONArray) admin.json("/getWorkspaces/getWSActive", "nodeType", "ASSETREADABLE", "nodeId", asset, "workspace", id).get("widgets")).size());
		// Saving to a workspace id that does not exist answers Ko instead of creating a workspace.
		assertEquals("Ko", wsSave("ASSETREADABLE", Integer.valueOf(asset), "999", "Other").get("result"));
		String remove = "/getWorkspaces/removeWSConfig";
		// removeWSConfig answers with a plain body rather than JSON, so the body is compared
		// directly. Removing the same id again is an invalid argument.
		assertEquals("Ok", admin.post(remove, "nodeType", "ASSETREADABLE", "nodeId", asset, "workspaceId", id).body());
		assertEquals("error.generic.invalidargument", admin.post(remove, "nodeType", "ASSETREADABLE", "nodeId", asset, "workspaceId", id).body());
		// Back to the two defaults, and the removed workspace yields no widgets.
		assertEquals(2, ((JSONArray) admin.json("/getWorkspaces/getWSConfig", "nodeType", "ASSETREADABLE", "nodeId", asset).get("workspace")).size());
		assertEquals(new JSONArray(), admin.json("/getWorkspaces/getWSActive", "nodeType", "ASSETREADABLE", "nodeId", asset, "workspace", id).get("widgets"));
	}

	@Test
	public void copyNodesWithWhatHangsUnder() throws Exception {
		Map<String, Integer> ids = plant("Copy");
		// Copies asset A into location L. The answer's data holds the refreshed tree.
		JSONObject copy = copy("ASSETREADABLE", ids.get("A"), "LOCATION", ids.get("L"));
		// L is the plant's first child. The copy becomes L's second child, after M.
		JSONObject location = child(find(((JSONObject) ((JSONObject) copy.get("data")).get("tree")).get("hierachy"), "Copy"), 0);
		JSONObject asset = child(location, 1);
		assertEquals("A", name(asset));
		// The whole subtree comes along: component C, point P, dynamic point D and its parameter
		// Q.
		assertEquals("Q", name(child(child(child(asset, 1), 1), 0)));
		assertEquals("C", name(child(asset, 0)));
		// Exactly one alarm definition belongs to a static point named S-Copy other than the
		// original S, so the alarm was copied with its point.
		assertEquals(1L, db().queryObject("SELECT COUNT(*) AS n FROM alarm_def a JOIN point_of_measure_static s ON s.id = a.point_of_measure_static_id"
				+ " WHERE s.id <> ? AND s.name = 'S-Copy'", ids.get("S")).get("n"));
		// a point of measure to another asset: the new children of that asset
		JSONArray childs = (JSONArray) copy("POINTOFMEASURE", ids.get("P"), "ASSETREADABLE", ids.get("C")).get("data");
		assertEquals("P", name((JSONObject) childs.get(0)));
		// not into itself, nor a static point into a location
		assertEquals("error.generic.invalidargument", copy("ASSETREADABLE", ids.get("A"), "ASSETREADABLE", ids.get("C")).get("msgError"));
		// A static point into a location answers Ko, not the invalid-argument message given above.
		assertEquals("Ko", copy("STATICPOINTOFMEASURE", ids.get("S"), "LOCATION", ids.get("L")).get("result"));
		// A new Client carries no session, so the endpoint answers 401.
		assertEquals(401, new Client().post("/copyTreeNode", "fromType", "ASSETREADABLE", "fromId", "" + ids.get("A"), "toType", "LOCATION",
				"toId", "" + ids.get("L")).statusCode());
	}

	@Test
	public void disabledNodesAndReadings() throws Exception {
		Map<String, Integer> ids = plant("Disable");
		// only a logged-in user, and only over POST
		assertEquals(401, new Client().post("/disableTreeNode/disableNode", "id", "" + ids.get("P"), "type", "POINTOFMEASURE").statusCode());
		// A GET is refused with 405.
		assertEquals(405, admin.get("/disableTreeNode/disableNode?type=POINTOFMEASURE&id=" + ids.get("P")).statusCode());
		// Disables component C and then parameter Q. An unknown location id gives error.default.
		assertEquals("Ok", admin.post("/disableTreeNode/disableNode", "id", "" + ids.get("C"), "type", "ASSETREADABLE").body());
		assertEquals("Ok", admin.post("/disableTreeNode/disableNode", "id", "" + ids.get("Q"), "type", "PARAMDYNPOINTOFMEASURE").body());
		assertEquals("error.default", admin.post("/disableTreeNode/disableNode", "id", "999", "type", "LOCATION").body());
		// With C disabled, P becomes A's first child. D (P's child at index 1) shows no children
		// because Q is disabled.
		JSONObject asset = child(child(child(find(admin.json("/getNavigationTree").get("tree"), "Disable"), 0), 0), 0);
		assertEquals("P", name(child(asset, 0)));
		assertEquals(0, ((JSONArray) child(child(asset, 0), 1).get("childs")).size());

		String dyn = "" + ids.get("D");
		// hasReadingAsset answers a plain true or false body for the dynamic point id.
		assertEquals("false", admin.post("/disableTreeNode/hasReadingAsset", "id", dyn).body());
		CustomerDBManager db = db();
		// One reading of A's readable row with a waveform on D turns the answer to true.
		int reading = db.insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, ?)", ids.get("readable"), new Timestamp(1000));
		db.insert("INSERT INTO reading_waveform (reading_asset_id, sample_rate, samples, point_of_measure_dynamic_id) VALUES (?, 100, '[1]', ?)", reading,
				ids.get("D"));
		assertEquals("true", admin.post("/disableTreeNode/hasReadingAsset", "id", dyn).body());
		// Disabling that reading, passed by id as r1, turns the answer back to false.
		admin.post("/disableTreeNode/disableNodes", "r1", "" + reading);
		assertEquals("false", admin.post("/disableTreeNode/hasReadingAsset", "id", dyn).body());
	}

	@Test
	public void deviceAdapter() throws Exception {
		Map<String, Integer> ids = plant("Device");
		// Adds a second top-level location, so the test can show the branch keeps only the path to
		// the node.
		db().insert("INSERT INTO location (name, plant_id) VALUES ('Other', ?)", ids.get("plant"));
		// getPlantBranch returns the path from the plant down to the node, so the plant lists only
		// L even though Other also exists.
		JSONArray branch = array(admin.post("/SDTAdapter/getPlantBranch", "nodeType", "DYNPOINTOFMEASURE", "nodeId", "" + ids.get("D")).body());
		JSONObject plant = (JSONObject) branch.get(0);
		assertEquals(1, ((JSONArray) plant.get("childs")).size());
		// plant -> L -> M -> A -> P. A keeps only P and P keeps only D, and D still shows its
		// parameter Q.
		JSONObject point = child(child(child(child(plant, 0), 0), 0), 0);
		assertEquals(1, ((JSONArray) point.get("childs")).size());
		assertEquals("Q", name(child(child(point, 0), 0)));
		// An unknown node gives an empty array body.
		assertEquals("[]", admin.post("/SDTAdapter/getPlantBranch", "nodeType", "PLANT", "nodeId", "999").body());
		assertTrue(admin.json("/SDTAdapter/getDateTime").get("timestamp") instanceof Long);
		assertEquals(7L, admin.json("/SDTAdapter/getFirmwareVersion", "tagid", "7").get("tagid"));
		// a loop of parents (A under its component C) ends where it comes back
		db().update("UPDATE asset SET parent = ? WHERE id = ?", ids.get("C"), ids.get("A"));
		branch = array(admin.post("/SDTAdapter/getPlantBranch", "nodeType", "ASSETREADABLE", "nodeId", "" + ids.get("A")).body());
		// The walk up from A reaches C and then A again, so C is the top of the returned branch.
		assertEquals("C", name((JSONObject) branch.get(0)));
	}

	/** A plant with location L, under it M holding asset A (component C; point P with static S, alarmed, and dynamic D with parameter Q). */
	private static Map<String, Integer> plant(String name) throws Exception {
		CustomerDBManager db = db();
		Map<String, Integer> ids = new HashMap<String, Integer>();
		ids.put("plant", db.insert("INSERT INTO plant (name) VALUES (?)", name));
		ids.put("L", db.insert("INSERT INTO location (name, plant_id) VALUES ('L', ?)", ids.get("plant")));
		ids.put("M", db.insert("INSERT INTO location (name, plant_id, parent_id) VALUES ('M', ?, ?)", ids.get("plant"), ids.get("L")));
		ids.put("A", db.insert("INSERT INTO asset (name) VALUES ('A')"));
		// P hangs on A's readable id, not on A's asset id.
		ids.put("readable", db.insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", ids.get("A"), ids.get("M")));
		ids.put("C", db.insert("INSERT INTO asset (name, parent) VALUES ('C', ?)", ids.get("A")));
		db.insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", ids.get("C"), ids.get("M"));
		ids.put("P", db.insert("INSERT INTO point_of_measure (asset_readable_id, name) VALUES (?, 'P')", ids.get("readable")));
		ids.put("S", db.insert("INSERT INTO point_of_measure_static (point_of_measure_id, name) VALUES (?, 'S-' || ?)", ids.get("P"), name));
		db.insert("INSERT INTO alarm_def (point_of_measure_static_id, type_alarm_definition, warning_val) VALUES (?, 'ABSOLUTE', 1)", ids.get("S"));
		ids.put("D", db.insert("INSERT INTO point_of_measure_dynamic (point_of_measure_id, name) VALUES (?, 'D')", ids.get("P")));
		ids.put("Q", db.insert("INSERT INTO point_of_measure_dyn_param (point_of_measure_dynamic_id, name) VALUES (?, 'Q')", ids.get("D")));
		return ids;
	}

	private static JSONObject widgets(String path, int nodeId, String nodeType, String workspace) throws Exception {
		// Node ids go out as text, as all request parameters do.
		return admin.json("/getWidgets/" + path, "nodeId", "" + nodeId, "nodeType", nodeType, "workspace", workspace);
	}

	private static JSONObject wsSave(String nodeType, int nodeId, String workspaceId, String name) throws Exception {
		// Workspace id 0 creates a new workspace. Every workspace saved here gets a one-column
		// layout.
		return admin.json("/getWorkspaces/saveWSConfig", "nodeType", nodeType, "nodeId", "" + nodeId, "workspaceId", workspaceId, "workspaceName", name,
				"layoutJson", "{\"layoutColumns\":1}");
	}

	private static JSONObject copy(String fromType, int fromId, String toType, int toId) throws Exception {
		return admin.json("/copyTreeNode", "fromType", fromType, "fromId", "" + fromId, "toType", toType, "toId", "" + toId);
	}

	/** The plant of the name in the tree. */
	private static JSONObject find(Object tree, String name) {
		if (tree instanceof JSONObject) {
			tree = ((JSONObject) tree).get("hierachy");
		}
		for (Object o : (JSONArray) tree) {
			if (name.equals(((JSONObject) o).get("name"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject child(JSONObject node, int i) {
		// Fails with an exception when the node has no childs array or fewer than i+1 children,
		// stopping the test at the step that expected that child.
		return (JSONObject) ((JSONArray) node.get("childs")).get(i);
	}

	private static String name(JSONObject node) {
		return (String) node.get("name");
	}

	private static JSONArray array(String body) throws Exception {
		// For endpoints whose body is a bare JSON array rather than an object.
		return (JSONArray) new JSONParser().parse(body);
	}

}
