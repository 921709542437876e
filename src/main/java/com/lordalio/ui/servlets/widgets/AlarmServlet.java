/*
 * Serves alarm widget data under /alarms/. Every GET or POST goes through doPost, which writes the
 * text returned by returnData as the response body. returnData looks up the session user's
 * customer data manager and picks a branch by path info: a fixed colour count set, a filtered
 * alarm list, acknowledging one notice, or a per-location alarm summary. The JSON branches turn
 * exceptions into result "Ko" with a message key. An unknown path yields the bare text "Ko".
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class AlarmServlet
 */
@WebServlet(description = "Alarm Servlet", urlPatterns = { "/alarms/*" })
public class AlarmServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(AlarmServlet.class);

	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/json";
	
	/** Sets the response content type */
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	/**
	 * 
	 * @see HttpServlet#HttpServlet()
	 */
	public AlarmServlet() {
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
	 * Writes the data of the requested endpoint.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		OutputStream out = response.getOutputStream();

		String data = returnData(request);

		// getBytes uses the platform default charset, so any non-ASCII text in the JSON is encoded
		// with the server's default.
		out.write(data.getBytes(), 0, data.getBytes().length);
		out.flush();
	}

	private String returnData(HttpServletRequest request) {

		String data = "";
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);

		String pathInfo = request.getPathInfo();
		String nodeId = request.getParameter("nodeId");

		logger.info(pathInfo + " " + nodeId);

		JSONObject obj = new JSONObject();

		// String.valueOf turns a missing path info into "null", which falls to the default branch.
		switch (String.valueOf(pathInfo)) {
		case ("/getAlarm"):

			// A fixed five-entry set of label, count and colour that does not depend on nodeId or
			// the session user.
			data = "{"
					+ "\"datos\":[" + "{"
					+ "\"label\":\"Blue\",\"count\":30, \"color\":\"Blue\"},"
					+ "{\"label\":\"Green\", \"count\":40, \"color\":\"Green\"},"
					+ "{\"label\":\"Yellow\", \"count\":10, \"color\":\"Yellow\"},"
					+ "{\"label\":\"Orange\", \"count\":10, \"color\":\"Orange\"},"
					+ "{\"label\":\"Red\",\"count\":20, \"color\":\"Red\"}"
					+ "]"
					
					+ "}";

			break;
		case("/getAlarmList"):
			
			try {				
				String sFrom = request.getParameter("startDateFrom");
				String sTo = request.getParameter("startDateTo");
				String eFrom = request.getParameter("endDateFrom");
				String eTo = request.getParameter("endDateTo");
				String selectAck = request.getParameter("selectAcknowledged");
				String selectAlarmLevel = request.getParameter("selectAlarmLevel");
				
				long sDateFrom = 0;
				long sDateTo = 0;
				long eDateFrom = 0;
				long eDateTo = 0;
				
				// Each date filter is parsed on its own. An unparsable value leaves that filter at
				// 0, and so does a missing one.
				try {
					sDateFrom = (sFrom != null ? new SimpleDateFormat("yyyy-MM-dd").parse(sFrom).getTime() : 0);
				} catch (ParseException e) {
					/* Ignored */
				}
				try {
					sDateTo = (sTo != null ? new SimpleDateFormat("yyyy-MM-dd").parse(sTo).getTime() : 0);
					// Parsing yields midnight at the start of the given day. Adding 86,400,000 ms
					// (24 h) moves the upper bound to the next midnight, so the whole end day is
					// included. A parse failure skips this addition.
					sDateTo += 60 * 60 * 24 * 1000;
				} catch (ParseException e) {
					/* Ignored */
				}
				
				try {
					eDateFrom = (eFrom != null ? new SimpleDateFormat("yyyy-MM-dd").parse(eFrom).getTime() : 0);
				} catch (ParseException e) {
					/* Ignored */
				}
				try {
					eDateTo = (eTo != null ? new SimpleDateFormat("yyyy-MM-dd").parse(eTo).getTime() : 0);
					eDateTo += 60 * 60 * 24 * 1000;
				} catch (ParseException e) {
					/* Ignored */
				}
				
				// A missing or non-numeric acknowledged filter stays -1, and a missing or bad
				// alarm level stays 0. Both are passed to the data manager unchanged.
				int acknowledged = -1;
				try {
					acknowledged = (selectAck != null ? Integer.valueOf(selectAck) : -1);
				} catch (Exception e) {
					/* Ignored */
				}
				
				int alarmLevel = 0;
				try {
					alarmLevel = (selectAlarmLevel != null ? Integer.valueOf(selectAlarmLevel) : 0);
				} catch (Exception e) {
					/* Ignored */
				}
				
				JSONArray array = dm.getAlarmNoticesFiltered(sDateFrom, sDateTo, eDateFrom, eDateTo, acknowledged, alarmLevel);
				data = array.toJSONString();
				
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
				data = obj.toJSONString();
			}			
			break;
		case ("/ackAlarmNotice"):
			try {
				int anId = Integer.parseInt(request.getParameter("id"));
				// Only a true result sets "Ok". A false result leaves obj empty, so the body is
				// "{}".
				if(dm.ackAlarmNotice(anId, appUser.getId()))
					obj.put("result", "Ok");
				
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");								
			}	
			data = obj.toJSONString();
			break;
			
		case ("/getAlarmSummary"):
			
			String locIdStr = request.getParameter("id");
			if(locIdStr == null || locIdStr.isEmpty()) {
				obj.put("msgError", "Parameter 'id' is missing or empty");
			} else {
				try {
					int locId = Integer.parseInt(locIdStr);
					JSONArray array = dm.getLocationAlarmStates(locId);
					obj.put("datos", array);
					obj.put("result", "Ok");
					data = obj.toJSONString();
					// On success this break leaves the switch at once and skips the Ko lines
					// below. A missing or non-numeric id falls through to them with its own
					// msgError.
					break;
				} catch(Exception e) {					
					obj.put("msgError", "Parameter 'id' is not a valid number");
				}
			}
			obj.put("result", "Ko");
			data = obj.toJSONString();
			break;
			
		default:
			logger.error("Invalid endpoint /alarms/" + pathInfo);
			data = "Ko";
		}

		return data;
	}
}
