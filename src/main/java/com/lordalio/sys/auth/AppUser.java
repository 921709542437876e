package com.lordalio.sys.auth;

import com.lordalio.user.management.Group;
import com.lordalio.user.management.GroupPermission;
import com.lordalio.user.management.enums.GroupEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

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
		return GroupEnum.valueOf(group.getCode());
	}

	public List<GroupPermission> getPermissions() {
		return group == null ? Collections.<GroupPermission>emptyList() : group.getPermissions();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
