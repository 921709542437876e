/*
 * Serves JSON for asset-type maintenance, and GET is handed to POST. An "appuser" session
 * attribute is required, otherwise the reply is 401 with no body. The path info selects one of:
 * list types with classes, add, modify, remove, or list types for one class. The add, modify and
 * remove helpers fill the shared JSONObject with an Ok or Ko result and return its string, logging
 * any exception as Ko. A path that matches no case gets the plain text "Ko".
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

@WebServlet(
		description = "Asset type Servlet", 
		urlPatterns = { "/assetTypeMaintenance/*" })
public class AssetTypeServlet extends HttpServlet {

	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";

	private static Logger logger = Logger.getLogger(AssetTypeServlet.class);

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	public AssetTypeServlet() {

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The content type is set before the session check, so the 401 reply carries it too.
		setHeaders(response);

		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		PrintWriter pw = response.getWriter();

		CustomerDataManager dm = null;

		String pathInfo = request.getPathInfo();
		
		if (appUser != null) {

			dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		} else {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
				
		String data = null;

		JSONObject obj = new JSONObject();

		// A null path info becomes "null" and reaches default, instead of throwing in the string
		// switch.
		switch (String.valueOf(pathInfo)) {

			case "/getAssetTypeList":

				// Both types and classes come back in one reply, with no "result" key.
				obj.put("assetTypeList", dm.getAssetTypesJson());
				obj.put("assetClassList", dm.getAssetClassesJSon());						
				data = obj.toString();
				break;
	
			case "/addAssetType":
				
				data = addAssetType(request, obj, dm);
				break;
			
			case "/modifyAssetType":
			
				data = modifyAssetType(request, obj, dm);				
				break;
			
			case "/removeAssetType":
				
				data = removeAssetType(request, obj, dm);
				break;

			case "/getAssetTypeListByClassId":

				// Handled inline but with the same Ok/Ko and logging pattern as the helpers. A bad
				// assetClassId yields Ko without an assetTypeList.
				try {
					int assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
					obj.put("assetTypeList", dm.getAssetTypesByClassIdJSon(assetClassId));
					obj.put("result", "Ok");
				} catch (Exception e) {

					logger.error(StackTraceUtil.getStackTrace(e));
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				}
				data = obj.toString();
				break;			
			
			default:

				break;
			}

		if (data == null) {
			pw.write("Ko");
		} else {
			pw.write(data);
		}

		pw.flush();
	}

	private String removeAssetType(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			// A parse failure lands in the catch block and reports Ko.
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetTypeId"));
			
			if(dm.removeAssetType(id)) {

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
		return obj.toString();
	}

	private String addAssetType(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			String assetTypeName = request.getParameter("assetTypeName");
			// The class id is required. If it is missing or unparsable, nothing is inserted and
			// the reply is Ko.
			int assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			
			// A null return is treated as failure, otherwise the new type is nested under
			// "assetType".
			JSONObject assetType = dm.insertAssetType(assetTypeName, assetClassId);
			
			if(assetType == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetType", assetType);				
			}
			
		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}

	private String modifyAssetType(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetTypeId"));
			String assetTypeName = request.getParameter("assetTypeName");
			// All three values are read before the update, so a bad class id stops the whole
			// modification.
			int assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			
			JSONObject assetType = dm.updateAssetType(id, assetTypeName,assetClassId);
			
			if(assetType == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetType", assetType);				
			}
			
		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
	
}
