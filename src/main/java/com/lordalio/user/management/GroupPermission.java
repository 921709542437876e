package com.lordalio.user.management;

/** A permission given to a group. */
public class GroupPermission {

	private final int id;
	private final Permission permission;

	public GroupPermission(int id, Permission permission) {
		this.id = id;
		this.permission = permission;
	}

	public int getId() {
		return id;
	}

	public Permission getPermission() {
		return permission;
	}
}
