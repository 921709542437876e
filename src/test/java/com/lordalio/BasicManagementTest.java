package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicManagementTest extends WebTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Test
	public void manufacturersAreListedWithCountriesAddedModifiedAndRemoved() throws Exception {
		Client client = login("admin");
		String id = id(client.json("/assetManufacturerMaintenance/addAssetManufacturer", "assetManufacturerName", "Acme",
				"assetManufacturerAddress", "Main St", "assetManufacturerCountry", "ES"), "assetManufacturer");
		JSONObject modified = client.json("/assetManufacturerMaintenance/modifyAssetManufacturer", "assetManufacturerId", id,
				"assetManufacturerName", "Acme Ltd", "assetManufacturerAddress", "High St", "assetManufacturerCountry", "GB");
		assertEquals("Ok", modified.get("result"));
		assertEquals("High St", ((JSONObject) modified.get("assetManufacturer")).get("address"));
		JSONObject list = client.json("/assetManufacturerMaintenance/getAssetManufacturerList");
		assertTrue(has(list, "assetManufacturerList", "Acme Ltd"));
		assertEquals(25, ((JSONArray) list.get("countriesList")).size());
		assertEquals("Ok", client.json("/assetManufacturerMaintenance/removeAssetManufacturer", "assetManufacturerId", id).get("result"));
		assertFalse(has(client.json("/assetManufacturerMaintenance/getAssetManufacturerList"), "assetManufacturerList", "Acme Ltd"));
	}

	@Test
	public void failuresOfTheDataManagerAnswerErrorDefault() throws Exception {
		Client client = login("admin");
		String maker = id(client.json("/assetManufacturerMaintenance/addAssetManufacturer", "assetManufacturerName", "Busy"), "assetManufacturer");
		client.json("/modelMaintenance/addModel", "modelName", "M1", "modelManufacturer", maker);
		// a manufacturer with models, a missing name, an unknown id
		assertKo(client.json("/assetManufacturerMaintenance/removeAssetManufacturer", "assetManufacturerId", maker));
		assertKo(client.json("/assetManufacturerMaintenance/addAssetManufacturer", "assetManufacturerAddress", "x"));
		assertKo(client.json("/assetManufacturerMaintenance/modifyAssetManufacturer", "assetManufacturerId", "999", "assetManufacturerName", "x"));
		assertKo(client.json("/modelMaintenance/removeModel", "modelId", "999"));
		assertKo(client.json("/readerTypeMaintenance/addAssetSensor", "readerTypeId", "999", "assetSensorName", "s"));
		assertEquals(401, new Client().post("/modelMaintenance/getModelList").statusCode());
		assertEquals("Ko", client.post("/modelMaintenance/unknown").body());
	}

	@Test
	public void modelsAreListedWithManufacturersAndByManufacturer() throws Exception {
		Client client = login("admin");
		String maker = id(client.json("/assetManufacturerMaintenance/addAssetManufacturer", "assetManufacturerName", "Maker"), "assetManufacturer");
		String other = id(client.json("/assetManufacturerMaintenance/addAssetManufacturer", "assetManufacturerName", "Other"), "assetManufacturer");
		String id = id(client.json("/modelMaintenance/addModel", "modelName", "P-100", "modelDescription", "pump",
				"modelManufacturer", maker, "modelMarketDate", "2020-01-02"), "assetModel");
		client.json("/modelMaintenance/addModel", "modelName", "Q-1", "modelManufacturer", other);
		JSONObject modified = client.json("/modelMaintenance/modifyModel", "modelId", id, "modelName", "P-200",
				"modelManufacturer", maker, "modelMarketDate", "2021-03-04");
		assertEquals("P-200", ((JSONObject) modified.get("assetModel")).get("name"));
		JSONObject list = client.json("/modelMaintenance/getModelList");
		assertTrue(has(list, "modelList", "Q-1") && has(list, "manufacturers", "Other"));
		JSONObject byMaker = first(client.json("/modelMaintenance/getModelListByManufacturer", "modelManufacturer", maker), "modelList");
		assertEquals("P-200", byMaker.get("name"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2021-03-04").getTime(), byMaker.get("marketDate"));
		assertEquals("Ok", client.json("/modelMaintenance/removeModel", "modelId", id).get("result"));
		assertEquals(0, ((JSONArray) client.json("/modelMaintenance/getModelListByManufacturer", "modelManufacturer", maker).get("modelList")).size());
	}

	@Test
	public void readerTypesAndTheirSensors() throws Exception {
		Client client = login("admin");
		String model = id(client.json("/sensorModelMaintenance/addSensorModel", "sensorModelName", "Sensor A"), "assetSensorModel");
		String type = id(client.json("/readerTypeMaintenance/addReaderType", "readerTypeName", "Box", "readerTypeDescription", "d"), "assetDataReaderType");
		assertEquals("Box 2", ((JSONObject) client.json("/readerTypeMaintenance/modifyReaderType", "readerTypeId", type,
				"readerTypeName", "Box 2").get("assetDataReaderType")).get("name"));
		String sensor = id(client.json("/readerTypeMaintenance/addAssetSensor", "readerTypeId", type, "assetSensorName", "S1",
				"assetSensorModel", model), "assetSensor");
		assertEquals("S2", ((JSONObject) client.json("/readerTypeMaintenance/modifyAssetSensor", "assetSensorId", sensor, "readerTypeId", type,
				"assetSensorName", "S2", "assetSensorModel", model).get("assetSensor")).get("name"));
		JSONObject list = client.json("/readerTypeMaintenance/getReaderTypeList");
		assertTrue(has(list, "readerTypeList", "Box 2") && has(list, "sensorModelList", "Sensor A"));
		String sensors = "/readerTypeMaintenance/getAssetSensorListByAssetDataReaderTypeId";
		assertEquals(Long.valueOf(model), first(client.json(sensors, "readerTypeId", type), "assetSensorList").get("assetSensorModelId"));
		assertEquals("Ok", client.json("/readerTypeMaintenance/removeAssetSensor", "assetSensorId", sensor).get("result"));
		assertEquals(0, ((JSONArray) client.json(sensors, "readerTypeId", type).get("assetSensorList")).size());
		// a type's sensors go with it
		client.json("/readerTypeMaintenance/addAssetSensor", "readerTypeId", type, "assetSensorName", "S3", "assetSensorModel", model);
		assertEquals("Ok", client.json("/readerTypeMaintenance/removeReaderType", "readerTypeId", type).get("result"));
		assertEquals(0, ((JSONArray) client.json(sensors, "readerTypeId", type).get("assetSensorList")).size());
	}

	@Test
	public void dataCollectorsWithoutLoginAreThoseOfCustomer2() throws Exception {
		CustomerDBManager db = LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager().getCustomerDBManager();
		int type = db.insert("INSERT INTO asset_data_reader_type (name) VALUES ('Box')");
		db.insert("INSERT INTO asset (name, item_type, asset_data_reader_type_id) VALUES ('Collector 1', 'DATAREADER', ?)", type);
		db.insert("INSERT INTO asset (name, item_type) VALUES ('Pump', 'READABLE')");
		JSONObject answer = new Client().json("/getDevice/getDataReaderList");
		JSONArray readers = (JSONArray) answer.get("assetDataReaderList");
		assertEquals(1, readers.size());
		assertEquals("Collector 1", ((JSONObject) readers.get(0)).get("name"));
		assertEquals((long) type, ((JSONObject) readers.get(0)).get("assetDataReaderTypeId"));
		assertEquals("Box", first(answer, "assetDataReaderTypes").get("name"));
		assertTrue(answer.containsKey("assetModels") && answer.containsKey("assetTypes"));
	}

	@Test
	public void sensorModelsWithCapabilitiesConstantsAndParameters() throws Exception {
		Client client = login("admin");
		String path = "/sensorModelMaintenance/";
		String model = id(client.json(path + "addSensorModel", "sensorModelName", "Accel", "sensorModelTechnique", "3"), "assetSensorModel");
		assertEquals(7L, ((JSONObject) client.json(path + "modifySensorModel", "sensorModelId", model, "sensorModelName", "Accel",
				"sensorModelHardId", "7").get("assetSensorModel")).get("hardId"));
		assertTrue(client.json(path + "getSensorModelList").containsKey("techniques"));

		String stat = id(client.json(path + "addStaticCapability", "staticCapabilityName", "Temp", "staticCapabilityMagnitude", "1",
				"staticCapabilityUnit", "2", "assetSensorModel", model, "sortOrder", "1"), "assetSensorModelStaticCapability");
		client.json(path + "modifyStaticCapability", "staticCapabilityId", stat, "staticCapabilityName", "Temperature",
				"staticCapabilityMagnitude", "1", "staticCapabilityUnit", "2", "sortOrder", "1");
		String sc = id(client.json(path + "addStaticCalcConstant", "staticCapabilityId", stat, "staticCalcConstantName", "k",
				"typeCalcConstant", "1", "value", "1.5"), "sensorModelStaticCalcConstant");
		client.json(path + "modifyStaticCalcConstant", "staticCalcConstantId", sc, "staticCalcConstantName", "k",
				"typeCalcConstant", "1", "value", "2.5");

		String[] dyn = { "dynamicCapabilityName", "Vib", "assetSensorModel", model, "sortOrder", "1", "wfMagnitude", "1", "wfUnit", "1",
				"wfTypeDetection", "1", "spMagnitude", "2", "spUnit", "2", "spTypeDetection", "2" };
		String dc = id(client.json(path + "addDynamicCapability", dyn), "assetSensorModelDynamicCapability");
		dyn[1] = "Vibration";
		dyn[2] = "dynamicCapabilityId";
		dyn[3] = dc;
		client.json(path + "modifyDynamicCapability", dyn);
		String dcc = id(client.json(path + "addDynCalcConstant", "dynCapabilityId", dc, "dynCalcConstantName", "g",
				"typeCalcConstant", "1", "textValue", "abc"), "sensorModelDynCalcConstant");
		client.json(path + "modifyDynCalcConstant", "dynCalcConstantId", dcc, "dynCalcConstantName", "g2", "typeCalcConstant", "1");

		JSONObject caps = client.json(path + "getSensorModelCapabilities", "sensorModelId", model);
		JSONObject s = first(caps, "staticList");
		assertEquals("Temperature", s.get("name"));
		assertEquals(2.5, ((Number) first(s, "calcConstantList").get("val")).doubleValue(), 0);
		JSONObject d = first(caps, "dynamicList");
		assertEquals("Vibration", d.get("name"));
		assertEquals(2L, d.get("spUnitId"));
		assertEquals("g2", first(d, "calcConstantList").get("name"));
		assertTrue(caps.containsKey("magnitudeList") && caps.containsKey("unitList") && caps.containsKey("typeDetectionList"));

		String p = id(client.json(path + "addyDynParam", "dynParamName", "rms", "dynParamMagnitude", "1", "dynParamUnit", "1",
				"dynParamTypeDetection", "1", "dynCapability", dc, "sortOrder", "1"), "assetSensorModelDynParam");
		client.json(path + "modifyDynParam", "dynParamId", p, "dynParamName", "peak", "dynParamMagnitude", "1", "dynParamUnit", "1",
				"dynParamTypeDetection", "1", "sortOrder", "1");
		assertEquals("peak", first(client.json(path + "getDynamicParameters", "dynamicCapabilityId", dc), "dynamicList").get("name"));

		for (String[] remove : new String[][] { { "removeDynParam", "dynParamId", p }, { "removeDynCalcConstant", "dynCalcConstantId", dcc },
				{ "removeStaticCalcConstant", "staticCalcConstantId", sc }, { "removeDynamicCapability", "dynamicCapabilityId", dc },
				{ "removeStaticCapability", "staticCapabilityId", stat }, { "removeSensorModel", "sensorModelId", model } }) {
			assertEquals("Ok", client.json(path + remove[0], remove[1], remove[2]).get("result"));
		}
		assertFalse(has(client.json(path + "getSensorModelList"), "sensorModelList", "Accel"));
	}

	@Test
	public void sensorModelRequestErrors() throws Exception {
		Client client = login("admin");
		String path = "/sensorModelMaintenance/";
		assertEquals("error.api.unknownrequest", client.json(path + "nothing").get("msgError"));
		assertEquals("error.generic.missingintparam", client.json(path + "removeSensorModel").get("msgError"));
		// a capability of a sensor model that does not exist
		JSONObject answer = client.json(path + "addStaticCapability", "staticCapabilityName", "T", "staticCapabilityMagnitude", "1",
				"staticCapabilityUnit", "1", "assetSensorModel", "999", "sortOrder", "1");
		assertEquals("Ko", answer.get("result"));
		assertTrue(answer.get("msgError").toString().startsWith("error.sql."));
		// removing a model removes its capabilities and their constants
		String model = id(client.json(path + "addSensorModel", "sensorModelName", "M"), "assetSensorModel");
		String stat = id(client.json(path + "addStaticCapability", "staticCapabilityName", "T", "staticCapabilityMagnitude", "1",
				"staticCapabilityUnit", "1", "assetSensorModel", model, "sortOrder", "1"), "assetSensorModelStaticCapability");
		client.json(path + "addStaticCalcConstant", "staticCapabilityId", stat, "staticCalcConstantName", "k", "typeCalcConstant", "1");
		client.json(path + "removeSensorModel", "sensorModelId", model);
		CustomerDBManager db = LaunchProcess.getMemoryMgr().getCustomerById(2).getCustomerDataManager().getCustomerDBManager();
		assertEquals(0L, db.queryObject("SELECT COUNT(*) AS n FROM sensor_static_calc_constant").get("n"));
	}

	private static String id(JSONObject answer, String key) {
		assertEquals(answer.toJSONString(), "Ok", answer.get("result"));
		return String.valueOf(((JSONObject) answer.get(key)).get("id"));
	}

	private static JSONObject first(JSONObject answer, String key) {
		return (JSONObject) ((JSONArray) answer.get(key)).get(0);
	}

	private static boolean has(JSONObject answer, String key, String name) {
		for (Object row : (JSONArray) answer.get(key)) {
			if (name.equals(((JSONObject) row).get("name"))) {
				return true;
			}
		}
		return false;
	}

	private static void assertKo(JSONObject answer) {
		assertEquals("Ko", answer.get("result"));
		assertEquals("error.default", answer.get("msgError"));
	}
}
