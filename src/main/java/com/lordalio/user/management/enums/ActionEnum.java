/*
 * Four action constants; the rights answer lists them in this order.
 */
package com.lordalio.user.management.enums;

public enum ActionEnum {
	VIEW, ADD, MODIFY, REMOVE
}
