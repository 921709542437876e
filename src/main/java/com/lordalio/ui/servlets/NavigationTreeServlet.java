/*
 * Returns navigation data for the user stored in the session, for both GET and POST at
 * /getNavigationTree. Without a "selection" parameter it builds the customer's full location tree
 * together with the user's saved searches. With a selection it returns the readable child tree of
 * that asset id. With no session user the body is the plain text "KO".
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

@WebServlet(description = "NavigationTree Servlet", urlPatterns = { "/getNavigationTree" })
public class NavigationTreeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String CONTENT_TYPE = "application/json";
	
	private void setHeaders(HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin" , "*");
		response.setHeader("Access-Control-Allow-Credentials" , "true");
		response.setHeader("Access-Control-Allow-Methods" , "GET, HEAD, OPTIONS, POST, PUT");
		response.setHeader("Access-Control-Allow-Headers" , "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
		response.setContentType(CONTENT_TYPE);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		
		OutputStream out = response.getOutputStream();
		
		String selection = request.getParameter("selection");
	
		String data = returnData(selection, (AppUser) request.getSession().getAttribute("appuser"));
		// getBytes uses the platform default charset, so non-ASCII names depend on the server's
		// encoding.
		out.write(data.getBytes(), 0, data.getBytes().length);
    out.flush();
	}
	
	private String returnData(String selection, AppUser appUser){
	  if(appUser == null){
	    return "KO";
	  }
	
	  CustomerDataManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
	  String data = "";
	  // The reply wraps the tree under a root node with id 1 named after the company, whose name
	  // is JSON-escaped; empty or missing searches become "[]".
	  if(selection == null){
			String customerName = cdm.getCustomer().getCompanyName();
			String tree = cdm.getFullLocationTree();
			String searches = (appUser.getSearches() == null || appUser.getSearches().isEmpty() ? "[]" : appUser.getSearches());
			data = "{\"searches\": "+searches+",\"tree\": {\"id\": 1, \"name\": \""+JSONValue.escape(customerName)+"\",\"hierachy\": "+tree+"}}";
		}else{
			// The selection must be a decimal integer; any other text throws
			// NumberFormatException, which is not caught here.
			Integer assetId = Integer.parseInt(selection);
			data = cdm.getAssetReadableChildsTree(assetId);
		}
		
		return data;
	}
	
}
