/*
 * Pairs a Controller with an Action; loadGroups builds one per permission row, and getRightsJson
 * reads both codes back.
 */
package com.lordalio.user.management;

/** An action on a controller. */
public class Permission {

	private final Controller controller;
	private final Action action;

	public Permission(Controller controller, Action action) {
		this.controller = controller;
		this.action = action;
	}

	public Controller getController() {
		return controller;
	}

	public Action getAction() {
		return action;
	}
}
