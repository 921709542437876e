package com.lordalio.ui.utils;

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

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class TypesServlet
 */
@WebServlet(description = "Type Servlet", urlPatterns = "/types/*")
public class TypesServlet extends HttpServlet {
	
	private static final long serialVersionUID = -4224478807033462033L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(TypesServlet.class);

	private void setHeaders(HttpServletResponse response) {
        response.setContentType(CONTENT_TYPE);
    }
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
 
    /**
     * Needed because json-simple's JSONObject is a raw HashMap, so put is an unchecked call.
     */
    @SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
    	
        setHeaders(response);
        
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        
        PrintWriter pw = response.getWriter();
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        // The part after /types, e.g. "/getCountriesList" for /types/getCountriesList; it is null
        // for /types itself, and a switch on a null String throws NullPointerException.
        String pathInfo = request.getPathInfo();
        String data = null;
        // One object per request; each case puts exactly one key into it.
        JSONObject obj = new JSONObject();
        
        
        switch (pathInfo) {
            case "/getDBServersList":
            	obj.put("dbServersList", dm.getEnabledDBServersList());
            	data = obj.toString();
                break;
            case "/getCountriesList":
            	obj.put("countriesList", dm.getCountriesJson());
            	data = obj.toString();
                break;
            case "/getCurrenciesList":
            	obj.put("currenciesList",dm.getCurrenciesJSon());
            	data = obj.toString();
                break;
        }
        
        // data stays null when the path matched no case, giving Ko.
        if (data != null)
            pw.write(data);
        else
            pw.write("Ko");
        
        pw.flush();

	}

}
