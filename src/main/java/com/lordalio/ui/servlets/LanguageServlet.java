/*
 * Lets the session user change their language through POST /setLanguage with a lang parameter. The
 * handler loads the user's record through the CustomerDataManager, stores the new language, and
 * replies with a JSON object that gives the language prefix, its display label and every other
 * language known to the customer data. When the handler returns null (no session user, no lang, a
 * database or naming failure) or the path is unknown, doPost writes the bare text Ko. GET always
 * answers 401.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.Language;
import com.lordalio.sysitems.customer.User;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(
        description = "Language Servlet",
        urlPatterns = {"/language/*"}
)
public class LanguageServlet extends HttpServlet {

	private static final long serialVersionUID = 4808643961097949045L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(LanguageServlet.class);

    private void setHeaders(HttpServletResponse response) {
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS, POST, PUT");
            response.setHeader("Access-Control-Allow-Headers", "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
            response.setContentType(CONTENT_TYPE);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Answers 401 even when a user is logged in, so only POST can change the language.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

            setHeaders(response);

            String pathInfo = request.getPathInfo();
    		String data = null;
            // String.valueOf turns a null path info into "null", which matches no case, so the
            // reply is Ko.
            switch(String.valueOf(pathInfo)){

            case "/setLanguage":
            	data = setUserLanguage(request,response);
            	break;
            }
            
    		PrintWriter pw = response.getWriter();
    		
    		// A null result is sent as the plain text Ko, with a 200 status unless the handler
    		// already set 401.
    		if(data==null){
    			pw.write("Ko");
    		}else{
    			pw.write(data);
    		}

    		pw.flush();
      }
    
    private String setUserLanguage(HttpServletRequest request, HttpServletResponse response) {
    	
    	String lang = request.getParameter("lang");
    	AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
    	// The 401 is set here, but doPost still writes Ko as the body.
    	if (appUser == null) {
    		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    		return null;
    	}
    	if (lang == null) {
    		return null;
    	}
    	CustomerDataManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
    	// The stored user record is found by the customer user id that the session's AppUser
    	// carries.
    	User user = cdm.getUserById(appUser.getCustomerUserId());
        user.setLanguage(lang);
        
        try {
			// Either failure is logged with its stack trace and ends with Ko; in that case the
			// session attribute is not reset.
			cdm.updateUser(appUser, user);
		} catch (SQLException e) {
			logger.error(StackTraceUtil.getStackTrace(e));
			return null;
		} catch (NamingException e) {
			logger.error(StackTraceUtil.getStackTrace(e));
			return null;
		}
        request.getSession().setAttribute("appuser", appUser);
    	JSONObject obj = new JSONObject();
    	// Keeps the text before the first underscore, so es_ES gives es; a value with no
    	// underscore is kept whole.
    	obj.put("lang",lang.split("_")[0]);
    	// Default label, replaced below when lang is a key of the language map.
    	obj.put("userLanguageLabel","English");
    	obj.put("langId",lang);
    	Map <String, Language> languages  = cdm.getCustomerDataContainer().getLanguageMap();
    	List<JSONObject> languagesArray = new ArrayList<JSONObject>();
    	// The matching key supplies the label, and every other language goes into userLanguages as
    	// {id, name}; with the keys en_GB and es_ES and lang es_ES, the label is es_ES's name and
    	// the list holds only en_GB.
    	for(Iterator<Entry<String, Language>> it = languages.entrySet().iterator(); it.hasNext(); ) {
    		Entry<String, Language> entry = it.next();
    		if(entry.getKey().equals(lang)){
    			obj.put("userLanguageLabel",entry.getValue().getName());
    		}else{
    			JSONObject langObj = new JSONObject();
    			langObj.put("id", entry.getKey());
    			langObj.put("name", entry.getValue().getName());
    			
    			languagesArray.add(langObj);
    		}
    	}
    	obj.put("userLanguages",languagesArray);
    	return obj.toString();
	}
}
