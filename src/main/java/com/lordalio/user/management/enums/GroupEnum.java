/*
 * Three group constants: root, administrator and plain user.
 */
package com.lordalio.user.management.enums;

public enum GroupEnum {
	ROOT, ADMINISTRATOR, USER
}
