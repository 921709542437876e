package com.lordalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssetManagementTest extends WebTestSupport {

	private static Client admin;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		admin = login("admin");
	}

	@Test
	public void assetCategories() throws Exception {
		String id = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Pumps"), "assetCategory");
		admin.json("/assetCategoryMaintenance/modifyAssetCategory", "assetCategoryId", id, "assetCategoryName", "Fans");
		assertEquals("Fans", ((JSONObject) admin.json("/assetCategoryMaintenance/getAssetCategory", "id", id).get("assetCategory")).get("name"));
		JSONObject list = admin.json("/assetCategoryMaintenance/getAssetCategoryList");
		assertTrue(list.get("assetCategoryList").toString().contains("\"name\":\"Fans\""));
		assertTrue(list.get("assetClassList").toString().contains("\"name\":\"Data collector\""));
		assertEquals("Ok", admin.json("/assetCategoryMaintenance/removeAssetCategory", "assetCategoryId", id).get("result"));
		JSONObject gone = admin.json("/assetCategoryMaintenance/getAssetCategory", "id", id);
		assertEquals("Ko", gone.get("result"));
		assertEquals("error.generic.missingintparam", admin.json("/assetCategoryMaintenance/getAssetCategory").get("msgError"));
		// a category holding classes stays
		assertEquals("Ko", admin.json("/assetCategoryMaintenance/removeAssetCategory", "assetCategoryId", "1").get("result"));
	}

	@Test
	public void assetClassesServeCustomer2WithoutLogin() throws Exception {
		Client anonymous = new Client();
		JSONObject list = anonymous.json("/assetClassMaintenance/getAssetClassList");
		assertEquals(8, ((JSONArray) list.get("assetAttrTypes")).size());
		String cat = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Motors"), "assetCategory");
		String id = id(anonymous.json("/assetClassMaintenance/addAssetClass", "assetClassName", "Motor", "assetClassCode", "M",
				"assetClassCategoryId", cat), "assetClass");
		JSONObject modified = admin.json("/assetClassMaintenance/modifyAssetClass", "assetClassId", id, "assetClassName", "AC motor",
				"assetClassCode", "ACM", "assetClassCategoryId", cat);
		assertEquals("ACM", ((JSONObject) modified.get("assetClass")).get("code"));
		JSONArray byCategory = (JSONArray) admin.json("/assetClassMaintenance/getAssetClassListByCategoryId", "assetCategoryId", cat).get("assetClassList");
		assertEquals("AC motor", ((JSONObject) byCategory.get(0)).get("name"));
		assertEquals("Ok", admin.json("/assetClassMaintenance/removeAssetClass", "assetClassId", id).get("result"));
		assertEquals("Ko", admin.json("/assetClassMaintenance/removeAssetClass", "assetClassId", id).get("result"));
		assertEquals("classes.remove", admin.json("/assetClassMaintenance/removeAssetClass", "assetClassId", "2").get("msgError"));
		assertEquals("Ko", admin.post("/assetClassMaintenance/nothing").body());
	}

	@Test
	public void classAttributesOfEachKind() throws Exception {
		String[] kinds = { "Int", "Float", "Double", "Boolean", "Text", "Periodicity", "Bearing", "Opc" };
		String[] ids = new String[kinds.length];
		String cls = newClass();
		for (int i = 0; i < kinds.length; i++) {
			ids[i] = id(admin.json("/assetClassMaintenance/add" + kinds[i] + "Attr", "assetClassId", cls, "attrName", kinds[i],
					"mandatory", "1", "sortOrder", "" + i, "periodicityTypeId", "4"), "assetClass" + kinds[i] + "Attr");
			JSONObject modified = admin.json("/assetClassMaintenance/modify" + kinds[i] + "Attr", "assetClass" + kinds[i] + "AttrId", ids[i],
					"assetClassId", cls, "attrName", kinds[i] + "2", "mandatory", "0", "sortOrder", "" + i, "periodicityTypeId", "4");
			assertEquals(false, ((JSONObject) modified.get("assetClass" + kinds[i] + "Attr")).get("mandatory"));
		}
		JSONArray attrs = (JSONArray) admin.json("/assetClassMaintenance/getAttrListByAssetClassId", "assetClassId", cls).get("attrList");
		assertEquals(8, attrs.size());
		JSONObject periodicity = (JSONObject) attrs.get(5);
		assertEquals("PERIODICITY", periodicity.get("attrType"));
		assertEquals(4L, periodicity.get("periodicityTypeId"));
		// an attribute is reached only through its own kind
		assertEquals("Ko", admin.json("/assetClassMaintenance/removeTextAttr", "assetClassTextAttrId", ids[0]).get("result"));
		assertEquals("Ko", admin.json("/assetClassMaintenance/modifyIntAttr", "assetClassIntAttrId", ids[4], "assetClassId", cls).get("result"));
		assertEquals("Ko", admin.json("/assetClassMaintenance/addOpcDetAttr", "assetClassOpcAttrId", ids[0], "opcText", "x").get("result"));

		String det = id(admin.json("/assetClassMaintenance/addOpcDetAttr", "assetClassOpcAttrId", ids[7], "opcText", "ns=2;s=Speed"),
				"assetClassOpcAttrDet");
		admin.json("/assetClassMaintenance/modifyOpcDetAttr", "assetClassOpcAttrDetId", det, "assetClassOpcAttrId", ids[7], "opcText", "ns=2;s=Temp");
		JSONArray dets = (JSONArray) admin.json("/assetClassMaintenance/getOpcDetAttrList", "assetClassOpcAttrId", ids[7]).get("assetClassOpcAttrDetList");
		assertEquals("ns=2;s=Temp", ((JSONObject) dets.get(0)).get("opcText"));
		assertEquals("Ok", admin.json("/assetClassMaintenance/removeOpcDetAttr", "assetClassOpcAttrDetId", det).get("result"));
		for (int i = 0; i < kinds.length; i++) {
			assertEquals("Ok", admin.json("/assetClassMaintenance/remove" + kinds[i] + "Attr", "assetClass" + kinds[i] + "AttrId", ids[i]).get("result"));
		}
	}

	@Test
	public void assetTypes() throws Exception {
		String id = id(admin.json("/assetTypeMaintenance/addAssetType", "assetTypeName", "Centrifugal", "assetClassId", "2"), "assetType");
		admin.json("/assetTypeMaintenance/modifyAssetType", "assetTypeId", id, "assetTypeName", "Axial", "assetClassId", "2");
		JSONArray byClass = (JSONArray) admin.json("/assetTypeMaintenance/getAssetTypeListByClassId", "assetClassId", "2").get("assetTypeList");
		assertTrue(byClass.toString().contains("\"name\":\"Axial\""));
		assertTrue(admin.json("/assetTypeMaintenance/getAssetTypeList").get("assetTypeList").toString().contains("\"name\":\"Axial\""));
		// a type in use stays
		String asset = addReadable("Typed", "assetType", id);
		assertEquals("Ko", admin.json("/assetTypeMaintenance/removeAssetType", "assetTypeId", id).get("result"));
		removeReadable(asset);
		assertEquals("Ok", admin.json("/assetTypeMaintenance/removeAssetType", "assetTypeId", id).get("result"));
	}

	@Test
	public void assetGroupsTreeAndMembers() throws Exception {
		String root = id(admin.json("/assetGroupMaintenance/addAssetGroup", "assetGroupName", "Area A"), "assetGroup");
		String sub = id(admin.json("/assetGroupMaintenance/addAssetGroup", "assetGroupName", "Line 1", "assetGroupParentId", root), "assetGroup");
		admin.json("/assetGroupMaintenance/modifyAssetGroup", "assetGroupId", sub, "assetGroupName", "Line 2", "assetGroupParentId", root);
		JSONObject node = (JSONObject) ((JSONArray) admin.json("/assetGroupMaintenance/getAssetGroupTree").get("assetGroupTree")).get(0);
		assertEquals("{\"typenode\":\"ASSETGROUP\",\"name\":\"Line 2\",\"id\":" + sub + ",\"childs\":[]}",
				((JSONArray) node.get("childs")).get(0).toString());
		String a1 = addReadable("P1"), a2 = addReadable("P2"), a3 = addReadable("P3");
		admin.json("/assetGroupMaintenance/saveAssetToAssetGroup", "assetGroupId", sub, "assetId", a1);
		admin.json("/assetGroupMaintenance/saveAssetListToAssetGroup", "assetGroupId", sub, "assetList", a1 + "-" + a2 + "-" + a3 + "-");
		admin.json("/assetGroupMaintenance/removeAssetFromAssetGroup", "assetGroupId", sub, "assetId", a2);
		JSONArray assets = (JSONArray) admin.json("/assetGroupMaintenance/getAssetListByAssetGroupId", "assetGroupId", sub).get("assetList");
		assertEquals("P1 P3", ((JSONObject) assets.get(0)).get("name") + " " + ((JSONObject) assets.get(1)).get("name"));
		assertEquals("Ko", admin.json("/assetGroupMaintenance/saveAssetToAssetGroup", "assetGroupId", "999", "assetId", a1).get("result"));
		// the subgroups go with their group
		assertEquals("Ok", admin.json("/assetGroupMaintenance/removeAssetGroup", "assetGroupId", root).get("result"));
		assertEquals("[]", admin.json("/assetGroupMaintenance/getAssetGroupList").get("assetGroupList").toString());
	}

	@Test
	public void assetsReadableAndDataCollectors() throws Exception {
		String cat = id(admin.json("/assetCategoryMaintenance/addAssetCategory", "assetCategoryName", "Rotating"), "assetCategory");
		String cls = id(admin.json("/assetClassMaintenance/addAssetClass", "assetClassName", "Pump", "assetClassCategoryId", cat), "assetClass");
		String type = id(admin.json("/assetTypeMaintenance/addAssetType", "assetTypeName", "Screw", "assetClassId", cls), "assetType");
		String pump = addReadable("Pump 1", "assetType", type, "purchaseDate", "2020-01-31", "location", "7", "tagId", "TAG1");
		String motor = addReadable("Motor 1", "parent", pump);
		JSONObject dc = admin.json("/assetMaintenance/addAsset", "assetItemType", "DATAREADER", "name", "Collector", "assetDataReaderType", "3");
		String dcId = id(dc, "asset");
		assertEquals(3L, ((JSONObject) dc.get("asset")).get("assetDataReaderType"));

		JSONObject got = (JSONObject) admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", pump).get("asset");
		assertEquals("TAG1 7 true " + type, got.get("tagId") + " " + got.get("location") + " " + got.get("active") + " " + got.get("assetType"));
		assertTrue(((Number) got.get("createdBy")).intValue() > 0);
		assertNull(admin.json("/assetMaintenance/getAssetById", "assetItemType", "DATAREADER", "assetId", pump).get("asset"));
		JSONObject mod = admin.json("/assetMaintenance/modifyAsset", "assetItemType", "READABLE", "assetId", pump, "name", "Pump A",
				"assetType", type, "active", "false", "tagId", "TAG1");
		assertEquals(false, ((JSONObject) mod.get("asset")).get("active"));
		assertEquals("Collector B", ((JSONObject) admin.json("/assetMaintenance/modifyAsset", "assetItemType", "DATAREADER", "assetId", dcId,
				"name", "Collector B").get("asset")).get("name"));
		// an asset cannot go under one of its own components
		assertEquals("error.cannotbeparent", admin.json("/assetMaintenance/modifyAsset", "assetItemType", "READABLE", "assetId", pump,
				"name", "Pump A", "parent", motor).get("msgError"));

		JSONObject lists = admin.json("/assetMaintenance/getAssetList", "idCategory", cat);
		assertEquals(1, ((JSONArray) lists.get("assetList")).size());
		assertTrue(lists.containsKey("assetClassList") && lists.containsKey("assetCategoryList") && lists.containsKey("assetTypeList"));
		int all = ((JSONArray) admin.json("/assetMaintenance/getAssetList").get("assetList")).size();
		int readable = ((JSONArray) admin.json("/assetMaintenance/getAssetReadableList").get("assetReadableList")).size();
		assertEquals(all - 1, readable);

		// the components go with the readable asset
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", pump).get("result"));
		assertNull(admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", motor).get("asset"));
		assertEquals("error.default", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", dcId).get("msgError"));
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "DATAREADER", "assetId", dcId).get("result"));
		assertEquals("Ko", admin.json("/assetMaintenance/addAsset", "assetItemType", "readable", "name", "x").get("result"));
	}

	@Test
	public void attributeValuesOfEachKind() throws Exception {
		String[] kinds = { "Int", "Float", "Double", "Boolean", "Text", "Periodicity", "Bearing", "Opc" };
		String[] vals = { "5", "1.5", "2.25", "true", "steel", "3", "6", "9" };
		String asset = addReadable("Fan");
		String cls = newClass();
		for (int i = 0; i < kinds.length; i++) {
			String attr = id(admin.json("/assetClassMaintenance/add" + kinds[i] + "Attr", "assetClassId", cls, "attrName", "v" + kinds[i]),
					"assetClass" + kinds[i] + "Attr");
			String key = "assetAttrValue" + kinds[i];
			String id = id(admin.json("/assetMaintenance/add" + kinds[i] + "AttrValue", "assetItemType", "READABLE", "assetId", asset,
					"assetClass" + kinds[i] + "Attr", attr, "val", "0", "bearingRef", "0"), key);
			JSONObject mod = admin.json("/assetMaintenance/modify" + kinds[i] + "AttrValue", key + "Id", id, "assetItemType", "READABLE",
					"assetId", asset, "assetClass" + kinds[i] + "Attr", attr, "val", vals[i], "bearingRef", vals[i]);
			assertEquals(vals[i], ((JSONObject) mod.get(key)).get("val").toString());
			if (i == 0) {
				// the kind and the asset's item type must match
				assertEquals("Ko", admin.json("/assetMaintenance/addTextAttrValue", "assetItemType", "READABLE", "assetId", asset,
						"assetClassTextAttr", attr, "val", "x").get("result"));
				assertEquals("Ko", admin.json("/assetMaintenance/removeIntAttrValue", key + "Id", id, "assetItemType", "DATAREADER",
						"assetId", asset).get("result"));
				assertEquals("Ok", admin.json("/assetMaintenance/removeIntAttrValue", key + "Id", id, "assetItemType", "READABLE",
						"assetId", asset).get("result"));
			}
		}
		JSONObject got = (JSONObject) admin.json("/assetMaintenance/getAssetById", "assetItemType", "READABLE", "assetId", asset).get("asset");
		JSONArray values = (JSONArray) got.get("attrValues");
		assertEquals(7, values.size());
		assertEquals("steel", ((JSONObject) values.get(3)).get("textVal"));
	}

	private static String addReadable(String name, String... more) throws Exception {
		String[] params = new String[more.length + 4];
		params[0] = "assetItemType";
		params[1] = "READABLE";
		params[2] = "name";
		params[3] = name;
		System.arraycopy(more, 0, params, 4, more.length);
		return id(admin.json("/assetMaintenance/addAsset", params), "asset");
	}

	private static String newClass() throws Exception {
		return id(admin.json("/assetClassMaintenance/addAssetClass", "assetClassName", "C", "assetClassCategoryId", "1"), "assetClass");
	}

	private static void removeReadable(String id) throws Exception {
		assertEquals("Ok", admin.json("/assetMaintenance/removeAsset", "assetItemType", "READABLE", "assetId", id).get("result"));
	}

	private static String id(JSONObject answer, String key) {
		assertEquals(answer.toString(), "Ok", answer.get("result"));
		return ((JSONObject) answer.get(key)).get("id").toString();
	}
}
