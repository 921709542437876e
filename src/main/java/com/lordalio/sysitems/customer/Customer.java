/*
 * Wraps a customer's master-database row as JSON and reads its id, company name and database
 * settings from it; numbers go through Number, so any numeric JSON type works.
 */
package com.lordalio.sysitems.customer;

import com.lordalio.sysitems.customer.data.CustomerDataManager;

import org.json.simple.JSONObject;

/**
 * A customer of the master database. Its data manager, over the customer's own database, is
 * opened on first use.
 */
public class Customer {

	private final JSONObject data;
	private CustomerDataManager customerDataManager;

	public Customer(JSONObject data) {
		this.data = data;
	}

	public int getCustomerId() {
		return ((Number) data.get("id")).intValue();
	}

	public String getCompanyName() {
		return (String) data.get("companyName");
	}

	public int getDbServer() {
		return ((Number) data.get("dbServer")).intValue();
	}

	public String getDbUrl() {
		return (String) data.get("dbUrl");
	}

	public int getDbMaxConnections() {
		return ((Number) data.get("dbMaxConnections")).intValue();
	}

	public JSONObject toJson() {
		return data;
	}

	/**
	 * Synchronized so that concurrent first calls build one data manager, and so open the
	 * customer's database once.
	 */
	public synchronized CustomerDataManager getCustomerDataManager() {
		if (customerDataManager == null) {
			customerDataManager = new CustomerDataManager(this);
		}
		return customerDataManager;
	}
}
