package com.lordalio.user.management;

import java.util.ArrayList;
import java.util.List;

/** A user-management group (its code is a GroupEnum name) with its permissions. */
public class Group {

	private final String code;
	private final String name;
	private final List<GroupPermission> permissions = new ArrayList<GroupPermission>();

	public Group(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<GroupPermission> getPermissions() {
		return permissions;
	}
}
