/*
 * Answers supplier maintenance requests under /supplierMaintenance/ with JSON text, handling GET
 * and POST alike. doPost checks the session for an appuser attribute and writes a plain Ko and
 * stops if it is absent; otherwise it switches on the path suffix. getSupplierList returns an
 * empty supplierList array, and the add, modify and remove paths print their parameters to
 * standard error and reply with result Ok. Any other path leaves data null, so the reply is Ko.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(description="Supplier Servlet",
urlPatterns = { "/supplierMaintenance/*" })
public class SupplierServlet extends HttpServlet
{
	private static final long serialVersionUID = 6924054698564564287L;
	private static final String CONTENT_TYPE = "application/json";

	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
    }
	
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
    	// GET is handled exactly like POST, so every endpoint, including the changing ones, also
    	// answers plain GET requests.
    	doPost(request, response);
    }
	

  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
	setHeaders(response);
	// getSession() creates a session when none exists, so a first request gets a fresh session
	// with no appuser and takes the Ko branch.
	AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

	CustomerDataManager dm = null;
    String pathInfo = request.getPathInfo();
	if(appUser != null){
		dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
	}
	else{
		// The content type is already application/json, but this body is the bare text Ko, so
		// clients must check for it before parsing JSON.
		PrintWriter out = response.getWriter();
		out.write("Ko");
		out.flush();
		return;
	}
    String data = null;
	JSONObject obj = new JSONObject();

		// String.valueOf turns a null path, as on a request to the bare servlet path, into the
		// text "null", which matches no case and ends in Ko instead of a NullPointerException.
		switch (String.valueOf(pathInfo)) {
        case "/getSupplierList": //Supplier list
        	obj.put("supplierList", new JSONArray());
        	data = obj.toString();
        	break;
			
        case "/addSupplier":
        	System.err.print(request.getParameter("supplierName"));
        	System.err.print(request.getParameter("supplierAddress"));
        	System.err.print(request.getParameter("supplierCountry"));
        	obj.put("result", "Ok");
        	data = obj.toString();
        	break;

        case "/modifySupplier":
        	System.err.print(request.getParameter("supplierId"));
        	System.err.print(request.getParameter("supplierName"));
        	System.err.print(request.getParameter("supplierAddress"));
        	System.err.print(request.getParameter("supplierCountry"));
        	obj.put("result", "Ok");
        	data = obj.toString();
        	break;
			
        case "/removeSupplier":
        	System.err.print(request.getParameter("supplierId"));
        	obj.put("result", "Ok");
        	data = obj.toString();
        	break;
			
	}
    PrintWriter pw = response.getWriter();
	if (data == null) {
		pw.write("Ko");
	} else {		
		pw.write(data);
	}
	pw.flush();
  }
}
