package com.lordalio.user.management;

import java.util.ArrayList;
import java.util.List;

/** A user-management group (its code is a GroupEnum name) with its permissions. */
public class Group {

	private final int id;
	private final String code;
	private final String name;
	private final List<GroupPermission> permissions = new ArrayList<GroupPermission>();

	public Group(int id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	public int getId() {
		return id;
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
