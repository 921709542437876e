/*
 * Copies a tree node for a logged-in user and replies with a JSON result. returnData parses the
 * source and target ids and types, then asks the user's customer data manager to copy. On "Ok" it
 * returns the refreshed subtree or the full location tree as data. Any exception, including
 * unparseable ids, yields result "Ko" with a message key.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.utils.Constants;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Servlet implementation class CopyTreeNodeServlet
 */
@WebServlet(description = "CopyTree Servlet", urlPatterns = { "/copyTreeNode/*" })
public class CopyTreeNodeServlet extends HttpServlet{
	
	private static final long serialVersionUID = -5600327336597095732L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(CopyTreeNodeServlet.class);

	private void setHeaders(HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS, POST, PUT");
		response.setHeader("Access-Control-Allow-Headers",
				"Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
		response.setContentType(CONTENT_TYPE);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		if (request.getSession().getAttribute("appuser") == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		// The response stream is opened only after the login check, so a 401 carries no body.
		OutputStream out = response.getOutputStream();

		String data = returnData(request);

		out.write(data.getBytes(), 0, data.getBytes().length);
		
		out.flush();

	}

	private String returnData(HttpServletRequest request) {
		String data = "";

        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);

        JSONObject obj = new JSONObject();

        try {
        	String fromIdStr = request.getParameter("fromId");
        	String fromTypeStr = request.getParameter("fromType");

        	String toIdStr = request.getParameter("toId");
        	String toTypeStr = request.getParameter("toType");
        	
        	// Types are mapped from their string form first; a non-numeric id then throws in
        	// parseInt and lands in the catch below.
        	Constants.TypeTreeNode fromType = Constants.TypeTreeNode.getTypeByStr(fromTypeStr);
        	Constants.TypeTreeNode toType = Constants.TypeTreeNode.getTypeByStr(toTypeStr);
        	int fromId = Integer.parseInt(fromIdStr);
        	int toId = Integer.parseInt(toIdStr);
	
            // The data manager returns "Ok" on success; any other string is passed back to the
            // client as msgError.
            String ret = dm.copyTreeNode(fromType, fromId, toType, toId, appUser);

            if (ret.equals("Ok")) {
            	// Copying under an ASSETREADABLE node refreshes only that asset's children; any
            	// other target rebuilds the whole tree, rooted at the customer.
            	if (toType == Constants.TypeTreeNode.ASSETREADABLE) {
            		int assetId = toId;
            		data = dm.getAssetReadableChildsTree(assetId);
            	}
            	else {
            		String customerName = dm.getCustomer().getCompanyName();
            		String tree = dm.getFullLocationTree();
            		// A null or empty saved-search string becomes "[]" so that the hand-built JSON
            		// stays valid.
            		String searches = 
            				appUser.getSearches() != null && !appUser.getSearches().isEmpty() ? 
            						appUser.getSearches() : "[]";

            		// Only the customer name is escaped; searches and tree are inserted as raw
            		// JSON text, e.g. {"searches": [], "tree": {"id": 1, "name": "...",
            		// "hierachy": [...]}}.
            		data = "{\"searches\": " + searches + ",\"tree\": {\"id\": 1, \"name\": \"" + JSONValue.escape(customerName) + "\",\"hierachy\": "	+ tree + "}}";	
            	}
            	
            	obj.put("result", "Ok");
            	// The string is parsed back so that it nests as a JSON value rather than as a
            	// quoted string.
            	obj.put("data", JSONValue.parse(data));
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", ret);

            }
        } catch (Exception e) {
            // Any exception is logged with its stack trace and reported under the generic key
            // error.default.
            logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");       	
        }
        
		return obj.toJSONString();
	}
	
}
