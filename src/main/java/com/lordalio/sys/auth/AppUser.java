/*
 * Holds the user of one session: identity fixed at construction, then profile, group, session id
 * and saved workspaces filled in after login. doLogin builds it with the stored crypted password,
 * copies time zone, language and searches from the customer database user, lets loadUserWorkspaces
 * fill the workspace maps, sets the group and session id, and only then registers it as logged in.
 * The workspace maps are created per tree node kind on first request and handed out live, so
 * callers add to them in place.
 */
package com.lordalio.sys.auth;

import com.lordalio.sysitems.utils.Constants.TypeTreeNode;
import com.lordalio.user.management.Group;
import com.lordalio.user.management.GroupPermission;
import com.lordalio.user.management.enums.GroupEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user of a session: who logged in, for which customer, with which group.
 */
public class AppUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final String userName;
	private final int customerId;
	private String password;
	private String timeZone;
	private String language;
	private String searches;
	private Group group;
	private String sessionId;
	/**
	 * Keyed by node kind; the inner map for a kind exists only after getNode2Workspace has been
	 * asked for it.
	 */
	private final Map<TypeTreeNode, Map<Integer, List<Integer>>> node2Workspace = new EnumMap<TypeTreeNode, Map<Integer, List<Integer>>>(TypeTreeNode.class);

	public AppUser(int id, String userName, int customerId, String password) {
		this.id = id;
		this.userName = userName;
		this.customerId = customerId;
		this.password = password;
	}

	/** The user's id in the master database. */
	public int getId() {
		return id;
	}

	/** The user's id in the customer database, which keeps the master id. */
	public int getCustomerUserId() {
		// Same value as getId, since insertCustomerUser copies the master row's id into the
		// customer database's users row.
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public int getCustomerId() {
		return customerId;
	}

	/** The crypted password; empty while the user has none yet. */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSearches() {
		return searches;
	}

	public void setSearches(String searches) {
		this.searches = searches;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public GroupEnum getTypeUser() {
		// Unlike getPermissions this needs a group to be set, and a group code naming no GroupEnum
		// constant makes valueOf throw IllegalArgumentException.
		return GroupEnum.valueOf(group.getCode());
	}

	public List<GroupPermission> getPermissions() {
		// Empty with no group, so callers can iterate permissions even when no group matched the
		// user's group id at login.
		return group == null ? Collections.<GroupPermission>emptyList() : group.getPermissions();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** The ids of the user's saved workspaces by node id, for the nodes of the kind. */
	public synchronized Map<Integer, List<Integer>> getNode2Workspace(TypeTreeNode type) {
		// Synchronized so that concurrent first calls for a kind share one inner map instead of
		// each creating and returning its own.
		return node2Workspace.computeIfAbsent(type, t -> new HashMap<Integer, List<Integer>>());
	}

	public Map<Integer, List<Integer>> getPlant2Workspace() {
		// This and the shorthands below each read the map of one fixed node kind through
		// getNode2Workspace, sharing its on-demand creation.
		return getNode2Workspace(TypeTreeNode.PLANT);
	}

	public Map<Integer, List<Integer>> getLocation2Workspace() {
		return getNode2Workspace(TypeTreeNode.LOCATION);
	}

	public Map<Integer, List<Integer>> getAssetReadable2Workspace() {
		return getNode2Workspace(TypeTreeNode.ASSETREADABLE);
	}

	public Map<Integer, List<Integer>> getPointOfMeasure2Workspace() {
		return getNode2Workspace(TypeTreeNode.POINTOFMEASURE);
	}

	public Map<Integer, List<Integer>> getDynamicPointOfMeasure2Workspace() {
		return getNode2Workspace(TypeTreeNode.DYNPOINTOFMEASURE);
	}

	public Map<Integer, List<Integer>> getDynamicPointOfMeasureParameter2Workspace() {
		return getNode2Workspace(TypeTreeNode.PARAMDYNPOINTOFMEASURE);
	}

	public Map<Integer, List<Integer>> getStaticPointOfMeasure2Workspace() {
		return getNode2Workspace(TypeTreeNode.STATICPOINTOFMEASURE);
	}
}
