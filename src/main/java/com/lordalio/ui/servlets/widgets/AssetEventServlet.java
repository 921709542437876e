/*
 * Handles asset event requests under /assetevent/, with GET delegated to POST. The only path it
 * acts on is /addevent. That path parses assetId, date and text, asks the session user's data
 * manager to insert the event, and answers with JSON holding "Ok" plus the new event, or "Ko".
 * With no user in session, no data manager, or any other path, data stays null and the plain text
 * "Ko" is written instead.
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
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

/**
 * Servlet implementation class AssetEventServlet
 */
@WebServlet(description = "Asset event Servlet", urlPatterns = { "/assetevent/*" })
public class AssetEventServlet extends HttpServlet {
	private static final long serialVersionUID = 7221691542195454618L;
    private static final String CONTENT_TYPE = "application/json";
    private static Logger logger = Logger.getLogger(AssetEventServlet.class);
	
	/** Sets the response content type */
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

    /**
     * @see HttpServlet#HttpServlet()
     */
    public AssetEventServlet() {
        super();
    }

	/**
	 * Delegates to doPost.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Handles the asset event endpoints.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        CustomerDataManager dm = null;
        String data = null;
        JSONObject obj = new JSONObject();
        // The writer is taken before any branch, so every outcome, including the plain Ko, goes
        // through it.
        PrintWriter pw = response.getWriter(); 
        
        if(appUser != null)
        	dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        
        if(dm != null) {
	        String pathInfo = request.getPathInfo();
	        
	        switch(String.valueOf(pathInfo)) {
	        case("/addevent"):
	        	try {
		        	String assetIdStr = request.getParameter("assetId");
		        	// A missing or non-numeric date makes Long.parseLong throw. The catch below
		        	// records that as result Ko.
		        	long date = Long.parseLong(request.getParameter("date"));
		        	String text = request.getParameter("text");
		        	JSONObject assetEvent = dm.insertEventToAsset(Integer.valueOf(assetIdStr), date, text);
		        	// A null insert result is treated as failure.
		        	if(assetEvent == null)
		        		obj.put("result", "Ko");
		        	else {
		        		obj.put("result", "Ok");
		        		obj.put("assetEvent", assetEvent);
		        	} 
	        	} catch (Exception e) {
					logger.error(StackTraceUtil.getStackTrace(e));
					obj.put("result", "Ko");
				}
	        	data = obj.toString();
	        	break;
	        	
	        }	        
        }
        
        // null here means no branch produced a response, so the fallback is plain text rather than
        // JSON.
        if(data == null)
        	pw.write("Ko");
        else
        	pw.write(data);
        
        pw.flush();
	}
}
