/*
 * Serves JSON for maintaining asset data reader types and the asset sensors under each one, picked
 * by the path after /readerTypeMaintenance/. GET and POST share doPost. It needs an "appuser"
 * session attribute, gets that user's CustomerDataManager and switches on the path info. The list
 * call returns reader types together with sensor models. Sensors are listed per reader type id,
 * and added, changed or removed with that id and a sensor model id. Write cases reply with
 * "result" as "Ok" or "Ko", plus the saved item or "msgError", and an unmatched path gets the bare
 * text "Ko".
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

@WebServlet(description = "Reader type Servlet", urlPatterns = { "/readerTypeMaintenance/*" })
public class ReaderTypeServlet extends HttpServlet {

	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(ReaderTypeServlet.class);
	
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	// GET is handled exactly like POST, so every write action also answers on GET.
  	doPost(request, response);
  }
  
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		// getSession() creates a session if there is none. Without an "appuser" the handler
		// returns a 401 before the writer is taken, so the body stays empty.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		if (appUser == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		PrintWriter pw = response.getWriter();
		String pathInfo = request.getPathInfo();
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		
		String data = null;
		JSONObject obj = new JSONObject();
		JSONObject assetDataReaderType = null;
		// String.valueOf turns a null path info into "null", which no case matches, so data stays
		// null and the reply is "Ko".
		switch (String.valueOf(pathInfo)) {
		case "/getReaderTypeList":
			obj.put("readerTypeList", dm.getAssetDataReaderTypesJson());
	    	// Sensor models travel in the same reply as the reader types, so one call gives both
	    	// lists.
	    	obj.put("sensorModelList", dm.getAssetSensorModelJson());
			data = obj.toString();
			break;
			
		case "/addReaderType":
		  	try {
		  		String assetDataReaderTypeName = request.getParameter("readerTypeName");	
				String assetDataReaderTypeDescription = request.getParameter("readerTypeDescription");
				
				assetDataReaderType = dm.insertAssetDataReaderType(assetDataReaderTypeName,assetDataReaderTypeDescription);
				
				// A null from insertAssetDataReaderType gets the same Ko reply with
				// "error.default" as an exception does.
				if (assetDataReaderType == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetDataReaderType", assetDataReaderType);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();
	    	break;
	    	
		case "/modifyReaderType":
		  	try {
		  		// Any exception from converting readerTypeId or from the update is caught below
		  		// and turned into a Ko reply.
		  		int id = UtilsServlet.getIntegerValueOf( request.getParameter("readerTypeId") );
		  		String assetDataReaderTypeName = request.getParameter("readerTypeName");	
				String assetDataReaderTypeDescription = request.getParameter("readerTypeDescription");
				
				assetDataReaderType = dm.updateAssetDataReaderType(id,assetDataReaderTypeName,assetDataReaderTypeDescription);
				
				if (assetDataReaderType == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetDataReaderType", assetDataReaderType);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
	    	data = obj.toString();
	    	break;			

		case "/removeReaderType":
	      	try {
		    	int id = UtilsServlet.getIntegerValueOf( request.getParameter("readerTypeId") );
				// removeAssetDataReaderType answers with a boolean; false gives Ko with the
				// default error key.
				if (dm.removeAssetDataReaderType(id)) {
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
			data = obj.toString();
	    	break;
	    	
		case "/getAssetSensorListByAssetDataReaderTypeId":
			// This case has no try block. An exception from reading readerTypeId or from the data
			// manager leaves doPost and goes to the container instead of becoming a Ko reply.
			int readerTypeId = UtilsServlet.getIntegerValueOf( request.getParameter("readerTypeId") );
			// On success the reply holds only "assetSensorList" and no "result" key.
			obj.put("assetSensorList", dm.getAssetSensorListByAssetDataReaderTypeId(readerTypeId));
			data = obj.toString();
			break;
			
		case "/addAssetSensor":
		  	try {
				// Both the reader type id and the sensor model id are converted before the insert
				// runs, so a bad value skips the insert and is answered as Ko.
				int assetDataReaderTypeId = UtilsServlet.getIntegerValueOf( request.getParameter("readerTypeId") );
		  		String assetSensorName = request.getParameter("assetSensorName");	
				String assetSensorDescription = request.getParameter("assetSensorDescription");
				int assetSensorModelId = UtilsServlet.getIntegerValueOf( request.getParameter("assetSensorModel") );			
				
				JSONObject assetSensor = dm.insertAssetSensor(assetDataReaderTypeId,assetSensorName,assetSensorDescription,assetSensorModelId);
				
				// A null from insertAssetSensor is answered as Ko with "error.default"; otherwise
				// the saved sensor is returned under "assetSensor".
				if (assetSensor == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetSensor", assetSensor);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();
	    	break;
	    	
		case "/modifyAssetSensor":
		  	try {
		  		// The sensor id goes first to updateAssetSensor, followed by the same reader type
		  		// id, name, description and model id that the insert takes.
		  		int id = UtilsServlet.getIntegerValueOf( request.getParameter("assetSensorId") );	
				int assetDataReaderTypeId = UtilsServlet.getIntegerValueOf( request.getParameter("readerTypeId") );
		  		String assetSensorName = request.getParameter("assetSensorName");	
				String assetSensorDescription = request.getParameter("assetSensorDescription");
				int assetSensorModelId = UtilsServlet.getIntegerValueOf( request.getParameter("assetSensorModel") );			
				
				JSONObject assetSensor = dm.updateAssetSensor(id,assetDataReaderTypeId,assetSensorName,assetSensorDescription,assetSensorModelId);
				
				if (assetSensor == null) {	
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetSensor", assetSensor);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();
	    	break;

		case "/removeAssetSensor":
	      	try {
		    	int id = UtilsServlet.getIntegerValueOf( request.getParameter("assetSensorId") );
				// removeAssetSensor answers with a boolean; false gives Ko with the default error
				// key.
				if (dm.removeAssetSensor(id)) {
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
			data = obj.toString();
	    	break;															
 		}
		
			
		// data is null only when no case matched, since every case sets it before its break. An
		// exception in the unguarded sensor-list case never reaches this point.
		if (data == null) {
			pw.write("Ko");
			
		} else {
			pw.write(data);
		}
		pw.flush();
  }

}
