/*
 * Exercises the survey maintenance routes and the surveys, routes, questionnaires and operators
 * routes, all as the seeded admin of customer 2. That admin is logged in once for the class and
 * shared by every test. Helpers build parameter lists for new locations and readable assets and
 * pull ids out of answers. They also flatten JSON lists and trees into space-separated names, so a
 * whole result is checked with one string comparison. The tests share one database and run in no
 * fixed order, so each creates its own surveys, locations and assets with distinct names and
 * dates.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.run.LaunchProcess;

import java.text.SimpleDateFormat;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SurveysRoutesTest extends WebTestSupport {

	private static final String S = "/surveyMaintenance/";
	/**
	 * One session cookie is kept across all tests in this class.
	 */
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void surveysAreAddedModifiedListedAndRemoved() throws Exception {
		String id = id(admin.json(S + "add", "surveyName", "Spring", "plannedDate", "2024-03-01", "surveyStartDate", "2024-03-02"), "survey");
		// The modify call sends a planned date and an end date but no start date.
		JSONObject mod = (JSONObject) admin.json(S + "modifySurvey", "surveyId", id, "surveyName", "Summer", "plannedDate", "2024-06-01",
				"surveyEndDate", "2024-06-03").get("survey");
		// Dates come back as epoch millis of local midnight. The start date set at add time comes
		// back as 0 after a modify that left it out.
		assertEquals("Summer " + millis("2024-06-01") + " 0 " + millis("2024-06-03"),
				mod.get("name") + " " + mod.get("plannedDate") + " " + mod.get("startDate") + " " + mod.get("endDate"));
		assertTrue(names(list(admin.json(S + "get"), "surveyList")).contains("Summer"));
		// the planned date is required
		assertEquals("error.generic.missingintparam", admin.json(S + "add", "surveyName", "X").get("msgError"));
		assertEquals("Ok", admin.json(S + "removeSurvey", "surveyId", id).get("result"));
		// The delete route acts on the same survey id as removeSurvey, and an id already removed
		// is refused.
		assertEquals("error.inspection.cannotremove", admin.json(S + "delete", "surveyId", id).get("msgError"));
		assertFalse(names(list(admin.json(S + "getSurveyList"), "surveyList")).contains("Summer"));
	}

	@Test
	public void assetsOfASurveyAreAddedOnceListedAndTakenOut() throws Exception {
		// A1 has sort order 2, A2 has 1, and A3 has none. Readable ids differ from asset ids, so
		// readableId fetches them.
		String survey = id(admin.json(S + "add", "surveyName", "Route", "plannedDate", "2024-01-10"), "survey");
		String a1 = addReadable("A1", "sortOrder", "2"), a2 = addReadable("A2", "sortOrder", "1"), a3 = addReadable("A3");
		String r1 = readableId(a1), r3 = readableId(a3);
		assertEquals("Ok", admin.json(S + "saveAssetToSurvey", "surveyId", survey, "assetReadableId", r1).get("result"));
		// A readable asset already in the survey cannot be added a second time.
		assertEquals("error.inspection.cannotaddasset", admin.json(S + "addAsset", "surveyId", survey, "assetReadableId", r1).get("msgError"));
		// from a location the ids are asset ids, otherwise readable asset ids; those already there stay once
		admin.json(S + "addAssets", "surveyId", survey, "typeNode", "LOCATION", "assetIdList", a1 + "-" + a2 + "-");
		// The empty element between the two dashes adds nothing, and r1, already present, still
		// appears once.
		admin.json(S + "saveAssetListToSurvey", "surveyId", survey, "typeNode", "ASSETREADABLE", "assetIdList", r3 + "--" + r1);
		JSONArray assets = list(admin.json(S + "assets", "surveyId", survey), "assetList");
		// A3, given no sort order, comes first; then A2 (1) before A1 (2), so the list follows
		// sort order, not the order of adding.
		assertEquals("A3 A2 A1", names(assets));
		JSONObject a2Entry = (JSONObject) assets.get(1);
		// Each entry carries the asset id and the readable id, while its own "id" is the survey
		// entry id used to take it out.
		assertEquals(a2 + " " + readableId(a2), a2Entry.get("assetId") + " " + a2Entry.get("assetReadableId"));
		String entry = a2Entry.get("id").toString();
		assertEquals("Ok", admin.json(S + "removeAssetFromSurvey", "surveyId", survey, "surveyAssetReadableId", entry).get("result"));
		// Removing the same entry twice is refused.
		assertEquals("error.inspection.cannotremove", admin.json(S + "deleteAsset", "surveyId", survey, "surveyAssetReadableId", entry).get("msgError"));
		assertEquals("A3 A1", names(list(admin.json(S + "getAssetListBySurveyId", "surveyId", survey), "assetList")));
	}

	@Test
	public void surveyDataBetweenDatesAndBranches() throws Exception {
		String early = id(admin.json(S + "add", "surveyName", "Early", "plannedDate", "2023-05-01"), "survey");
		id(admin.json(S + "add", "surveyName", "Late", "plannedDate", "2023-09-01"), "survey");
		// Early's planned date equals toDate and is returned, so the upper bound is inclusive;
		// Late falls outside, as do the 2024 surveys of other tests.
		JSONObject between = admin.json("/surveys/getSurveyList", "fromDate", "" + millis("2023-04-01"), "toDate", "" + millis("2023-05-01"));
		assertEquals("Early", names((JSONArray) between.get("surveyList")));

		// The plant goes straight into customer 2's database, and insert returns the new row's id.
		String plant = String.valueOf(LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager().getCustomerDBManager()
				.insert("INSERT INTO plant (name) VALUES ('Mill')"));
		// Tree built: Hall (sort 2) holds Line, and Bay (sort 1) sits beside it; Pump and Gear are
		// at Line, Motor is under Pump, and Fan is at Bay.
		String hall = location("Hall", "plantId", plant, "sortOrder", "2"), line = location("Line", "parentId", hall);
		String bay = location("Bay", "plantId", plant, "sortOrder", "1");
		String pump = addReadable("Pump", "location", line), motor = addReadable("Motor", "parent", pump);
		String fan = addReadable("Fan", "location", bay), gear = addReadable("Gear", "location", line, "sortOrder", "5");
		admin.json(S + "addAssets", "surveyId", early, "typeNode", "LOCATION", "assetIdList", pump + "-" + motor + "-" + fan + "-" + gear);
		// With sort order 0, Bay (1) comes before Hall (2), and each location nests the assets
		// under it. Gear (sort 5) is left out and only appears when 5 is asked for.
		assertEquals("Bay(Fan) Hall(Line(Pump(Motor)))", branches(early, "0"));
		assertEquals("Hall(Line(Gear))", branches(early, "5"));
		// a loop of parents ends where it comes back
		admin.json("/assetMaintenance/modifyAsset", "assetItemType", "READABLE", "assetId", pump, "name", "Pump", "parent", motor, "location", line);
		// The loop now shows as Motor holding Pump, listed before Bay, and the Hall branch is no
		// longer in the answer.
		assertEquals("Motor(Pump) Bay(Fan)", branches(early, "0"));
	}

	@Test
	public void routesQuestionnairesAndOperators() throws Exception {
		admin.json("/readerTypeMaintenance/addReaderType", "readerTypeName", "Box", "readerTypeDescription", "d");
		JSONObject routes = admin.json("/routes/get");
		// The "[]" shows an empty routes list, and Box is the only reader type of this customer.
		assertEquals("[] Box", routes.get("routes") + " " + names(list(routes, "readerTypeList")));
		assertEquals("Ok", admin.json("/routes/add", "name", "R1", "periodicity", "7").get("result"));
		// Missing and unparsable ids give two different errors: update without an id, and delete
		// with "x".
		assertEquals("error.generic.missingintparam", admin.json("/routes/update", "name", "R1").get("msgError"));
		assertEquals("error.generic.notanumber", admin.json("/routes/delete", "id", "x").get("msgError"));
		assertEquals("[]", admin.json("/questionnaires/get").get("questionnaireList").toString());
		assertEquals("Ok", admin.json("/questionnaires/update", "id", "3", "description", "Q").get("result"));
		assertEquals("error.generic.missingintparam", admin.json("/questionnaires/delete").get("msgError"));
		assertEquals("[]", admin.json("/operators/get").get("operatorList").toString());
		// Giving only operatorId is still answered with the missing-parameter error.
		assertEquals("error.generic.missingintparam", admin.json("/operators/delete", "operatorId", "4").get("msgError"));
		// Without a session this route answers HTTP 401 rather than a JSON refusal.
		assertEquals(401, new Client().post("/operators/get").statusCode());
	}

	private static String branches(String survey, String sortOrder) throws Exception {
		// Asserts Ok and flattens the survey tree for the given sort order.
		JSONObject answer = admin.json("/surveys/getSurveyBranches", "surveyId", survey, "sortOrder", sortOrder);
		assertEquals("Ok", answer.get("result"));
		return render((JSONArray) answer.get("survey"));
	}

	/**
	 * Renders each node as its name, followed by its children in parentheses, with siblings
	 * separated by spaces. For example, Hall with child Line, whose child is Pump, gives
	 * "Hall(Line(Pump))". Every node must carry a childs array, empty for a leaf.
	 */
	private static String render(JSONArray nodes) {
		StringBuilder s = new StringBuilder();
		for (Object o : nodes) {
			JSONArray childs = (JSONArray) ((JSONObject) o).get("childs");
			s.append(s.length() == 0 ? "" : " ").append(((JSONObject) o).get("name")).append(childs.isEmpty() ? "" : "(" + render(childs) + ")");
		}
		return s.toString();
	}

	private static String location(String name, String... more) throws Exception {
		// Puts "name" and the name in front; more must hold key and value pairs.
		String[] params = new String[more.length + 2];
		params[0] = "name";
		params[1] = name;
		System.arraycopy(more, 0, params, 2, more.length);
		return id(admin.json("/locationMaintenance/addLocation", params), "location");
	}

	private static String addReadable(String name, String... more) throws Exception {
		// Puts the READABLE item type and the name in front of the extra key and value pairs.
		String[] params = new String[more.length + 4];
		System.arraycopy(new String[] { "assetItemType", "READABLE", "name", name }, 0, params, 0, 4);
		System.arraycopy(more, 0, params, 4, more.length);
		return id(admin.json("/assetMaintenance/addAsset", params), "asset");
	}

	private static String readableId(String asset) throws Exception {
		JSONObject answer = admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", asset);
		return ((JSONObject) answer.get("asset")).get("assetReadableId").toString();
	}

	private static long millis(String date) throws Exception {
		// Parses in the JVM's default time zone, which the embedded server shares, so the millis
		// match what it returns.
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	private static JSONArray list(JSONObject answer, String key) {
		// The whole answer is the failure message, so a refused call shows its msgError.
		assertEquals(answer.toString(), "Ok", answer.get("result"));
		return (JSONArray) answer.get(key);
	}

	private static String names(JSONArray rows) {
		StringBuilder s = new StringBuilder();
		for (Object o : rows) {
			s.append(s.length() == 0 ? "" : " ").append(((JSONObject) o).get("name"));
		}
		return s.toString();
	}

	/**
	 * Asserts Ok, then returns the id of the object under key as a string.
	 */
	private static String id(JSONObject answer, String key) {
		assertEquals(answer.toString(), "Ok", answer.get("result"));
		return ((JSONObject) answer.get(key)).get("id").toString();
	}
}
