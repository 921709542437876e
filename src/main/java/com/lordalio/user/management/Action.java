package com.lordalio.user.management;

import com.lordalio.user.management.enums.ActionEnum;

public class Action {

	private final int id;
	private final ActionEnum code;

	public Action(int id, ActionEnum code) {
		this.id = id;
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public ActionEnum getCode() {
		return code;
	}
}
