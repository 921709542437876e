/*
 * Builds a customer database's groups with their permissions, and turns a user's permissions into
 * JSON rights. loadGroups must load the groups before the permission rows, since each row is
 * attached to a group already in the map. getRightsJson gathers each permission's action name
 * under its controller name.
 */
package com.lordalio.user.management;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.user.management.enums.ActionEnum;
import com.lordalio.user.management.enums.ControllerEnum;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Groups and rights of the user management.
 */
public class UserManagementManager {

	/** The groups of a customer database, by id, each with its permissions. */
	public Map<Integer, Group> loadGroups(CustomerDBManager db) throws SQLException {
		// LinkedHashMap keeps the groups in the query's ascending id order.
		Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
		for (Object o : db.queryList("SELECT id, code, name FROM user_groups ORDER BY id")) {
			JSONObject row = (JSONObject) o;
			int id = ((Number) row.get("id")).intValue();
			groups.put(id, new Group((String) row.get("code"), (String) row.get("name")));
		}
		for (Object o : db.queryList("SELECT gp.group_id, c.code AS controller_code, a.code AS action_code FROM group_permissions gp"
				+ " JOIN permissions p ON p.id = gp.permission_id JOIN controllers c ON c.id = p.controller_id"
				+ " JOIN actions a ON a.id = p.action_id ORDER BY gp.id")) {
			JSONObject row = (JSONObject) o;
			// valueOf throws IllegalArgumentException for a code with no matching enum constant.
			Controller controller = new Controller(ControllerEnum.valueOf((String) row.get("controllerCode")));
			Action action = new Action(ActionEnum.valueOf((String) row.get("actionCode")));
			// A permission row whose group id is not in the map fails here with a
			// NullPointerException.
			groups.get(((Number) row.get("groupId")).intValue()).getPermissions().add(new GroupPermission(new Permission(controller, action)));
		}
		return groups;
	}

	/** The user's rights: each controller code with the codes of its allowed actions. */
	@SuppressWarnings("unchecked")
	public JSONObject getRightsJson(AppUser appUser) {
		JSONObject obj = new JSONObject();
		for (GroupPermission gp : appUser.getPermissions()) {
			String controllerCode = gp.getPermission().getController().getCode().name();
			// Controller C with actions A1 then A2 gives {C: [A1, A2]}; the first permission finds
			// no list and creates it.
			JSONArray list = (JSONArray) obj.get(controllerCode);
			if (list == null) {
				list = new JSONArray();
				obj.put(controllerCode, list);
			}
			// A repeated permission adds its action name again, and the order follows
			// appUser.getPermissions().
			list.add(gp.getPermission().getAction().getCode().name());
		}
		return obj;
	}
}
