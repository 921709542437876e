/*
 * Returns as JSON at /getTimeline the dates the session user's CustomerDataManager holds for an
 * asset, narrowed to one point of measure when one is given. Without a session user it only sets
 * status 401 and writes no body. Otherwise, when a timestamp is given, it first asks the manager
 * to load prior readings for the asset and then runs the date query. It writes the JSON or Ko.
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * Servlet implementation class TimelineServlet
 */
@WebServlet(description = "Timeline Servlet", urlPatterns = "/getTimeline")
public class TimelineServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/json";
    
	private void setHeaders(HttpServletResponse response) {
        response.setContentType(CONTENT_TYPE);
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
 
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
    	
		setHeaders(response);
		
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		// 401 with an empty body; the content type is already set to application/json.
		if (appUser == null){
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}else{
			String assetId = request.getParameter("assetId");
	        String pointOfMeasureIdStr = request.getParameter("pointOfMeasureId");
	        String dynPointOfMeasureIdStr = request.getParameter("dynPointOfMeasureId");
	        String timestamp = request.getParameter("timestamp");
	        // Fixed to false here, so the per-asset date query always gets false for this flag.
	        boolean onlyWFReadings = false;

	        PrintWriter pw = response.getWriter();
	        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);

			// Runs only when both timestamp and assetId are given, and always before the date
			// query; the timestamp is parsed as a long.
			if (timestamp != null && assetId != null){
				dm.tryToLoadPriorReadings(Integer.parseInt(assetId),appUser, Long.valueOf(timestamp));
			}
	        
	        JSONObject data = null;
	        if (assetId != null){
	        	// With a point of measure the per-point query is used, otherwise the per-asset
	        	// one.
	        	if (pointOfMeasureIdStr != null){
	        		int pointOfMeasureId = Integer.parseInt(pointOfMeasureIdStr);
	        		// Only pointOfMeasureId is required in this branch; the dynamic id goes
	        		// through UtilsServlet.getIntegerValueOf instead of parseInt.
	        		int dynPointOfMeasureId = UtilsServlet.getIntegerValueOf(dynPointOfMeasureIdStr);
	        		data = dm.getDatesByAssetPoMDPId(Integer.parseInt(assetId), pointOfMeasureId, dynPointOfMeasureId, appUser);
	        	}else
	        		data = dm.getDatesByAssetId(Integer.parseInt(assetId), appUser, onlyWFReadings);
	        }
	        
	        // Ko is also written when assetId is missing, since no query runs then.
	        if (data == null){
	        	pw.write("Ko");
	        }else{
	        	data.writeJSONString(pw);
	        }
	        
	        pw.flush();
			
		}
	        
	}
}
