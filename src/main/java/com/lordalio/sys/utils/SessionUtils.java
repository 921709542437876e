/*
 * Builds a per-request key from the HTTP session id, a hyphen and the request's "tabts" parameter.
 */
package com.lordalio.sys.utils;

import javax.servlet.http.HttpServletRequest;

public class SessionUtils {

	public static String getSessionTabId(HttpServletRequest request) {
		String tabts = "";
		try {
			tabts = "-" + request.getParameter("tabts");
		} catch (Exception e) {
			System.err.println("Tabts parameter not found");
			e.printStackTrace();
		}
		return request.getSession().getId() + tabts;
	}
}
