/*
 * Serves JSON survey queries under /surveys/ for a user held in the session and takes the action
 * from the path after the prefix. getSurveyList takes a fromDate and toDate pair and returns the
 * surveys from the user's data manager under surveyList. getSurveyBranches returns the branches of
 * one survey under survey, tagged with result Ok or Ko. Any other path, or a survey list request
 * with bad dates, gets the bare text Ko.
 */
package com.lordalio.ui.servlets.routes;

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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class SurveyExtraDataServlet
 */
@WebServlet(
        description = "Survey Servlet", 
        urlPatterns = { "/surveys/*" }
)
public class SurveyExtraDataServlet extends HttpServlet {
    private static final long serialVersionUID = -8985101440617775058L;
    private static Logger logger = Logger.getLogger(SurveyExtraDataServlet.class);


    
    
    private static final String CONTENT_TYPE = "application/json";
    
    private void setHeaders(HttpServletResponse response){
           response.setContentType(CONTENT_TYPE);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            doPost(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        setHeaders(response);
        
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        // Without an appuser attribute the method returns before any body is written. The client
        // gets an empty reply with the JSON content type and the default status.
        if(appUser == null){
            return;
        }
        
        PrintWriter pw = response.getWriter();
        
        String pathInfo = request.getPathInfo();
        
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        String data = null;
        JSONObject obj = new JSONObject();
        switch(String.valueOf(pathInfo)){
            case "/getSurveyList":
                // Both dates are required numeric strings. A missing or non-numeric value leaves
                // data null, so the reply is plain "Ko".
                try{
                    // Only NumberFormatException is caught here; an exception thrown by
                    // getSurveyJson leaves this method.
                    Long fromDate = Long.valueOf(request.getParameter("fromDate"));
                    Long toDate = Long.valueOf(request.getParameter("toDate"));
                    logger.info(fromDate + "--------------------" + toDate);
                    obj.put("surveyList", dm.getSurveyJson(fromDate,toDate));
                    data = obj.toString();
                } catch (NumberFormatException e){
                    logger.error(StackTraceUtil.getStackTrace(e));
                }
                break;
            case "/getSurveyBranches":
                try{
                    // Any failure in parsing or in the branch lookup is caught and logged. It
                    // gives result Ko with msgError error.default.
                    int surveyId = UtilsServlet.getIntegerValueOf(request.getParameter("surveyId"));
                    int sortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));
                    JSONArray survey = dm.getSurveyBranchesById(surveyId,sortOrder);
                    obj.put("survey", survey);
                    obj.put("result", "Ok");
                    data = obj.toString();
                } catch (Exception e){
                    logger.error(StackTraceUtil.getStackTrace(e));
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                }
                // This line runs after both the try and the catch, so this route always sends a
                // JSON object, never the bare Ko.
                data = obj.toString();
                break;
        }
        
        if(data == null){
            pw.write("Ko");
        } else {
            pw.write(data);
        }
        pw.flush();
    }

}
