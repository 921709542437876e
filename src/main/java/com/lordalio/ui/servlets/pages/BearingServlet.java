/*
 * Serves the bearing list as JSON, and GET is handed to POST. Without an "appuser" session
 * attribute the reply is 401 with no body. Otherwise it uses the user's customer data manager for
 * the single supported path and returns the plain text "Ko" for any other path.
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

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(
		description = "Bearing Servlet",
		urlPatterns = {"/bearingMaintenance/*"}
)
public class BearingServlet extends HttpServlet {

	
	private static final long serialVersionUID = -7323408885274899806L;
		
	private static Logger logger = Logger.getLogger(BearingServlet.class);
	
	private final static String CONTENT_TYPE = "application/json";
	
    private void setHeaders(HttpServletResponse response){		
    	
		response.setContentType(CONTENT_TYPE );		
	}		
	
    public BearingServlet() {
		
    }  
    
    @Override    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	doPost(request,response);
    }
    
    @Override    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	setHeaders(response);
    	
    	// This check runs before the writer is obtained, so the 401 reply has an empty body.
    	if(request.getSession() == null || request.getSession().getAttribute("appuser")==null ) {

    		// Unauthorized
    		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);    		
    		return;
    	}
    	
    	AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");

		PrintWriter pw = response.getWriter();
		
		String pathInfo = request.getPathInfo();
		
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);

		String data = null;
		
		JSONObject obj = new JSONObject();	
		
		// equalsIgnoreCase also accepts "/GETBEARINGLIST". A null path info simply compares false,
		// so no exception is thrown.
		if ("/getBearingList".equalsIgnoreCase(pathInfo)) {
     
			obj.put("bearingList", dm.getBearingListJson());
			data = obj.toString();
			
    	} else {
    		 
    		// Any other path is logged, and data stays null, so the reply is "Ko".
    		logger.warn("Invalid path requested ("+pathInfo+")");
    	}
   		
		// data is non-null only when the bearing list was built.
		if(data==null) {
			
			pw.write("Ko");
		} else {
			
			pw.write(data);
		}
		pw.flush();
		return;
     }	
}
