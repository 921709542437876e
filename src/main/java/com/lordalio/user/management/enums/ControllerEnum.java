package com.lordalio.user.management.enums;

/** The parts of the application that rights are given on. */
public enum ControllerEnum {
	DATAA, DEVICES, REPORTS, ASSETS, BASIC, REFERENCE, SURVEYS, ALARMS, SYSTEM
}
