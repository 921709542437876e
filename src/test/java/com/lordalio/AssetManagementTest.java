/*
 * Drives the asset maintenance endpoints through one logged-in admin client, against a server
 * started once for the class. It covers categories, classes, the eight attribute kinds, types,
 * groups, assets and attribute values. Each test creates what it needs through add calls and reads
 * the new id from the answer with id. It then modifies, lists and removes the rows, asserting the
 * result and msgError fields of each JSON answer. Some checks depend on rows the tests do not
 * create, such as asset class 2, category 1 and the Data collector class. Anonymous clients check
 * that the endpoints answer 401 without a login.
 */
package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssetManagementTest extends WebTestSupport {

	/**
	 * Attribute kinds in a fixed order; each name is spliced into endpoint paths and JSON keys, so
	 * "Int" gives /assetClassMaintenance/addIntAttr and the key assetClassIntAttr. Tests index
	 * into this order: 4 is Text, 5 is Periodicity and 7 is Opc, and the eight entries match the
	 * eight attribute types the class list reports.
	 */
	private static final String[] KINDS = { "Int", "Float", "Double", "Boolean", "Text", "Periodicity", "Bearing", "Opc" };
	/**
	 * Shared admin client, set by start before any test runs; every test and helper here goes
	 * through it.
	 */
	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void assetCategories() throws Exception {
		// The id helper fails the test unless result is Ok, so a failed add stops here and not at
		// a later call.
		String id = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Pumps"), "assetCategory");
		admin.json("/assetCategoryMaintenance/modifyAssetCategory", "assetCategoryId", id, "assetCategoryName", "Fans");
		// The rename is checked by reading the category back, not from the modify answer.
		assertEquals("Fans", ((JSONObject) admin.json("/assetCategoryMaintenance/getAssetCategory", "id", id).get("assetCategory")).get("name"));
		JSONObject list = admin.json("/assetCategoryMaintenance/getAssetCategoryList");
		assertTrue(list.get("assetCategoryList").toString().contains("\"name\":\"Fans\""));
		// Data collector is an asset class the tests do not create, so it must already be in the
		// database.
		assertTrue(list.get("assetClassList").toString().contains("\"name\":\"Data collector\""));
		assertEquals("Ok", admin.json("/assetCategoryMaintenance/removeAssetCategory", "assetCategoryId", id).get("result"));
		// Once removed, a read answers Ko and a second remove answers error.default.
		assertEquals("Ko", admin.json("/assetCategoryMaintenance/getAssetCategory", "id", id).get("result"));
		assertEquals("error.default", admin.json("/assetCategoryMaintenance/removeAssetCategory", "assetCategoryId", id).get("msgError"));
		// a category holding classes stays
		assertEquals("Ko", admin.json("/assetCategoryMaintenance/removeAssetCategory", "assetCategoryId", "1").get("result"));
	}

	@Test
	public void assetClassesNeedALogin() throws Exception {
		// A client with no login, used only to expect 401.
		Client anonymous = new Client();
		// Eight attribute types, one per entry of KINDS.
		assertEquals(8, ((JSONArray) admin.json("/assetClassMaintenance/getAssetClassList").get("assetAttrTypes")).size());
		String cat = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Motors"), "assetCategory");
		// The category exists, so the 401 comes from the missing login and not from bad input.
		assertEquals(401, anonymous.post("/assetClassMaintenance/addAssetClass", "assetClassName", "Motor", "assetClassCategoryId", cat).statusCode());
		assertEquals(401, anonymous.post("/assetClassMaintenance/getAssetClassList").statusCode());
		String id = id(admin.json("/assetClassMaintenance/addAssetClass", "assetClassName", "Motor", "assetClassCategoryId", cat), "assetClass");
		admin.json("/assetClassMaintenance/modifyAssetClass", "assetClassId", id, "assetClassName", "AC motor", "assetClassCode", "ACM",
				"assetClassCategoryId", cat);
		// The code set by modify shows up in the by-category list; the new category holds only
		// this class, so it is element 0.
		JSONArray byCategory = (JSONArray) admin.json("/assetClassMaintenance/getAssetClassListByCategoryId", "assetCategoryId", cat).get("assetClassList");
		assertEquals("ACM", ((JSONObject) byCategory.get(0)).get("code"));
		assertEquals("Ok", admin.json("/assetClassMaintenance/removeAssetClass", "assetClassId", id).get("result"));
		// Class 2 is not created here; removing it is expected to be refused with the
		// classes.remove message.
		assertEquals("classes.remove", admin.json("/assetClassMaintenance/removeAssetClass", "assetClassId", "2").get("msgError"));
	}

	@Test
	public void classAttributesOfEachKind() throws Exception {
		String cls = newClass();
		String[] ids = new String[KINDS.length];
		for (int i = 0; i < KINDS.length; i++) {
			String key = "assetClass" + KINDS[i] + "Attr";
			// Every attribute starts mandatory, with sortOrder equal to its index, e.g. Bearing
			// gets sortOrder 6.
			ids[i] = id(admin.json("/assetClassMaintenance/add" + KINDS[i] + "Attr", "assetClassId", cls, "attrName", KINDS[i], "mandatory", "1",
					"sortOrder", "" + i), key);
			// Every modify call clears mandatory and carries periodicityTypeId 4; only the
			// Periodicity entry is later checked for the 4.
			JSONObject modified = admin.json("/assetClassMaintenance/modify" + KINDS[i] + "Attr", key + "Id", ids[i], "assetClassId", cls,
					"attrName", KINDS[i], "mandatory", "0", "sortOrder", "" + i, "periodicityTypeId", "4");
			// mandatory 0 is expected back as the boolean false.
			assertEquals(false, ((JSONObject) modified.get(key)).get("mandatory"));
		}
		JSONArray attrs = (JSONArray) admin.json("/assetClassMaintenance/getAttrListByAssetClassId", "assetClassId", cls).get("attrList");
		assertEquals(8, attrs.size());
		// Element 5 is expected to be the Periodicity attribute, the one with sortOrder 5,
		// reporting type PERIODICITY and periodicityTypeId 4.
		assertEquals("PERIODICITY 4", ((JSONObject) attrs.get(5)).get("attrType") + " " + ((JSONObject) attrs.get(5)).get("periodicityTypeId"));
		// an attribute is reached only through its own kind
		assertEquals("Ko", admin.json("/assetClassMaintenance/removeTextAttr", "assetClassTextAttrId", ids[0]).get("result"));
		// ids[0] is an Int attribute, so hanging an OPC detail on it answers Ko.
		assertEquals("Ko", admin.json("/assetClassMaintenance/addOpcDetAttr", "assetClassOpcAttrId", ids[0], "opcText", "x").get("result"));

		// Details attach to the Opc attribute, ids[7], and are listed by that attribute's id.
		String det = id(admin.json("/assetClassMaintenance/addOpcDetAttr", "assetClassOpcAttrId", ids[7], "opcText", "ns=2;s=A"), "assetClassOpcAttrDet");
		admin.json("/assetClassMaintenance/modifyOpcDetAttr", "assetClassOpcAttrDetId", det, "assetClassOpcAttrId", ids[7], "opcText", "ns=2;s=B");
		// Moving the detail onto the Int attribute is refused.
		assertEquals("Ko", admin.json("/assetClassMaintenance/modifyOpcDetAttr", "assetClassOpcAttrDetId", det, "assetClassOpcAttrId", ids[0]).get("result"));
		JSONArray dets = (JSONArray) admin.json("/assetClassMaintenance/getOpcDetAttrList", "assetClassOpcAttrId", ids[7]).get("assetClassOpcAttrDetList");
		assertEquals("ns=2;s=B", ((JSONObject) dets.get(0)).get("opcText"));
		assertEquals("Ok", admin.json("/assetClassMaintenance/removeOpcDetAttr", "assetClassOpcAttrDetId", det).get("result"));
		// All eight attributes are removed, each through its own kind's endpoint, leaving the
		// class empty.
		for (int i = 0; i < KINDS.length; i++) {
			assertEquals("Ok", admin.json("/assetClassMaintenance/remove" + KINDS[i] + "Attr", "assetClass" + KINDS[i] + "AttrId", ids[i]).get("result"));
		}
	}

	@Test
	public void assetTypes() throws Exception {
		// Asset class 2 is not created here and must already exist.
		String id = id(admin.json("/assetTypeMaintenance/addAssetType", "assetTypeName", "Centrifugal", "assetClassId", "2"), "assetType");
		admin.json("/assetTypeMaintenance/modifyAssetType", "assetTypeId", id, "assetTypeName", "Axial", "assetClassId", "2");
		JSONArray byClass = (JSONArray) admin.json("/assetTypeMaintenance/getAssetTypeListByClassId", "assetClassId", "2").get("assetTypeList");
		assertTrue(byClass.toString().contains("\"name\":\"Axial\""));
		// a type in use stays
		String asset = addReadable("Typed", "assetType", id);
		// The Ko comes from the readable asset using the type; once that asset is removed,
		// removing the type succeeds.
		assertEquals("Ko", admin.json("/assetTypeMaintenance/removeAssetType", "assetTypeId", id).get("result"));
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", asset).get("result"));
		assertEquals("Ok", admin.json("/assetTypeMaintenance/removeAssetType", "assetTypeId", id).get("result"));
		// The anonymous call must fail on the login before any removal happens.
		assertEquals(401, new Client().post("/assetTypeMaintenance/removeAssetType", "assetTypeId", "2").statusCode());
	}

	@Test
	public void assetGroupsTreeAndMembers() throws Exception {
		String root = id(admin.json("/assetGroupMaintenance/addAssetGroup", "assetGroupName", "Area A"), "assetGroup");
		String sub = id(admin.json("/assetGroupMaintenance/addAssetGroup", "assetGroupName", "Line 1", "assetGroupParentId", root), "assetGroup");
		admin.json("/assetGroupMaintenance/modifyAssetGroup", "assetGroupId", sub, "assetGroupName", "Line 2", "assetGroupParentId", root);
		JSONObject node = (JSONObject) ((JSONArray) admin.json("/assetGroupMaintenance/getAssetGroupTree").get("assetGroupTree")).get(0);
		// Element 0 of the tree is expected to be Area A, whose only child is the renamed subgroup
		// with an empty childs array; the id is spliced in unquoted because it is a JSON number.
		assertEquals("{\"typenode\":\"ASSETGROUP\",\"name\":\"Line 2\",\"id\":" + sub + ",\"childs\":[]}", ((JSONArray) node.get("childs")).get(0).toString());
		String a1 = addReadable("P1"), a2 = addReadable("P2"), a3 = addReadable("P3");
		admin.json("/assetGroupMaintenance/saveAssetToAssetGroup", "assetGroupId", sub, "assetId", a1);
		// The list is dash-separated with a trailing dash and repeats a1, which was saved on the
		// line before; the final list still shows P1 only once.
		admin.json("/assetGroupMaintenance/saveAssetListToAssetGroup", "assetGroupId", sub, "assetList", a1 + "-" + a2 + "-" + a3 + "-");
		admin.json("/assetGroupMaintenance/removeAssetFromAssetGroup", "assetGroupId", sub, "assetId", a2);
		JSONArray assets = (JSONArray) admin.json("/assetGroupMaintenance/getAssetListByAssetGroupId", "assetGroupId", sub).get("assetList");
		// After a2 is removed, the members are expected in the order P1, then P3.
		assertEquals("P1 P3", ((JSONObject) assets.get(0)).get("name") + " " + ((JSONObject) assets.get(1)).get("name"));
		// the subgroups go with their group
		assertEquals("Ok", admin.json("/assetGroupMaintenance/removeAssetGroup", "assetGroupId", root).get("result"));
		// An empty list shows that the subgroup went with its parent and that no other group is
		// left.
		assertEquals("[]", admin.json("/assetGroupMaintenance/getAssetGroupList").get("assetGroupList").toString());
		assertEquals(401, new Client().post("/assetGroupMaintenance/addAssetGroup", "assetGroupName", "Area B").statusCode());
	}

	@Test
	public void assetsReadableAndDataCollectors() throws Exception {
		// Builds a category, class and type chain so that the pump can be found by category later.
		String cat = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Rotating"), "assetCategory");
		String cls = id(admin.json("/assetClassMaintenance/addAssetClass", "assetClassName", "Pump", "assetClassCategoryId", cat), "assetClass");
		String type = id(admin.json("/assetTypeMaintenance/addAssetType", "assetTypeName", "Screw", "assetClassId", cls), "assetType");
		// addReadable forwards the extra pairs, here the type, location and tag.
		String pump = addReadable("Pump", "assetType", type, "location", "7", "tagId", "TAG1");
		// The motor's parent is the pump, making the motor one of the pump's components.
		String motor = addReadable("Motor", "parent", pump);
		// The data collector is added as DATAREADER with reader type 3, not through addReadable.
		String dc = id(admin.json("/assetMaintenance/addAsset", "assetItemType", "DATAREADER", "name", "DC", "assetDataReaderType", "3"), "asset");

		JSONObject got = (JSONObject) admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", pump).get("asset");
		// active was not sent and is expected as true; location comes back as 7.
		assertEquals("TAG1 7 true " + type, got.get("tagId") + " " + got.get("location") + " " + got.get("active") + " " + got.get("assetType"));
		// Asking for the pump as a DATAREADER yields no asset.
		assertNull(admin.json("/assetMaintenance/getAssetById", "assetItemType", "DATAREADER", "assetId", pump).get("asset"));
		JSONObject mod = admin.json("/assetMaintenance/modifyAsset", "assetItemType", "READABLE", "assetId", pump, "name", "Pump A",
				"assetType", type, "active", "false");
		assertEquals(false, ((JSONObject) mod.get("asset")).get("active"));
		mod = admin.json("/assetMaintenance/modifyAsset", "assetItemType", "DATAREADER", "assetId", dc, "name", "DC B", "assetDataReaderType", "3");
		// json-simple parses JSON integers to Long, hence 3L.
		assertEquals(3L, ((JSONObject) mod.get("asset")).get("assetDataReaderType"));
		// Only the pump has a type in the new category; the motor has no type.
		assertEquals(1, ((JSONArray) admin.json("/assetMaintenance/getAssetList", "idCategory", cat).get("assetList")).size());
		int all = ((JSONArray) admin.json("/assetMaintenance/getAssetList").get("assetList")).size();
		// The readable list is expected to leave out exactly one asset, the data collector.
		assertEquals(all - 1, ((JSONArray) admin.json("/assetMaintenance/getAssetReadableList").get("assetReadableList")).size());
		// an asset cannot go under one of its components; with a location it can, and the loop is still walked to its end
		assertEquals("error.cannotbeparent", modifyParent(pump, motor, "0"));
		// Its answer is not checked; the next line relies on the pump now having the motor as its
		// parent.
		modifyParent(pump, motor, "7");
		// With the pump under the motor, moving the motor under the pump is refused as well.
		assertEquals("error.cannotbeparent", modifyParent(motor, pump, "0"));

		// the components go with the readable asset
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", pump).get("result"));
		assertNull(admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", motor).get("asset"));
		// Removing the collector under the READABLE item type fails with error.default; under
		// DATAREADER it succeeds.
		assertEquals("error.default", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", dc).get("msgError"));
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "DATAREADER", "assetId", dc).get("result"));
	}

	@Test
	public void attributeValuesOfEachKind() throws Exception {
		// One new value per kind, in KINDS order: Int 5, Float 1.5 and so on up to Opc 9; each
		// modify also sends the same text as bearingRef.
		String[] vals = { "5", "1.5", "2.25", "true", "steel", "3", "6", "9" };
		String asset = addReadable("Fan"), cls = newClass();
		for (int i = 0; i < KINDS.length; i++) {
			String attr = id(admin.json("/assetClassMaintenance/add" + KINDS[i] + "Attr", "assetClassId", cls, "attrName", KINDS[i]), "assetClass" + KINDS[i] + "Attr");
			String key = "assetAttrValue" + KINDS[i], attrKey = "assetClass" + KINDS[i] + "Attr";
			// Each value starts at 0 and is then changed, so the check below proves the modify
			// took effect.
			String id = id(admin.json("/assetMaintenance/add" + KINDS[i] + "AttrValue", "assetItemType", "READABLE", "assetId", asset, attrKey, attr,
					"val", "0", "bearingRef", "0"), key);
			JSONObject mod = admin.json("/assetMaintenance/modify" + KINDS[i] + "AttrValue", key + "Id", id, "assetItemType", "READABLE",
					"assetId", asset, attrKey, attr, "val", vals[i], "bearingRef", vals[i]);
			// Compared as text so that 5, 1.5 and true can share one check whatever JSON type
			// comes back.
			assertEquals(vals[i], ((JSONObject) mod.get(key)).get("val").toString());
			if (i == 0) {
				// the kind and the asset's item type must match
				assertEquals("Ko", admin.json("/assetMaintenance/addTextAttrValue", "assetItemType", "READABLE", "assetId", asset,
						"assetClassTextAttr", attr, "val", "x").get("result"));
				// The Int value is addressed with the wrong item type and refused, then removed
				// with READABLE, which leaves seven values.
				assertEquals("Ko", admin.json("/assetMaintenance/removeIntAttrValue", key + "Id", id, "assetItemType", "DATAREADER", "assetId", asset).get("result"));
				assertEquals("Ok", admin.json("/assetMaintenance/removeIntAttrValue", key + "Id", id, "assetItemType", "READABLE", "assetId", asset).get("result"));
			}
		}
		JSONObject got = (JSONObject) admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", asset).get("asset");
		JSONArray values = (JSONArray) got.get("attrValues");
		// With Int removed, the values run Float, Double, Boolean, Text, so index 3 holds the Text
		// value steel; the test expects creation order.
		assertEquals("7 steel", values.size() + " " + ((JSONObject) values.get(3)).get("textVal"));
	}

	/**
	 * Returns msgError, which the tests compare with error.cannotbeparent; the asset's name is
	 * always sent as A.
	 */
	private static String modifyParent(String asset, String parent, String location) throws Exception {
		return (String) admin.json("/assetMaintenance/modifyAsset", "assetItemType", "READABLE", "assetId", asset, "name", "A", "parent", parent,
				"location", location).get("msgError");
	}

	/**
	 * Puts the READABLE item type and the name in front of any extra key-value pairs, e.g.
	 * addReadable("Motor", "parent", pump) posts six strings.
	 */
	private static String addReadable(String name, String... more) throws Exception {
		String[] params = new String[more.length + 4];
		System.arraycopy(new String[] { "assetItemType", "READABLE", "name", name }, 0, params, 0, 4);
		System.arraycopy(more, 0, params, 4, more.length);
		return id(admin.json("/assetMaintenance/addAsset", params), "asset");
	}

	private static String newClass() throws Exception {
		// Category 1 is not created here and must already exist.
		return id(admin.json("/assetClassMaintenance/addAssetClass", "assetClassName", "C", "assetClassCategoryId", "1"), "assetClass");
	}

	/**
	 * Uses the whole answer as the failure message, so a Ko shows its msgError; the id is read as
	 * text because json-simple gives numbers as Long.
	 */
	private static String id(JSONObject answer, String key) {
		assertEquals(answer.toString(), "Ok", answer.get("result"));
		return ((JSONObject) answer.get(key)).get("id").toString();
	}
}
