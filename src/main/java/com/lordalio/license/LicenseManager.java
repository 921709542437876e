package com.lordalio.license;

/**
 * Licences of the application and its users. No licence key exists in this project, so no
 * application licence is installed.
 */
public class LicenseManager {

	private LicenseType applicationLicenseType;

	/** The type of the installed application licence, or null when none is installed. */
	public LicenseType getApplicationLicenseType() {
		return applicationLicenseType;
	}
}
