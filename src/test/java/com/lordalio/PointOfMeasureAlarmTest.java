/*
 * Drives the point-of-measure maintenance and alarm endpoints of a started server as admin. Assets
 * and readings the endpoints do not create are seeded directly in the customer database. Points
 * come from newPointOfMeasure() and readable(), and readings() writes one reading a day at noon.
 * notices() reads the alarm notices the server derives back from the database as level@start-end
 * strings counted in days. pom() prefixes every maintenance path, and id() asserts an Ok result
 * before returning the created entity's id, so a failed add stops the test where it happened.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;

import java.sql.Timestamp;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class PointOfMeasureAlarmTest extends WebTestSupport {

	private static final String POM = "/pointOfMeasureMaintenance/";
	/**
	 * Logged in once in start() and shared by every test.
	 */
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void pointsOfMeasureCopyTheSensorsCapabilities() throws Exception {
		CustomerDBManager db = db();
		// Builds a sensor model with two capabilities. The static one carries a Gain constant of
		// 2, and the dynamic one has an Overall parameter. A sensor of that model is created at
		// the end.
		int model = db.insert("INSERT INTO asset_sensor_model (name, technique_id) VALUES ('Accelerometer', 1)");
		int stat = db.insert("INSERT INTO sensor_static_capability (asset_sensor_model_id, name) VALUES (?, 'Temp')", model);
		db.insert("INSERT INTO sensor_static_calc_constant (static_capability_id, name, val) VALUES (?, 'Gain', 2)", stat);
		int dyn = db.insert("INSERT INTO sensor_dynamic_capability (asset_sensor_model_id, name, wf_unit_id) VALUES (?, 'Vib', 1)", model);
		db.insert("INSERT INTO sensor_dyn_param (dynamic_capability_id, name) VALUES (?, 'Overall')", dyn);
		int sensor = db.insert("INSERT INTO asset_sensor (asset_data_reader_type_id, name, asset_sensor_model_id) VALUES (?, 'S1', ?)",
				db.insert("INSERT INTO asset_data_reader_type (name) VALUES ('Portable')"), model);
		String asset = "" + readable(null)[0];
		// With copyCapabilities true, the new point takes the model's capabilities as its own
		// static and dynamic points.
		String pom = id(pom("addPointOfMeasure", "assetId", asset, "assetSensor", "" + sensor, "copyCapabilities", "true"), "pointOfMeasure");
		JSONObject s = first(pom("getPointOfMeasureStaticListByPointOfMeasureId", "pointOfMeasureId", pom), "pointOfMeasureStaticList");
		assertEquals("Temp", s.get("name"));
		assertEquals(1L, s.get("technique"));
		// The calculation constant is copied too, and its value comes back from the database as a
		// float.
		assertEquals(2.0f, db.queryObject("SELECT val FROM pom_static_calc_constant WHERE point_of_measure_static_id = ?", s.get("id")).get("val"));
		JSONObject d = first(pom("getPointOfMeasureDynamicListByPointOfMeasureId", "pointOfMeasureId", pom), "pointOfMeasureDynamicList");
		assertEquals(1L, d.get("wfUnit"));
		assertEquals("Overall", first(pom("getPointOfMeasureDynParamListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId", "" + d.get("id")),
				"pointOfMeasureDynParamList").get("name"));
		// the capabilities are copied again only when the sensor changes
		pom("modifyPointOfMeasure", "pointOfMeasureId", pom, "assetSensor", "" + sensor, "copyCapabilities", "true");
		// The sensor is unchanged, so the static list still has one entry instead of two.
		assertEquals(1, ((JSONArray) pom("getPointOfMeasureStaticListByPointOfMeasureId", "pointOfMeasureId", pom).get("pointOfMeasureStaticList")).size());

		pom("modifyPointOfMeasure", "pointOfMeasureId", pom, "name", "Bearing NDE", "active", "false");
		// A deactivated point stays listed on its asset.
		assertEquals(false, ((JSONObject) pom("getPointOfMeasureById", "pointOfMeasureId", pom).get("pointOfMeasure")).get("active"));
		assertEquals(1, ((JSONArray) pom("getPointOfMeasureListByAssetId", "assetId", asset).get("pointOfMeasureList")).size());
		// a point is removed only from its own asset, with its static and dynamic points
		assertEquals("Ko", pom("removePointOfMeasure", "pointOfMeasureId", pom, "assetId", "999").get("result"));
		assertEquals("Ok", pom("removePointOfMeasure", "pointOfMeasureId", pom, "assetId", asset).get("result"));
		// The removal also reaches the dynamic parameters: none remain for the copied dynamic
		// point.
		assertNull(db.queryObject("SELECT id FROM point_of_measure_dyn_param WHERE point_of_measure_dynamic_id = ?", d.get("id")));
	}

	@Test
	public void staticDynamicPointsAndParameters() throws Exception {
		String pom = newPointOfMeasure();
		// unit is sent as text and read back as a Long.
		String s = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", pom, "name", "Temp", "unit", "10"), "pointOfMeasureStatic");
		pom("modifyPointOfMeasureStatic", "pointOfMeasureStaticId", s, "name", "Oil", "unit", "11");
		assertEquals(11L, ((JSONObject) pom("getPointOfMeasureStaticById", "pointOfMeasureStaticId", s).get("pointOfMeasureStatic")).get("unit"));
		String d = id(pom("addPointOfMeasureDynamic", "pointOfMeasureId", pom, "name", "Vib"), "pointOfMeasureDynamic");
		pom("modifyPointOfMeasureDynamic", "pointOfMeasureDynamicId", d, "name", "Vib H", "spUnit", "4");
		assertEquals(4L, ((JSONObject) pom("getPointOfMeasureDynamicById", "pointOfMeasureDynamicId", d).get("pointOfMeasureDynamic")).get("spUnit"));
		String p = id(pom("addPointOfMeasureDynParam", "pointOfMeasureDynamicId", d, "name", "RMS"), "pointOfMeasureDynParam");
		pom("modifyPointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "name", "Peak", "visible", "true");
		assertEquals(true, ((JSONObject) pom("getPointOfMeasureDynParamById", "pointOfMeasureDynParamId", p).get("pointOfMeasureDynParam")).get("visible"));
		// each is removed only from its own parent
		assertEquals("Ko", pom("removePointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "pointOfMeasureDynamicId", "999").get("result"));
		assertEquals("Ok", pom("removePointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "pointOfMeasureDynamicId", d).get("result"));
		assertEquals("Ok", pom("removePointOfMeasureDynamic", "pointOfMeasureDynamicId", d, "pointOfMeasureId", pom).get("result"));
		assertEquals("Ok", pom("removePointOfMeasureStatic", "pointOfMeasureStaticId", s, "pointOfMeasureId", pom).get("result"));
		// A new Client has no session, so even a read answers 401.
		assertEquals(401, new Client().post(POM + "getPointOfMeasureStaticById", "pointOfMeasureStaticId", s).statusCode());
	}

	@Test
	public void frequencySetsAndCalculationConstants() throws Exception {
		String pom = newPointOfMeasure();
		String d = id(pom("addPointOfMeasureDynamic", "pointOfMeasureId", pom, "name", "Vib"), "pointOfMeasureDynamic");
		String set = id(pom("addPointOfMeasureDynFreqSet", "pointOfMeasureDynamicId", d, "typeFrequencyId", "1"), "pointOfMeasureDynFreqSet");
		pom("modifyPointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "typeFrequencyId", "3", "bearingRef", "2");
		assertEquals(2L, first(pom("getPointOfMeasureDynFreqSetListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId", d),
				"pointOfMeasureDynFreqSetList").get("bearingRef"));
		// Details are addressed by their own id together with their set's id. The frequency is
		// compared through Number.doubleValue, which works whether it parses as Long or Double.
		String det = id(pom("addPointOfMeasureDynFreqSetDet", "pomDynFreqSetId", set, "pomDynFreqSetDetName", "BPFO"), "pointOfMeasureDynFreqSetDet");
		pom("modifyPointOfMeasureDynFreqSetDet", "pointOfMeasureDynFreqSetDetId", det, "pomDynFreqSetId", set, "pomDynFreqSetDetFrequency", "5.5");
		assertEquals(5.5, ((Number) first(pom("getPointOfMeasureDynFreqSetDetListByPointOfMeasureDynFreqSetId", "pointOfMeasureDynFreqSetId", set),
				"pointOfMeasureDynFreqSetDetList").get("frequency")).doubleValue(), 0);
		assertEquals("Ok", pom("removePointOfMeasureDynFreqSetDet", "pointOfMeasureDynFreqSetDetId", det, "pomDynFreqSetId", set).get("result"));
		// The wrong parent id 999 answers Ko and leaves the set in place for the correct removal
		// that follows.
		assertEquals("Ko", pom("removePointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "pointOfMeasureDynamicId", "999").get("result"));
		assertEquals("Ok", pom("removePointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "pointOfMeasureDynamicId", d).get("result"));
		// a value that is not a number is kept as text
		String cc = id(pom("addPointOfMeasureDynamicCalcConstant", "pointOfMeasureDynamicId", d, "pomDynCCName", "Gain", "pomDynCCNameValues", "2"), "pomDynCC");
		// Changing the value from 2 to high moves it into textValue.
		pom("modifyPointOfMeasureDynamicCalcConstant", "pomDynCCId", cc, "pointOfMeasureDynamicId", d, "pomDynCCNameValues", "high");
		assertEquals("high", first(pom("getPointOfMeasureDynamicCalcConstantListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId", d),
				"pointOfMeasureDynamicCalcConstantList").get("textValue"));
		assertEquals("Ok", pom("removePointOfMeasureDynamicCalcConstant", "pomDynCCId", cc, "pointOfMeasureDynamicId", d).get("result"));
		String s = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", pom, "name", "Temp"), "pointOfMeasureStatic");
		// The static constant is sent with a value only, no name.
		String scc = id(pom("addPointOfMeasureStaticCalcConstant", "pointOfMeasureStaticId", s, "pomStatCCNameValues", "1"), "pomStatCC");
		pom("modifyPointOfMeasureStaticCalcConstant", "pomStatCCId", scc, "pointOfMeasureStaticId", s, "pomStatCCNameValues", "3");
		assertEquals(3.0, ((Number) first(pom("getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId", "pointOfMeasureStaticId", s),
				"pointOfMeasureStaticCalcConstantList").get("val")).doubleValue(), 0);
		assertEquals("Ok", pom("removePointOfMeasureStaticCalcConstant", "pomStatCCId", scc, "pointOfMeasureStaticId", s).get("result"));
	}

	@Test
	public void absoluteAlarmsStoreOneNoticePerExcursionAndKeepAcknowledgements() throws Exception {
		int[] ar = readable(null);
		String s = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Temp"), "pointOfMeasureStatic");
		readings(ar[1], "static", Integer.parseInt(s), 1, 5, 6, 2, 9);
		pom("addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "name", "A", "useStart", "", "warningVal", "4", "dangerVal", "8");
		// Readings 1, 5, 6, 2, 9 against warning 4 and danger 8. Days 2 and 3 exceed the warning
		// and form one level-1 notice, which ends on day 4 when the value falls to 2. Day 5's 9
		// opens a level-3 notice with no end.
		assertEquals("[1@2-4, 3@5-null]", notices("static", s));
		// a warning notice acknowledged stays acknowledged when the definitions change and the excursion remains
		Object first = db().queryObject("SELECT id FROM alarm_notice WHERE point_of_measure_static_id = ? AND alarm_level = 1", Integer.parseInt(s)).get("id");
		assertEquals("Ok", admin.json("/alarms/ackAlarmNotice", "id", "" + first).get("result"));
		String alarm = "" + first(pom("getAlarmsDefByStaticPoint", "pointOfMeasureStaticId", s), "alarmsDef", "ABSOLUTE").get("id");
		pom("updateAlarmStaticPointAbsolute", "alarmId", alarm, "pointOfMeasureStaticId", s, "name", "A", "useStart", "2024-01-01T00:00",
				"warningVal", "4", "dangerVal", "10");
		// With danger raised to 10, day 5's 9 is only a warning, so day 5 becomes a level-1
		// notice. The earlier notice keeps its acknowledgement.
		assertEquals("[1@2-4, 1@5-null]", notices("static", s));
		assertEquals(true, db().queryObject("SELECT acknowledged FROM alarm_notice WHERE id = ?", first).get("acknowledged"));
		// a definition of another type of point is not updated; a later definition applies from its use start
		assertEquals("Ko", pom("updateAlarmStaticPointSafe", "alarmId", alarm, "pointOfMeasureStaticId", s, "useStart", "").get("result"));
		// nor moved to another point
		String other = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(), "name", "B"), "pointOfMeasureStatic");
		assertEquals("Ko", pom("updateAlarmStaticPointAbsolute", "alarmId", alarm, "pointOfMeasureStaticId", other, "useStart", "").get("result"));
		// A second definition starting at midnight of day 5 with warning 20 takes over from then
		// on. Day 5's 9 no longer alarms, and only the day 2 to 4 notice remains.
		pom("addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "useStart", "2024-01-05", "warningVal", "20");
		assertEquals("[1@2-4]", notices("static", s));
		pom("cancelAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s);
		// After cancelling, no notices remain for the point.
		assertEquals("[]", notices("static", s));
	}

	@Test
	public void relativeAndSafeAlarmsFollowTheReferenceAndPriorities() throws Exception {
		int[] ar = readable(null);
		String d = id(pom("addPointOfMeasureDynamic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Vib"), "pointOfMeasureDynamic");
		String p = id(pom("addPointOfMeasureDynParam", "pointOfMeasureDynamicId", d, "name", "RMS"), "pointOfMeasureDynParam");
		// Values 10, 13, 7, 11 on days 1 to 4. The ids are kept so single readings can be flagged
		// or disabled below.
		int[] readings = readings(ar[1], "dyn_param", Integer.parseInt(p), 10, 13, 7, 11);
		// no reference reading yet: the relative definition gives nothing
		pom("addAlarmDynParamRelative", "pointOfMeasureDynParamId", p, "useStart", "", "typeAlarmRelative", "2", "incWarning", "2",
				"decAlert", "2");
		assertEquals("[]", notices("dyn_param", p));
		// Day 1's reading, with value 10, becomes the reference.
		db().update("UPDATE reading_asset SET is_reference = TRUE WHERE id = ?", readings[0]);
		// The notices checked next already use the reference set directly in the database above.
		pom("setAlarmDynParamPriorities", "pointOfMeasureDynParamId", p, "SAFE", "2", "ABSOLUTE", "3", "RELATIVE", "1");
		// Against the reference 10, day 2's 13 is 3 above, beyond incWarning 2, giving level 1.
		// Day 3's 7 is 3 below, beyond decAlert 2, giving level 2 until day 4's 11 falls back
		// within both limits.
		assertEquals("[1@2-3, 2@3-4]", notices("dyn_param", p));
		// the safe band counts first once it has the lower priority number
		pom("addAlarmDynParamSafe", "pointOfMeasureDynParamId", p, "useStart", "", "priority", "0", "minVal", "9", "maxVal", "12");
		// Band 9 to 12: day 2's 13 and day 3's 7 fall outside, giving one level-3 notice that day
		// 4's 11 ends. The relative notices no longer appear.
		assertEquals("[3@2-4]", notices("dyn_param", p));
		pom("cancelAlarmDynParamSafe", "pointOfMeasureDynParamId", p);
		JSONObject rel = first(pom("getAlarmsDefByDynParam", "pointOfMeasureDynParamId", p), "alarmsDef", "RELATIVE");
		pom("updateAlarmDynParamRelative", "alarmId", "" + rel.get("id"), "pointOfMeasureDynParamId", p, "useStart", "2023-12-31T00:00",
				"typeAlarmRelative", "1", "manualValue", "12", "incWarning", "1", "decWarning", "4", "priority", "1");
		// Against the manual value 12, day 2's 13 reaches incWarning 1 and day 3's 7 is 5 below,
		// beyond decWarning 4. That gives one warning that day 4's 11 ends. Day 1's 10 is only 2
		// below, and the use start lies before day 1, so every reading is checked.
		assertEquals("[1@2-4]", notices("dyn_param", p));

		// the reading dates of the dynamic point
		JSONArray dates = (JSONArray) new JSONParser().parse(pom("getDates", "pointOfMeasureDynamicId", d).get("datos").toString());
		assertEquals(4, dates.size());
		// Four readings, and the first carries the reference flag set above.
		assertEquals(true, ((JSONObject) dates.get(0)).get("isReference"));
		// only the loaded readings
		LaunchProcess.getMemoryMgr().getCustomerById(2).toJson().put("maxLoadedReadingsByAsset", 2);
		assertEquals(2, ((JSONArray) new JSONParser().parse(pom("getDates", "pointOfMeasureDynamicId", d).get("datos").toString())).size());
		LaunchProcess.getMemoryMgr().getCustomerById(2).toJson().put("maxLoadedReadingsByAsset", 0);
		// a disabled reading counts no more
		db().update("UPDATE reading_asset SET active = FALSE WHERE id = ?", readings[1]);
		pom("setAlarmDynParamPriorities", "pointOfMeasureDynParamId", p, "SAFE", "2", "ABSOLUTE", "3", "RELATIVE", "1");
		// With day 2 disabled, only day 3's 7 breaks the limits of manual value 12, giving a
		// warning from day 3 that day 4's 11 ends.
		assertEquals("[1@3-4]", notices("dyn_param", p));
	}

	@Test
	public void relativeStaticAlarmKeepsTheTimeOfItsStart() throws Exception {
		String s = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(), "name", "Temp"), "pointOfMeasureStatic");
		pom("addAlarmStaticPointRelative", "pointOfMeasureStaticId", s, "useStart", "", "typeAlarmRelative", "1", "manualValue", "5", "incWarning", "1");
		String alarm = "" + first(pom("getAlarmsDefByStaticPoint", "pointOfMeasureStaticId", s), "alarmsDef", "RELATIVE").get("id");
		assertEquals("Ok", pom("updateAlarmStaticPointRelative", "alarmId", alarm, "pointOfMeasureStaticId", s, "useStart", "2024-01-03T10:30",
				"typeAlarmRelative", "1", "manualValue", "5", "incWarning", "1").get("result"));
		// useStart comes back from the database as epoch milliseconds. It is compared with
		// Timestamp.valueOf of the same date-time in the JVM's zone, so the hours and minutes must
		// survive.
		assertEquals(Timestamp.valueOf("2024-01-03 10:30:00").getTime(),
				db().queryObject("SELECT use_start FROM alarm_def WHERE id = ?", Integer.parseInt(alarm)).get("useStart"));
	}

	@Test
	public void alarmNoticesAreFilteredAcknowledgedAndSummarisedByLocation() throws Exception {
		int plant = db().insert("INSERT INTO plant (name) VALUES ('P')");
		int top = db().insert("INSERT INTO location (name, plant_id) VALUES ('Top', ?)", plant);
		int under = db().insert("INSERT INTO location (name, plant_id, parent_id) VALUES ('Under', ?, ?)", plant, top);
		int[] ar = readable(under);
		String s = id(pom("addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Temp"), "pointOfMeasureStatic");
		readings(ar[1], "static", Integer.parseInt(s), 5, 1, 9);
		// The summary is asked for the top location while the asset sits in the nested one, so
		// levels must roll up from children.
		assertTrue(summary("" + top).contains("\"alarmLevel\":0"));
		// Warning 4 and alert 8 against 5, 1, 9: a level-1 notice on day 1 ended by day 2's 1, and
		// an open level-2 notice from day 3.
		pom("addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "useStart", "", "warningVal", "4", "alertVal", "8");
		assertTrue(summary("" + top).contains("\"alarmLevel\":2"));
		// Empty strings leave the dates unfiltered, -1 takes both acknowledgement states and level
		// 0 takes any level, so both notices come back.
		assertEquals(2, alarmList("", "", "", "", "-1", "0").size());
		// A start on day 1 selects only the warning. Level 2 selects only the alert. An end on day
		// 2 at level 1 gives the warning again, named after its static point.
		assertEquals(1, alarmList("2024-01-01", "2024-01-01", "", "", "-1", "0").size());
		assertEquals(1, alarmList("", "", "", "", "-1", "2").size());
		assertEquals("Temp", ((JSONObject) alarmList("", "", "2024-01-02", "2024-01-02", "-1", "1").get(0)).get("pointName"));
		JSONObject open = (JSONObject) alarmList("", "", "", "", "-1", "2").get(0);
		assertEquals("Ok", admin.json("/alarms/ackAlarmNotice", "id", "" + open.get("id")).get("result"));
		JSONObject acked = (JSONObject) alarmList("", "", "", "", "1", "0").get(0);
		// ackBy holds the acknowledging user's id, compared as long because it parses as Long.
		assertEquals((long) LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getId(), acked.get("ackBy"));
		assertEquals(1, alarmList("", "", "", "", "0", "0").size());
		// the state is the highest level not acknowledged
		assertTrue(summary("" + top).contains("\"alarmLevel\":1"));
		// A non-numeric id answers Ko. A missing id gets a message naming the parameter.
		assertEquals("Ko", admin.json("/alarms/getAlarmSummary", "id", "x").get("result"));
		assertEquals("Parameter 'id' is missing or empty", admin.json("/alarms/getAlarmSummary").get("msgError"));
		// removing the asset takes its points and notices
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", "" + ar[0]).get("result"));
		assertNull(db().queryObject("SELECT id FROM alarm_notice WHERE asset_readable_id = ?", ar[1]));
	}

	private static JSONArray alarmList(String sFrom, String sTo, String eFrom, String eTo, String ack, String level) throws Exception {
		// The answer body is a bare array. Empty strings leave a filter unset.
		return (JSONArray) new JSONParser().parse(admin.post("/alarms/getAlarmList", "startDateFrom", sFrom, "startDateTo", sTo, "endDateFrom", eFrom,
				"endDateTo", eTo, "selectAcknowledged", ack, "selectAlarmLevel", level).body());
	}

	private static String summary(String location) throws Exception {
		// Serialised back to text so the tests can search it for alarmLevel with contains().
		return ((JSONArray) admin.json("/alarms/getAlarmSummary", "id", location).get("datos")).toJSONString();
	}

	/** The notices of the point as level@startDay-endDay, days counted from 2024-01-01 as day 1. */
	private static String notices(String kind, String point) throws Exception {
		StringBuilder list = new StringBuilder();
		// kind is spliced into the column name, so only the values static and dyn_param are
		// passed. Rows come in start order, which fixes the order the assertions compare.
		for (Object o : db().queryList("SELECT alarm_level, start_date, end_date FROM alarm_notice WHERE point_of_measure_" + kind + "_id = ?"
				+ " ORDER BY start_date", Integer.parseInt(point))) {
			JSONObject n = (JSONObject) o;
			// The separator goes before every entry but the first. An open notice prints null as
			// its end.
			list.append(list.length() == 0 ? "" : ", ").append(n.get("alarmLevel")).append('@').append(day(n.get("startDate"))).append('-')
					.append(day(n.get("endDate")));
		}
		return "[" + list + "]";
	}

	private static Object day(Object millis) {
		// Whole days since noon of day 1, plus one. A start at noon of day 3 gives
		// 2*86400000/86400000+1 = 3. A null end stays null.
		return millis == null ? null : (((Number) millis).longValue() - date(1)) / 86400000 + 1;
	}

	private static long date(int day) {
		// Noon of the given day of the month in the JVM's zone. The one-digit text only forms a
		// valid timestamp for days 1 to 9.
		return Timestamp.valueOf("2024-01-0" + day + " 12:00:00").getTime();
	}

	/** One reading a day from 2024-01-01 with the point's value; the ids of the readings. */
	private static int[] readings(int assetReadableId, String kind, int pointId, double... values) throws Exception {
		int[] ids = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// Reading i falls at noon of day i+1, and the reading_asset row is written first
			// because the point reading refers to its id.
			ids[i] = db().insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, ?)", assetReadableId, new Timestamp(date(i + 1)));
			// kind is spliced into both the table and the column name.
			db().insert("INSERT INTO reading_point_of_measure_" + kind + " (reading_asset_id, point_of_measure_" + kind + "_id, val) VALUES (?, ?, ?)",
					ids[i], pointId, values[i]);
		}
		return ids;
	}

	/** A readable asset: its asset id and readable id. */
	private static int[] readable(Integer location) throws Exception {
		int asset = db().insert("INSERT INTO asset (name) VALUES ('Pump')");
		// location is passed as null when the test needs no location.
		return new int[] { asset, db().insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", asset, location) };
	}

	private static String newPointOfMeasure(int... asset) throws Exception {
		// With no argument, a fresh readable asset is created, so every such call gets a point on
		// its own asset.
		return id(pom("addPointOfMeasure", "name", "P", "assetId", "" + (asset.length > 0 ? asset[0] : readable(null)[0])), "pointOfMeasure");
	}

	private static JSONObject pom(String path, String... params) throws Exception {
		return admin.json(POM + path, params);
	}

	/**
	 * Follows the keys down through nested objects and returns the first element of the array
	 * found there. Keys alarmsDef then ABSOLUTE give the first absolute definition.
	 */
	private static JSONObject first(JSONObject answer, String... keys) {
		Object o = answer;
		for (String key : keys) {
			o = ((JSONObject) o).get(key);
		}
		return (JSONObject) ((JSONArray) o).get(0);
	}

	private static String id(JSONObject answer, String key) {
		// The whole answer is the failure message, so a rejected add shows the server's reason.
		assertEquals(answer.toJSONString(), "Ok", answer.get("result"));
		return "" + ((JSONObject) answer.get(key)).get("id");
	}

}
