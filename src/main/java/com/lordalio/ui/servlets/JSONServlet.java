/*
 * Base class for servlets that answer with a single JSON object. GET is routed to POST, which
 * checks for the session user and hands an empty JSONObject to the subclass's perform, together
 * with the request, the user and the path info; it then adds result Ok or Ko. A checked failure
 * from perform puts a message key under msgError and the exception text under errorMessage, and is
 * logged with the path. The protected helpers read numeric and date parameters and raise
 * InvalidArgumentException, which doPost turns into a Ko reply carrying the helper's key.
 */
package com.lordalio.ui.servlets;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Subclasses supply perform; the request flow, error mapping and writing stay here.
 */
public abstract class JSONServlet extends HttpServlet{

	private static final long serialVersionUID = -2513108000904321986L;
	private static final String CONTENT_TYPE = "application/json";
	
	///////////////////////////////////////////
	// Reserved attribute names
	protected static final String ATT_ERR_MESSAGE = "errorMessage";
	/**
	 * Holds the message key of a failure, while errorMessage above it carries the exception text;
	 * logFailure reads both.
	 */
	protected static final String ATT_MSG_ERROR = "msgError";

	// Error messages
	protected static final String ERR_MISSINGINTPARAM = "error.generic.missingintparam";
	/**
	 * All parsers share the missing-parameter key; this key is used by the int, double and long
	 * parsers.
	 */
	protected static final String ERR_NOTANUMBER = "error.generic.notanumber";
	protected static final String ERR_NOTADATE = "error.generic.notadate";

	// Common parameters
	protected static final String PRM_SORTORDER = "sortOrder";
	protected static final String PRM_TEXTVALUE = "textValue";
	protected static final String PRM_VALUE = "value";

	/**
	 * Protected and static, so subclasses log under this class's category.
	 */
	protected static Logger logger = Logger.getLogger(JSONServlet.class);

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST behave the same, so a subclass cannot tell them apart by method.
		doPost(request,response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Collects perform's output and any error keys; anything perform put in before throwing
		// stays next to those keys.
		JSONObject obj = new JSONObject();

		setHeaders(response);

		String pathInfo = request.getPathInfo();
		
		AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
		
		// Without a session user the reply is 401 with no body, and perform is not called.
		if(appUser!=null) {
			boolean success = false;
	         
			// Only the four checked exceptions are caught; an unchecked one leaves doPost before
			// result is set or anything is written.
			try{
				perform(obj,request,appUser,pathInfo);
				success = true;
			} catch(InvalidArgumentException e) {
				obj.put(ATT_MSG_ERROR, e.getMessageKey());
				obj.put(ATT_ERR_MESSAGE, e.getMessage());
			} catch(SQLIntegrityConstraintViolationException e) {
				// Caught ahead of SQLException, its superclass, so duplicate-key failures get
				// their own key; with the catches swapped this one would be unreachable and the
				// class would not compile.
				obj.put(ATT_MSG_ERROR, "error.sql.duplicates");
				obj.put(ATT_ERR_MESSAGE, e.getMessage());
			} catch(SQLException e) {
				obj.put(ATT_MSG_ERROR, "error.sql.generic");
				obj.put(ATT_ERR_MESSAGE, e.getMessage());
			} catch(NamingException e) {
				obj.put(ATT_MSG_ERROR, "error.naming.generic");
				obj.put(ATT_ERR_MESSAGE, e.getMessage());
			}

			// Failure is reported only through result and the error keys, since the status set
			// below is 200 in both cases.
			if(success) {
				obj.put("result", "Ok");
			} else {
				obj.put("result", "Ko");
				logFailure(pathInfo,obj);
			}

			writeData(response,obj);

			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private void logFailure(String path, JSONObject obj) {
		// With path /save, key error.sql.generic and text boom, this logs "/save:
		// error.sql.generic / boom"; a null text leaves off the slash part.
		logger.warn(path + ": " + obj.get(ATT_MSG_ERROR) + (obj.get(ATT_ERR_MESSAGE) == null ? "" : (" / " + obj.get(ATT_ERR_MESSAGE))));
	}
	
	private void writeData(HttpServletResponse response, JSONObject obj) {
		PrintWriter pw;

		try {
			// If no writer can be obtained, the error is logged and nothing is sent.
			pw = response.getWriter();
		} catch (IOException e) {
			logger.error("Cannot get output stream in servlet: " + e.getMessage());
			return;
		}

		// An empty object is sent as the bare text Ko rather than {}.
		if(obj.isEmpty()){
			pw.write("Ko");
		}else{
			pw.write(obj.toString());
		}

		pw.flush();
	}
	
	/**
	 * Puts the reply's fields into obj; a checked exception turns the reply into Ko with a key
	 * chosen by type.
	 */
	protected abstract void perform(JSONObject obj, HttpServletRequest request,
	            				    AppUser user, String pathInfo)
	            				    		throws SQLException, NamingException, InvalidArgumentException;
	
	////////////////////////////////////////////////////////////////////
	// Utils
	
	protected void mergeJSONObject(JSONObject obj, JSONObject newobj) {
		// A null source is ignored; keys already in obj are overwritten by newobj's values.
		if(newobj == null)
			return;
		
		for(Object key: newobj.keySet())
			obj.put(key, newobj.get(key));
	}
	
	/**
	 * A null or empty value counts as missing; "12" gives 12, while "1.5" or "abc" fails with the
	 * not-a-number key.
	 */
	protected int getIntParameter(HttpServletRequest request, String param) throws InvalidArgumentException {
		String paramValue = request.getParameter(param);
		
		if(paramValue==null || paramValue.isEmpty())
			throw new InvalidArgumentException("Missing parameter '" + param + "'", ERR_MISSINGINTPARAM);
		
		try {
			return Integer.parseInt(paramValue);
		} catch(NumberFormatException e) {
			throw new InvalidArgumentException("Parameter '" + param + "' is not a number", ERR_NOTANUMBER);
		}
	}
	
	/**
	 * Returns the default when the value is missing or does not parse, so a caller cannot tell the
	 * two apart.
	 */
	protected int getIntParameter(HttpServletRequest request, String param, int defaultValue) {
		try {
			return getIntParameter(request, param);
		} catch (InvalidArgumentException e) {
			return defaultValue;
		}
	}
	
	/**
	 * "2.5" gives 2.5; a missing value reports the same missing-parameter key the int parser uses.
	 */
	protected double getDoubleParameter(HttpServletRequest request, String param) throws InvalidArgumentException {
		String paramValue = request.getParameter(param);
		
		if(paramValue==null || paramValue.isEmpty())
			throw new InvalidArgumentException("Missing parameter '" + param + "'", ERR_MISSINGINTPARAM);
		
		try {
			return Double.parseDouble(paramValue);
		} catch(NumberFormatException e) {
			throw new InvalidArgumentException("Parameter '" + param + "' is not a number", ERR_NOTANUMBER);
		}
	}
	
	/**
	 * Falls back to the default for a missing or unparsable value.
	 */
	protected double getDoubleParameter(HttpServletRequest request, String param, double defaultValue) {
		try {
			return getDoubleParameter(request, param);
		} catch (InvalidArgumentException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Same rules as the int parser, for values that need the wider long range.
	 */
	protected long getLongParameter(HttpServletRequest request, String param) throws InvalidArgumentException {
		String paramValue = request.getParameter(param);
		
		if(paramValue == null || paramValue.isEmpty()) throw new InvalidArgumentException("Missing parameter '" + param + "'", ERR_MISSINGINTPARAM);
		
		try {
			return Long.parseLong(paramValue);
		} catch(NumberFormatException e) {
			throw new InvalidArgumentException("Parameter '" + param + "' is not a number", ERR_NOTANUMBER);
		}
	}
	
	protected long getDateParameter(HttpServletRequest request, String param) throws InvalidArgumentException {
		String paramValue = request.getParameter(param);
		
		if(paramValue==null || paramValue.isEmpty())
			throw new InvalidArgumentException("Missing parameter '" + param + "'", ERR_MISSINGINTPARAM);
		
		try {
			// A new formatter is built on each call because SimpleDateFormat is not safe to share
			// between threads; the date is read in the JVM's default time zone, and leniency lets
			// a value such as 2020-13-01 roll over into the next year.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Returns epoch milliseconds at midnight of the given day.
			return format.parse(paramValue).getTime();
		} catch(ParseException e) {
			throw new InvalidArgumentException("Parameter '" + param + "' is not a date", ERR_NOTADATE);
		}
	}
	
	/**
	 * Declares InvalidArgumentException but catches it, so every failure returns the default.
	 */
	protected long getDateParameter(HttpServletRequest request, String param, long defaultValue) throws InvalidArgumentException {
		try {
			return getDateParameter(request, param);
		} catch(InvalidArgumentException e) {
			return defaultValue;
		}
	}
}
