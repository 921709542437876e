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
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void pointsOfMeasureCopyTheSensorsCapabilities() throws Exception {
		CustomerDBManager db = db();
		int model = db.insert("INSERT INTO asset_sensor_model (name, technique_id) VALUES ('Accelerometer', 1)");
		int stat = db.insert("INSERT INTO sensor_static_capability (asset_sensor_model_id, name, magnitude_id, unit_id) VALUES (?, 'Temp', 4, 10)", model);
		db.insert("INSERT INTO sensor_static_calc_constant (static_capability_id, name, val) VALUES (?, 'Gain', 2)", stat);
		int dyn = db.insert("INSERT INTO sensor_dynamic_capability (asset_sensor_model_id, name, wf_unit_id) VALUES (?, 'Vib', 1)", model);
		db.insert("INSERT INTO sensor_dyn_param (dynamic_capability_id, name, unit_id) VALUES (?, 'Overall', 4)", dyn);
		int type = db.insert("INSERT INTO asset_data_reader_type (name) VALUES ('Portable')");
		int sensor = db.insert("INSERT INTO asset_sensor (asset_data_reader_type_id, name, asset_sensor_model_id) VALUES (?, 'S1', ?)", type, model);
		String asset = "" + readable(null)[0];

		String pom = id(admin.json(POM + "addPointOfMeasure", "name", "Bearing DE", "assetId", asset, "assetSensor", "" + sensor,
				"copyCapabilities", "true"), "pointOfMeasure");
		JSONObject s = first(admin.json(POM + "getPointOfMeasureStaticListByPointOfMeasureId", "pointOfMeasureId", pom), "pointOfMeasureStaticList");
		assertEquals("Temp", s.get("name"));
		assertEquals(1L, s.get("technique"));
		assertEquals(2.0, first(admin.json(POM + "getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId", "pointOfMeasureStaticId",
				"" + s.get("id")), "pointOfMeasureStaticCalcConstantList").get("val"));
		JSONObject d = first(admin.json(POM + "getPointOfMeasureDynamicListByPointOfMeasureId", "pointOfMeasureId", pom), "pointOfMeasureDynamicList");
		assertEquals(1L, d.get("wfUnit"));
		assertEquals("Overall", first(admin.json(POM + "getPointOfMeasureDynParamListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId",
				"" + d.get("id")), "pointOfMeasureDynParamList").get("name"));

		admin.json(POM + "modifyPointOfMeasure", "pointOfMeasureId", pom, "name", "Bearing NDE", "active", "false");
		JSONObject read = (JSONObject) admin.json(POM + "getPointOfMeasureById", "pointOfMeasureId", pom).get("pointOfMeasure");
		assertEquals("Bearing NDE", read.get("name"));
		assertEquals(false, read.get("active"));
		assertEquals(1, ((JSONArray) admin.json(POM + "getPointOfMeasureListByAssetId", "assetId", asset).get("pointOfMeasureList")).size());
		// a point is removed only from its own asset, with its static and dynamic points
		assertEquals("Ko", admin.json(POM + "removePointOfMeasure", "pointOfMeasureId", pom, "assetId", "999").get("result"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasure", "pointOfMeasureId", pom, "assetId", asset).get("result"));
		assertNull(db.queryObject("SELECT id FROM point_of_measure_dyn_param WHERE point_of_measure_dynamic_id = ?", d.get("id")));
	}

	@Test
	public void staticDynamicPointsAndParameters() throws Exception {
		String pom = newPointOfMeasure();
		String s = id(admin.json(POM + "addPointOfMeasureStatic", "pointOfMeasureId", pom, "name", "Temp", "unit", "10"), "pointOfMeasureStatic");
		admin.json(POM + "modifyPointOfMeasureStatic", "pointOfMeasureStaticId", s, "name", "Oil temp", "unit", "11");
		JSONObject st = (JSONObject) admin.json(POM + "getPointOfMeasureStaticById", "pointOfMeasureStaticId", s).get("pointOfMeasureStatic");
		assertEquals("Oil temp", st.get("name"));
		assertEquals(11L, st.get("unit"));
		String d = id(admin.json(POM + "addPointOfMeasureDynamic", "pointOfMeasureId", pom, "name", "Vib"), "pointOfMeasureDynamic");
		admin.json(POM + "modifyPointOfMeasureDynamic", "pointOfMeasureDynamicId", d, "name", "Vib H", "spUnit", "4");
		assertEquals(4L, ((JSONObject) admin.json(POM + "getPointOfMeasureDynamicById", "pointOfMeasureDynamicId", d).get("pointOfMeasureDynamic")).get("spUnit"));
		String p = id(admin.json(POM + "addPointOfMeasureDynParam", "pointOfMeasureDynamicId", d, "name", "RMS", "visible", "true"), "pointOfMeasureDynParam");
		admin.json(POM + "modifyPointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "name", "Peak", "visible", "true");
		assertEquals("Peak", ((JSONObject) admin.json(POM + "getPointOfMeasureDynParamById", "pointOfMeasureDynParamId", p).get("pointOfMeasureDynParam")).get("name"));
		// each is removed only from its own parent
		assertEquals("Ko", admin.json(POM + "removePointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "pointOfMeasureDynamicId", "999").get("result"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureDynParam", "pointOfMeasureDynParamId", p, "pointOfMeasureDynamicId", d).get("result"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureDynamic", "pointOfMeasureDynamicId", d, "pointOfMeasureId", pom).get("result"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureStatic", "pointOfMeasureStaticId", s, "pointOfMeasureId", pom).get("result"));
		assertEquals("Ko", admin.json(POM + "getPointOfMeasureStaticById", "pointOfMeasureStaticId", s).get("result"));
	}

	@Test
	public void frequencySetsAndCalculationConstants() throws Exception {
		String pom = newPointOfMeasure();
		String d = id(admin.json(POM + "addPointOfMeasureDynamic", "pointOfMeasureId", pom, "name", "Vib"), "pointOfMeasureDynamic");
		String set = id(admin.json(POM + "addPointOfMeasureDynFreqSet", "pointOfMeasureDynamicId", d, "typeFrequencyId", "1"), "pointOfMeasureDynFreqSet");
		admin.json(POM + "modifyPointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "typeFrequencyId", "3", "bearingRef", "2");
		assertEquals(2L, first(admin.json(POM + "getPointOfMeasureDynFreqSetListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId", d),
				"pointOfMeasureDynFreqSetList").get("bearingRef"));
		String det = id(admin.json(POM + "addPointOfMeasureDynFreqSetDet", "pomDynFreqSetId", set, "pomDynFreqSetDetName", "BPFO",
				"pomDynFreqSetDetFrequency", "3.5"), "pointOfMeasureDynFreqSetDet");
		admin.json(POM + "modifyPointOfMeasureDynFreqSetDet", "pointOfMeasureDynFreqSetDetId", det, "pomDynFreqSetId", set, "pomDynFreqSetDetName",
				"BPFI", "pomDynFreqSetDetFrequency", "5.5", "pomDynFreqSetDetOrders", "3");
		JSONObject detRow = first(admin.json(POM + "getPointOfMeasureDynFreqSetDetListByPointOfMeasureDynFreqSetId", "pointOfMeasureDynFreqSetId", set),
				"pointOfMeasureDynFreqSetDetList");
		assertEquals(5.5, ((Number) detRow.get("frequency")).doubleValue(), 0);
		assertEquals(3L, detRow.get("orders"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureDynFreqSetDet", "pointOfMeasureDynFreqSetDetId", det, "pomDynFreqSetId", set).get("result"));
		assertEquals("Ko", admin.json(POM + "removePointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "pointOfMeasureDynamicId", "999").get("result"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureDynFreqSet", "pointOfMeasureDynFreqSetId", set, "pointOfMeasureDynamicId", d).get("result"));

		// a value that is not a number is kept as text
		String cc = id(admin.json(POM + "addPointOfMeasureDynamicCalcConstant", "pointOfMeasureDynamicId", d, "pomDynCCName", "Gain",
				"typeCalcConstantId", "3", "pomDynCCNameValues", "2.5"), "pomDynCC");
		admin.json(POM + "modifyPointOfMeasureDynamicCalcConstant", "pomDynCCId", cc, "pointOfMeasureDynamicId", d, "pomDynCCName", "Ref",
				"typeCalcConstantId", "4", "pomDynCCNameValues", "high");
		JSONObject ccRow = first(admin.json(POM + "getPointOfMeasureDynamicCalcConstantListByPointOfMeasureDynamicId", "pointOfMeasureDynamicId", d),
				"pointOfMeasureDynamicCalcConstantList");
		assertEquals("high", ccRow.get("textValue"));
		assertEquals("Ok", admin.json(POM + "removePointOfMeasureDynamicCalcConstant", "pomDynCCId", cc, "pointOfMeasureDynamicId", d).get("result"));
		String s = id(admin.json(POM + "addPointOfMeasureStatic", "pointOfMeasureId", pom, "name", "Temp"), "pointOfMeasureStatic");
		String scc = id(admin.json(POM + "addPointOfMeasureStaticCalcConstant", "pointOfMeasureStaticId", s, "pomStatCCName", "Offset",
				"pomStatCCNameValues", "1"), "pomStatCC");
		admin.json(POM + "modifyPointOfMeasureStaticCalcConstant", "pomStatCCId", scc, "pointOfMeasureStaticId", s, "pomStatCCName", "Offset",
				"pomStatCCNameValues", "-3");
		assertEquals(-3.0, ((Number) first(admin.json(POM + "getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId", "pointOfMeasureStaticId",
				s), "pointOfMeasureStaticCalcConstantList").get("val")).doubleValue(), 0);
		assertEquals("Ko", admin.json(POM + "removePointOfMeasureStaticCalcConstant", "pomStatCCId", scc, "pointOfMeasureStaticId", "999").get("result"));
	}

	@Test
	public void absoluteAlarmsStoreOneNoticePerExcursionAndKeepAcknowledgements() throws Exception {
		int[] ar = readable(null);
		String s = id(admin.json(POM + "addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Temp"), "pointOfMeasureStatic");
		readings(ar[1], "static", Integer.parseInt(s), 1, 5, 6, 2, 9);
		JSONObject defs = admin.json(POM + "addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "name", "A", "useStart", "", "warningVal", "4",
				"dangerVal", "8");
		assertEquals(1, ((JSONArray) ((JSONObject) defs.get("alarmsDef")).get("ABSOLUTE")).size());
		assertEquals("[1@2-4, 3@5-null]", notices(s));
		// a warning notice acknowledged stays acknowledged when the definitions change and the excursion remains
		Object first = db().queryObject("SELECT id FROM alarm_notice WHERE point_of_measure_static_id = ? AND alarm_level = 1", Integer.parseInt(s)).get("id");
		assertEquals("Ok", admin.json("/alarms/ackAlarmNotice", "id", "" + first).get("result"));
		String alarm = "" + first(admin.json(POM + "getAlarmsDefByStaticPoint", "pointOfMeasureStaticId", s), "alarmsDef", "ABSOLUTE").get("id");
		admin.json(POM + "updateAlarmStaticPointAbsolute", "alarmId", alarm, "pointOfMeasureStaticId", s, "name", "A", "useStart", "2024-01-01T00:00",
				"warningVal", "4", "dangerVal", "10");
		assertEquals("[1@2-4, 1@5-null]", notices(s));
		assertEquals(true, db().queryObject("SELECT acknowledged FROM alarm_notice WHERE id = ?", first).get("acknowledged"));
		// a definition of another type of point is not updated; a later definition applies from its use start
		assertEquals("Ko", admin.json(POM + "updateAlarmStaticPointSafe", "alarmId", alarm, "pointOfMeasureStaticId", s, "useStart", "").get("result"));
		admin.json(POM + "addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "useStart", "2024-01-05", "warningVal", "20");
		assertEquals("[1@2-4]", notices(s));
		admin.json(POM + "cancelAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s);
		assertEquals("[]", notices(s));
	}

	@Test
	public void relativeAndSafeAlarmsFollowTheReferenceAndPriorities() throws Exception {
		int[] ar = readable(null);
		String d = id(admin.json(POM + "addPointOfMeasureDynamic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Vib"), "pointOfMeasureDynamic");
		String p = id(admin.json(POM + "addPointOfMeasureDynParam", "pointOfMeasureDynamicId", d, "name", "RMS"), "pointOfMeasureDynParam");
		int[] readings = readings(ar[1], "dyn_param", Integer.parseInt(p), 10, 13, 7, 11);
		// no reference reading yet: the relative definition gives nothing
		admin.json(POM + "addAlarmDynParamRelative", "pointOfMeasureDynParamId", p, "useStart", "", "typeAlarmRelative", "2", "incWarning", "2",
				"decAlert", "2");
		assertEquals("[]", notices(p));
		db().update("UPDATE reading_asset SET is_reference = TRUE WHERE id = ?", readings[0]);
		admin.json(POM + "setAlarmDynParamPriorities", "pointOfMeasureDynParamId", p, "SAFE", "2", "ABSOLUTE", "3", "RELATIVE", "1");
		assertEquals("[1@2-3, 2@3-4]", notices(p));
		// the safe band counts first once it has the lower priority number
		admin.json(POM + "addAlarmDynParamSafe", "pointOfMeasureDynParamId", p, "useStart", "", "priority", "0", "minVal", "9", "maxVal", "12");
		assertEquals("[3@2-4]", notices(p));
		admin.json(POM + "cancelAlarmDynParamSafe", "pointOfMeasureDynParamId", p);
		JSONObject rel = first(admin.json(POM + "getAlarmsDefByDynParam", "pointOfMeasureDynParamId", p), "alarmsDef", "RELATIVE");
		admin.json(POM + "updateAlarmDynParamRelative", "alarmId", "" + rel.get("id"), "pointOfMeasureDynParamId", p, "useStart", "2023-12-31T00:00",
				"typeAlarmRelative", "1", "manualValue", "12", "incWarning", "1", "decWarning", "4", "priority", "1");
		assertEquals("[1@2-4]", notices(p));

		// the reading dates of the dynamic point
		JSONArray dates = (JSONArray) new JSONParser().parse(admin.json(POM + "getDates", "pointOfMeasureDynamicId", d).get("datos").toString());
		assertEquals(4, dates.size());
		assertEquals(true, ((JSONObject) dates.get(0)).get("isReference"));
	}

	@Test
	public void alarmNoticesAreFilteredAcknowledgedAndSummarisedByLocation() throws Exception {
		int plant = db().insert("INSERT INTO plant (name) VALUES ('P')");
		int top = db().insert("INSERT INTO location (name, plant_id) VALUES ('Top', ?)", plant);
		int under = db().insert("INSERT INTO location (name, plant_id, parent_id) VALUES ('Under', ?, ?)", plant, top);
		int[] ar = readable(under);
		String s = id(admin.json(POM + "addPointOfMeasureStatic", "pointOfMeasureId", newPointOfMeasure(ar[0]), "name", "Temp"), "pointOfMeasureStatic");
		readings(ar[1], "static", Integer.parseInt(s), 5, 1, 9);
		assertTrue(summary("" + top).contains("\"alarmLevel\":0"));
		admin.json(POM + "addAlarmStaticPointAbsolute", "pointOfMeasureStaticId", s, "useStart", "", "warningVal", "4", "alertVal", "8");
		String summary = summary("" + top);
		assertTrue(summary, summary.contains("\"id\":" + ar[0]) && summary.contains("\"alarmLevel\":2"));
		assertEquals(2, alarmList("", "", "", "", "-1", "0").size());
		assertEquals(1, alarmList("2024-01-01", "2024-01-01", "", "", "-1", "0").size());
		assertEquals(1, alarmList("", "", "", "", "-1", "2").size());
		JSONObject ended = (JSONObject) alarmList("", "", "2024-01-02", "2024-01-02", "-1", "0").get(0);
		assertEquals("Temp", ended.get("pointName"));
		assertEquals(1L, ended.get("alarmLevel"));
		JSONObject open = (JSONObject) alarmList("", "", "", "", "-1", "2").get(0);
		assertEquals("Ok", admin.json("/alarms/ackAlarmNotice", "id", "" + open.get("id")).get("result"));
		JSONObject acked = (JSONObject) alarmList("", "", "", "", "1", "0").get(0);
		assertEquals((long) LaunchProcess.getMemoryMgr().getLoggedUserByUserName("admin").getId(), acked.get("ackBy"));
		assertEquals(1, alarmList("", "", "", "", "0", "0").size());
		// the state is the highest level not acknowledged
		assertTrue(summary("" + top).contains("\"alarmLevel\":1"));
		JSONObject ko = admin.json("/alarms/getAlarmSummary", "id", "x");
		assertEquals("Ko", ko.get("result"));
		assertEquals("Parameter 'id' is not a valid number", ko.get("msgError"));
		assertEquals("Parameter 'id' is missing or empty", admin.json("/alarms/getAlarmSummary").get("msgError"));
	}

	private static JSONArray alarmList(String sFrom, String sTo, String eFrom, String eTo, String ack, String level) throws Exception {
		return (JSONArray) new JSONParser().parse(admin.post("/alarms/getAlarmList", "startDateFrom", sFrom, "startDateTo", sTo, "endDateFrom", eFrom,
				"endDateTo", eTo, "selectAcknowledged", ack, "selectAlarmLevel", level).body());
	}

	private static String summary(String location) throws Exception {
		return ((JSONArray) admin.json("/alarms/getAlarmSummary", "id", location).get("datos")).toJSONString();
	}

	/** The notices of the point as level@startDay-endDay, days counted from 2024-01-01 as day 1. */
	private static String notices(String point) throws Exception {
		StringBuilder list = new StringBuilder();
		for (Object o : db().queryList("SELECT alarm_level, start_date, end_date FROM alarm_notice WHERE ? IN (point_of_measure_static_id,"
				+ " point_of_measure_dyn_param_id) ORDER BY start_date", Integer.parseInt(point))) {
			JSONObject n = (JSONObject) o;
			list.append(list.length() == 0 ? "" : ", ").append(n.get("alarmLevel")).append('@').append(day(n.get("startDate"))).append('-')
					.append(day(n.get("endDate")));
		}
		return "[" + list + "]";
	}

	private static Object day(Object millis) {
		return millis == null ? null : (((Number) millis).longValue() - date(1)) / 86400000 + 1;
	}

	private static long date(int day) {
		return Timestamp.valueOf("2024-01-" + (day < 10 ? "0" : "") + day + " 12:00:00").getTime();
	}

	/** One reading a day from 2024-01-01 with the point's value; the ids of the readings. */
	private static int[] readings(int assetReadableId, String kind, int pointId, double... values) throws Exception {
		int[] ids = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = db().insert("INSERT INTO reading_asset (asset_readable_id, reading_date) VALUES (?, ?)", assetReadableId, new Timestamp(date(i + 1)));
			db().insert("INSERT INTO reading_point_of_measure_" + kind + " (reading_asset_id, point_of_measure_" + kind + "_id, val) VALUES (?, ?, ?)",
					ids[i], pointId, values[i]);
		}
		return ids;
	}

	/** A readable asset: its asset id and readable id. */
	private static int[] readable(Integer location) throws Exception {
		int asset = db().insert("INSERT INTO asset (name) VALUES ('Pump')");
		return new int[] { asset, db().insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", asset, location) };
	}

	private static String newPointOfMeasure(int... asset) throws Exception {
		return id(admin.json(POM + "addPointOfMeasure", "name", "P", "assetId", "" + (asset.length > 0 ? asset[0] : readable(null)[0])), "pointOfMeasure");
	}

	private static JSONObject first(JSONObject answer, String... keys) {
		Object o = answer;
		for (String key : keys) {
			o = ((JSONObject) o).get(key);
		}
		return (JSONObject) ((JSONArray) o).get(0);
	}

	private static String id(JSONObject answer, String key) {
		assertEquals(answer.toJSONString(), "Ok", answer.get("result"));
		return "" + ((JSONObject) answer.get(key)).get("id");
	}

	private static CustomerDBManager db() {
		return LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager().getCustomerDBManager();
	}
}
