/*
 * Serves JSON for listing, adding, changing and removing asset models, picked by the path after
 * /modelMaintenance/. GET and POST both reach doPost. It checks that the session holds an
 * "appuser", gets that user's CustomerDataManager and switches on the path info. Each write case
 * reads request parameters and calls the data manager. It then puts "result" as "Ok" or "Ko", with
 * "msgError" on failure, into one JSONObject whose text becomes the body. A path that matches no
 * case leaves the body as the bare text "Ko". The private date helper turns a yyyy-MM-dd parameter
 * into epoch milliseconds and logs a warning on bad input.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(description = "Model Servlet", urlPatterns = { "/modelMaintenance/*" })
public class ModelServlet extends HttpServlet {
	
	private static final long serialVersionUID = -8985101440617775058L;
	private static Logger logger = Logger.getLogger(ModelServlet.class);
	private static final String CONTENT_TYPE = "application/json";

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	// GET goes through the same handler, so every action, inserts and removals included, answers
  	// on either method.
  	doPost(request, response);
  }
  
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		// getSession() with no argument creates a session when none exists. Without an "appuser"
		// the reply is a 401 with an empty body, since nothing is written.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		if (appUser == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String pathInfo = request.getPathInfo();
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		
		String data = null;
		JSONObject obj = new JSONObject();
		JSONObject assetModel = null;
		// String.valueOf turns a null path info into the text "null", which matches no case.
		// Switching on that string avoids a NullPointerException; data stays null and the reply is
		// "Ko".
		switch (String.valueOf(pathInfo)) {
		case "/getModelList":
			obj.put("modelList", dm.getAssetModelsJson());
			obj.put("manufacturers", dm.getAssetManufacturersJson());	    	
			data = obj.toString();
			break;

		case "/addModel":	
			try {
				String modelName = request.getParameter("modelName");				
				String modelDescription = request.getParameter("modelDescription");
				String modelManufacturerStr = request.getParameter("modelManufacturer");
				// A missing manufacturer parameter becomes 0 without calling the parser; a present
				// value goes through UtilsServlet.getIntegerValueOf.
				int modelManufacturerId = (modelManufacturerStr == null) 
						? 0 
						: UtilsServlet.getIntegerValueOf(modelManufacturerStr);
				
				String marketDateStr = request.getParameter("modelMarketDate");
				long marketDate = 0L;
				try {
					// A new SimpleDateFormat is built per request, and that class is not
					// thread-safe. The result is milliseconds since the epoch at midnight of that
					// day in the server's default time zone, or 0 when the parameter is absent.
					marketDate = (marketDateStr != null) 
							? new SimpleDateFormat("yyyy-MM-dd").parse(marketDateStr).getTime()
									: 0L;
				} catch (ParseException e) {
					// On unparseable text the trace goes to standard error and marketDate stays 0,
					// so the insert still runs as if no date had been sent.
					e.printStackTrace();
				}
				assetModel = dm.insertAssetModel(modelName,modelDescription,modelManufacturerId,marketDate);	
				// A null from insertAssetModel and a thrown exception give the same Ko reply
				// carrying "error.default".
				if (assetModel == null) {					
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetModel", assetModel);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();			
			break;
			
		case "/modifyModel":
		  	try {
		    	// Unlike the manufacturer, modelId has no null guard. A missing id is handled
		    	// however getIntegerValueOf handles it, and anything it throws lands in the catch
		    	// below.
		    	int modelId = UtilsServlet.getIntegerValueOf( request.getParameter("modelId") );
				String modelName = request.getParameter("modelName");
				String modelDescription = request.getParameter("modelDescription");
				String modelManufacturerStr = request.getParameter("modelManufacturer");
				String marketDateStr = request.getParameter("modelMarketDate");
				
				long marketDate = 0L;
				try {
					marketDate = (marketDateStr != null) 
							? new SimpleDateFormat("yyyy-MM-dd").parse(marketDateStr).getTime()
									: 0L;
				} catch (ParseException e) {
					e.printStackTrace();
				}				
				int modelManufacturerId = (modelManufacturerStr == null) 
						? 0 
						: UtilsServlet.getIntegerValueOf(modelManufacturerStr);
				
				assetModel = dm.updateAssetModel(modelId,modelName,modelDescription,modelManufacturerId,marketDate);	
				
				if (assetModel == null) {					
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("assetModel", assetModel);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();
	    	break;			

		case "/removeModel":
	      	try {
		    	int modelId = UtilsServlet.getIntegerValueOf( request.getParameter("modelId") );
				// removeAssetModel answers with a boolean; false gives Ko with the default error
				// key.
				if (dm.removeAssetModel(modelId)) {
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
	    	
		case "/getModelListByManufacturer":
	      	try {
		    	int modelManufacturer = UtilsServlet.getIntegerValueOf( request.getParameter("modelManufacturer") );
				// On success the reply holds only "modelList" and no "result" key; only the
				// failure path adds result Ko.
				obj.put("modelList", dm.getAssetModelsByManufacturer(modelManufacturer));
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}	    	
			data = obj.toString();
	    	break;
 		}
		
		PrintWriter pw = response.getWriter();
		// data is null only when no case matched, since every case sets it before its break.
		if (data == null) {
			pw.write("Ko");
			
		} else {
			pw.write(data);
		}
		pw.flush();
  }
	
	/* ------------------------------------------------------------------------
	 * getDateParameter
	 * ------------------------------------------------------------------------ */
	private long getDateParameter(HttpServletRequest request, String paramName) {
		String paramValue = request.getParameter(paramName);
		long value = 0;
		try {
			// Absent and unparseable values both return 0, so a caller cannot tell a bad date from
			// a missing one; only the warning, which names the parameter, records the difference.
			value = (paramValue != null) 
					? new SimpleDateFormat("yyyy-MM-dd").parse(paramValue).getTime()
							: 0L;
		} catch (ParseException e) {
			logger.warn("Parameter '" + paramName + "' is not a valid date: " + paramValue);
		}
		return value;
	}

}
