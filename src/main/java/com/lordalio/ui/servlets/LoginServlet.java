/*
 * Handles the login request at /doLogin and answers with JSON. A GET only gets 401, while a POST
 * passes the username, password, optional passwordConfirm and company to login. login reuses a
 * user already stored in the session under "appuser", or else authenticates through the user
 * manager. It then picks one of three replies: KO with the session invalidated, OK with
 * mustChangePassword, or the full profile. The full profile is built by returnData only after the
 * user is stored in the session, and it holds the time zone, the app name, the languages and the
 * menus allowed by the user's group.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.auth.Crypt;
import com.lordalio.sys.data.db.CustomerDBManager;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.SessionUtils;
import com.lordalio.sysitems.customer.Language;
import com.lordalio.sysitems.customer.data.CustomerDataContainer;
import com.lordalio.ui.data.WebConstants;
import com.lordalio.user.management.Group;
import com.lordalio.user.management.enums.GroupEnum;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@WebServlet(description = "Login Servlet", urlPatterns = { "/doLogin" })
public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(LoginServlet.class);
	
	// Allows cross-origin calls from any origin and marks the body as JSON; doPost calls it before
	// anything is written, so the headers reach the client.
	private void setHeaders(HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin" , "*");
		response.setHeader("Access-Control-Allow-Credentials" , "true");
		response.setHeader("Access-Control-Allow-Methods" , "GET, HEAD, OPTIONS, POST, PUT");
		response.setHeader("Access-Control-Allow-Headers" , "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
		response.setContentType(CONTENT_TYPE);
	}
	
	// A GET never logs in: it only sets status 401 and sends no body.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
	
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		
		String company = request.getParameter("company");
		String passwordConfirm = request.getParameter("passwordConfirm");
		
		String serverName = request.getServerName();
		String host = request.getRemoteHost();
	
		// login may change the session id, replace the session contents or invalidate the session,
		// so it must run before the reply is written.
		String data = login(username, password, passwordConfirm, company, request);
		PrintWriter pw;
		
		// A failure while writing is only logged; the client then gets whatever the container
		// already sent.
		try {
			pw = response.getWriter();
			pw.write(data);
	    pw.flush();
		} catch (Exception e) {
			logger.warn("Cannot write response back to client: " + e.getMessage());
		}
	}
	
	// Expects a non-null appUser, since its user name, type and language are read unguarded
	// further down. A missing time zone falls back to "Europe/CET".
	private String returnData(AppUser appUser, String company){
	  JSONObject obj = new JSONObject();
	  obj.put("login","OK");
	  if(appUser != null && appUser.getTimeZone() != null){
	    obj.put("time", appUser.getTimeZone());
	  }else{
	    obj.put("time", "Europe/CET");
	  }
	  
	  // String.valueOf turns a null company into "null", so the switch cannot throw; an unknown or
	  // missing company leaves appname and title out of the reply.
	  switch(String.valueOf(company)){
	  	case "sdt" :
	  	  obj.put("appname", WebConstants.APP_NAME[WebConstants.SDT_APP]);
	  	  obj.put("title", WebConstants.APP_TITLES[WebConstants.SDT_APP]);
	  	  break;
	  	case "air" :
	  	  obj.put("appname", WebConstants.APP_NAME[WebConstants.AIR_APP]);
	  	  obj.put("title", WebConstants.APP_TITLES[WebConstants.AIR_APP]);
	  	  break;
	  	case "pdm" :
	  	  obj.put("appname", WebConstants.APP_NAME[WebConstants.PDM_APP]);
	  	  obj.put("title", WebConstants.APP_TITLES[WebConstants.PDM_APP]);
	  	  break;
	  }
	  	
    // For the root user, the group whose code is ROOT is looked up in the customer's group map and
    // the first match is set. If none matches, the group stays as it was.
    if("root".equals(appUser.getUserName())){
      Map<Integer, Group> groups = LaunchProcess.getCustomerDataContainerBySysItem(appUser).getUserManagementGroupMap();
      for(Map.Entry<Integer, Group> group : groups.entrySet()){
        if(group.getValue().getCode().equals(GroupEnum.ROOT.name())){
          appUser.setGroup(group.getValue());
          break;
        }
      }
    }
		obj.put("username",appUser.getUserName());
		obj.put("usertype",appUser.getTypeUser().toString());
		// The language is a locale id: "en_US" is sent as lang "en" and langId "en_US"; null falls
		// back to "en_US".
		String lang = appUser.getLanguage();
		if (lang==null){
			lang="en_US";
		}
		obj.put("lang",lang.split("_")[0]);
		// "English" stays as the label only when no entry of the language map has the user's exact
		// locale id as its key.
		obj.put("userLanguageLabel", "English");
		obj.put("langId", lang);
		CustomerDataContainer cdc = LaunchProcess.getCustomerDataManagerBySysItem(appUser).getCustomerDataContainer();
		Map<String, Language> languages = cdc.getLanguageMap();
    List<JSONObject> languagesArray = new ArrayList<JSONObject>(); 
		
		// Splits the customer's languages: the entry matching the user's locale gives the label,
		// and each other entry goes into userLanguages, so that list never holds the current
		// language.
		Iterator<Map.Entry<String, Language>> it = languages.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Language> el = it.next();
			if (el.getKey().equals(lang)){
				obj.put("userLanguageLabel", el.getValue().getName());
			}else{
		    JSONObject langObj = new JSONObject();
		  
		    langObj.put("id", el.getKey());
		    langObj.put("name", el.getValue().getName());
		    languagesArray.add(langObj);
			}
		}
		obj.put("userLanguages", languagesArray);
		List<WebConstants.MenuOption> opts = new ArrayList<WebConstants.MenuOption>();
    opts.add(WebConstants.changePassword);
    opts.add(WebConstants.closeSession);
    obj.put("userOptions", opts);
    
    // Only ADMINISTRATOR and ROOT groups get "apps". Root receives a copy of the shared system
    // option with customers added, so WebConstants.system itself is left unchanged.
    if(appUser.getGroup() != null  && (appUser.getGroup().getCode().equals(GroupEnum.ADMINISTRATOR.name()) || appUser.getGroup().getCode().equals(GroupEnum.ROOT.name()))){
      opts = new ArrayList<WebConstants.MenuOption>();
      opts.add(WebConstants.general);
      if(appUser.getGroup().getCode().equals(GroupEnum.ROOT.name())){
        WebConstants.MenuOption systemadmin = WebConstants.system.copy();
        systemadmin.add(WebConstants.customers);
        opts.add(systemadmin);
      }else{
        opts.add(WebConstants.system);
      }
      obj.put("apps", opts);
    }
    
    // The main options are the same for every logged-in user.
    opts = new ArrayList<WebConstants.MenuOption>();
    opts.add(WebConstants.dataa);
    opts.add(WebConstants.devices);
    opts.add(WebConstants.reports);
    opts.add(WebConstants.assetmgmt);
    opts.add(WebConstants.mastermgmt);
    opts.add(WebConstants.refermgmt);
    obj.put("options", opts);
    
    obj.put("surveyOptions", WebConstants.survey);
    obj.put("showAlarms", Boolean.TRUE);
	  return obj.toString();
	}
	
	private String login(String userName, String password, String passwordConfirm, String company, HttpServletRequest request) {
		// If the session already holds a user, the credentials are not checked again and the
		// profile is rebuilt for that user.
		AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
		boolean loginPasswordIsNull = false;
		if(appUser == null){
			try {
				// A missing username or password leaves appUser null, which gives the KO reply
				// below.
				if (userName != null && password != null) {
					String remoteAddress = "NA";
					try{
						// Keeps "NA" when the remote address cannot be read.
						remoteAddress = request.getRemoteAddr();
					}catch(Exception ex){ex.printStackTrace();}
					
					// a new session id for the logged-in user, so that an id known before the login is worth nothing
					request.changeSessionId();
					appUser = LaunchProcess.getUserManager().doLogin(userName, password, SessionUtils.getSessionTabId(request), remoteAddress, request.getSession(), remoteAddress);
					
					// store the new password when a confirmation was sent with the login
					if(appUser != null && passwordConfirm != null){
						// The confirmed password is written to the master data and to the customer
						// database, and the in-memory user gets its encrypted form. Because this
						// happens before the empty-password check, a login that comes with a
						// confirmation does not get mustChangePassword.
						LaunchProcess.getDataManagerMaster().updateUserPasswordUncrypted(appUser.getId(), userName, passwordConfirm);
						CustomerDBManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser).getCustomerDBManager();
						cdm.updateUserPasswordUncrypted(appUser.getId(), passwordConfirm);
						appUser.setPassword(Crypt.encrypt(passwordConfirm));
					}
					
					if(appUser != null && (appUser.getPassword() == null || appUser.getPassword().isEmpty())){
						// User must change password and insert it here in the login view!
						loginPasswordIsNull = true;
					}
				}
			} catch (Exception ex) {
				// Any failure during authentication or the password update counts as a failed
				// login.
				ex.printStackTrace();
				appUser = null;
			}
		}

		String ret = "{\"login\" : \"KO\"}";
		if(appUser == null){
			// A failed attempt drops the whole session and logs the user name and remote address.
			request.getSession().invalidate();
			logger.error("LOGINTRY with userName: "+userName
					+" from "+request.getRemoteAddr());
		}else if(loginPasswordIsNull){
			// The user is not stored in the session here, so the next request has to log in again
			// with the password confirmation.
			ret = "{\"login\" : \"OK\", \"mustChangePassword\" : \"true\"}";
		}else{
			request.getSession().setAttribute("appuser", appUser);
			ret = returnData(appUser, company);
		}
		
		return ret;
  }

	
}
