/*
 * Returns, as JSON, the menu for the application chosen by the selection parameter. "SYSTEM" gets
 * admin entries filtered by the user's group and the license type, plus a fixed list of apps. Any
 * other value gets the fixed data menu. GET is handled the same as POST, and both set permissive
 * cross-origin headers before the login check.
 */
package com.lordalio.ui.servlets;

import com.lordalio.license.LicenseType;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.ui.data.WebConstants;
import com.lordalio.user.management.enums.GroupEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet returning the menu options of the selected application.
 */
@WebServlet(description = "AppsSelection Servlet", urlPatterns = { "/getAppsSelection" })
public class AppsSelectionServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(AppsSelectionServlet.class);
    private static final long serialVersionUID = 1L;
    private static final String CONTENT_TYPE = "application/json"; 

    // Allows any origin with credentials and the listed methods and headers, and also sets the
    // JSON content type.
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

		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		// The 401 is sent with an empty body.
		if (appUser == null){
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
    	try{
	        OutputStream out = response.getOutputStream();
	        
	        String selection = request.getParameter("selection");
	        
	        String data = returnData(selection, appUser);
	
	        // getBytes uses the platform default charset here.
	        out.write(data.getBytes(), 0, data.getBytes().length);
	        out.flush();
    	} catch (IOException ioe){
    		logger.warn("Cannot get output stream to write response: " + ioe.getMessage());
    		// The exception is logged and then rethrown, so the container still sees the failure.
    		throw ioe;
    	}
    }
    
    // type must be non-null because equals is called on it, so a request without a selection
    // parameter throws here.
    private String returnData(String type, AppUser appUser){
      	
    	JSONObject obj = new JSONObject();
		
      	List<WebConstants.MenuOption> opts = new ArrayList<WebConstants.MenuOption>();
      	if (type.equals("SYSTEM")){
      		
      		// Only the ADMINISTRATOR and ROOT group codes get options. A ROOT user gets customers,
      		// plants and users, but users only when the license type is known and is not
      		// appUAS4Standalone. An ADMINISTRATOR gets the same list without customers, and any
      		// other group gets an empty options list.
      		if (appUser.getGroup() != null 
      				&& (appUser.getGroup().getCode().equals(GroupEnum.ADMINISTRATOR.name()) 
      						|| appUser.getGroup().getCode().equals(GroupEnum.ROOT.name()))){
      			if (appUser.getGroup().getCode().equals(GroupEnum.ROOT.name())){
      				opts.add(WebConstants.customers);
      			}
      			opts.add(WebConstants.plants);
      			if (LaunchProcess.getApplicationLicenseType() != null 
      					&& !LaunchProcess.getApplicationLicenseType().equals(LicenseType.appUAS4Standalone))
      				opts.add(WebConstants.users);
      		}

    		// The apps list and showAlarms false are sent only for SYSTEM; the other branch omits
    		// apps and sets showAlarms true.
    		List<WebConstants.MenuOption> apps = new ArrayList<WebConstants.MenuOption>();
    		apps.add(WebConstants.general);
    		apps.add(WebConstants.system);
  			obj.put("apps", apps );
  			obj.put("showAlarms", Boolean.FALSE);
      	}else {
      		opts.add(WebConstants.dataa);
      		opts.add(WebConstants.devices);
      		opts.add(WebConstants.reports);
      		opts.add(WebConstants.assetmgmt);
      		opts.add(WebConstants.mastermgmt);
      		opts.add(WebConstants.refermgmt);
      		obj.put("showAlarms", Boolean.TRUE);
      	}
      	
      	// surveyOptions and options are present in both branches.
      	obj.put("surveyOptions", WebConstants.survey);
      	obj.put("options", opts);
      	
        return obj.toString();
    }
    
}
