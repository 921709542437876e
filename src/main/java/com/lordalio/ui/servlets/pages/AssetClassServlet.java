/*
 * Serves a JSON maintenance API for asset classes and the typed attributes attached to them, with
 * the last path segment of the request choosing the action. doPost, which doGet also uses, looks
 * up the "appuser" session attribute, gets that user's CustomerDataManager and routes the path
 * info through a switch to a private handler or an inline block. The add, modify and remove
 * handlers read request parameters, make one data-manager call, and fill the request's JSONObject
 * with "result" set to "Ok" or "Ko", plus either the returned object or a "msgError" code. The
 * string a branch returns is written to the response, and the bare text Ko is sent when no branch
 * produced one.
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

/**
 * The trailing wildcard makes everything after /assetClassMaintenance arrive as getPathInfo(): a
 * request to /assetClassMaintenance/addIntAttr yields "/addIntAttr", which is the exact string the
 * switch in doPost compares against.
 */
@WebServlet(description = "Asset class Servlet", urlPatterns = { "/assetClassMaintenance/*" })
public class AssetClassServlet extends HttpServlet {
	private static final long serialVersionUID = 6924054698564564287L;
	// Set on every response through setHeaders, including the empty 401 reply and the plain-text
	// Ko fallback, because setHeaders runs before the session check.
	private static final String CONTENT_TYPE = "application/json";
	
	// One logger shared by all requests; each catch block writes the full stack trace here before
	// replying with the generic Ko payload, so the client never sees exception details.
	private static Logger logger = Logger.getLogger(AssetClassServlet.class);
	
	// Called first in doPost, before getWriter, because the writer's character encoding is fixed
	// once the writer is obtained and later content-type changes no longer affect it.
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	// GET runs exactly the same dispatch as POST, so every action, including the remove actions,
	// can be reached with either method.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	// Flow: set content type, obtain the writer, check the session user, resolve the data manager,
	// dispatch on path info, then write whatever string the chosen branch produced. A fresh
	// JSONObject is made per request and passed to the handler, so nothing from one call leaks
	// into the next.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		
		setHeaders(response);
		// getSession() creates a session when none exists, so a first-time caller gets a new empty
		// session, a null user here, and the 401 branch below.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		// The writer is fetched before the user check; on the 401 path nothing is written to it,
		// so that response has a status and no body.
		PrintWriter pw = response.getWriter();
		CustomerDataManager dm = null;
		String pathInfo = request.getPathInfo();		
		if (appUser != null){
			// The data manager is resolved from the logged-in user on each request, so every
			// handler below reads and writes through that user's manager rather than a shared one.
			dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		} else {
			// Returning here skips the switch entirely; no handler runs and no JSON is produced
			// for unauthenticated requests.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// Stays null only when the switch falls to the default branch; every handler and inline
		// block assigns obj.toString(), which is never null.
		String data = null;
		JSONObject obj = new JSONObject();
		// String.valueOf turns a null path info (a request to the bare servlet path) into the text
		// "null", which matches no case and reaches default, instead of a switch on a null String
		// throwing.
		switch (String.valueOf(pathInfo)) {
		case "/getOpcDetAttrList":
			data = this.getOpcDetAttrList(request, obj, dm);
			break;
		case "/removeAssetClass":
			data = this.removeAssetClass(request, obj, dm);			
			break;
		case "/modifyBooleanAttr":
			data = this.modifyBooleanAttr(request, obj, dm);			
			break;
		case "/addDoubleAttr":
			data = this.addDoubleAttr(request, obj, dm);
			break;
		case "/removePeriodicityAttr":
			data = this.removePeriodicityAttr(request, obj, dm);
			break;
		case "/modifyFloatAttr":
			data = this.modifyFloatAttr(request, obj, dm);
			break;
		case "/modifyIntAttr":
			data = this.modifyIntAttr(request, obj, dm);
			break;
		case "/removeOpcDetAttr":
			data = this.removeOpcDetAttr(request, obj, dm);
			break;
		case "/removeBearingAttr":
			data = this.removeBearingAttr(request, obj, dm);
			break;
		case "/addPeriodicityAttr":
			data = this.addPeriodicityAttr(request, obj, dm);
			break;
		case "/removeTextAttr":
			data = this.removeTextAttr(request, obj, dm);
			break;
		case "/addBearingAttr":
			data = this.addBearingAttr(request, obj, dm);
			break;
		case "/addTextAttr":
			data = this.addTextAttr(request, obj, dm);
			break;
		case "/modifyDoubleAttr":
			data = this.modifyDoubleAttr(request, obj, dm);
			break;
		case "/addAssetClass":
			data = this.addAssetClass(request, obj, dm);
			break;
		case "/getAssetClassListByCategoryId":
			// Handled inline rather than in a helper; on success the reply has "assetClassList"
			// and "result" "Ok", on any exception it has "result" "Ko" and "msgError"
			// "error.default".
			try {
				// A missing or non-numeric assetCategoryId surfaces as an exception from this
				// parse or the lookup and lands in the catch below.
				int assetCategoryId = UtilsServlet.getIntegerValueOf(request.getParameter("assetCategoryId"));
				obj.put("assetClassList", dm.getAssetClassesByCategoryIdJSon(assetCategoryId));
				obj.put("result", "Ok");
			} catch (Exception e){
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}
			// Serialized after the try/catch so both the success and the failure contents of obj
			// reach the client.
			data = obj.toString();
			break;
		case "/modifyOpcAttr":
			data = this.modifyOpcAttr(request, obj, dm);
			break;
		case "/getAssetClassList":
			// This branch has no try/catch, so an exception from any of the three data-manager
			// calls leaves doPost for the container to handle instead of becoming a Ko reply. The
			// reply carries only the three lists and no "result" key.
			obj.put("assetClassList", dm.getAssetClassesJSon());	
			obj.put("assetCategoryList", dm.getAssetCategoriesJson());	
			obj.put("assetAttrTypes", dm.getAssetAttrTypesJSon());
			data = obj.toString();
			break;
		case "/removeBooleanAttr":
			data = this.removeBooleanAttr(request, obj, dm);			
			break;
		// On success the reply holds only "attrList" with no "result" key; only the catch adds
		// "result" "Ko", so a caller can tell failure apart by the presence of that key.
		case "/getAttrListByAssetClassId":
			try {
				Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
				obj.put("attrList", dm.getAttrListByAssetClassId(assetClassId));
			} catch (Exception e){
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}
			data = obj.toString();
			break;
		case "/addOpcDetAttr":
			data = this.addOpcDetAttr(request, obj, dm);
			break;
		case "/removeIntAttr":
			data = this.removeIntAttr(request, obj, dm);			
			break;
		case "/addBooleanAttr":
			data = this.addBooleanAttr(request, obj, dm);			
			break;
		case "/removeDoubleAttr":
			data = this.removeDoubleAttr(request, obj, dm);			
			break;
		case "/addIntAttr":
			data = this.addIntAttr(request, obj, dm);			
			break;
		case "/modifyPeriodicityAttr":
			data = this.modifyPeriodicityAttr(request, obj, dm);			
			break;
		case "/modifyAssetClass":
			data = this.modifyAssetClass(request, obj, dm);
			break;
		case "/addFloatAttr":
			data = this.addFloatAttr(request, obj, dm);			
			break;
		case "/modifyBearingAttr":
			data = this.modifyBearingAttr(request, obj, dm);			
			break;
		case "/modifyTextAttr":
			data = this.modifyTextAttr(request, obj, dm);			
			break;
		case "/removeFloatAttr":
			data = this.removeFloatAttr(request, obj, dm);			
			break;
		case "/removeOpcAttr":
			data = this.removeOpcAttr(request, obj, dm);			
			break;
		case "/addOpcAttr":
			data = this.addOpcAttr(request, obj, dm);			
			break;
		case "/modifyOpcDetAttr":
			data = this.modifyOpcDetAttr(request, obj, dm);			
			break;
		// An unrecognised action, including the "null" text from a missing path, leaves data null
		// and leads to the plain Ko write below.
		default:
			break;
		}		
		// Ko is written as bare text, not JSON, even though the content type says
		// application/json, so a client parsing this reply as JSON will fail on unknown actions.
		if (data == null){
			pw.write("Ko");
		} else {
			pw.write(data);			
		}
		// Flushing commits the response so the body is sent once the chosen branch has written it.
		pw.flush();
	}
	
	// Creates an asset class from name, code and category id. A null return from insertAssetClass
	// and a thrown exception both give {"result":"Ko","msgError":"error.default"}; otherwise the
	// created class comes back under "assetClass".
	private String addAssetClass(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			String assetClassName = request.getParameter("assetClassName");
			String assetClassCode = request.getParameter("assetClassCode");
			// The category id is parsed to a number while name and code pass through as raw
			// parameter strings, possibly null when absent; any check on them is left to
			// insertAssetClass.
			int assetClassCategoryId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassCategoryId"));
			JSONObject assetClass = dm.insertAssetClass(assetClassName, assetClassCode, assetClassCategoryId);
			if (assetClass == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClass", assetClass);
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}

	// Same reply shape as addAssetClass, but first takes the class to change from "assetClassId"
	// and calls updateAssetClass with the id ahead of the new name, code and category.
	private String modifyAssetClass(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassName = request.getParameter("assetClassName");
			String assetClassCode = request.getParameter("assetClassCode");
			int assetClassCategoryId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassCategoryId"));
			JSONObject assetClass = dm.updateAssetClass(id, assetClassName, assetClassCode, assetClassCategoryId);
			if (assetClass == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClass", assetClass);
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Deletes an asset class by id, with ids below 3 refused before the data manager is consulted.
	private String removeAssetClass(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			// Any id of 0, 1 or 2 is rejected here with the distinct code "classes.remove" rather
			// than "error.default": for example id 2 gives
			// {"result":"Ko","msgError":"classes.remove"}, while id 5 goes on to
			// dm.removeAssetClass.
			if (id < 3){
				obj.put("result", "Ko");
				obj.put("msgError", "classes.remove");
			} else {
				// A false result from the data manager is treated as a failed delete and reported
				// with the generic error code.
				if (dm.removeAssetClass(id)){
					obj.put("result", "Ok");
				} else {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				}							
			}
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds an integer-typed attribute to an asset class. This handler sets the pattern the Double,
	// Bearing, Float, Boolean, Text and Opc add handlers repeat: parent class id, "attrName",
	// "mandatory" and "sortOrder" in, the created attribute out under a type-specific key.
	private String addIntAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassIntAttrName = request.getParameter("attrName");
			// Only a parsed value of exactly 1 makes the attribute mandatory: mandatory=1 gives
			// true, while 0, 2 or -1 all give false.
			boolean assetClassIntAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassIntAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			// A null return is mapped to Ko with "error.default", the same as an exception, so the
			// client cannot tell a refused insert from a crash.
			JSONObject assetClassIntAttr = dm.insertAssetClassIntAttr(assetClassId, assetClassIntAttrName, assetClassIntAttrMandatory, assetClassIntAttrSortOrder);
			if (assetClassIntAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassIntAttr", assetClassIntAttr);
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates an integer attribute identified by "assetClassIntAttrId"; the parent "assetClassId"
	// is sent again and passed through, and on success the updated attribute returns under
	// "assetClassIntAttr", the same key addIntAttr uses.
	private String modifyIntAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassIntAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassIntAttrName = request.getParameter("attrName");
			boolean assetClassIntAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassIntAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassIntAttr = dm.updateAssetClassIntAttr(id, assetClassId, assetClassIntAttrName, assetClassIntAttrMandatory, assetClassIntAttrSortOrder);
			if (assetClassIntAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassIntAttr", assetClassIntAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes an integer attribute by "assetClassIntAttrId" alone; the boolean from the data
	// manager decides between Ok and Ko, and an Ok reply carries no other data.
	private String removeIntAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassIntAttrId"));
			if (dm.removeAssetClassIntAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Same flow as addIntAttr for double-typed attributes; the created row comes back under
	// "assetClassDoubleAttr".
	private String addDoubleAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassDoubleAttrName = request.getParameter("attrName");
			boolean assetClassDoubleAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassDoubleAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassDoubleAttr = dm.insertAssetClassDoubleAttr(assetClassId, assetClassDoubleAttrName, assetClassDoubleAttrMandatory, assetClassDoubleAttrSortOrder);
			if (assetClassDoubleAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassDoubleAttr", assetClassDoubleAttr);
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a double attribute found by "assetClassDoubleAttrId", with the same parameter set,
	// mandatory rule and reply shape as modifyIntAttr.
	private String modifyDoubleAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassDoubleAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassDoubleAttrName = request.getParameter("attrName");
			boolean assetClassDoubleAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassDoubleAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassDoubleAttr = dm.updateAssetClassDoubleAttr(id, assetClassId, assetClassDoubleAttrName, assetClassDoubleAttrMandatory, assetClassDoubleAttrSortOrder);
			if (assetClassDoubleAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassDoubleAttr", assetClassDoubleAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a double attribute by "assetClassDoubleAttrId"; a false return and an exception both
	// give the generic Ko reply.
	private String removeDoubleAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassDoubleAttrId"));
			if (dm.removeAssetClassDoubleAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds a bearing-typed attribute with the shared name, mandatory and sort-order parameters;
	// the result is keyed "assetClassBearingAttr".
	private String addBearingAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassBearingAttrName = request.getParameter("attrName");
			boolean assetClassBearingAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassBearingAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassBearingAttr = dm.insertAssetClassBearingAttr(assetClassId, assetClassBearingAttrName, assetClassBearingAttrMandatory, assetClassBearingAttrSortOrder);
			if (assetClassBearingAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassBearingAttr", assetClassBearingAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a bearing attribute found by "assetClassBearingAttrId", passing the id first and the
	// parent class id second to updateAssetClassBearingAttr.
	private String modifyBearingAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBearingAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassBearingAttrName = request.getParameter("attrName");
			boolean assetClassBearingAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassBearingAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassBearingAttr = dm.updateAssetClassBearingAttr(id, assetClassId, assetClassBearingAttrName, assetClassBearingAttrMandatory, assetClassBearingAttrSortOrder);
			if (assetClassBearingAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassBearingAttr", assetClassBearingAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a bearing attribute by "assetClassBearingAttrId", using the same Ok/Ko mapping as
	// the other remove handlers.
	private String removeBearingAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBearingAttrId"));
			if (dm.removeAssetClassBearingAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds a float-typed attribute; same parameters and reply shape as the other add handlers,
	// with the result keyed "assetClassFloatAttr".
	private String addFloatAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassFloatAttrName = request.getParameter("attrName");
			boolean assetClassFloatAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassFloatAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassFloatAttr = dm.insertAssetClassFloatAttr(assetClassId, assetClassFloatAttrName, assetClassFloatAttrMandatory, assetClassFloatAttrSortOrder);
			if (assetClassFloatAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassFloatAttr", assetClassFloatAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a float attribute found by "assetClassFloatAttrId"; "mandatory" is true only for the
	// value 1, as in the other attribute handlers.
	private String modifyFloatAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassFloatAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassFloatAttrName = request.getParameter("attrName");
			boolean assetClassFloatAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassFloatAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassFloatAttr = dm.updateAssetClassFloatAttr(id, assetClassId, assetClassFloatAttrName, assetClassFloatAttrMandatory, assetClassFloatAttrSortOrder);
			if (assetClassFloatAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassFloatAttr", assetClassFloatAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a float attribute by "assetClassFloatAttrId" and reports Ok only when the data
	// manager returns true.
	private String removeFloatAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassFloatAttrId"));
			if (dm.removeAssetClassFloatAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds a boolean-typed attribute definition. The "mandatory" flag here governs whether the
	// attribute must be filled, not its value; the result is keyed "assetClassBooleanAttr".
	private String addBooleanAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassBooleanAttrName = request.getParameter("attrName");
			boolean assetClassBooleanAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassBooleanAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassBooleanAttr = dm.insertAssetClassBooleanAttr(assetClassId, assetClassBooleanAttrName, assetClassBooleanAttrMandatory, assetClassBooleanAttrSortOrder);
			if (assetClassBooleanAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassBooleanAttr", assetClassBooleanAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a boolean attribute found by "assetClassBooleanAttrId", with the same argument order
	// as the other modify handlers.
	private String modifyBooleanAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBooleanAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassBooleanAttrName = request.getParameter("attrName");
			boolean assetClassBooleanAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassBooleanAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassBooleanAttr = dm.updateAssetClassBooleanAttr(id, assetClassId, assetClassBooleanAttrName, assetClassBooleanAttrMandatory, assetClassBooleanAttrSortOrder);
			if (assetClassBooleanAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassBooleanAttr", assetClassBooleanAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a boolean attribute by "assetClassBooleanAttrId"; no parent class id is needed for a
	// delete.
	private String removeBooleanAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBooleanAttrId"));
			if (dm.removeAssetClassBooleanAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds a text-typed attribute; same parameters and reply as the other add handlers, with the
	// result keyed "assetClassTextAttr".
	private String addTextAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassTextAttrName = request.getParameter("attrName");
			boolean assetClassTextAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassTextAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassTextAttr = dm.insertAssetClassTextAttr(assetClassId, assetClassTextAttrName, assetClassTextAttrMandatory, assetClassTextAttrSortOrder);
			if (assetClassTextAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassTextAttr", assetClassTextAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a text attribute found by "assetClassTextAttrId" and returns the updated row under
	// "assetClassTextAttr".
	private String modifyTextAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassTextAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassTextAttrName = request.getParameter("attrName");
			boolean assetClassTextAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassTextAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassTextAttr = dm.updateAssetClassTextAttr(id, assetClassId, assetClassTextAttrName, assetClassTextAttrMandatory, assetClassTextAttrSortOrder);
			if (assetClassTextAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassTextAttr", assetClassTextAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a text attribute by "assetClassTextAttrId", mapping the data manager's boolean to Ok
	// or Ko.
	private String removeTextAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassTextAttrId"));
			if (dm.removeAssetClassTextAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds a periodicity attribute, the one attribute type that also takes a "periodicityTypeId"
	// parameter on top of the shared name, mandatory and sort-order fields.
	private String addPeriodicityAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			int periodicityTypeId = UtilsServlet.getIntegerValueOf(request.getParameter("periodicityTypeId"));
			String assetClassPeriodicityAttrName = request.getParameter("attrName");
			boolean assetClassPeriodicityAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassPeriodicityAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			// The insert takes the parent class id first and the periodicity type second, while
			// updateAssetClassPeriodicityAttr below takes the attribute id, then class id, then
			// periodicity type, so the two calls are not argument-for-argument alike.
			JSONObject assetClassPeriodicityAttr = dm.insertAssetClassPeriodicityAttr(assetClassId, periodicityTypeId, assetClassPeriodicityAttrName, assetClassPeriodicityAttrMandatory, assetClassPeriodicityAttrSortOrder);
			if (assetClassPeriodicityAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassPeriodicityAttr", assetClassPeriodicityAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a periodicity attribute found by "assetClassPeriodicityAttrId"; the reply key
	// "assetClassPeriodicityAttr" matches addPeriodicityAttr.
	private String modifyPeriodicityAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassPeriodicityAttrId"));
			// Parsed before the class id, but passed to the update after it; the read order of
			// parameters has no effect on the call.
			int periodicityTypeId = UtilsServlet.getIntegerValueOf(request.getParameter("periodicityTypeId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassPeriodicityAttrName = request.getParameter("attrName");
			boolean assetClassPeriodicityAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassPeriodicityAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassPeriodicityAttr = dm.updateAssetClassPeriodicityAttr(id, assetClassId, periodicityTypeId, assetClassPeriodicityAttrName, assetClassPeriodicityAttrMandatory, assetClassPeriodicityAttrSortOrder);
			if (assetClassPeriodicityAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassPeriodicityAttr", assetClassPeriodicityAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a periodicity attribute by "assetClassPeriodicityAttrId"; the periodicity type is
	// not needed for a delete.
	private String removePeriodicityAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassPeriodicityAttrId"));
			if (dm.removeAssetClassPeriodicityAttr(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Adds an Opc-typed attribute with the shared parameters; its detail rows are managed
	// separately through addOpcDetAttr, modifyOpcDetAttr and removeOpcDetAttr, all keyed by the id
	// this attribute receives.
	private String addOpcAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassOpcAttrName = request.getParameter("attrName");
			boolean assetClassOpcAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassOpcAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassOpcAttr = dm.insertAssetClassOpcAttr(assetClassId, assetClassOpcAttrName, assetClassOpcAttrMandatory, assetClassOpcAttrSortOrder);
			if (assetClassOpcAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassOpcAttr", assetClassOpcAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates an Opc attribute found by "assetClassOpcAttrId"; its detail rows are not touched
	// here.
	private String modifyOpcAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrId"));
			Integer assetClassId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassId"));
			String assetClassOpcAttrName = request.getParameter("attrName");
			boolean assetClassOpcAttrMandatory = UtilsServlet.getIntegerValueOf(request.getParameter("mandatory")) == 1;
			int assetClassOpcAttrSortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
			JSONObject assetClassOpcAttr = dm.updateAssetClassOpcAttr(id, assetClassId, assetClassOpcAttrName, assetClassOpcAttrMandatory, assetClassOpcAttrSortOrder);
			if (assetClassOpcAttr == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassOpcAttr", assetClassOpcAttr);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes an Opc attribute by "assetClassOpcAttrId"; whether its detail rows go with it is up
	// to removeAssetClassOpcAttr.
	private String removeOpcAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrId"));
			if (dm.removeAssetClassOpcAttr(id)){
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
	
	// Adds one detail row to an Opc attribute: the parent is "assetClassOpcAttrId" and the row's
	// content is the raw "opcText" parameter. No mandatory or sort-order fields apply to detail
	// rows.
	private String addOpcDetAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int assetClassOpcAttrId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrId"));
			String opcText = request.getParameter("opcText");
			// A null return gives the generic Ko reply; otherwise the new row is returned under
			// "assetClassOpcAttrDet".
			JSONObject assetClassOpcAttrDet = dm.insertAssetClassOpcAttrDet(assetClassOpcAttrId, opcText);
			if (assetClassOpcAttrDet == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassOpcAttrDet", assetClassOpcAttrDet);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Updates a detail row found by "assetClassOpcAttrDetId", passing the row id, its parent Opc
	// attribute id and the new text in that order.
	private String modifyOpcDetAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrDetId"));
			int assetClassOpcAttrId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrId"));
			String opcText = request.getParameter("opcText");
			JSONObject assetClassOpcAttrDet = dm.updateAssetClassOpcAttrDet(id, assetClassOpcAttrId, opcText);
			if (assetClassOpcAttrDet == null){
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			} else {
				obj.put("result", "Ok");
				obj.put("assetClassOpcAttrDet", assetClassOpcAttrDet);				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Removes a detail row by "assetClassOpcAttrDetId"; the parent Opc attribute id is not needed.
	private String removeOpcDetAttr(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrDetId"));
			if (dm.removeAssetClassOpcAttrDet(id)){
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");				
			}			
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();		
	}
	
	// Lists the detail rows of one Opc attribute under "assetClassOpcAttrDetList". Like the inline
	// attribute-list branch in doPost, a successful reply has no "result" key, and only a failure
	// adds "result" "Ko" and "msgError".
	private String getOpcDetAttrList(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
		try {
			// A missing or non-numeric "assetClassOpcAttrId" fails here or in the lookup and is
			// caught below, so the reply is still JSON rather than the plain Ko fallback.
			int assetClassOpcAttrId = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttrId"));
			obj.put("assetClassOpcAttrDetList", dm.getAssetAttrOpcDetAttrListByIdJSon(assetClassOpcAttrId));
		} catch (Exception e){
			logger.error(StackTraceUtil.getStackTrace(e));
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
}
