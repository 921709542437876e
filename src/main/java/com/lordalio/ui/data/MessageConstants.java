/*
 * Adds two message keys for license errors to the constants inherited from Constants.
 */
package com.lordalio.ui.data;

import com.lordalio.sysitems.utils.Constants;

public class MessageConstants extends Constants {

	public static final String ERROR_ADD_LICENSE = "error.license.add";
	public static final String ERROR_EXISTING_LICENSE = "error.license.exist";

	
}
