/*
 * Serves the plant list as JSON under /plantMaintenance/. GET and POST both reach doPost. It
 * requires an "appuser" session attribute and gets that user's CustomerDataManager. For
 * "/getPlantList" it returns an object whose "plantList" comes from the plant manager, and any
 * other path gets the bare text "Ko". A private helper maps the message from a plant removal into
 * result and msgError keys on a given JSONObject.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(description = "Plant Servlet", urlPatterns = { "/plantMaintenance/*" })
public class PlantServlet extends HttpServlet {

	private static final long serialVersionUID = 528168522715295497L;
	
	private static Logger logger = Logger.getLogger(PlantServlet.class);

	private static final String CONTENT_TYPE = "application/json";

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	// GET is handled exactly like POST.
  	doPost(request, response);
  }
  
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		// The writer is taken before the session check; on the 401 path nothing is written to it.
		PrintWriter pw = response.getWriter();
		CustomerDataManager dm = null;
		String pathInfo = request.getPathInfo();
		// When there is no "appuser" session attribute, the call ends with 401 and an empty body.
		if (appUser != null) {
			dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		} else {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		String data = null;
		JSONObject obj = new JSONObject();
		// Only one path is handled; a null path info becomes "null" and, like any other unmatched
		// path, leaves data null.
		switch (String.valueOf(pathInfo)) {
		case "/getPlantList":
			obj.put("plantList", dm.getPlantManager().listAllJson());
	    	data = obj.toString();
			break;
 		}
		
		if (data == null) {
			pw.write("Ko");
			
		} else {
			pw.write(data);
		}
		pw.flush();
  }
	
	/*------------------------------------------------------------------------
	 * removePlant
	 * ------------------------------------------------------------------------ */
	private void removePlant(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) throws NamingException, SQLException {
		int plantId = UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
		// remove answers with a message string rather than a boolean; exactly "Ok" counts as
		// success.
		String ret = dm.getPlantManager().remove(plantId);
		// Example: ret "Ok" gives result Ok alone; any other text gives result Ko with that same
		// text passed on as msgError.
		if (ret.equals("Ok")) {
			obj.put("result", "Ok");
		} else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}
	}

}
