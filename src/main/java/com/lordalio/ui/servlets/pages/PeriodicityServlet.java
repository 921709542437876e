/*
 * Serves JSON for listing, adding, changing and removing periodicity types, picked by the path
 * after /periodicityMaintenance/. GET and POST share doPost, which requires an "appuser" session
 * attribute, gets that user's CustomerDataManager and switches on the path info. Each case fills
 * one JSONObject. The list case adds the periodicity types and the techniques. The write cases add
 * "result" as "Ok" or "Ko", plus the saved item or "msgError". No separate data string is kept: an
 * empty object at the end means no case matched.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(description = "Periodicity Servlet", urlPatterns = { "/periodicityMaintenance/*" })
public class PeriodicityServlet extends HttpServlet {

	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(PeriodicityServlet.class);
	
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	// GET is handled exactly like POST, so add, modify and remove also answer on GET.
  	doPost(request, response);
  }
  
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		// getSession() creates a session if there is none. Without an "appuser" the reply is 401
		// with an empty body.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		if (appUser == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String pathInfo = request.getPathInfo();
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		
		JSONObject obj = new JSONObject();
		// A null path info becomes the string "null", matches no case and leaves obj empty.
		switch (String.valueOf(pathInfo)) {
		case "/getPeriodicityList":
			obj.put("periodicityList", dm.getPeriodicityTypesJson());
			obj.put("techniques", dm.getTechniquesJson());
	    	break;		

		case "/addPeriodicity":
		  	try {
				String periodicityTypeName = request.getParameter("periodicityName");
				// A failure converting the technique parameter is caught below and answered as Ko
				// before any insert is tried.
				int technique = UtilsServlet.getIntegerValueOf(request.getParameter("periodicityTechnique"));
				
				JSONObject periodicityType = dm.insertPeriodicityType(periodicityTypeName,technique);
				// A null from insertPeriodicityType is answered the same way as an exception: Ko
				// with "error.default".
				if (periodicityType == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("periodicityType", periodicityType);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			break;			

		case "/modifyPeriodicity":
		  	try {
		    	int id = UtilsServlet.getIntegerValueOf( request.getParameter("periodicityTypeId") );
				String periodicityTypeName = request.getParameter("periodicityName");
				int technique = UtilsServlet.getIntegerValueOf(request.getParameter("periodicityTechnique"));
				
				// The id and the new name and technique go to the update together. A null result
				// means nothing could be returned and is answered as Ko.
				JSONObject periodicityType = dm.updatePeriodicityType(id,periodicityTypeName,technique);
				if (periodicityType == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("periodicityType", periodicityType);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
	    	break;			

		case "/removePeriodicity":
	      	try {
		    	int id = UtilsServlet.getIntegerValueOf( request.getParameter("periodicityTypeId") );
				// removePeriodicityType answers with a boolean; false gives Ko with the default
				// error key.
				if (dm.removePeriodicityType(id)) {
					obj.put("result", "Ok");
				} else {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
	    	break;
 		}
		
		PrintWriter pw = response.getWriter();
		// JSONObject here is a map, and every case puts at least one key, even on its failure
		// path, so isEmpty is true only when no case ran. Example: a path such as /unknown gives
		// the body "Ko" with the JSON content type and the default status.
		if (obj.isEmpty()) {
			pw.write("Ko");
		} else {
			pw.write(obj.toString());
		}
		pw.flush();
  }

}
