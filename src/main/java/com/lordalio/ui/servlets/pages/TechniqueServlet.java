/*
 * Serves technique maintenance requests under /techniqueMaintenance/, answering GET and POST the
 * same way with JSON text. doPost fetches the response writer, rejects a session without appuser
 * with a bare Ko, and otherwise switches on the path suffix. getTechniqueList returns the user's
 * techniques, and modifyTechnique updates a technique's name, replying Ok with the record or Ko
 * with an error key. The add and remove paths print their parameters to standard output and reply
 * Ok, and an unmatched path replies Ko.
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

@WebServlet(description="Technique Servlet",
urlPatterns = { "/techniqueMaintenance/*" })
public class TechniqueServlet extends HttpServlet
{
	private static final long serialVersionUID = 6924054698564564287L;
	
	private static final String CONTENT_TYPE = "application/json";

	// Used only by modifyTechnique, to record the full stack trace when an update fails.
	private static Logger logger = Logger.getLogger(TechniqueServlet.class);
	
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
    }
	
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
    	doPost(request, response);
    }
	

  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
	setHeaders(response);
	AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
	// The writer is fetched before the session check because both the rejection and the normal
	// reply write through it.
	PrintWriter pw = response.getWriter();
	  
	CustomerDataManager dm = null;
    String pathInfo = request.getPathInfo();
	if(appUser != null){
		dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
	}
	else{
		pw.write("Ko");
		pw.flush();
		return;
	}
    String data = null;
	JSONObject obj = new JSONObject();

		switch (pathInfo) {
        case "/getTechniqueList": //Technique list
        	obj.put("techniques", dm.getTechniquesJson());
        	data = obj.toString();
        	break;
			
        case "/addTechnique":
        	System.out.println("Add Name: " + request.getParameter("techniqueName"));
        	System.out.println("Add Description: " + request.getParameter("techniqueDescription"));
        	obj.put("result", "Ok");
        	data = obj.toString();
        	break;

        case "/modifyTechnique":
        	try{
        		// Any exception from parsing the id or from the update below is caught by the
        		// catch of this try.
        		int id = UtilsServlet.getIntegerValueOf(request.getParameter("techniqueId"));
        		String techniqueName = request.getParameter("techniqueName");
        		JSONObject technique = dm.updateTechnique(id,techniqueName);
        		// A null record from the manager is reported the same way as an exception: result
        		// Ko with msgError error.default.
        		if (technique == null) {
            		obj.put("result", "Ko");
                	obj.put("msgError", "error.default");
        		}else{
            		obj.put("result", "Ok");
                	obj.put("technique", technique);
        		}
        	}catch (Exception e) {
        		// The broad catch keeps the reply shape fixed for this path: result is always
        		// present, together with either technique or msgError.
        		logger.error(StackTraceUtil.getStackTrace(e));
        		obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
			}
        	
        	data = obj.toString();
        	break;
			
        case "/removeTechnique":
        	System.out.println("Remove Id: " + request.getParameter("techniqueId"));
        	obj.put("result", "Ok");
        	data = obj.toString();
        	break;

	}
	if (data == null) {
		pw.write("Ko");
	} else {		
		pw.write(data);
	}
	pw.flush();
  }
}
