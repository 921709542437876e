/*
 * Serves a JSON API for maintaining the data attached to an asset's points of measure. That data
 * covers static and dynamic points, dynamic parameters, frequency sets and their detail rows,
 * calculation constants, and alarm definitions on static points and dynamic parameters. doGet
 * forwards to doPost, which rejects requests without an appuser session attribute, gets the
 * CustomerDataManager for that user and switches on the path info to pick one handler. Each
 * handler reads request parameters, calls one CustomerDataManager method and fills a shared
 * JSONObject with result Ok or Ko plus a payload or msgError, which doPost then writes. When an
 * alarm definition is added or updated, the handler finds the owning asset readable and launches
 * the alarm evaluator on it; /getDates alone writes its own response.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.alarms.AlarmDef;
import com.lordalio.alarms.AlarmDefRelative;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasure;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynParam;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynamic;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureStatic;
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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The trailing wildcard makes everything after /pointOfMeasureMaintenance arrive as the path info
 * that doPost switches on. For example, a request to /pointOfMeasureMaintenance/addPointOfMeasure
 * reaches the addPointOfMeasure handler. The only fields are static and final or a shared logger,
 * so one instance serves concurrent requests without per-request state in fields.
 */
@WebServlet(description = "PointOfMeasure Servlet", urlPatterns = { "/pointOfMeasureMaintenance/*" })
public class PointOfMeasureServlet extends HttpServlet {

	// Serialization version for this HttpServlet subclass, since HttpServlet is Serializable.
	private static final long serialVersionUID = 1082406860424886297L;
	// Set on every response, including the empty 401 reply and the plain Ko text written for an
	// unknown path, even though those bodies are not JSON.
	private static final String CONTENT_TYPE = "application/json";
	// Receives the full stack trace of every exception the dispatcher catches and of date parse
	// failures in the alarm handlers; these are the only server-side record of why a request
	// answered Ko with error.default.
	private static Logger logger = Logger.getLogger(PointOfMeasureServlet.class);

	public PointOfMeasureServlet() {
		super();
	}

	// Called first in doPost, before any return or writer use, so every branch carries the JSON
	// content type, including the early 401 return.
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	// GET takes exactly the same path as POST, so every operation, including adds, modifies and
	// removes, can be invoked with query parameters as well as a form body.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	// Runs the whole request: session check, data manager lookup, a switch on path info that fills
	// obj through one handler, then a single write of obj. Each case follows the same pattern:
	// call, catch any Exception, log it, and fall back to result Ko with msgError error.default.
	// Any case may therefore end as Ko without a status code change; the HTTP status stays at its
	// default for all paths except the missing-user one.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		setHeaders(response);
		// getSession() creates a session when none exists, so a first request without a session
		// cookie gets a fresh empty session and then fails the appuser check below.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		if (appUser == null) {
			// Answers 401 with an empty body; no data manager is resolved and no handler runs, so
			// nothing is read or changed for an anonymous caller.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// Resolves the CustomerDataManager for the logged-in user; every handler below reaches
		// storage and the alarm evaluator only through this dm.
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		String pathInfo = request.getPathInfo();
		// data stays null unless a case sets it, which is how an unknown path ends in the plain Ko
		// reply after the switch.
		String data = null;
		// One JSON object per request, passed into the handler so that the handler and the catch
		// block write to the same result and msgError keys; a catch after a partial success
		// therefore overwrites result but leaves any payload key already put.
		JSONObject obj = new JSONObject();

		// String.valueOf turns a null path info, as for a request to the bare mapping, into the
		// text null, which matches no case; switching directly on a null String would throw
		// NullPointerException before any case could run.
		switch (String.valueOf(pathInfo)) {
		// Lists the points of measure of one asset. An assetId of zero or below yields an empty
		// array with result Ok without calling dm, while a null list from dm is reported as Ko.
		// Example: assetId 0 gives result Ok and an empty pointOfMeasureList.
		case "/getPointOfMeasureListByAssetId": {
			try {
				int assetId = UtilsServlet
						.getIntegerValueOf(request.getParameter("assetId"));
				JSONArray	pointOfMeasureList = ( assetId > 0 )? dm.getPointOfMeasureListByAssetId(assetId) : new JSONArray(); 
				if (pointOfMeasureList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureList", pointOfMeasureList);
				}
			} catch (Exception e) {
				// The client only ever sees the generic error.default key; the stack trace logged
				// here is the detail a maintainer needs to trace a Ko reply.
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}
			data = obj.toString();
			break;
		}
		// Returns one point of measure as JSON. The success reply carries only the pointOfMeasure
		// key and no result key; if dm returns null, the toJson call throws and the catch answers
		// Ko with error.default.
		case "/getPointOfMeasureById": {
			try {
				int pointOfMeasureId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureId"));
				obj.put("pointOfMeasure", dm.getPointOfMeasureById(pointOfMeasureId).toJson());
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// From here on, handlers write result into obj themselves; any exception they let escape,
		// such as one from an unparsable number or a null lookup, is turned into Ko by this catch.
		case "/addPointOfMeasure": {
			try {
				addPointOfMeasure(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Updates a point of measure; the handler also reads an active flag that the add path does
		// not send.
		case "/modifyPointOfMeasure": {
			try {
				modifyPointOfMeasure(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Remove handlers take no appUser, so no user is passed to dm for deletions; the reply
		// carries result and, on failure, dm's own message.
		case "/removePointOfMeasure": {
			try {
				removePointOfMeasure(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Lists the static points of one point of measure, keyed by pointOfMeasureId; an id of
		// zero or below gives result Ok with an empty array, and a null from dm gives Ko.
		case "/getPointOfMeasureStaticListByPointOfMeasureId": {
			try {
				int pointOfMeasureId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureId"));					
				JSONArray	pointOfMeasureStaticList = pointOfMeasureId > 0 ? dm.getPointOfMeasureStaticListByPointOfMeasureId(pointOfMeasureId) : new JSONArray();
				if (pointOfMeasureStaticList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureStaticList", pointOfMeasureStaticList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Returns one static point under pointOfMeasureStatic with no result key on success; a
		// null from dm fails at toJson and becomes Ko in the catch.
		case "/getPointOfMeasureStaticById": {
			try {
				int pointOfMeasureStaticId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
				obj.put("pointOfMeasureStatic", dm.getPointOfMeasureStaticById(pointOfMeasureStaticId).toJson());
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Creates a static point under the point of measure named by the pointOfMeasureId
		// parameter.
		case "/addPointOfMeasureStatic": {
			try {
				addPointOfMeasureStatic(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/modifyPointOfMeasureStatic": {
			try {
				modifyPointOfMeasureStatic(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Removing a static point needs both its own id and the owning pointOfMeasureId, read
		// inside the handler.
		case "/removePointOfMeasureStatic": {
			try {
				removePointOfMeasureStatic(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Lists the dynamic points of one point of measure; the guard and reply keys follow the
		// same shape as the static list above.
		case "/getPointOfMeasureDynamicListByPointOfMeasureId": {
			try {
				int pointOfMeasureId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureId"));
				JSONArray pointOfMeasureDynamicList = pointOfMeasureId > 0 ? dm.getPointOfMeasureDynamicListByPointOfMeasureId(pointOfMeasureId) : new JSONArray();
				if (pointOfMeasureDynamicList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureDynamicList", pointOfMeasureDynamicList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Returns one dynamic point under pointOfMeasureDynamic with no result key on success; a
		// null from dm throws at toJson and becomes Ko.
		case "/getPointOfMeasureDynamicById": {
			try {
				int pointOfMeasureDynamicId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
				obj.put("pointOfMeasureDynamic", dm.getPointOfMeasureDynamicById(pointOfMeasureDynamicId).toJson());
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}		
		// Creates a dynamic point; the handler reads two sets of waveform and spectrum settings
		// besides the common fields.
		case "/addPointOfMeasureDynamic": {
			try {
				addPointOfMeasureDynamic(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/modifyPointOfMeasureDynamic": {
			try {
				modifyPointOfMeasureDynamic(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureDynamic": {
			try {
				removePointOfMeasureDynamic(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		// Lists the parameters of one dynamic point, keyed by pointOfMeasureDynamicId rather than
		// by point of measure.
		case "/getPointOfMeasureDynParamListByPointOfMeasureDynamicId": {
			try {
				int pointOfMeasureDynamicId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
				JSONArray	pointOfMeasureDynParamList = pointOfMeasureDynamicId > 0 ? dm.getPointOfMeasureDynParamListByPointOfMeasureDynamicId(pointOfMeasureDynamicId) : new JSONArray();				
				if (pointOfMeasureDynParamList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureDynParamList", pointOfMeasureDynParamList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}			
		// Returns one dynamic parameter under pointOfMeasureDynParam with no result key on
		// success; a null from dm throws at toJson and becomes Ko.
		case "/getPointOfMeasureDynParamById": {
			try {
				int pointOfMeasureDynParamId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
				obj.put("pointOfMeasureDynParam", dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId).toJson());
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}			
		// Creates a dynamic parameter under the dynamic point named by pointOfMeasureDynamicId.
		case "/addPointOfMeasureDynParam": {
			try {
				addPointOfMeasureDynParam(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/modifyPointOfMeasureDynParam": {
			try {
				modifyPointOfMeasureDynParam(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureDynParam": {
			try {
				removePointOfMeasureDynParam(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
	
		// Lists the frequency sets of one dynamic point. The add, modify and remove cases for
		// frequency sets that follow pass no appUser to their handlers, so dm gets no user for
		// them.
		case "/getPointOfMeasureDynFreqSetListByPointOfMeasureDynamicId": {
			try {
				int pointOfMeasureDynamicId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
				JSONArray	pointOfMeasureDynFreqSetList = pointOfMeasureDynamicId > 0 ? dm.getPointOfMeasureDynFreqSetListByPointOfMeasureDynamicId(pointOfMeasureDynamicId) : new JSONArray();
				if (pointOfMeasureDynFreqSetList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureDynFreqSetList", pointOfMeasureDynFreqSetList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addPointOfMeasureDynFreqSet": {
			try {
				addPointOfMeasureDynFreqSet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/modifyPointOfMeasureDynFreqSet": {
			try {
				modifyPointOfMeasureDynFreqSet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureDynFreqSet": {
			try {
				removePointOfMeasureDynFreqSet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		// Lists the detail rows of one frequency set. This list reads pointOfMeasureDynFreqSetId,
		// while the add, modify and remove cases for detail rows read the set id from a parameter
		// named pomDynFreqSetId.
		case "/getPointOfMeasureDynFreqSetDetListByPointOfMeasureDynFreqSetId": {
			try {
				int pointOfMeasureDynFreqSetId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynFreqSetId"));
				JSONArray	pointOfMeasureDynFreqSetDetList = pointOfMeasureDynFreqSetId > 0 ? dm.getPointOfMeasureDynFreqSetDetListByPointOfMeasureDynFreqSetId(pointOfMeasureDynFreqSetId) : new JSONArray();
				if (pointOfMeasureDynFreqSetDetList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureDynFreqSetDetList", pointOfMeasureDynFreqSetDetList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addPointOfMeasureDynFreqSetDet": {
			try {
				addPointOfMeasureDynFreqSetDet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/modifyPointOfMeasureDynFreqSetDet": {
			try {
				modifyPointOfMeasureDynFreqSetDet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureDynFreqSetDet": {
			try {
				removePointOfMeasureDynFreqSetDet(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		// Lists the calculation constants of one dynamic point; an id of zero or below gives an
		// empty array with result Ok.
		case "/getPointOfMeasureDynamicCalcConstantListByPointOfMeasureDynamicId": {
			try {
				int pointOfMeasureDynamicId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
				JSONArray	pointOfMeasureDynamicCalcConstantList = pointOfMeasureDynamicId > 0 ? dm.getPointOfMeasureDynamicCalcConstantListByPointOfMeasureDynamicId(pointOfMeasureDynamicId) : new JSONArray();			
				if (pointOfMeasureDynamicCalcConstantList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureDynamicCalcConstantList", pointOfMeasureDynamicCalcConstantList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}	
		// Adds a calculation constant to a dynamic point; the value parameter may carry either a
		// number or text, split inside the handler.
		case "/addPointOfMeasureDynamicCalcConstant": {
			try {
				addPointOfMeasureDynamicCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}	
		case "/modifyPointOfMeasureDynamicCalcConstant": {
			try {
				modifyPointOfMeasureDynamicCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureDynamicCalcConstant": {
			try {
				removePointOfMeasureDynamicCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		// Lists the calculation constants of one static point, mirroring the dynamic case but
		// keyed by pointOfMeasureStaticId.
		case "/getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId": {
			try {
				int pointOfMeasureStaticId = UtilsServlet
						.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
				JSONArray	pointOfMeasureStaticCalcConstantList = pointOfMeasureStaticId > 0 ? dm.getPointOfMeasureStaticCalcConstantListByPointOfMeasureStaticId(pointOfMeasureStaticId) : new JSONArray();			
				if (pointOfMeasureStaticCalcConstantList == null) {
					obj.put("result", "Ko");
					obj.put("msgError","error.default");
				} else {
					obj.put("result", "Ok");
					obj.put("pointOfMeasureStaticCalcConstantList", pointOfMeasureStaticCalcConstantList);
				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}	
		case "/addPointOfMeasureStaticCalcConstant": {
			try {
				addPointOfMeasureStaticCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}	
		case "/modifyPointOfMeasureStaticCalcConstant": {
			try {
				modifyPointOfMeasureStaticCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/removePointOfMeasureStaticCalcConstant": {
			try {
				removePointOfMeasureStaticCalcConstant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		// Returns the alarm definitions of one static point as a single JSON object under
		// alarmsDef, not as an array like the list cases above.
		case "/getAlarmsDefByStaticPoint": {
			try {
				getAlarmsDefByStaticPoint(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Returns the alarm definitions of one dynamic parameter, in the same alarmsDef object
		// form as the static case.
		case "/getAlarmsDefByDynParam": {
			try {
				getAlarmsDefByDynParam(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// The six add cases that follow pass appUser because dm records the user with each new
		// alarm definition; each handler also launches the alarm evaluator after a successful
		// save.
		case "/addAlarmDynParamAbsolute": {
			try {
				addAlarmDynParamAbsolute(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addAlarmDynParamRelative": {
			try {
				addAlarmDynParamRelative(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addAlarmDynParamSafe": {
			try {
				addAlarmDynParamSafe(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addAlarmStaticPointAbsolute": {
			try {
				addAlarmStaticPointAbsolute(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addAlarmStaticPointRelative": {
			try {
				addAlarmStaticPointRelative(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/addAlarmStaticPointSafe": {
			try {
				addAlarmStaticPointSafe(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		// Sets the three alarm-kind priorities of one static point at once; no evaluator is
		// launched for priority changes.
		case "/setAlarmStaticPointPriorities": {
			try {
				setAlarmStaticPointPriorities(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/setAlarmDynParamPriorities": {
			try {
				setAlarmDynParamPriorities(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}		
		// The six cancel cases that follow identify the target only by the static point or dynamic
		// parameter id and pass no user; none of them launches the evaluator.
		case "/cancelAlarmStaticPointAbsolute": {
			try {
				cancelAlarmStaticPointAbsolute(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/cancelAlarmStaticPointRelative": {
			try {
				cancelAlarmStaticPointRelative(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/cancelAlarmStaticPointSafe": {
			try {
				cancelAlarmStaticPointSafe(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/cancelAlarmDynParamAbsolute": {
			try {
				cancelAlarmDynParamAbsolute(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/cancelAlarmDynParamRelative": {
			try {
				cancelAlarmDynParamRelative(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}			
		case "/cancelAlarmDynParamSafe": {
			try {
				cancelAlarmDynParamSafe(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}		
		// The six update cases that follow take an alarmId plus the owning point or parameter id,
		// pass appUser and relaunch the evaluator after a successful save.
		case "/updateAlarmDynParamAbsolute": {
			try {
				updateAlarmDynParamAbsolute(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/updateAlarmDynParamRelative": {
			try {
				updateAlarmDynParamRelative(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/updateAlarmDynParamSafe": {
			try {
				updateAlarmDynParamSafe(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}		
		case "/updateAlarmStaticPointAbsolute": {
			try {
				updateAlarmStaticPointAbsolute(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/updateAlarmStaticPointRelative": {
			try {
				updateAlarmStaticPointRelative(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		case "/updateAlarmStaticPointSafe": {
			try {
				updateAlarmStaticPointSafe(request, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
			}
			data = obj.toString();
			break;
		}
		
		
		// Returns instead of breaking because getDates obtains the writer, writes and flushes the
		// body itself; falling through to the shared writer after the switch would append a second
		// body.
		case "/getDates" : {
			try {
				getDates(request,response, obj, dm, appUser);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError","error.default");
				// On failure this case must write obj here, because the return below skips the
				// shared write that every other case relies on.
				response.getWriter().write(obj.toString());
			}
			return;
			
		}

		} // swich
		// Reached by every case except getDates. An unmatched path leaves data null and yields the
		// bare text Ko, not a JSON object, although the content type set earlier still says JSON.
		PrintWriter pw = response.getWriter();

		if (data == null)
			pw.write("Ko");
		else
			pw.write(data);

		pw.flush();
	}
	
// Creates a point of measure on the asset given by assetId, with name, description, sort order,
// tag id, reader type and sensor, and a flag to copy capabilities. The tag id goes through
// getTagIdGenerate before it reaches dm, so what is stored need not be the raw parameter. The new
// record is returned under pointOfMeasure, and a null from dm becomes Ko.
private void addPointOfMeasure(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {

		String name = request.getParameter("name");
		String description = request.getParameter("description");
		int assetId = UtilsServlet
				.getIntegerValueOf(request.getParameter("assetId"));
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));	
		String assetDataReaderTypeStr = request.getParameter("assetDataReaderType");
		String assetSensorStr = request.getParameter("assetSensor");
		// An absent assetDataReaderType or assetSensor becomes 0 without calling
		// getIntegerValueOf; a present value, even an empty one, goes through it.
		int assetDataReaderType = assetDataReaderTypeStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetDataReaderTypeStr); 
		int assetSensor = assetSensorStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorStr); 

		boolean copyCapabilities = false;
		// copyCapabilities is true only for the exact lower-case text true. Any other value leaves
		// it false. A missing parameter also leaves it false, because calling equals on null
		// throws inside the empty catch. Example: True or 1 both give false.
		try {copyCapabilities =	request.getParameter("copyCapabilities").equals("true") ? true : false;} catch(Exception e){}

		// Passes the whole AppUser, whereas the static, dynamic and dynamic-parameter inserts pass
		// appUser.getId() plus a timestamp taken here.
		JSONObject pointOfMeasure = dm.insertPointOfMeasure(name, description, assetId, sortOrder, tagId, assetDataReaderType, assetSensor, copyCapabilities, appUser);
		if (pointOfMeasure == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasure", pointOfMeasure);
		}
	}

	
	// Updates the point of measure given by pointOfMeasureId with the same fields as the add path
	// except assetId, which is not sent, plus an active flag. The reply carries the updated record
	// under pointOfMeasure, and a null from dm becomes Ko.
	private void modifyPointOfMeasure(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureId = UtilsServlet.getIntegerValueOf(request
				.getParameter("pointOfMeasureId"));
		String name = request.getParameter("name");
		String description = request.getParameter("description");
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));		
		String assetDataReaderTypeStr = request.getParameter("assetDataReaderType");
		String assetSensorStr = request.getParameter("assetSensor");
		int assetDataReaderType = assetDataReaderTypeStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetDataReaderTypeStr); 
		int assetSensor = assetSensorStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorStr); 		

		boolean copyCapabilities = false;
		try {	copyCapabilities =	request.getParameter("copyCapabilities").equals("true") ? true : false;} catch(Exception e){}
		
		// active defaults to true when absent. Otherwise Boolean.parseBoolean compares without
		// regard to case, so TRUE and True give true, while anything else, such as 1 or yes, gives
		// false.
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject pointOfMeasure = dm.updatePointOfMeasure(pointOfMeasureId,
				name, description, sortOrder, tagId, assetDataReaderType, assetSensor, copyCapabilities, active, appUser );

		if (pointOfMeasure == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasure", pointOfMeasure);
		}
	}

	// Deletes a point of measure, given both its id and its asset id. dm answers with a String in
	// which exactly Ok means success; any other text is sent back as msgError in place of
	// error.default, so the client sees dm's own message.
	private void removePointOfMeasure(HttpServletRequest request,
			JSONObject obj, CustomerDataManager dm) {
		int pointOfMeasureId = UtilsServlet.getIntegerValueOf(request
				.getParameter("pointOfMeasureId"));
		int assetId = UtilsServlet.getIntegerValueOf(request
				.getParameter("assetId"));

		String ret = dm.removePointOfMeasure(pointOfMeasureId, assetId);
		// equals is called on ret, so a null from dm throws here and the dispatcher answers with
		// the generic error.default instead of a message from dm.
		if (ret.equals("Ok"))
			obj.put("result", "Ok");
		else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}
	}

	// Creates a static point under pointOfMeasureId with name, description, magnitude, unit, tag
	// id, sort order, technique, sensor model and active flag. The reply carries it under
	// pointOfMeasureStatic, and a null from dm becomes Ko.
	private void addPointOfMeasureStatic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {

		String name = request.getParameter("name");
		String description = request.getParameter("description");
		String magnitudeStr = request.getParameter("magnitude");
		// The same null-to-0 pattern is used for magnitude, unit, technique and sensor model;
		// sortOrder and pointOfMeasureId skip that guard and rely on getIntegerValueOf alone.
		int magnitude = magnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(magnitudeStr); 
		String unitStr = request.getParameter("unit");
		int unit = unitStr == null ? 0 : UtilsServlet.getIntegerValueOf(unitStr); 
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));		
		int pointOfMeasureId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureId"));	
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		
		String techniqueStr = request.getParameter("technique");
		int technique = techniqueStr == null ? 0 : UtilsServlet.getIntegerValueOf(techniqueStr); 
		String assetSensorModelStr = request.getParameter("assetSensorModel");
		int assetSensorModel = assetSensorModelStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorModelStr); 
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));		
		
		// The creating user's id and the current epoch milliseconds, taken here at request time,
		// are passed explicitly as the audit pair for the new static point.
		JSONObject pointOfMeasureStatic = dm.insertPointOfMeasureStatic(name, description, magnitude, unit, tagId, pointOfMeasureId, sortOrder, technique, assetSensorModel, active, appUser.getId(), System.currentTimeMillis());
		if (pointOfMeasureStatic == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureStatic", pointOfMeasureStatic);
		}
	}

	// Updates the static point given by pointOfMeasureStaticId with the same fields as the add
	// path except the owning pointOfMeasureId, which is not sent.
	private void modifyPointOfMeasureStatic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureStaticId = UtilsServlet.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));		
		String name = request.getParameter("name");
		String description = request.getParameter("description");		
		String magnitudeStr = request.getParameter("magnitude");
		int magnitude = magnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(magnitudeStr); 
		String unitStr = request.getParameter("unit");
		int unit = unitStr == null ? 0 : UtilsServlet.getIntegerValueOf(unitStr); 
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));	
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		
		String techniqueStr = request.getParameter("technique");
		int technique = techniqueStr == null ? 0 : UtilsServlet.getIntegerValueOf(techniqueStr); 
		String assetSensorModelStr = request.getParameter("assetSensorModel");
		int assetSensorModel = assetSensorModelStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorModelStr); 
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));	

		// As on insert, the user id and a request-time timestamp are passed so the update is
		// stamped with who changed it and when.
		JSONObject pointOfMeasureStatic = dm.updatePointOfMeasureStatic(pointOfMeasureStaticId, name, description, magnitude, unit, tagId, sortOrder, technique, assetSensorModel, active, appUser.getId(), System.currentTimeMillis() );
		if (pointOfMeasureStatic == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureStatic", pointOfMeasureStatic);
		}
	}

	// Deletes a static point given its id and the owning pointOfMeasureId; as for points of
	// measure, any dm answer other than exactly Ok is returned verbatim as msgError.
	private void removePointOfMeasureStatic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		int pointOfMeasureId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureId"));
		
		String ret = dm.removePointOfMeasureStatic(pointOfMeasureStaticId, pointOfMeasureId);
		if (ret.equals("Ok"))
			obj.put("result", "Ok");
		else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}		
	}

	// Creates a dynamic point under pointOfMeasureId. Besides name, description, technique, sort
	// order, sensor model, tag id and active, it reads a waveform group prefixed wf and a spectrum
	// group prefixed sp. Each group holds a magnitude, a unit and a detection type, and each of
	// the six values becomes 0 when absent.
	private void addPointOfMeasureDynamic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {

		String name = request.getParameter("name");
		String description = request.getParameter("description");			
		String techniqueStr = request.getParameter("technique");
		int technique = techniqueStr == null ? 0 : UtilsServlet.getIntegerValueOf(techniqueStr); 
		int pointOfMeasureId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureId"));	
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		
		String assetSensorModelStr = request.getParameter("assetSensorModel");
		int assetSensorModel = assetSensorModelStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorModelStr); 	
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));	
		String wfMagnitudeStr = request.getParameter("wfMagnitude");
		int wfMagnitude = wfMagnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfMagnitudeStr); 
		String wfUnitStr = request.getParameter("wfUnit");
		int wfUnit = wfUnitStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfUnitStr); 
		String wfTypeDetectionStr = request.getParameter("wfTypeDetection");
		int wfTypeDetection = wfTypeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfTypeDetectionStr); 
		String spMagnitudeStr = request.getParameter("spMagnitude");
		int spMagnitude = spMagnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(spMagnitudeStr); 
		String spUnitStr = request.getParameter("spUnit");
		int spUnit = spUnitStr == null ? 0 : UtilsServlet.getIntegerValueOf(spUnitStr);
		String spTypeDetectionStr = request.getParameter("spTypeDetection");
		int spTypeDetection = spTypeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(spTypeDetectionStr);
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));		
		
		// Sixteen positional arguments follow the dm signature order, in which technique comes
		// before pointOfMeasureId and the wf trio precedes the sp trio; swapping two ints here
		// would compile silently.
		JSONObject pointOfMeasureDynamic = dm.insertPointOfMeasureDynamic(name, description, technique, pointOfMeasureId, sortOrder, assetSensorModel, tagId, wfMagnitude, wfUnit, wfTypeDetection, spMagnitude, spUnit, spTypeDetection, active, appUser.getId(), System.currentTimeMillis());
		
		if (pointOfMeasureDynamic == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynamic", pointOfMeasureDynamic);
		}
	}

	// Updates the dynamic point given by pointOfMeasureDynamicId with the same fields as the add
	// path except the owning pointOfMeasureId, stamping the user id and the current time.
	private void modifyPointOfMeasureDynamic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureDynamicId = UtilsServlet.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));		
		String name = request.getParameter("name");
		String description = request.getParameter("description");				
		String techniqueStr = request.getParameter("technique");
		int technique = techniqueStr == null ? 0 : UtilsServlet.getIntegerValueOf(techniqueStr); 
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		String assetSensorModelStr = request.getParameter("assetSensorModel");
		int assetSensorModel = assetSensorModelStr == null ? 0 : UtilsServlet.getIntegerValueOf(assetSensorModelStr); 	
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));		
		String wfMagnitudeStr = request.getParameter("wfMagnitude");
		int wfMagnitude = wfMagnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfMagnitudeStr); 
		String wfUnitStr = request.getParameter("wfUnit");
		int wfUnit = wfUnitStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfUnitStr); 
		String wfTypeDetectionStr = request.getParameter("wfTypeDetection");
		int wfTypeDetection = wfTypeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(wfTypeDetectionStr); 
		String spMagnitudeStr = request.getParameter("spMagnitude");
		int spMagnitude = spMagnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(spMagnitudeStr); 
		String spUnitStr = request.getParameter("spUnit");
		int spUnit = spUnitStr == null ? 0 : UtilsServlet.getIntegerValueOf(spUnitStr);
		String spTypeDetectionStr = request.getParameter("spTypeDetection");
		int spTypeDetection = spTypeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(spTypeDetectionStr);
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));	

		JSONObject pointOfMeasureDynamic = dm.updatePointOfMeasureDynamic(pointOfMeasureDynamicId, name, description, technique, sortOrder, assetSensorModel, tagId, wfMagnitude, wfUnit, wfTypeDetection, spMagnitude, spUnit, spTypeDetection, active, appUser.getId(), System.currentTimeMillis());

		if (pointOfMeasureDynamic == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynamic", pointOfMeasureDynamic);
		}
	}

	// Deletes a dynamic point given its id and the owning pointOfMeasureId; dm's String answer is
	// handled as for the other String-returning removes.
	private void removePointOfMeasureDynamic(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
		int pointOfMeasureId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureId"));
		
		String ret = dm.removePointOfMeasureDynamic(pointOfMeasureDynamicId, pointOfMeasureId);
		if (ret.equals("Ok"))
			obj.put("result", "Ok");
		else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}		
	}

	// Creates a parameter under the dynamic point pointOfMeasureDynamicId with name, description,
	// magnitude, unit, tag id, detection type, sort order, visibility and active flag, stamped
	// with the user id and the current time. The reply carries it under pointOfMeasureDynParam.
	private void addPointOfMeasureDynParam(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {

		String name = request.getParameter("name");
		String description = request.getParameter("description");		
		String magnitudeStr = request.getParameter("magnitude");
		int magnitude = magnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(magnitudeStr); 
		String unitStr = request.getParameter("unit");
		int unit = unitStr == null ? 0 : UtilsServlet.getIntegerValueOf(unitStr); 
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));		
		String typeDetectionStr = request.getParameter("typeDetection");
		int typeDetection = typeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(typeDetectionStr); 			
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));	
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		// visible has the opposite default to active: when the parameter is absent,
		// parseBoolean(null) returns false, so a parameter created without it is hidden.
		boolean visible = Boolean.parseBoolean(request.getParameter("visible"));
		// Boolean.valueOf(...).booleanValue() gives the same result as parseBoolean here: true
		// only for true in any letter case.
		boolean active = request.getParameter("active") == null ? true : Boolean.valueOf(request
				.getParameter("active")).booleanValue();		
		
		JSONObject pointOfMeasureDynParam = dm.insertPointOfMeasureDynParam(name, description, magnitude, unit, tagId, typeDetection, pointOfMeasureDynamicId, sortOrder, visible, active, appUser.getId(), System.currentTimeMillis());

		if (pointOfMeasureDynParam == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynParam", pointOfMeasureDynParam);
		}
	}
	
	
	
	
	// Updates the dynamic parameter given by pointOfMeasureDynParamId with the same fields as the
	// add path except the owning dynamic id.
	private void modifyPointOfMeasureDynParam(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureDynParamId = UtilsServlet.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String name = request.getParameter("name");
		String description = request.getParameter("description");		
		String magnitudeStr = request.getParameter("magnitude");
		int magnitude = magnitudeStr == null ? 0 : UtilsServlet.getIntegerValueOf(magnitudeStr); 
		String unitStr = request.getParameter("unit");
		int unit = unitStr == null ? 0 : UtilsServlet.getIntegerValueOf(unitStr); 
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));		
		String typeDetectionStr = request.getParameter("typeDetection");
		int typeDetection = typeDetectionStr == null ? 0 : UtilsServlet.getIntegerValueOf(typeDetectionStr); 	
		int sortOrder  = UtilsServlet
				.getIntegerValueOf(request.getParameter("sortOrder"));		
		boolean visible = Boolean.parseBoolean(request.getParameter("visible"));
		boolean active = request.getParameter("active") == null ? true : Boolean.valueOf(request
				.getParameter("active")).booleanValue();

		// Passes the whole AppUser and no timestamp, unlike the insert, which passes the user id
		// and the current time.
		JSONObject pointOfMeasureDynParam = dm.updatePointOfMeasureDynParam(pointOfMeasureDynParamId, name, description, magnitude, unit, tagId, typeDetection, sortOrder, visible, active, appUser);

		if (pointOfMeasureDynParam == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			// The modify reply carries the updated parameter under the key pointOfMeasure, while
			// the insert reply uses pointOfMeasureDynParam.
			obj.put("pointOfMeasure", pointOfMeasureDynParam);
		}
	}

	// Deletes a dynamic parameter given its id and the owning pointOfMeasureDynamicId; a dm answer
	// other than exactly Ok is returned as msgError.
	private void removePointOfMeasureDynParam(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
		
		String ret = dm.removePointOfMeasureDynParam(pointOfMeasureDynParamId, pointOfMeasureDynamicId);
		if (ret.equals("Ok"))
			obj.put("result", "Ok");
		else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}		
	}
	
	// Creates a frequency set on a dynamic point from a frequency type id and a bearing reference,
	// with no user or timestamp passed to dm. The reply carries it under pointOfMeasureDynFreqSet.
	private void addPointOfMeasureDynFreqSet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		
		int typeFrequencyId  = UtilsServlet
				.getIntegerValueOf(request.getParameter("typeFrequencyId"));		
		String bearingRefStr = request.getParameter("bearingRef");
		// bearingRef becomes 0 when absent, while typeFrequencyId is always routed through
		// getIntegerValueOf.
		int bearingRef = bearingRefStr == null ? 0 : UtilsServlet.getIntegerValueOf(bearingRefStr); 	
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));	
		
		JSONObject pointOfMeasureDynFreqSet = dm.insertPointOfMeasureDynFreqSet(typeFrequencyId, bearingRef, pointOfMeasureDynamicId);
		
		if (pointOfMeasureDynFreqSet == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynFreqSet", pointOfMeasureDynFreqSet);
		}
	}

	// Updates a frequency set by its own id; the owning dynamic point is not sent, so only the
	// frequency type and bearing reference can change.
	private void modifyPointOfMeasureDynFreqSet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pointOfMeasureDynFreqSetId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureDynFreqSetId"));	
			int typeFrequencyId  = UtilsServlet
					.getIntegerValueOf(request.getParameter("typeFrequencyId"));		
			String bearingRefStr = request.getParameter("bearingRef");
			int bearingRef = bearingRefStr == null ? 0 : UtilsServlet.getIntegerValueOf(bearingRefStr); 		
			
		JSONObject pointOfMeasureDynFreqSet = dm.updatePointOfMeasureDynFreqSet(pointOfMeasureDynFreqSetId, typeFrequencyId, bearingRef);
		if (pointOfMeasureDynFreqSet == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynFreqSet", pointOfMeasureDynFreqSet);
		}
	}
	
	// Deletes a frequency set given its id and the owning dynamic point id. dm returns a boolean
	// here, so a failure carries only the generic error.default, unlike the String-returning
	// removes above.
	private void removePointOfMeasureDynFreqSet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynFreqSetId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynFreqSetId"));
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
		
		if ( !dm.removePointOfMeasureDynFreqSet(pointOfMeasureDynFreqSetId, pointOfMeasureDynamicId) ) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
		}		
	}	
	
	// Adds a detail row to the frequency set named by pomDynFreqSetId, with a name, a float
	// frequency and an integer orders count. The reply carries it under
	// pointOfMeasureDynFreqSetDet.
	private void addPointOfMeasureDynFreqSetDet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
				int pomDynFreqSetId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pomDynFreqSetId"));	
		String pomDynFreqSetDetName = request.getParameter("pomDynFreqSetDetName");
		String pomDynFreqSetDetFrequencyStr = request.getParameter("pomDynFreqSetDetFrequency");
		// An absent frequency becomes 0. A malformed one makes Float.valueOf throw
		// NumberFormatException, which escapes to the dispatcher as Ko. Example: 49.5 is stored as
		// 49.5f, and orders 2 is stored as 2.
		float pomDynFreqSetDetFrequency = pomDynFreqSetDetFrequencyStr == null ? 0 : Float.valueOf(pomDynFreqSetDetFrequencyStr); 
		String pomDynFreqSetDetOrdersStr = request.getParameter("pomDynFreqSetDetOrders");
		int pomDynFreqSetDetOrders = pomDynFreqSetDetOrdersStr == null ? 0 : UtilsServlet.getIntegerValueOf(pomDynFreqSetDetOrdersStr); 
		JSONObject pointOfMeasureDynFreqSetDet = dm.insertPointOfMeasureDynFreqSetDet(pomDynFreqSetId, pomDynFreqSetDetName, pomDynFreqSetDetFrequency, pomDynFreqSetDetOrders);
		if (pointOfMeasureDynFreqSetDet == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynFreqSetDet", pointOfMeasureDynFreqSetDet);
		}
	}
	
	// Updates a detail row by pointOfMeasureDynFreqSetDetId; the set id is sent as well, so dm
	// receives both the row and its set.
	private void modifyPointOfMeasureDynFreqSetDet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pointOfMeasureDynFreqSetDetId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureDynFreqSetDetId"));	
			int pomDynFreqSetId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pomDynFreqSetId"));	
			String pomDynFreqSetDetName = request.getParameter("pomDynFreqSetDetName");
			String pomDynFreqSetDetFrequencyStr = request.getParameter("pomDynFreqSetDetFrequency");
			// floatValue() unboxes explicitly; the add path above relies on auto-unboxing, with
			// the same result.
			float pomDynFreqSetDetFrequency = pomDynFreqSetDetFrequencyStr == null ? 0 : Float.valueOf(pomDynFreqSetDetFrequencyStr).floatValue(); 
			String pomDynFreqSetDetOrdersStr = request.getParameter("pomDynFreqSetDetOrders");
			int pomDynFreqSetDetOrders = pomDynFreqSetDetOrdersStr == null ? 0 : UtilsServlet.getIntegerValueOf(pomDynFreqSetDetOrdersStr); 		
			
		JSONObject pointOfMeasureDynFreqSetDet = dm.updatePointOfMeasureDynFreqSetDet(pointOfMeasureDynFreqSetDetId, pomDynFreqSetId, pomDynFreqSetDetName, pomDynFreqSetDetFrequency, pomDynFreqSetDetOrders);
		if (pointOfMeasureDynFreqSetDet == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pointOfMeasureDynFreqSetDet", pointOfMeasureDynFreqSetDet);
		}
	}	
	
	// Deletes a detail row given its id and its set id; a false from dm gives Ko with
	// error.default.
	private void removePointOfMeasureDynFreqSetDet(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynFreqSetDetId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynFreqSetDetId"));	
		int pomDynFreqSetId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pomDynFreqSetId"));
		
		if ( !dm.removePointOfMeasureDynFreqSetDet(pointOfMeasureDynFreqSetDetId, pomDynFreqSetId) ) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
		}		
	}
	
	// Adds a calculation constant to a dynamic point, with a name, a constant type id and one
	// value that is kept either as a float or as text. The reply carries it under pomDynCC.
	private void addPointOfMeasureDynamicCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pointOfMeasureDynamicId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));	
			String	pomDynCCName = request.getParameter("pomDynCCName");	
			int typeCalcConstantId  = UtilsServlet
					.getIntegerValueOf(request.getParameter("typeCalcConstantId"));		
			float pomDynCCValue = 0;
			String pomDynCCValueText = null;
			// pomDynCCNameValues carries either a number or text. For 12.5, the float becomes 12.5
			// and the text stays null. For abc, Float.valueOf throws, so the float stays 0 and the
			// text becomes abc. A missing parameter also throws, leaving the float at 0 and the
			// text null. Forms such as 1e3 or NaN parse as numbers.
			try { 
				pomDynCCValue = Float.valueOf(request.getParameter("pomDynCCNameValues"));
			} catch (Exception e){
				pomDynCCValueText = request.getParameter("pomDynCCNameValues");
			}
		JSONObject pomDynCC = dm.insertPointOfMeasureDynamicCalcConstant(pointOfMeasureDynamicId, pomDynCCName, typeCalcConstantId, pomDynCCValue , pomDynCCValueText);
		if (pomDynCC == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pomDynCC", pomDynCC);
		}
	}
	
	// Updates a dynamic calculation constant by pomDynCCId, resending its dynamic point, name and
	// type, and splits the value into float and text exactly as the add path does.
	private void modifyPointOfMeasureDynamicCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pomDynCCId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pomDynCCId"));
			int pointOfMeasureDynamicId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));	
			String pomDynCCName = request.getParameter("pomDynCCName");
			int typeCalcConstantId = UtilsServlet
					.getIntegerValueOf(request.getParameter("typeCalcConstantId"));		
			String pomDynCCValueText = null;
			float pomDynCCValue = 0;
			try { 
				pomDynCCValue = Float.valueOf(request.getParameter("pomDynCCNameValues"));
			} catch (Exception e){
				pomDynCCValueText = request.getParameter("pomDynCCNameValues");
			}
		
		// Exactly one of value and text carries the input: the float when it parsed, the text when
		// it did not. dm receives both on every call.
		JSONObject pomDynCC = dm.updatePointOfMeasureDynamicCalcConstant(pomDynCCId, pointOfMeasureDynamicId, pomDynCCName, typeCalcConstantId, pomDynCCValue, pomDynCCValueText);
		if (pomDynCC == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pomDynCC", pomDynCC);
		}
	}	
	
	// Deletes a dynamic calculation constant given its id and dynamic point id; a true from dm
	// means Ok, and anything else means Ko with error.default.
	private void removePointOfMeasureDynamicCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pomDynCCId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pomDynCCId"));	
		int pointOfMeasureDynamicId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
		
		if (  dm.removePointOfMeasureDynamicCalcConstant(pomDynCCId, pointOfMeasureDynamicId) ) {
			obj.put("result", "Ok");
		} else {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		}		
	}

	// Adds a calculation constant to a static point. It reads pomStatCCName and
	// pomStatCCNameValues and otherwise mirrors the dynamic version, including the float-or-text
	// split of the value. The reply carries it under pomStatCC.
	private void addPointOfMeasureStaticCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pointOfMeasureStaticId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));	
			String	pomStatCCName = request.getParameter("pomStatCCName");	
			int typeCalcConstantId  = UtilsServlet
					.getIntegerValueOf(request.getParameter("typeCalcConstantId"));		
			String pomStatCCValueText = null;
			float pomStatCCValue = 0;
			try { 
				// Example: 3 gives a float of 3.0 with null text; a non-numeric value keeps the
				// float at 0 and stores the raw text.
				pomStatCCValue = Float.valueOf(request.getParameter("pomStatCCNameValues"));
			} catch (Exception e){
				pomStatCCValueText = request.getParameter("pomStatCCNameValues");
			}
		
		JSONObject pomStatCC = dm.insertPointOfMeasureStaticCalcConstant(pointOfMeasureStaticId, pomStatCCName, typeCalcConstantId, pomStatCCValue , pomStatCCValueText);
		if (pomStatCC == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pomStatCC", pomStatCC);
		}
	}
	
	// Updates a static calculation constant by pomStatCCId, resending its static point, name and
	// type, with the same float-or-text value handling.
	private void modifyPointOfMeasureStaticCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
			int pomStatCCId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pomStatCCId"));
			int pointOfMeasureStaticId = UtilsServlet
					.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));	
			String pomStatCCName = request.getParameter("pomStatCCName");
			int typeCalcConstantId = UtilsServlet
					.getIntegerValueOf(request.getParameter("typeCalcConstantId"));		
			String pomStatCCValueText = null;
			float pomStatCCValue = 0;
			try { 
				pomStatCCValue = Float.valueOf(request.getParameter("pomStatCCNameValues"));
			} catch (Exception e){
				pomStatCCValueText = request.getParameter("pomStatCCNameValues");
			}
		
		JSONObject pomStatCC = dm.updatePointOfMeasureStaticCalcConstant(pomStatCCId, pointOfMeasureStaticId, pomStatCCName, typeCalcConstantId, pomStatCCValue, pomStatCCValueText);
		if (pomStatCC == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("pomStatCC", pomStatCC);
		}
	}	
	
	// Deletes a static calculation constant given its id and static point id; a boolean result
	// maps to Ok or to Ko with error.default.
	private void removePointOfMeasureStaticCalcConstant(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pomStatCCId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pomStatCCId"));	
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		
		if (  dm.removePointOfMeasureStaticCalcConstant(pomStatCCId, pointOfMeasureStaticId) ) {
			obj.put("result", "Ok");
		} else {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		}		
	}
	
	// Fetches the alarm definitions of one static point as a single JSONObject from dm and returns
	// it under alarmsDef; a null from dm becomes Ko.
	private void getAlarmsDefByStaticPoint(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));

		JSONObject alarmsDef = dm.getAlarmsDefListByPointOfMeasureStaticId(pointOfMeasureStaticId);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Fetches the alarm definitions of one dynamic parameter, in the same shape as the
	// static-point lookup.
	private void getAlarmsDefByDynParam(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		JSONObject alarmsDef = dm.getAlarmsDefListByPointOfMeasureDynParamId(pointOfMeasureDynParamId);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}	
	
	// Adds an absolute alarm, with warning, alert and danger thresholds, to a dynamic parameter,
	// then launches the alarm evaluator for the owning asset. The default start depends on whether
	// absolute alarms already exist. This add handler is the only one that accepts a date and time
	// for useStart; the other five take a date only.
	private void addAlarmDynParamAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		// Loaded before saving for two uses: its existing absolute alarms decide the default
		// start, and after a save it leads to the asset whose evaluator is launched. A null here
		// throws before anything is stored.
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		// Default start: the current time when the parameter already has at least one absolute
		// alarm, otherwise null. Example: one existing alarm and an empty useStart give the
		// current epoch milliseconds.
		if(pointOfMeasureDynParam.getAlarmDefAbsoluteDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		// useStart must be present. A missing parameter makes isEmpty throw and the request ends
		// as Ko before saving. An empty string keeps the default chosen above.
		if(!useStartStr.isEmpty()){
			try{
				// Replacing every T with a space lets a value with a T between the date and the
				// time parse with the space-separated pattern below.
				useStartStr = useStartStr.replace("T", " ");
				// Parses to epoch milliseconds in the server's default time zone. parse(String)
				// ignores any text after the minutes, while a value without a time part throws
				// ParseException.
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		
		// Thresholds are doubles; all three are passed to dm in the order warning, alert, danger.
		double warningVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("warningVal"));
		double alertVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("alertVal"));
		double dangerVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("dangerVal"));
		JSONObject alarmsDef = dm.addAlarmDynParamAbsolute(pointOfMeasureDynParamId, name, useStart, priority, warningVal, alertVal, dangerVal, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);	
			// Walks from the dynamic parameter to its dynamic point, then to the point of measure
			// and its asset readable, so the evaluator runs for that asset. Ok and alarmsDef are
			// already in obj, so if this walk throws, the dispatcher adds Ko and msgError while
			// alarmsDef stays in the reply.
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}
	
	// Adds a relative alarm to a dynamic parameter. It reads a relative type, a manual value,
	// increase and decrease limits for each of the warning, alert and danger levels, and a second
	// dynamic parameter id for reading, then launches the evaluator for the owning asset.
	private void addAlarmDynParamRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		// The default start is now only when relative alarms already exist on this parameter;
		// absolute or safe alarms do not count.
		if(pointOfMeasureDynParam.getAlarmDefRelativeDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		if(!useStartStr.isEmpty()){
			try{
				// Date-only pattern with no T replacement. A value with a time after a T still
				// parses, to midnight of that date in the server's time zone, because parse
				// ignores trailing text.
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		// The numeric typeAlarmRelative parameter is mapped to the enum through getTypeById before
		// it is passed on.
		AlarmDefRelative.TypeAlarmRelative typeAlarmRelative = AlarmDefRelative.TypeAlarmRelative.getTypeById(UtilsServlet.getIntegerValueOf(request
				.getParameter("typeAlarmRelative")));
		double manualValue = UtilsServlet.getDoubleValueOf(request
				.getParameter("manualValue"));
		double incWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("incWarning"));
		double decWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("decWarning"));
		double incAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("incAlert"));
		double decAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("decAlert"));
		double incDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("incDanger"));
		double decDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("decDanger"));
		// A second dynamic parameter id, passed to dm beside the alarm's own parameter id, so the
		// relative alarm names two dynamic parameters.
		int readingPointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("readingPointOfMeasureDynParamId"));
		JSONObject alarmsDef = dm.addAlarmDynParamRelative(pointOfMeasureDynParamId, name, useStart, priority, typeAlarmRelative, manualValue, incWarning,
				decWarning, incAlert, decAlert, incDanger, decDanger, readingPointOfMeasureDynParamId, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);	
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}
	
	// Adds a safe alarm, a minimum and maximum band, to a dynamic parameter; the default start
	// follows existing safe alarms, and the evaluator is launched after a successful save.
	private void addAlarmDynParamSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		if(pointOfMeasureDynParam.getAlarmDefSafeDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		if(!useStartStr.isEmpty()){
			try{
				// Date-only pattern, as in the relative add; a parse failure keeps the default
				// start.
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		double minVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("minVal"));
		double maxVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("maxVal"));
		// minVal and maxVal are passed unchecked, so their order is not enforced here.
		JSONObject alarmsDef = dm.addAlarmDynParamSafe(pointOfMeasureDynParamId, name, useStart, priority, minVal, maxVal, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);	
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Adds an absolute alarm to a static point. The default start is now when absolute alarms
	// already exist on that point; this uses isEmpty on the list, the same test as size() > 0 in
	// the other handlers.
	private void addAlarmStaticPointAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		// The static point is loaded before saving; a null here throws at the list call, so
		// nothing is stored and the reply is Ko.
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		if(!pomSt.getAlarmDefAbsoluteStaticPointList().isEmpty()){ useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				// Unlike the dynamic-parameter absolute add, this path uses the date-only pattern,
				// so any time of day sent is dropped.
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(useStartStr).getTime() : System.currentTimeMillis();
			} catch (ParseException e) {
				logger.error(StackTraceUtil.getStackTrace(e));
			}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		
		double warningVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("warningVal"));
		double alertVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("alertVal"));
		double dangerVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("dangerVal"));
		JSONObject alarmsDef = dm.addAlarmStaticPointAbsolute(pointOfMeasureStaticId, name, useStart, priority, warningVal, alertVal, dangerVal, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			// A static point links directly to its point of measure, so the walk to the asset
			// readable is one step shorter than for a dynamic parameter.
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Adds a relative alarm to a static point, with the same relative fields as the dynamic
	// version but a readingPointOfMeasureStaticId as the second point, then launches the
	// evaluator.
	private void addAlarmStaticPointRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		// The default start depends only on the relative alarms already on this static point.
		if(pomSt.getAlarmDefRelativeStaticPointList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		if(!useStartStr.isEmpty()){
			try{
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));

		AlarmDefRelative.TypeAlarmRelative typeAlarmRelative = AlarmDefRelative.TypeAlarmRelative.getTypeById(UtilsServlet.getIntegerValueOf(request
				.getParameter("typeAlarmRelative")));
		double manualValue = UtilsServlet.getDoubleValueOf(request
				.getParameter("manualValue"));
		double incWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("incWarning"));
		double decWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("decWarning"));
		double incAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("incAlert"));
		double decAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("decAlert"));
		double incDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("incDanger"));
		double decDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("decDanger"));
		int readingPointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("readingPointOfMeasureStaticId"));
		JSONObject alarmsDef = dm.addAlarmStaticPointRelative(pointOfMeasureStaticId, name, useStart, priority, typeAlarmRelative, manualValue, incWarning,
				decWarning, incAlert, decAlert, incDanger, decDanger, readingPointOfMeasureStaticId, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);	
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}
	
	// Adds a safe minimum and maximum band to a static point and launches the evaluator for its
	// asset when dm returns the saved definition.
	private void addAlarmStaticPointSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		if(pomSt.getAlarmDefSafeStaticPointList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		// An empty useStart keeps the default start, while a missing one throws and ends the
		// request as Ko.
		if(!useStartStr.isEmpty()){
			try{
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
	
		double minVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("minVal"));
		double maxVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("maxVal"));
		JSONObject alarmsDef = dm.addAlarmStaticPointSafe(pointOfMeasureStaticId, name, useStart, priority, minVal, maxVal, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Reads three priorities whose parameter names are the toString of the SAFE, ABSOLUTE and
	// RELATIVE constants of AlarmDef.TypeAlarmDefinition. Changing those constants' text therefore
	// changes the parameter names the client must send. dm returns the resulting definitions under
	// alarmsDef.
	private void setAlarmStaticPointPriorities(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		int prioritySafe = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.SAFE.toString()));
		int priorityAbsolute = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.ABSOLUTE.toString()));
		int priorityRelative = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.RELATIVE.toString()));

		// All three priorities go to dm in one call, in the order safe, absolute, relative, which
		// differs from the order the enum constants are read above.
		JSONObject alarmsDef = dm.setAlarmStaticPointPriorities(pointOfMeasureStaticId, prioritySafe, priorityAbsolute, priorityRelative);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// The dynamic-parameter counterpart of the priority setter, calling the dm method named
	// setAlarmDynParamPointPriorities.
	private void setAlarmDynParamPriorities(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		int prioritySafe = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.SAFE.toString()));
		int priorityAbsolute = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.ABSOLUTE.toString()));
		int priorityRelative = UtilsServlet
				.getIntegerValueOf(request.getParameter(AlarmDef.TypeAlarmDefinition.RELATIVE.toString()));
	
		JSONObject alarmsDef = dm.setAlarmDynParamPointPriorities(pointOfMeasureDynParamId, prioritySafe, priorityAbsolute, priorityRelative);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Cancels the absolute alarm of a dynamic parameter identified only by the parameter id; no
	// alarm id is sent, and the reply carries what dm returns under alarmsDef.
	private void cancelAlarmDynParamAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		
		JSONObject alarmsDef = dm.cancelAlarmDynParamAbsolute(pointOfMeasureDynParamId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Cancels the relative alarm of a dynamic parameter by parameter id alone, with the same reply
	// shape as the absolute cancel.
	private void cancelAlarmDynParamRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		
		JSONObject alarmsDef = dm.cancelAlarmDynParamRelative(pointOfMeasureDynParamId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Cancels the safe alarm of a dynamic parameter by parameter id alone; unlike the add and
	// update paths, no evaluator is launched.
	private void cancelAlarmDynParamSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		
		JSONObject alarmsDef = dm.cancelAlarmDynParamSafe(pointOfMeasureDynParamId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}	
	
	// Cancels the absolute alarm of a static point by its id alone and returns dm's answer under
	// alarmsDef.
	private void cancelAlarmStaticPointAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		
		JSONObject alarmsDef = dm.cancelAlarmStaticPointAbsolute(pointOfMeasureStaticId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Cancels the relative alarm of a static point by its id alone.
	private void cancelAlarmStaticPointRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		
		JSONObject alarmsDef = dm.cancelAlarmStaticPointRelative(pointOfMeasureStaticId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Cancels the safe alarm of a static point by its id alone; a null from dm becomes Ko.
	private void cancelAlarmStaticPointSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm) {
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		
		JSONObject alarmsDef = dm.cancelAlarmStaticPointSafe(pointOfMeasureStaticId);
		
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
		}
	}
	
	// Updates an absolute alarm on a dynamic parameter given alarmId and the parameter id, with
	// thresholds and an active flag, then relaunches the evaluator. All six update handlers use
	// the date and time pattern after replacing T.
	private void updateAlarmDynParamAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		if(pointOfMeasureDynParam.getAlarmDefAbsoluteDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		// Example: a date-only value sent to an update fails the date and time pattern with
		// ParseException, so it is logged and the default start from above is used.
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		
		double warningVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("warningVal"));
		double alertVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("alertVal"));
		double dangerVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("dangerVal"));
		
		// active defaults to true when absent, so an update without it keeps or re-enables the
		// alarm.
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject alarmsDef = dm.updateAlarmDynParamAbsolute(alarmId, pointOfMeasureDynParamId, name, useStart, priority, warningVal, alertVal, dangerVal, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Updates a relative alarm on a dynamic parameter with the same relative fields as the add
	// path plus alarmId and active, then relaunches the evaluator for the owning asset.
	private void updateAlarmDynParamRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		if(pointOfMeasureDynParam.getAlarmDefRelativeDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		AlarmDefRelative.TypeAlarmRelative typeAlarmRelative = AlarmDefRelative.TypeAlarmRelative.getTypeById(UtilsServlet.getIntegerValueOf(request
				.getParameter("typeAlarmRelative")));
		double manualValue = UtilsServlet.getDoubleValueOf(request
				.getParameter("manualValue"));
		double incWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("incWarning"));
		double decWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("decWarning"));
		double incAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("incAlert"));
		double decAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("decAlert"));
		double incDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("incDanger"));
		double decDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("decDanger"));
		int readingPointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("readingPointOfMeasureDynParamId"));
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		// The argument order follows the add call, with alarmId first and active before appUser;
		// many adjacent doubles make a swap easy to miss.
		JSONObject alarmsDef = dm.updateAlarmDynParamRelative(alarmId, pointOfMeasureDynParamId, name, useStart, priority, typeAlarmRelative, manualValue, incWarning,
				decWarning, incAlert, decAlert, incDanger, decDanger, readingPointOfMeasureDynParamId, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Updates a safe alarm on a dynamic parameter given alarmId, with a new band and active flag,
	// and relaunches the evaluator after a successful save.
	private void updateAlarmDynParamSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureDynParamId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureDynParamId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureDynParam pointOfMeasureDynParam = dm.getPointOfMeasureDynParamById(pointOfMeasureDynParamId);
		if(pointOfMeasureDynParam.getAlarmDefSafeDynParamList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
	
		double minVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("minVal"));
		double maxVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("maxVal"));
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject alarmsDef = dm.updateAlarmDynParamSafe(alarmId, pointOfMeasureDynParamId, name, useStart, priority, minVal, maxVal, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasureDynamic dp = dm.getPointOfMeasureDynamicById(pointOfMeasureDynParam.getPointOfMeasureDynamic());
			PointOfMeasure pom = dm.getPointOfMeasureById(dp.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Updates an absolute alarm on a static point given alarmId and the point id; the static point
	// is loaded first, so a null lookup ends as Ko before saving.
	private void updateAlarmStaticPointAbsolute(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		if(pomSt.getAlarmDefAbsoluteStaticPointList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		
		double warningVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("warningVal"));
		double alertVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("alertVal"));
		double dangerVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("dangerVal"));
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject alarmsDef = dm.updateAlarmStaticPointAbsolute(alarmId, pointOfMeasureStaticId, name, useStart, priority, warningVal, alertVal, dangerVal, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Updates a relative alarm on a static point, with readingPointOfMeasureStaticId as the second
	// point, and relaunches the evaluator through the point of measure.
	private void updateAlarmStaticPointRelative(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		if(pomSt.getAlarmDefRelativeStaticPointList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
		AlarmDefRelative.TypeAlarmRelative typeAlarmRelative = AlarmDefRelative.TypeAlarmRelative.getTypeById(UtilsServlet.getIntegerValueOf(request
				.getParameter("typeAlarmRelative")));
		double manualValue = UtilsServlet.getDoubleValueOf(request
				.getParameter("manualValue"));
		double incWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("incWarning"));
		double decWarning = UtilsServlet.getDoubleValueOf(request
				.getParameter("decWarning"));
		double incAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("incAlert"));
		double decAlert = UtilsServlet.getDoubleValueOf(request
				.getParameter("decAlert"));
		double incDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("incDanger"));
		double decDanger = UtilsServlet.getDoubleValueOf(request
				.getParameter("decDanger"));
		int readingPointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("readingPointOfMeasureStaticId"));
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject alarmsDef = dm.updateAlarmStaticPointRelative(alarmId, pointOfMeasureStaticId, name, useStart, priority, typeAlarmRelative, manualValue, incWarning,
				decWarning, incAlert, decAlert, incDanger, decDanger, readingPointOfMeasureStaticId, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Updates a safe alarm on a static point with new minimum and maximum values and an active
	// flag, and relaunches the evaluator for the owning asset.
	private void updateAlarmStaticPointSafe(HttpServletRequest request,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) {
		int alarmId = UtilsServlet
				.getIntegerValueOf(request.getParameter("alarmId"));
		int pointOfMeasureStaticId = UtilsServlet
				.getIntegerValueOf(request.getParameter("pointOfMeasureStaticId"));
		String	name = request.getParameter("name");
		String useStartStr = request.getParameter("useStart");
		Long useStart = null;
		PointOfMeasureStatic pomSt = dm.getPointOfMeasureStaticById(pointOfMeasureStaticId);
		if(pomSt.getAlarmDefSafeStaticPointList().size()>0) {useStart = System.currentTimeMillis();
		}else{ useStart = null;}
		
		if(!useStartStr.isEmpty()){
			try{
				useStartStr = useStartStr.replace("T", " ");
				useStart = useStartStr != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(useStartStr).getTime() : System.currentTimeMillis();
				} catch (ParseException e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
		}
		
		int priority = UtilsServlet.getIntegerValueOf(request
				.getParameter("priority"));
	
		double minVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("minVal"));
		double maxVal = UtilsServlet.getDoubleValueOf(request
				.getParameter("maxVal"));
		
		boolean active = request.getParameter("active") == null ? true : Boolean.parseBoolean(request
				.getParameter("active"));
		JSONObject alarmsDef = dm.updateAlarmStaticPointSafe(alarmId, pointOfMeasureStaticId, name, useStart, priority, minVal, maxVal, active, appUser);
		if (alarmsDef == null) {
			obj.put("result", "Ko");
			obj.put("msgError","error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("alarmsDef", alarmsDef);
			PointOfMeasure pom = dm.getPointOfMeasureById(pomSt.getPointOfMeasure());
			AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
			dm.launchAlarmEvaluator(ar);
		}
	}	
	
	// Finds the asset that owns a dynamic point by walking through its point of measure and asset
	// readable. It then asks dm for dates keyed by asset, point of measure and dynamic point and
	// streams that JSON straight to the response. A null from dm yields the plain text Ko.
	private void getDates(HttpServletRequest request,
			HttpServletResponse response,
			JSONObject obj,
			CustomerDataManager dm,
			AppUser appUser) throws IOException {
		int pointOfMeasureDynamicId = UtilsServlet.getIntegerValueOf(request.getParameter("pointOfMeasureDynamicId"));
		// Any null along this walk throws before the writer is obtained, so the dispatcher's catch
		// can still write its Ko object as the only body.
		PointOfMeasureDynamic pomd = dm.getPointOfMeasureDynamicById(pointOfMeasureDynamicId);
		PointOfMeasure pom = dm.getPointOfMeasureById(pomd.getPointOfMeasure());
		AssetReadable ar =  dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
		int assetId = ar.getAssetId();
		// pointOfMeasureId comes from the dynamic point itself, the same value used for the lookup
		// above, so the three ids sent to dm always belong to one chain.
		int pointOfMeasureId = pomd.getPointOfMeasure();
		PrintWriter pw = response.getWriter();
		JSONObject data = dm.getDatesByAssetPoMDPId(assetId,pointOfMeasureId , pointOfMeasureDynamicId, appUser);
		// writeJSONString streams the object into the writer without building an intermediate
		// string, and the flush that follows sends it before returning to the dispatcher.
		if (data == null) {pw.write("Ko");} else {data.writeJSONString(pw);}
		pw.flush();
	}
	
	
	
	
}
