/*
 * Checks the basic-data endpoints against a server started once for the class. It covers
 * manufacturers, models, reader types with their sensors, and sensor models with capabilities,
 * constants and parameters. Each test logs in as admin, builds its rows through add calls, and
 * reads ids and entities out of the JSON answers. The helpers at the end do this reading and fail
 * the test unless result is Ok. Some tests write rows straight through db() or count them there to
 * check listings and cascading removals. Anonymous clients check the 401 answer, and one test
 * collects the error answers of failing requests.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicManagementTest extends WebTestSupport {

	/**
	 * Path prefixes for the manufacturer, model, reader type and sensor model endpoints, joined to
	 * the action name, e.g. M + "addAssetManufacturer".
	 */
	private static final String M = "/assetManufacturerMaintenance/", P = "/modelMaintenance/", R = "/readerTypeMaintenance/",
			S = "/sensorModelMaintenance/";

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Test
	public void manufacturersAreListedWithCountriesAddedModifiedAndRemoved() throws Exception {
		Client client = login("admin");
		String id = id(client.json(M + "addAssetManufacturer", "assetManufacturerName", "Acme",
				"assetManufacturerAddress", "Main St", "assetManufacturerCountry", "ES"), "assetManufacturer");
		// The modify answer carries the stored entity, so the new address is read from it
		// directly.
		assertEquals("High St", entity(client.json(M + "modifyAssetManufacturer", "assetManufacturerId", id, "assetManufacturerName",
				"Acme Ltd", "assetManufacturerAddress", "High St", "assetManufacturerCountry", "GB"), "assetManufacturer").get("address"));
		JSONObject list = client.json(M + "getAssetManufacturerList");
		assertTrue(has(list, "assetManufacturerList", "Acme Ltd"));
		// The manufacturer list also sends 25 countries for the form.
		assertEquals(25, ((JSONArray) list.get("countriesList")).size());
		// the technology page lists the manufacturers; no supplier is stored, so none is listed
		assertEquals(list.get("assetManufacturerList"), client.json("/technologyMaintenance/getTechnologyList").get("manufacturers"));
		assertEquals("[]", client.json("/supplierMaintenance/getSupplierList").get("supplierList").toString());
		assertEquals("Ok", client.json(M + "removeAssetManufacturer", "assetManufacturerId", id).get("result"));
		// has scans by name, so the removal shows as the name missing.
		assertFalse(has(client.json(M + "getAssetManufacturerList"), "assetManufacturerList", "Acme Ltd"));
	}

	@Test
	public void failuresOfTheDataManagerAnswerErrorDefault() throws Exception {
		Client client = login("admin");
		String maker = id(client.json(M + "addAssetManufacturer", "assetManufacturerName", "Busy"), "assetManufacturer");
		// Gives the manufacturer a model so that its removal below is refused.
		client.json(P + "addModel", "modelName", "M1", "modelManufacturer", maker);
		// a manufacturer with models, a missing name, an unknown id
		assertKo(client.json(M + "removeAssetManufacturer", "assetManufacturerId", maker));
		assertKo(client.json(M + "addAssetManufacturer", "assetManufacturerAddress", "x"));
		// 999 is taken as an id that no row has.
		assertKo(client.json(M + "modifyAssetManufacturer", "assetManufacturerId", "999", "assetManufacturerName", "x"));
		// The model endpoints need a login.
		assertEquals(401, new Client().post(P + "getModelList").statusCode());
		// An unknown action under the model path answers a plain-text Ko body, not JSON.
		assertEquals("Ko", client.post(P + "unknown").body());
	}

	@Test
	public void modelsAreListedWithManufacturersAndByManufacturer() throws Exception {
		Client client = login("admin");
		String maker = id(client.json(M + "addAssetManufacturer", "assetManufacturerName", "Maker"), "assetManufacturer");
		String other = id(client.json(M + "addAssetManufacturer", "assetManufacturerName", "Other"), "assetManufacturer");
		// modelMarketDate is sent as yyyy-MM-dd text.
		String id = id(client.json(P + "addModel", "modelName", "P-100", "modelDescription", "pump",
				"modelManufacturer", maker, "modelMarketDate", "2020-01-02"), "assetModel");
		client.json(P + "addModel", "modelName", "Q-1", "modelManufacturer", other);
		// A model without a manufacturer is still accepted.
		assertEquals("Ok", client.json(P + "addModel", "modelName", "No maker").get("result"));
		// id is called here only for its Ok check.
		id(client.json(P + "modifyModel", "modelId", id, "modelName", "P-200", "modelManufacturer", maker, "modelMarketDate", "2021-03-04"), "assetModel");
		JSONObject list = client.json(P + "getModelList");
		// The model list also carries the manufacturers for the form.
		assertTrue(has(list, "modelList", "Q-1") && has(list, "manufacturers", "Other"));
		// The maker has one model, the renamed P-200, so first returns it.
		JSONObject byMaker = first(client.json(P + "getModelListByManufacturer", "modelManufacturer", maker), "modelList");
		assertEquals("P-200", byMaker.get("name"));
		// marketDate comes back as epoch milliseconds; the expected value parses the date at
		// midnight in the JVM's default time zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2021-03-04").getTime(), byMaker.get("marketDate"));
		assertEquals("Ok", client.json(P + "removeModel", "modelId", id).get("result"));
		// The Other and no-maker models remain, so zero here shows that the list is filtered by
		// manufacturer.
		assertEquals(0, ((JSONArray) client.json(P + "getModelListByManufacturer", "modelManufacturer", maker).get("modelList")).size());
	}

	@Test
	public void readerTypesAndTheirSensors() throws Exception {
		Client client = login("admin");
		// Created first because the sensor add and modify calls send its id.
		String model = id(client.json(S + "addSensorModel", "sensorModelName", "Sensor A"), "assetSensorModel");
		String type = id(client.json(R + "addReaderType", "readerTypeName", "Box", "readerTypeDescription", "d"), "assetDataReaderType");
		// The modify answer's entity shows the new name.
		assertEquals("Box 2", entity(client.json(R + "modifyReaderType", "readerTypeId", type, "readerTypeName", "Box 2"), "assetDataReaderType").get("name"));
		String sensor = id(client.json(R + "addAssetSensor", "readerTypeId", type, "assetSensorName", "S1",
				"assetSensorModel", model), "assetSensor");
		assertEquals("S2", entity(client.json(R + "modifyAssetSensor", "assetSensorId", sensor, "readerTypeId", type,
				"assetSensorName", "S2", "assetSensorModel", model), "assetSensor").get("name"));
		JSONObject list = client.json(R + "getReaderTypeList");
		assertTrue(has(list, "readerTypeList", "Box 2") && has(list, "sensorModelList", "Sensor A"));
		String sensors = R + "getAssetSensorListByAssetDataReaderTypeId";
		// The sensor's model id comes back as a Long, so the text id is converted before
		// comparing.
		assertEquals(Long.valueOf(model), first(client.json(sensors, "readerTypeId", type), "assetSensorList").get("assetSensorModelId"));
		assertEquals("Ok", client.json(R + "removeAssetSensor", "assetSensorId", sensor).get("result"));
		assertEquals("Ok", client.json(R + "removeReaderType", "readerTypeId", type).get("result"));
		// After the type is removed, listing sensors by its id answers an empty list.
		assertEquals(0, ((JSONArray) client.json(sensors, "readerTypeId", type).get("assetSensorList")).size());
	}

	@Test
	public void dataCollectorsNeedALogin() throws Exception {
		// The int that insert returns is used as the reader type's id in the next row.
		int type = db().insert("INSERT INTO asset_data_reader_type (name) VALUES ('Box')");
		db().insert("INSERT INTO asset (name, asset_item_type, asset_data_reader_type) VALUES ('Collector 1', 'DATAREADER', ?)", type);
		// A readable asset, which must not appear among the data readers.
		db().insert("INSERT INTO asset (name, asset_item_type) VALUES ('Pump', 'READABLE')");
		assertEquals(401, new Client().post("/getDevice/getDataReaderList").statusCode());
		JSONObject answer = login("admin").json("/getDevice/getDataReaderList");
		JSONArray readers = (JSONArray) answer.get("assetDataReaderList");
		// Only the collector inserted here is expected.
		assertEquals(1, readers.size());
		assertEquals("Collector 1", ((JSONObject) readers.get(0)).get("name"));
		// Cast to long because the JSON answer holds the type id as a Long.
		assertEquals((long) type, ((JSONObject) readers.get(0)).get("assetDataReaderType"));
		// The answer also carries the reader types and the model and type lists.
		assertEquals("Box", first(answer, "assetDataReaderTypes").get("name"));
		assertTrue(answer.containsKey("assetModels") && answer.containsKey("assetTypes"));
	}

	@Test
	public void sensorModelsWithCapabilitiesConstantsAndParameters() throws Exception {
		Client client = login("admin");
		// sensorModelTechnique is sent as 3; the list answer carries techniques.
		String model = id(client.json(S + "addSensorModel", "sensorModelName", "Accel", "sensorModelTechnique", "3"), "assetSensorModel");
		// hardId 7 is read back as a Long from the modify answer.
		assertEquals(7L, entity(client.json(S + "modifySensorModel", "sensorModelId", model, "sensorModelName", "Accel",
				"sensorModelHardId", "7"), "assetSensorModel").get("hardId"));
		assertTrue(client.json(S + "getSensorModelList").containsKey("techniques"));

		String stat = id(client.json(S + "addStaticCapability", "staticCapabilityName", "Temp", "staticCapabilityMagnitude", "1",
				"staticCapabilityUnit", "2", "assetSensorModel", model, "sortOrder", "1"), "assetSensorModelStaticCapability");
		client.json(S + "modifyStaticCapability", "staticCapabilityId", stat, "staticCapabilityName", "Temperature",
				"staticCapabilityMagnitude", "1", "staticCapabilityUnit", "2", "sortOrder", "1");
		// The constant belongs to the static capability through staticCapabilityId; its value goes
		// from 1.5 to 2.5.
		String sc = id(client.json(S + "addStaticCalcConstant", "staticCapabilityId", stat, "staticCalcConstantName", "k",
				"typeCalcConstant", "1", "value", "1.5"), "sensorModelStaticCalcConstant");
		client.json(S + "modifyStaticCalcConstant", "staticCalcConstantId", sc, "staticCalcConstantName", "k",
				"typeCalcConstant", "1", "value", "2.5");

		// Key-value pairs in alternating order; index 1 is the name and indexes 2 and 3 hold the
		// model pair.
		String[] dyn = { "dynamicCapabilityName", "Vib", "assetSensorModel", model, "sortOrder", "1", "wfMagnitude", "1", "wfUnit", "1",
				"wfTypeDetection", "1", "spMagnitude", "2", "spUnit", "2", "spTypeDetection", "2" };
		String dc = id(client.json(S + "addDynamicCapability", dyn), "assetSensorModelDynamicCapability");
		// The same array is reused for modify: the name becomes Vibration and the model pair is
		// swapped for the capability's id, keeping every other field.
		dyn[1] = "Vibration";
		dyn[2] = "dynamicCapabilityId";
		dyn[3] = dc;
		client.json(S + "modifyDynamicCapability", dyn);
		// A dynamic constant that carries a textValue in place of a value.
		String dcc = id(client.json(S + "addDynCalcConstant", "dynCapabilityId", dc, "dynCalcConstantName", "g",
				"typeCalcConstant", "1", "textValue", "abc"), "sensorModelDynCalcConstant");
		// Renamed to g2, which is checked through the capabilities answer.
		client.json(S + "modifyDynCalcConstant", "dynCalcConstantId", dcc, "dynCalcConstantName", "g2", "typeCalcConstant", "1");

		// One call answers the static and dynamic lists with their constants, plus lists of
		// magnitudes, units and detection types.
		JSONObject caps = client.json(S + "getSensorModelCapabilities", "sensorModelId", model);
		JSONObject s = first(caps, "staticList");
		assertEquals("Temperature", s.get("name"));
		// val is read through Number and compared as a double with zero tolerance, since it may
		// come back as Long or Double.
		assertEquals(2.5, ((Number) first(s, "calcConstantList").get("val")).doubleValue(), 0);
		JSONObject d = first(caps, "dynamicList");
		assertEquals("Vibration", d.get("name"));
		// spUnit 2 from the array comes back as spUnitId 2L.
		assertEquals(2L, d.get("spUnitId"));
		assertEquals("g2", first(d, "calcConstantList").get("name"));
		assertTrue(caps.containsKey("magnitudeList") && caps.containsKey("unitList") && caps.containsKey("typeDetectionList"));

		// The parameter is tied to the dynamic capability through dynCapability.
		String p = id(client.json(S + "addyDynParam", "dynParamName", "rms", "dynParamMagnitude", "1", "dynParamUnit", "1",
				"dynParamTypeDetection", "1", "dynCapability", dc, "sortOrder", "1"), "assetSensorModelDynParam");
		client.json(S + "modifyDynParam", "dynParamId", p, "dynParamName", "peak", "dynParamMagnitude", "1", "dynParamUnit", "1",
				"dynParamTypeDetection", "1", "sortOrder", "1");
		// The renamed parameter is listed under dynamicList.
		assertEquals("peak", first(client.json(S + "getDynamicParameters", "dynamicCapabilityId", dc), "dynamicList").get("name"));

		// Each row holds an endpoint, its id key and the id; the removals go from the parameter
		// and constants up to the capabilities and then the model.
		for (String[] remove : new String[][] { { "removeDynParam", "dynParamId", p }, { "removeDynCalcConstant", "dynCalcConstantId", dcc },
				{ "removeStaticCalcConstant", "staticCalcConstantId", sc }, { "removeDynamicCapability", "dynamicCapabilityId", dc },
				{ "removeStaticCapability", "staticCapabilityId", stat }, { "removeSensorModel", "sensorModelId", model } }) {
			assertEquals("Ok", client.json(S + remove[0], remove[1], remove[2]).get("result"));
		}
		assertFalse(has(client.json(S + "getSensorModelList"), "sensorModelList", "Accel"));
	}

	@Test
	public void sensorModelRequestErrors() throws Exception {
		Client client = login("admin");
		// With no sensorModelId the remove answers error.generic.missingintparam.
		assertEquals("error.generic.missingintparam", client.json(S + "removeSensorModel").get("msgError"));
		// removing a model removes its capabilities and their constants
		String model = id(client.json(S + "addSensorModel", "sensorModelName", "M"), "assetSensorModel");
		String stat = id(client.json(S + "addStaticCapability", "staticCapabilityName", "T", "staticCapabilityMagnitude", "1",
				"staticCapabilityUnit", "1", "assetSensorModel", model, "sortOrder", "1"), "assetSensorModelStaticCapability");
		client.json(S + "addStaticCalcConstant", "staticCapabilityId", stat, "staticCalcConstantName", "k", "typeCalcConstant", "1");
		// Its answer is not checked; the count below shows whether the constant went with the
		// model.
		client.json(S + "removeSensorModel", "sensorModelId", model);
		// COUNT(*) comes back as a Long; zero also needs no constant left behind by other tests.
		assertEquals(0L, db().queryObject("SELECT COUNT(*) AS n FROM sensor_static_calc_constant").get("n"));
	}

	private static JSONObject entity(JSONObject answer, String key) {
		// The whole answer becomes the failure message, so a Ko shows its error.
		assertEquals(answer.toJSONString(), "Ok", answer.get("result"));
		return (JSONObject) answer.get(key);
	}

	private static String id(JSONObject answer, String key) {
		// String.valueOf turns the Long id into text.
		return String.valueOf(entity(answer, key).get("id"));
	}


	private static JSONObject first(JSONObject answer, String key) {
		// Reads element 0, so an empty array throws.
		return (JSONObject) ((JSONArray) answer.get(key)).get(0);
	}

	private static boolean has(JSONObject answer, String key, String name) {
		// Linear scan for a row whose name equals the given one; each row must be a JSONObject.
		for (Object row : (JSONArray) answer.get(key)) {
			if (name.equals(((JSONObject) row).get("name"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects both Ko and the generic error.default message.
	 */
	private static void assertKo(JSONObject answer) {
		assertEquals("Ko", answer.get("result"));
		assertEquals("error.default", answer.get("msgError"));
	}
}
