/*
 * Answers a JSON poll saying whether single-session enforcement is on and, for a logged-in user,
 * whether this session has been superseded. The memory manager's record for the user name holds
 * the current session id, and any other session is invalidated and told to terminate.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.MissingResourceException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;

/**
 * Servlet telling the client whether its session must be terminated
 * when only one session per user is allowed.
 */
@WebServlet(urlPatterns="/sessionController")
public class AjaxSessionServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/json";

	/**
	 * Read once per servlet instance from the forceOneSession property; only the exact string
	 * "true" enables it.
	 */
	private boolean forceOneSession = false;
    
	public AjaxSessionServlet(){
		super();
		
		try{
			forceOneSession = LaunchProcess.getProperty("forceOneSession").equals("true");
		} catch (MissingResourceException e){
			// property missing: forceOneSession false by default
			forceOneSession = false;
		}
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType(CONTENT_TYPE);
		
		JSONObject obj = new JSONObject();

		if (!forceOneSession){
			obj.put("enabled"	, false);
		} else {
			obj.put("enabled"	, true);
		
			AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
			
			// Without a logged-in user the reply carries only enabled, with no terminate key.
			if (appUser != null){
				//compare with session prev
				
				AppUser loggedUserPrev = LaunchProcess.getMemoryMgr().getLoggedUserByUserName(appUser.getUserName());
				
				HttpSession session = request.getSession();

				if (!loggedUserPrev.getSessionId().equals(session.getId())) {
					//This Is the previous session that is not longer valid
					obj.put("terminate", true);
					
					// The JSON is still written after invalidation, because the reply goes to the
					// response stream rather than the session.
					session.invalidate();
					response.encodeRedirectURL("/");
				}else
					obj.put("terminate", false);
			}

		}
		
		PrintWriter pw = new PrintWriter(response.getOutputStream());
        pw.append(obj.toJSONString());             
        pw.flush();

	    
	}	
	
}
