/*
 * Answers one JSON call, /typeDetectionMaintenance/getTypeDetectionList, with the type detection
 * list from the data manager chosen by the session user. Any other path gets the bare text Ko, and
 * GET runs the same code as POST.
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

/**
 * Servlet implementation class TypeDetectionServlet
 */
@WebServlet(
        description = "Type Detection Servlet", 
        urlPatterns = { "/typeDetectionMaintenance/*" }
)
public class TypeDetectionServlet extends HttpServlet {
    private static final long serialVersionUID = 6924054698564564287L;
 
    
    private static final String CONTENT_TYPE = "application/json";
    
    private void setHeaders(HttpServletResponse response){
           response.setContentType(CONTENT_TYPE);
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            doPost(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        setHeaders(response);
        
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

        
        // The writer is taken before the path is checked, but nothing is written until the end,
        // where one of the two bodies is sent.
        PrintWriter pw = response.getWriter();
        
        String pathInfo = request.getPathInfo();
        
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        String data = null;
        // A null path becomes the text null and, like any other unmatched path, leaves data null.
        switch(String.valueOf(pathInfo)){
        	case "/getTypeDetectionList":
	        	JSONObject obj = new JSONObject();
	        	
	        	// The reply has the form {"typeDetectionList": ...} and holds whatever
	        	// getTypeDetectionsJson returns for this user's manager.
	        	obj.put("typeDetectionList", dm.getTypeDetectionsJson());	         
	            data = obj.toString();
            
                break;
      
        }
        
        if(data == null){
        	pw.write("Ko");
        } else {
        	pw.write(data);
        }
        pw.flush();
    }

}
