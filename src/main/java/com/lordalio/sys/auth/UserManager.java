package com.lordalio.sys.auth;

import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.User;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.sql.SQLException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Logs users in against the master database.
 */
public class UserManager {

	private static final Logger logger = Logger.getLogger(UserManager.class);

	/**
	 * The user when the password matches the stored one (a user with no password yet logs in with
	 * an empty one), else null. The user is kept as logged in with the session's id.
	 */
	public AppUser doLogin(String userName, String password, String sessionTabId, String remoteAddress,
			HttpSession session, String remoteHost) throws SQLException {
		JSONObject row = LaunchProcess.getDataManagerMaster().getUserByUserName(userName);
		if (row == null) {
			return null;
		}
		String stored = (String) row.get("password");
		boolean matches = (stored == null || stored.isEmpty()) ? password.isEmpty() : stored.equals(Crypt.encrypt(password));
		Customer customer = LaunchProcess.getMemoryMgr().getCustomerById(((Number) row.get("customerId")).intValue());
		if (!matches || customer == null) {
			return null;
		}
		CustomerDataManager cdm = customer.getCustomerDataManager();
		AppUser appUser = new AppUser(((Number) row.get("id")).intValue(), userName, customer.getCustomerId(), stored);
		User user = cdm.getUserById(appUser.getCustomerUserId());
		appUser.setTimeZone(user.getTimeZone());
		appUser.setLanguage(user.getLanguage());
		appUser.setSearches(user.getSearches());
		cdm.loadUserWorkspaces(appUser);
		appUser.setGroup(cdm.getCustomerDataContainer().getUserManagementGroupMap().get(user.getGroupId()));
		appUser.setSessionId(session.getId());
		LaunchProcess.getMemoryMgr().putLoggedUser(appUser);
		logger.info("Login of " + userName + " from " + remoteAddress + " (" + sessionTabId + ")");
		return appUser;
	}
}
