/*
 * Checks the maintenance endpoints for locations, periodicity types, characteristic frequencies,
 * calculation-constant types, techniques, magnitudes, units of measurement, bearings and detection
 * types through one admin client that start logs in. Each call posts form fields and reads a JSON
 * answer. Success shows as result "Ok" or as the changed object under a key named after it;
 * failure shows as a message key in msgError, or as result "Ko". Several checks read the first
 * entry of a seeded list, and calls from a Client with no login expect HTTP 401.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReferenceManagementTest extends WebTestSupport {

	/**
	 * Logged-in session used by every test here; start sets it before any test runs.
	 */
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		client = login("admin");
	}


	private static JSONObject item(Object list, int index) {
		// The cast fails if the value under that key is not a JSONArray.
		return (JSONObject) ((JSONArray) list).get(index);
	}

	private static String id(JSONObject answer, String key) {
		// Id of the object stored under key, as a string ready to post back as a form field.
		return String.valueOf(((JSONObject) answer.get(key)).get("id"));
	}

	@Test
	public void locationsAreAddedReadModifiedAndRemoved() throws Exception {
		String plant = String.valueOf(db().insert("INSERT INTO plant (name) VALUES ('Mill')"));
		// Hall hangs from the plant directly, with no parent.
		JSONObject hall = client.json("/locationMaintenance/addLocation", "name", "Hall", "plantId", plant, "sortOrder", "1");
		String hallId = id(hall, "location");
		// Line is given only a parent; the answer shows it also took Hall's plant.
		JSONObject line = (JSONObject) client.json("/locationMaintenance/addLocation", "name", "Line", "parentId", hallId).get("location");
		assertEquals(Long.valueOf(plant), line.get("plantId"));
		assertEquals(Long.valueOf(hallId), line.get("parentId"));

		JSONObject read = (JSONObject) client.json("/locationMaintenance/getLocationById", "locationId", hallId).get("location");
		// namePath joins the plant and location names with a backslash, escaped in the Java
		// literal.
		assertEquals("Mill\\Hall", read.get("namePath"));
		assertEquals("Line", item(read.get("locations"), 0).get("name"));

		JSONObject modified = client.json("/locationMaintenance/modifyLocation", "locationId", hallId, "name", "Main hall", "plantId", plant);
		assertEquals("Main hall", ((JSONObject) modified.get("location")).get("name"));
		assertEquals(2, ((JSONArray) client.json("/locationMaintenance/getLocationList").get("locationList")).size());

		// Hall still has Line under it, so removal is refused; once Line is gone it succeeds, and
		// a second removal of the now missing Hall gives error.default.
		assertEquals("locations.remove", client.json("/locationMaintenance/removeLocation", "locationId", hallId).get("msgError"));
		assertEquals("Ok", client.json("/locationMaintenance/removeLocation", "locationId", String.valueOf(line.get("id"))).get("result"));
		assertEquals("Ok", client.json("/locationMaintenance/removeLocation", "locationId", hallId).get("result"));
		assertEquals("error.default", client.json("/locationMaintenance/removeLocation", "locationId", hallId).get("msgError"));
	}

	@Test
	public void locationsKeepWhatTheyHangFromAndRefuseLoops() throws Exception {
		String plant = String.valueOf(db().insert("INSERT INTO plant (name) VALUES ('Yard')"));
		String other = String.valueOf(db().insert("INSERT INTO plant (name) VALUES ('Dock')"));
		String a = id(client.json("/locationMaintenance/addLocation", "name", "A", "plantId", plant), "location");
		String b = id(client.json("/locationMaintenance/addLocation", "name", "B", "parentId", a), "location");
		String c = id(client.json("/locationMaintenance/addLocation", "name", "C", "parentId", b), "location");

		// no plant nor parent given: both kept
		JSONObject kept = (JSONObject) client.json("/locationMaintenance/modifyLocation", "locationId", b, "name", "B2").get("location");
		// Only a new name was sent, so the answer still shows parent a and the first plant.
		assertEquals(Long.valueOf(a), kept.get("parentId"));
		assertEquals(Long.valueOf(plant), kept.get("plantId"));

		// a location cannot go under itself or under one of the locations below it
		assertEquals("error.cannotbeparent", client.json("/locationMaintenance/modifyLocation", "locationId", a, "name", "A", "parentId", c).get("msgError"));
		// c is two levels below a, so putting a under c, or under itself, would close a loop.
		assertEquals("error.cannotbeparent", client.json("/locationMaintenance/modifyLocation", "locationId", a, "name", "A", "parentId", a).get("msgError"));

		// moved to the top of another plant, the locations under it follow
		JSONObject moved = (JSONObject) client.json("/locationMaintenance/modifyLocation", "locationId", b, "name", "B", "plantId", other).get("location");
		// A plant with no parent puts B at the top of Dock and clears its parentId; C, still under
		// B, then has the path Dock\B\C.
		assertEquals(null, moved.get("parentId"));
		assertEquals("Dock\\B\\C", ((JSONObject) client.json("/locationMaintenance/getLocationById", "locationId", c).get("location")).get("namePath"));

		// nor a location that a readable asset stands in
		db().insert("INSERT INTO asset_readable (asset_id, location) VALUES (?, ?)", db().insert("INSERT INTO asset (name) VALUES ('Fan')"), Integer.parseInt(c));
		// The readable asset Fan stands in c, which keeps c from being removed.
		assertEquals("locations.remove", client.json("/locationMaintenance/removeLocation", "locationId", c).get("msgError"));

		// a location must hang from something
		assertEquals("error.default", client.json("/locationMaintenance/addLocation", "name", "Nowhere").get("msgError"));
	}

	@Test
	public void periodicityTypesAndTheListsBuiltFromThem() throws Exception {
		JSONObject list = client.json("/periodicityMaintenance/getPeriodicityList");
		// Weekly and Vibration are the first seeded entries of the two lists.
		assertEquals("Weekly", item(list.get("periodicityList"), 0).get("name"));
		assertEquals("Vibration", item(list.get("techniques"), 0).get("name"));
		JSONObject technology = client.json("/technologyMaintenance/getTechnologyList");
		// The techniques in the periodicity answer equal the technology list, compared as whole
		// JSON arrays.
		assertEquals(list.get("techniques"), technology.get("technologyList"));
		// A fresh Client carries no session cookie, so the server answers 401.
		assertEquals(401, new Client().post("/technologyMaintenance/getTechnologyList").statusCode());

		JSONObject added = client.json("/periodicityMaintenance/addPeriodicity", "periodicityName", "Biweekly", "periodicityTechnique", "2");
		String id = id(added, "periodicityType");
		// The periodicityTechnique form value "2" comes back as the number 2 in techniqueId.
		assertEquals(2L, ((JSONObject) added.get("periodicityType")).get("techniqueId"));
		JSONObject modified = client.json("/periodicityMaintenance/modifyPeriodicity", "periodicityTypeId", id,
				"periodicityName", "Fortnightly", "periodicityTechnique", "1");
		assertEquals("Fortnightly", ((JSONObject) modified.get("periodicityType")).get("name"));
		assertEquals("Ok", client.json("/periodicityMaintenance/removePeriodicity", "periodicityTypeId", id).get("result"));
		// The type is already gone, so a second removal gives Ko rather than an error key.
		assertEquals("Ko", client.json("/periodicityMaintenance/removePeriodicity", "periodicityTypeId", id).get("result"));
		// a periodicity type belongs to a technique
		assertEquals("error.default", client.json("/periodicityMaintenance/addPeriodicity", "periodicityName", "Daily").get("msgError"));
		// Without a login, this list too is refused with 401.
		assertEquals(401, new Client().post("/periodicityMaintenance/getPeriodicityList").statusCode());
	}

	@Test
	public void characteristicFrequenciesAndCalculationConstantTypes() throws Exception {
		assertEquals("Running speed", item(client.json("/characteristicFrequencyMaintenance/getCharacteristicFrequencyList")
				.get("characteristicFrequencyList"), 0).get("name"));
		// A new frequency type needs only a name; its id is kept for the rename and the removal.
		String id = id(client.json("/characteristicFrequencyMaintenance/addCharacteristicFrequency", "typeFrequencyName", "Vane pass"), "typeFrequency");
		assertEquals("Impeller", ((JSONObject) client.json("/characteristicFrequencyMaintenance/modifyCharacteristicFrequency",
				"typeFrequencyId", id, "typeFrequencyName", "Impeller").get("typeFrequency")).get("name"));
		assertEquals("Ok", client.json("/characteristicFrequencyMaintenance/removeCharacteristicFrequency", "typeFrequencyId", id).get("result"));
		// The seeded frequency with id 3 cannot be removed, and the answer carries
		// frequencies.remove.
		assertEquals("frequencies.remove", client.json("/characteristicFrequencyMaintenance/removeCharacteristicFrequency",
				"typeFrequencyId", "3").get("msgError"));

		assertEquals("Sensitivity", item(client.json("/typeCalcConstantMaintenance/getTypeCalcConstantList").get("typeCalcConstantList"), 0).get("name"));
		id = id(client.json("/typeCalcConstantMaintenance/addTypeCalcConstant", "typeCalcConstantName", "Bias", "typeCalcConstantTagId", "BIAS"), "typeCalcConstant");
		JSONObject modified = (JSONObject) client.json("/typeCalcConstantMaintenance/modifyTypeCalcConstant", "typeCalcConstantId", id,
				"typeCalcConstantName", "Bias voltage", "typeCalcConstantTagId", "BOV").get("typeCalcConstant");
		// The tag comes back as tagId and holds the new value.
		assertEquals("BOV", modified.get("tagId"));
		assertEquals("Ok", client.json("/typeCalcConstantMaintenance/removeTypeCalcConstant", "typeCalcConstantId", id).get("result"));
		// Modifying a removed type fails with error.default.
		assertEquals("error.default", client.json("/typeCalcConstantMaintenance/modifyTypeCalcConstant", "typeCalcConstantId", id,
				"typeCalcConstantName", "Gone").get("msgError"));
		assertEquals(401, new Client().post("/typeCalcConstantMaintenance/getTypeCalcConstantList").statusCode());
	}

	@Test
	public void techniquesAndMagnitudesAreListedAndRenamed() throws Exception {
		// Four techniques are listed; technique 2 is then renamed, and the answer holds the new
		// name.
		assertEquals(4, ((JSONArray) client.json("/techniqueMaintenance/getTechniqueList").get("techniques")).size());
		assertEquals("Airborne ultrasound", ((JSONObject) client.json("/techniqueMaintenance/modifyTechnique", "techniqueId", "2",
				"techniqueName", "Airborne ultrasound").get("technique")).get("name"));

		assertEquals("Acceleration", item(client.json("/magnitudeMaintenance/getMagnitudeList").get("magnitudes"), 0).get("name"));
		// Magnitude 2 is renamed the same way, and the answer holds the new name.
		assertEquals("Vibration velocity", ((JSONObject) client.json("/magnitudeMaintenance/modifyMagnitude", "assetMagnitudeId", "2",
				"assetMagnitudeName", "Vibration velocity").get("magnitude")).get("name"));
	}

	@Test
	public void unitsConvertWithinTheirMagnitude() throws Exception {
		// All 14 units across every magnitude; magnitude 4 has three of them.
		assertEquals(14, ((JSONArray) client.json("/unitOfMeasuramentMaintenance/getUnitOfMeasuramentList").get("unitOfMeasuramentList")).size());
		JSONArray temperature = (JSONArray) client.json("/unitOfMeasuramentMaintenance/getUnitOfMeasuramentByMagnitude", "magnitudeId", "4")
				.get("unitOfMeasuramentList");
		assertEquals(3, temperature.size());
		// 212 and 373.15 both have to land on 100 through toBase, each with its own unit's factor
		// and offset.
		assertEquals(100.0, toBase(item(temperature, 1), 212), 1e-9); // °F
		assertEquals(100.0, toBase(item(temperature, 2), 373.15), 1e-9); // K
		JSONObject dbuv = item(client.json("/unitOfMeasuramentMaintenance/getUnitOfMeasuramentByMagnitude", "magnitudeId", "5")
				.get("unitOfMeasuramentList"), 1);
		// The second unit of magnitude 5 goes through the logarithmic branch of toBase.
		assertEquals(1000.0, toBase(dbuv, 60), 1e-9); // 60 dBµV = 1000 µV
		// With no magnitudeId, the answer is an empty JSON object.
		assertEquals("{}", client.post("/unitOfMeasuramentMaintenance/getUnitOfMeasuramentByMagnitude").body());
	}

	private static double toBase(JSONObject unit, double v) {
		double factor = (Double) unit.get("conversionFactor"), offset = (Double) unit.get("conversionOffset");
		Double base = (Double) unit.get("conversionLogBase");
		// Linear units give v × factor + offset, so factor 2 and offset 1 map 3 to 7; a unit with
		// a conversionLogBase gives factor × base^(v / conversionLogScale) + offset instead.
		return base == null ? v * factor + offset : factor * Math.pow(base, v / (Double) unit.get("conversionLogScale")) + offset;
	}

	@Test
	public void bearingsAndTypeDetectionsAreListed() throws Exception {
		// Both lists are checked only by their first seeded name.
		assertEquals("6204", item(client.json("/bearingMaintenance/getBearingList").get("bearingList"), 0).get("name"));
		assertEquals("RMS", item(client.json("/typeDetectionMaintenance/getTypeDetectionList").get("typeDetectionList"), 0).get("name"));
	}
}
