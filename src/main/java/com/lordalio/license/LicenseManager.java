package com.lordalio.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Licences of the application and its users. No licence key exists in this project, so no
 * application licence is installed and no user licence can be validated.
 */
public class LicenseManager {

	private LicenseType applicationLicenseType;

	/** The type of the installed application licence, or null when none is installed. */
	public LicenseType getApplicationLicenseType() {
		return applicationLicenseType;
	}

	/**
	 * Whether a user licence is valid. Validating one needs the licence key, which this project
	 * does not hold, so every user licence is refused.
	 */
	public boolean validateUserLicense(long licenseSerialNo, int hardwareCode, long licenseActivationCode) {
		return false;
	}

	/** A number derived from this machine: its host name and the hardware addresses of its network interfaces. */
	public int getGeneratedHardwareCode() {
		Set<String> machine = new TreeSet<String>();
		try {
			machine.add(InetAddress.getLocalHost().getHostName());
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				if (address != null) {
					machine.add(Arrays.toString(address));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return machine.toString().hashCode() & Integer.MAX_VALUE;
	}
}
