package com.lordalio.user.management;

/** An action on a controller. */
public class Permission {

	private final int id;
	private final Controller controller;
	private final Action action;

	public Permission(int id, Controller controller, Action action) {
		this.id = id;
		this.controller = controller;
		this.action = action;
	}

	public int getId() {
		return id;
	}

	public Controller getController() {
		return controller;
	}

	public Action getAction() {
		return action;
	}
}
