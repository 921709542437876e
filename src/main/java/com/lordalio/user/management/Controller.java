/*
 * Holds one fixed ControllerEnum code, whose name keys a user's rights in getRightsJson.
 */
package com.lordalio.user.management;

import com.lordalio.user.management.enums.ControllerEnum;

public class Controller {

	private final ControllerEnum code;

	public Controller(ControllerEnum code) {
		this.code = code;
	}

	public ControllerEnum getCode() {
		return code;
	}
}
