package com.lordalio.user.management;

import com.lordalio.user.management.enums.ControllerEnum;

public class Controller {

	private final int id;
	private final ControllerEnum code;

	public Controller(int id, ControllerEnum code) {
		this.id = id;
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public ControllerEnum getCode() {
		return code;
	}
}
