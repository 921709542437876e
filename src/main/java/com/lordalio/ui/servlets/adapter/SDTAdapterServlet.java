/*
 * Answers JSON requests chosen by the path after /SDTAdapter: a fixed firmware record for a tag,
 * the plant branch around a tree node, or the server clock. GET is handed to POST, which sets
 * cross-origin headers and the JSON content type, then writes whatever returnData builds; a null
 * result is written as Ko. The customer data manager comes from the user stored in the session
 * under appuser.
 */
package com.lordalio.ui.servlets.adapter;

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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class SDTAdapterServlet
 */
@WebServlet(description = "SDTAdapter Servlet", urlPatterns = { "/SDTAdapter/*" })
public class SDTAdapterServlet extends HttpServlet {
	private static final long serialVersionUID = -7766840387264298375L;
	private static final String CONTENT_TYPE_JSON = "application/json";
    private static Logger logger = Logger.getLogger(SDTAdapterServlet.class);

	/**
     * set needed headers
     * @param response
     */
    private void setHeaders(HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Methods",
				"GET, HEAD, OPTIONS, POST, PUT");
		response
				.setHeader(
						"Access-Control-Allow-Headers",
						"Origin, Accept, X-Requested-With, " +
								"Content-Type, Access-Control-Request-Method, " +
								"Access-Control-Request-Headers");
		
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		setHeaders(response);
		// Set before getWriter, because a charset named after the writer has been obtained no
		// longer takes effect.
		response.setContentType(CONTENT_TYPE_JSON);
		PrintWriter pw = response.getWriter();		
		String data = returnData(request, response);
		if( data == null ) {
			pw.write("Ko");
		} else {
			pw.write(data);
		}
		pw.flush();
	}
	
	/**
	 * returns the data requested by the client
	 * @param request http request
	 * @param response http response
	 * @return response json string
	 */
	private String returnData(HttpServletRequest request, HttpServletResponse response) {
		String data = "";
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        CustomerDataManager dm = null;
        // Without a session user dm stays null, so getPlantBranch fails inside its try and answers
        // with the Ko error object.
        if( appUser != null ) {
        	dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        }
        String pathInfo = request.getPathInfo();
        // Shared by the error path and getDateTime; each case fills it only once per request.
        JSONObject obj = new JSONObject();
		switch (pathInfo) {
		case "/getFirmwareVersion": 
			String tagid = request.getParameter("tagid");
			// tagid is spliced in unquoted, so tagid=42 yields {"tagid":42,...}; the version and
			// download fields never change.
			data = "{\"tagid\":" + tagid + ",\"version\":\"v1.1.2\",\"downloadURL\":\"google.com\"}";
			break;
		case "/getPlantBranch": 
			try {			
				String nodeType = request.getParameter("nodeType");
				String nodeId = request.getParameter("nodeId");
				// A missing or non-numeric nodeId makes Integer.valueOf throw, which the catch
				// below turns into an error reply.
				JSONArray array = dm.getPlantBranchByItem(nodeType, Integer.valueOf(nodeId));
				data = array.toString();				
			} catch( Exception e ) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
				data = obj.toString();
			}
			break;
		case "/getDateTime": 
			obj.put("result", "Ok");
			// Milliseconds since the Unix epoch, read from the server clock.
			obj.put("timestamp", System.currentTimeMillis());
			data = obj.toString();
			break;
		default:
			// Unknown paths answer the plain text KO.
			data = "KO";
		}
		
		return data;
	}
}
