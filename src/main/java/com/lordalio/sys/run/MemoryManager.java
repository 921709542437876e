package com.lordalio.sys.run;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sysitems.customer.Customer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * What the running system keeps in memory: the loaded customers by id and the logged users by
 * user name.
 */
public class MemoryManager {

	private final Map<Integer, Customer> id2CustomerMap = new ConcurrentSkipListMap<Integer, Customer>();
	private final Map<String, AppUser> loggedUsers = new ConcurrentHashMap<String, AppUser>();

	/** Opens the customer's data manager and keeps the customer. */
	public void loadCustomer(Customer customer) {
		customer.getCustomerDataManager();
		id2CustomerMap.put(customer.getCustomerId(), customer);
	}

	public Customer getCustomerById(int customerId) {
		return id2CustomerMap.get(customerId);
	}

	/** Keeps the user as the last one logged under its user name. */
	public void putLoggedUser(AppUser appUser) {
		loggedUsers.put(appUser.getUserName(), appUser);
	}

	public AppUser getLoggedUserByUserName(String userName) {
		return loggedUsers.get(userName);
	}
}
