/*
 * A language's display name; CustomerDataContainer keys it by language code.
 */
package com.lordalio.sysitems.customer;

public class Language {

	private final String name;

	public Language(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
