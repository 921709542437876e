/*
 * Serves JSON for asset-group maintenance, and GET is handed to POST. doPost needs an "appuser"
 * session attribute, otherwise it answers 401 with an empty body. It picks the customer data
 * manager for that user and dispatches on the path info. Each helper reads its parameters, calls
 * the data manager and writes "result" "Ok" or "Ko", adding msgError "error.default" on Ko, into
 * the shared JSONObject, then returns its string. Exceptions are logged and turned into Ko rather
 * than thrown. A path that matches no case gets the plain text "Ko".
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
		description = "Asset Group Servlet", 
		urlPatterns = { "/assetGroupMaintenance/*" })
public class AssetGroupServlet extends HttpServlet {

	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";

	private static Logger logger = Logger.getLogger(AssetGroupServlet.class);

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	public AssetGroupServlet() {

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The content type is set first, so even the 401 reply carries it.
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
				
		JSONObject obj = new JSONObject();
		String data = null;

		// String.valueOf turns a null path info (a request to the bare mapping) into "null". That
		// value matches no case and falls to default, where a null switch value would have thrown.
		switch (String.valueOf(pathInfo)) {

			// The list and tree cases write their data with no "result" key.
			case "/getAssetGroupList":
				obj.put("assetGroupList", dm.getAssetGroupsJson());
				data = obj.toString();
				break;
	
			case "/getAssetGroupTree":
				obj.put("assetGroupTree", dm.getAssetGroupTreeJson());
				data = obj.toString();
				break;

			case "/getAssetListByAssetGroupId":
				data = getAssetListByAssetGroupId(request, obj, dm);
				break;

			case "/addAssetGroup":
				data = addAssetGroup(request, obj, dm);
				break;
			
			case "/modifyAssetGroup":
				data = modifyAssetGroup(request, obj, dm);
				break;
			
			case "/removeAssetGroup":
				data = removeAssetGroup(request, obj, dm);
				break;
			case "/saveAssetToAssetGroup":
				data = saveAssetToAssetGroup(request, obj, dm);
				break;
			case "/saveAssetListToAssetGroup":
				data = saveAssetListToAssetGroup(request, obj, dm);
				break;
			case "/removeAssetFromAssetGroup":
				data = removeAssetFromGroup(request, obj, dm);
				break;
															
			default:

				break;
			}

		// data stays null only in the default branch, because every helper returns a string.
		if (data == null) {
			pw.write("Ko");
		} else {
			pw.write(data);
		}

		pw.flush();
	}

	private String removeAssetGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			// If the id cannot be parsed, the exception is caught below and reported as Ko.
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));
			
			if(dm.removeAssetGroup(id)) {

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

	private String addAssetGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			String assetGroupName = request.getParameter("assetGroupName");
			String assetGroupParentIdStr = request.getParameter("assetGroupParentId");
			// 0 is kept when the parameter is missing as well as when it is unparsable. What a
			// parent of 0 means is left to insertAssetGroup.
			int assetGroupParentId = 0;
			if(assetGroupParentIdStr!=null) {
				try {
					assetGroupParentId = UtilsServlet.getIntegerValueOf(assetGroupParentIdStr);
				}catch(Exception e) {
					// An invalid parent id is ignored and 0 is kept.
				}
			}
			
			
			// A null return counts as failure. Otherwise the returned group JSON is nested under
			// "assetGroup".
			JSONObject assetGroup = dm.insertAssetGroup(assetGroupName, assetGroupParentId);
			
			if(assetGroup == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetGroup", assetGroup);				
			}
			
		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}

	private String modifyAssetGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			// Unlike the parent id, an unparsable assetGroupId aborts into the catch block and
			// gives Ko.
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));
			String assetGroupName = request.getParameter("assetGroupName");
			String assetGroupParentIdStr = request.getParameter("assetGroupParentId");

			int assetGroupParentId = 0;
			if(assetGroupParentIdStr!=null) {
				try {
					assetGroupParentId = UtilsServlet.getIntegerValueOf(assetGroupParentIdStr);
				}catch(Exception e) {
					// An invalid parent id is ignored and 0 is kept.
				}
			}			
			
			// As with insert, a null return from the update is reported as Ko.
			JSONObject assetGroup = dm.updateAssetGroup(id, assetGroupName,assetGroupParentId);
			
			if(assetGroup == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetGroup", assetGroup);				
			}
			
		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
	
	private String getAssetListByAssetGroupId(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));

			// The list is stored before "result". If the lookup throws, the reply has no
			// assetList.
			obj.put("assetList", dm.getAssetListByAssetGroupId(id));
			obj.put("result", "Ok");

		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
	
	private String saveAssetToAssetGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));
			int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));

			// A null from insertAsset2AssetGroup means the link was not made.
			JSONObject assetGroup = dm.insertAsset2AssetGroup(id,assetId);

			if(assetGroup == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetGroup", assetGroup);				
			}

		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
	
	private String saveAssetListToAssetGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));

			String assetList = request.getParameter("assetList");

			// The ids are separated by dashes. For example, "3-7--12" splits into "3", "7", "" and
			// "12". The empty piece is skipped, so 3, 7 and 12 are linked one at a time. A missing
			// assetList throws here and ends as Ko.
			String[] assetIds = assetList.split("-");
			JSONObject assetGroup = null;
			
			for(int i=0;i<assetIds.length;i++) {
				
				if(assetIds[i].length() > 0) {
					int assetId = UtilsServlet.getIntegerValueOf(assetIds[i]);
					System.out.println("saveAssetListToAssetGroup>>>>>>>>>>"+assetId);
					// Each call replaces assetGroup. Links made before an id that fails to parse
					// are not undone here.
					assetGroup = dm.insertAsset2AssetGroup(id,assetId);			
				}
			}
			
			// The reported outcome is that of the last id processed. A list that is empty or holds
			// only dashes leaves assetGroup null and gives Ko.
			if(assetGroup == null) {
				
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				
			}else {
				
				obj.put("result", "Ok");
				obj.put("assetGroup", assetGroup);				
			}
			

		} catch (Exception e) {

			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
	
	private String removeAssetFromGroup(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {

		try {

			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetGroupId"));
			int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));

			// The data manager returns a boolean, not a JSON object, so only "result" is set.
			if(dm.removeAssetFromAssetGroup(id,assetId)) {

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
}
