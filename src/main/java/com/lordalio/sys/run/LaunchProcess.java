package com.lordalio.sys.run;

import com.lordalio.license.LicenseManager;
import com.lordalio.license.LicenseType;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.auth.UserManager;
import com.lordalio.sys.data.DataManagerMaster;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.data.CustomerDataContainer;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Entry point of the system: its settings, its start and the managers it hands out.
 */
public class LaunchProcess {

	private static final Logger logger = Logger.getLogger(LaunchProcess.class);
	private static final ResourceBundle settings = ResourceBundle.getBundle("lordalio");

	private static final MemoryManager memoryMgr = new MemoryManager();
	private static final UserManager userManager = new UserManager();
	private static final LicenseManager licenseManager = new LicenseManager();
	private static DataManagerMaster dataManagerMaster;
	private static ExecutorService executor;

	/**
	 * A setting of lordalio.properties, or of the JVM property lordalio.KEY when that is set;
	 * a missing key throws MissingResourceException.
	 */
	public static String getProperty(String key) {
		String value = System.getProperty("lordalio." + key);
		return value != null ? value : settings.getString(key);
	}

	/** Starts the system on the first call and gives the executor of its background work. */
	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
			start();
		}
		return executor;
	}

	private static void start() {
		try {
			dataManagerMaster = new DataManagerMaster(getProperty("dataDir"));
			for (Customer customer : dataManagerMaster.getCustomerList()) {
				try {
					memoryMgr.loadCustomer(customer);
				} catch (Exception e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
			}
			memoryMgr.setLoaded(true);
			logger.info("System started");
		} catch (Exception e) {
			logger.error(StackTraceUtil.getStackTrace(e));
		}
	}

	/** Whether users get cloud licences instead of local-server ones (setting cloudVersion). */
	public static boolean isCloudVersion() {
		return Boolean.parseBoolean(getProperty("cloudVersion"));
	}

	public static MemoryManager getMemoryMgr() {
		return memoryMgr;
	}

	public static UserManager getUserManager() {
		return userManager;
	}

	public static DataManagerMaster getDataManagerMaster() {
		return dataManagerMaster;
	}

	public static LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public static LicenseType getApplicationLicenseType() {
		return licenseManager.getApplicationLicenseType();
	}

	public static CustomerDataManager getCustomerDataManagerBySysItem(AppUser appUser) {
		return memoryMgr.getCustomerById(appUser.getCustomerId()).getCustomerDataManager();
	}

	public static CustomerDataContainer getCustomerDataContainerBySysItem(AppUser appUser) {
		return getCustomerDataManagerBySysItem(appUser).getCustomerDataContainer();
	}
}
