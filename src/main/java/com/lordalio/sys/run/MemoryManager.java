package com.lordalio.sys.run;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sysitems.customer.Customer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.simple.JSONArray;

/**
 * What the running system keeps in memory: the loaded customers by id and the logged users by
 * user name.
 */
public class MemoryManager {

	private final Map<Integer, Customer> id2CustomerMap = new ConcurrentSkipListMap<Integer, Customer>();
	private final Map<String, AppUser> loggedUsers = new ConcurrentHashMap<String, AppUser>();
	private volatile boolean loaded;

	/** Opens the customer's data manager and keeps the customer. */
	public void loadCustomer(Customer customer) {
		customer.getCustomerDataManager();
		id2CustomerMap.put(customer.getCustomerId(), customer);
	}

	/** Forgets the customer and closes its database. */
	public void unloadCustomer(int customerId) {
		Customer customer = id2CustomerMap.remove(customerId);
		if (customer != null) {
			customer.getCustomerDataManager().getCustomerDBManager().close();
		}
	}

	public Customer getCustomerById(int customerId) {
		return id2CustomerMap.get(customerId);
	}

	public Map<Integer, Customer> getId2CustomerMap() {
		return id2CustomerMap;
	}

	/** The loaded customers as JSON, by id. */
	@SuppressWarnings("unchecked")
	public JSONArray getCustomersList() {
		JSONArray list = new JSONArray();
		for (Customer customer : id2CustomerMap.values()) {
			list.add(customer.toJson());
		}
		return list;
	}

	/** True once the start has loaded every enabled customer. */
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/** Keeps the user as the last one logged under its user name. */
	public void putLoggedUser(AppUser appUser) {
		loggedUsers.put(appUser.getUserName(), appUser);
	}

	public AppUser getLoggedUserByUserName(String userName) {
		return loggedUsers.get(userName);
	}
}
