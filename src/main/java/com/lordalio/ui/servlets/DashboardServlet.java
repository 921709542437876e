/*
 * Builds the dashboard layout JSON for a logged-in user by string concatenation, picking one of
 * three fixed workspace layouts by the selection parameter. "DATAA" also adds the customer's
 * location tree, the user's saved searches and the user's rights. Any value starting with "DEVICE"
 * gets a two-column layout, and everything else gets a single column. GET is handled as POST.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.user.management.UserManagementManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Servlet returning the dashboard layout of the selected application.
 */
@WebServlet(description = "Dashboard Servlet", urlPatterns = { "/getDashboard" })
public class DashboardServlet extends HttpServlet {
	
    private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DashboardServlet.class);
    private static final String CONTENT_TYPE = "application/json"; 

    private void setHeaders(HttpServletResponse response){
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS, POST, PUT");
        response.setHeader("Access-Control-Allow-Headers", "Origin, Accept, X-Requested-With, " +
                "Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
        response.setContentType(CONTENT_TYPE);
    }
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
    }
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	setHeaders(response);

    	// The session is checked for null before the user is read; otherwise the reply is a 401
    	// with an empty body.
    	if (request.getSession() == null || request.getSession().getAttribute("appuser") == null) {
    		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    		return;
    	}
    	
	    try {
	    	
	        OutputStream out = response.getOutputStream();
	        String selection = request.getParameter("selection");
	        
	        // selection must be non-null, since returnData calls equals on it.
	        String data = returnData(selection, (AppUser) request.getSession().getAttribute("appuser"));
	        out.write(data.getBytes(), 0, data.getBytes().length);
	        out.flush();
	        
	    }catch (IOException e){
	    	logger.warn("Cannot write response back to client: " + e.getMessage());
	    }
    }
    
    private String returnData(String type, AppUser appUser) {
    	
    	// Returns plain text KO rather than JSON for a null user; doPost has already answered 401
    	// in that case.
    	if (appUser == null) return "KO";
    	
    	CustomerDataManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
    	
    	String customerName = cdm.getCustomer().getCompanyName();
      	String data = "";
      	
      	if (type.equals("DATAA")){

      		String plantHierarchy = cdm.getLocationTreeJSON().toString(); 
          	  
      		// Each branch opens the top-level object and the workspace array but leaves the object
      		// unclosed; the closing brace is appended once at the end.
      		data = "{\"workspace\":[{\"id\":4,\"name\":\"workspace\",\"layoutJson\":"
              		+"{\"icon\":\"gauge\",\"configOptions\":true,\"layoutColumns\":1,"
              		+"\"layout\":[{\"i\": \"a\", \"x\": 0, \"y\": 0, \"w\": 1, \"h\": 1}]"  
              		+" } }]"; 
      		
      		// Ends with a comma because searches follows. Only the customer name is escaped; the
      		// hierarchy and searches are inserted as raw JSON text.
      		data += ",\"navigationTree\":{\"id\": 1, \"name\": \"" + JSONValue.escape(customerName) + "\",\"hierachy\": " + plantHierarchy + "},";
      		
      		// Null or empty saved searches become "[]" so that the result stays valid JSON.
      		String searches = appUser.getSearches() != null && !appUser.getSearches().isEmpty() ? appUser.getSearches() : "[]";
      		data += "\"searches\": " + searches;
      		
      		// A new manager is created per request just to produce the rights JSON.
      		UserManagementManager umm = new UserManagementManager();
      		
      		String rights = umm.getRightsJson(appUser).toString();
      		
      		data += ",\"rights\": " + rights;
      		data += ",\"utilities\": true";

      	}else if (type.startsWith("DEVICE")){
      		// Two panels sit side by side in a two-column layout: a at x 0 and b at x 1, each one
      		// column wide and two rows high.
      		data = "{\"workspace\":[{\"id\":33,\"name\":\"workspace\",\"layoutJson\":"
          		+"{\"icon\":\"gauge\",\"configOptions\":false,\"layoutColumns\":2,"
          		+"\"layout\":[{\"i\": \"a\", \"x\": 0, \"y\": 0, \"w\": 1, \"h\": 2},"
          		+"{\"i\": \"b\", \"x\": 1, \"y\": 0, \"w\": 1, \"h\": 2}]"  
          		+" } }]";
      		data += ",\"utilities\": false";

      	}else{
      		data = "{\"workspace\":[{\"id\":8,\"name\":\"workspace\",\"layoutJson\":"
              		+"{\"icon\":\"gauge\",\"configOptions\":false,\"layoutColumns\":1,"
              		+"\"layout\":[{\"i\": \"a\", \"x\": 0, \"y\": 0, \"w\": 1, \"h\": 1}]"  
              		+" } }]";
      		data += ",\"utilities\": false";
      	}
      	
      	// Closes the top-level object; the trailing spaces are sent as part of the response body.
      	data += "}   ";
      	
        return data;
    }
    
}
