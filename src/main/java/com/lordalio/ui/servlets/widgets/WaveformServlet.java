/*
 * Serves at /getWaveform, for GET and POST alike, the waveform reading that the session user's
 * CustomerDataManager returns for a reading-asset id. The same four ids, the alldata flag and the
 * optional unit are read as for the spectrum endpoint. The JSON is written back, or Ko when an id
 * is missing or no result comes back.
 */
package com.lordalio.ui.servlets.widgets;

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
 * Servlet implementation class WaveformServlet
 */
@WebServlet(description = "Waveform Servlet", urlPatterns = "/getWaveform")
public class WaveformServlet extends HttpServlet {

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
		
		String alldata = request.getParameter("alldata");
		// false unless the parameter is "true" in any case.
		boolean alldatabool = Boolean.parseBoolean(alldata);
		
		String readingAssetId = request.getParameter("readingAssetId");
        String assetId = request.getParameter("assetReadableId");
        String pointOfMeasureId = request.getParameter("pointOfMeasureId");
        String dynPointOfMeasureId = request.getParameter("dynPointOfMeasureId");
        String unitOfMeasurementStr = request.getParameter("unitOfMeasurement");
        int unitOfMeasurement = -1;
        // -1 when no unit is given; a non-numeric value throws NumberFormatException.
        if (unitOfMeasurementStr != null) unitOfMeasurement = Integer.valueOf(unitOfMeasurementStr);

        PrintWriter pw = response.getWriter();
        // The manager is looked up whether or not the session holds a user; appUser is passed on
        // as read.
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        JSONObject data = null;
        
        // All four ids are required; if any is missing, data stays null and the reply is Ko.
        if (readingAssetId != null && assetId != null && pointOfMeasureId != null && dynPointOfMeasureId != null)
            data = dm.getWaveformReadingByRAssetId(Integer.valueOf(readingAssetId), Integer.parseInt(assetId), Integer.parseInt(pointOfMeasureId), Integer.parseInt(dynPointOfMeasureId), alldatabool, appUser, unitOfMeasurement);
        
        if (data == null){
        	pw.write("Ko");
        }else{
        	data.writeJSONString(pw);
        }
        
        pw.flush();

	}
    
}
