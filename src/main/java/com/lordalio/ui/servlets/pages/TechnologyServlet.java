/*
 * Serves technology maintenance under /technologyMaintenance/ for GET and POST alike. A request
 * without an appuser session attribute gets status 401 and an empty body. Otherwise
 * getTechnologyList returns the technique list as technologyList together with the asset
 * manufacturers. The add, modify and remove paths set no data, so they and any unknown path answer
 * Ko.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

@WebServlet(description="Technology Servlet",
urlPatterns = { "/technologyMaintenance/*" })
public class TechnologyServlet extends HttpServlet
{
	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
    }
	
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
    	doPost(request, response);
    }
	
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
	setHeaders(response);
	AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
	if (appUser == null) {
		// Unlike the other maintenance servlets, an anonymous caller gets a 401 status with no
		// body rather than the text Ko.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return;
	}
	  
    String pathInfo = request.getPathInfo();
	CustomerDataManager dm=LaunchProcess.getCustomerDataManagerBySysItem(appUser);
    String data = null;
	
    // A null path becomes the text "null" and falls through to the Ko reply.
    switch (String.valueOf(pathInfo)) {
		
    case "/getTechnologyList": //Technology list
    	// obj is scoped to the whole switch block, so declaring another variable named obj in a
    	// later case would not compile.
    	JSONObject obj = new JSONObject();
       	obj.put("technologyList", dm.getTechniquesJson());
       	obj.put("manufacturers", dm.getAssetManufacturersJson());
    	data = obj.toString();
    	break;
		
    case "/addTechnology":
    	break;

    case "/modifyTechnology":
    	break;

    case "/removeTechnology":
    	break;
	}
    
    PrintWriter pw = response.getWriter();
	if (data == null) {
		pw.write("Ko");
	} else {		
		pw.write(data);
	}
	pw.flush();
  }
}
