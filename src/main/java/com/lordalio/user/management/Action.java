/*
 * Holds one fixed ActionEnum code naming the action a permission allows.
 */
package com.lordalio.user.management;

import com.lordalio.user.management.enums.ActionEnum;

public class Action {

	private final ActionEnum code;

	public Action(ActionEnum code) {
		this.code = code;
	}

	public ActionEnum getCode() {
		return code;
	}
}
