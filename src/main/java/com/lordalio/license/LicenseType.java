/*
 * Licence kinds; insertUser stores the chosen one by name in the users table's license_type
 * column.
 */
package com.lordalio.license;

public enum LicenseType {
	appUAS4Standalone, appUAS4LocalServerUser, appUAS4CloudUser
}
