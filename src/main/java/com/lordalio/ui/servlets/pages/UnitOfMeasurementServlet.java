/*
 * Serves JSON calls for units of measurement under /unitOfMeasuramentMaintenance/ and takes the
 * action from the path after that prefix. Two read routes are answered from the data manager
 * chosen by the session user: the full unit list, and the units of one magnitude. Both wrap their
 * list under unitOfMeasuramentList. GET and POST run the same code.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

@WebServlet(
        description = "Unit of measurament Servlet", 
        urlPatterns = { "/unitOfMeasuramentMaintenance/*" }
)
public class UnitOfMeasurementServlet extends HttpServlet {
    private static final long serialVersionUID = 6924054698564564287L;

    private static final String CONTENT_TYPE = "application/json";

    private void setHeaders(HttpServletResponse response){
           response.setContentType(CONTENT_TYPE);
    }
    
    // GET is passed to doPost, so magnitudeId may come from the query string or from a form body.
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            doPost(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        setHeaders(response);
        
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

        
        PrintWriter pw = response.getWriter();
        

        String pathInfo = request.getPathInfo();
        
        // The manager is looked up before the path is checked, so every route, including an
        // unknown one, fetches the manager for the session user.
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        
        String data = null;
        // String.valueOf maps a null path to the text null, which matches no case and so gives the
        // reply Ko.
        switch(String.valueOf(pathInfo)){
        	case "/getUnitOfMeasuramentList":
	        	JSONObject obj = new JSONObject();
	        	
	        	// The full list, which takes no filter parameters.
	        	obj.put("unitOfMeasuramentList", dm.getUnitListJson());	         
	            data = obj.toString();
                break;
            // Without magnitudeId the reply is an empty object "{}" rather than "Ko". A
            // non-numeric or empty magnitudeId is read as 0, which lists no unit.
            case "/getUnitOfMeasuramentByMagnitude":
        		String magnitudeId = request.getParameter("magnitudeId");

            	JSONObject obje = new JSONObject();
	        	if (magnitudeId != null)
	        		obje.put("unitOfMeasuramentList",
                            dm.getUnitListByMagnitudeJson(UtilsServlet.getIntegerValueOf(magnitudeId)));
	            data = obje.toString();
                break;
            case "/modifyUnitOfMeasurament":
                System.out.println(request.getParameter("unitOfMeasuramentId"));
                System.out.println(request.getParameter("unitOfMeasuramentName"));
                System.out.println(request.getParameter("unitOfMeasuramentMagnitude"));
                System.out.println(request.getParameter("unitOfMeasuramentSymbol"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionfactor"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionoffsets"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionlogbases"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionlogscale"));

            	break;
            case "/removeUnitOfMeasurament":
                System.out.println(request.getParameter("unitOfMeasuramentId"));

            	break;
            case "/addUnitOfMeasurament":
                System.out.println(request.getParameter("unitOfMeasuramentName"));
                System.out.println(request.getParameter("unitOfMeasuramentMagnitude"));
                System.out.println(request.getParameter("unitOfMeasuramentSymbol"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionfactor"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionoffsets"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionlogbases"));
                System.out.println(request.getParameter("unitOfMeasuramentConversionlogscale"));
            	break;
        }
        
        // Only the two list routes set data. Every other path, including modify, remove and add,
        // ends here with the bare text Ko.
        if(data == null){
        	pw.write("Ko");
        } else {
        	pw.write(data);
        }
        pw.flush();
    }

}
