package com.lordalio.user.management;

/** A permission given to a group. */
public class GroupPermission {

	private final Permission permission;

	public GroupPermission(Permission permission) {
		this.permission = permission;
	}

	public Permission getPermission() {
		return permission;
	}
}
