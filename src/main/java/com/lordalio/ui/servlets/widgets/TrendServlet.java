/*
 * Builds trend JSON at /getTrend from the session user's CustomerDataManager. It serves either one
 * dynamic parameter or one static point of measure, or a combined trend for a list of both sent as
 * a JSON array in combinedArray. The unit and date interval parameters are read first and apply to
 * both paths; when absent they default to -1 and TrendInterval.ALL. Whatever is built is written
 * as JSON, or Ko when nothing was built.
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.utils.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Servlet implementation class TrendServlet
 */
@WebServlet(description = "Trend Servlet", urlPatterns = "/getTrend")
public class TrendServlet extends HttpServlet {

	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";
	/**
	 * Used only to log failures on the combined path.
	 */
	private static Logger logger = Logger.getLogger(TrendServlet.class);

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
		
        String unitOfMeasurementStr = request.getParameter("unitOfMeasurement");
        int unitOfMeasurement = -1;
        // -1 is passed on when no unit is given; a non-numeric value throws NumberFormatException
        // here.
        if (unitOfMeasurementStr != null) unitOfMeasurement = Integer.valueOf(unitOfMeasurementStr);

        String dateInterval = request.getParameter("dateInterval");
        Constants.TrendInterval trendInterval = Constants.TrendInterval.ALL;
        // dateInterval is an id turned into a TrendInterval by getTrendIntervalById; when absent,
        // ALL is used.
        if (dateInterval != null) trendInterval = Constants.TrendInterval.getTrendIntervalById(Integer.valueOf(dateInterval));
        
        PrintWriter pw = response.getWriter();
        // The session user is passed as read, with no null check before the manager lookup.
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);

        JSONObject data = null;
        
        String combinedArray = request.getParameter("combinedArray");
        
        // Single path: dynParamId wins over staticPointOfMeasureId; with neither, data stays null
        // and Ko is written.
        if (combinedArray == null){
            String dynParamId = request.getParameter("dynParamId");
            String staticPointOfMeasureId = request.getParameter("staticPointOfMeasureId");
            if (dynParamId != null) data = dm.getTrendByParamId(Integer.parseInt(dynParamId), trendInterval, appUser, unitOfMeasurement);
            else if (staticPointOfMeasureId != null) data = dm.getTrendByStaticPointOfMeasureId(Integer.parseInt(staticPointOfMeasureId), trendInterval, appUser, unitOfMeasurement);
        	
        }else{
	        JSONParser jsonParser = new JSONParser();
	        try{
		        // Expected shape, e.g. [{"dynParamId":3},{"staticPointOfMeasureId":7}], which
		        // gives paramIdList [3] and staticPointOfMeasureIdList [7]. json-simple parses
		        // whole numbers as Long, hence the Long casts and intValue.
		        JSONArray array = (JSONArray) jsonParser.parse(combinedArray);
		        List<Integer> paramIdList = new ArrayList<Integer>(); 
		        List<Integer> staticPointOfMeasureIdList = new ArrayList<Integer>(); 
		        JSONObject obj;
		        Long dynParamId;
		        Long staticPointOfMeasureId;
		        for (int i=0; i< array.size(); i++){
		        	obj = (JSONObject) array.get(i);
		        	dynParamId = (Long) obj.get("dynParamId");
		        	// An entry holding dynParamId counts only as a parameter, even if it also has
		        	// staticPointOfMeasureId; entries with neither key are skipped.
		        	if (dynParamId != null)
		        		paramIdList.add(dynParamId.intValue());
		        	else{
		        		staticPointOfMeasureId = (Long) obj.get("staticPointOfMeasureId");
		        		if (staticPointOfMeasureId != null) staticPointOfMeasureIdList.add(staticPointOfMeasureId.intValue());
		        	}
		        }
		        
		        // Both lists are passed even when empty, e.g. for combinedArray "[]".
		        data = dm.getCombinedTrends(paramIdList, staticPointOfMeasureIdList, trendInterval, appUser, unitOfMeasurement);
	        	
	        }catch(Exception e){
	        	// Malformed JSON, a non-object element, a non-whole-number id (ClassCastException)
	        	// or a failure inside getCombinedTrends all end here. Each is logged with its
	        	// stack trace and leaves data null, so the client gets Ko.
	        	logger.error(StackTraceUtil.getStackTrace(e));
	        }
        }
        
        if (data == null){
        	pw.write("Ko");
        }else{
        	data.writeJSONString(pw);
        }
        
        pw.flush();

	}
    
}
