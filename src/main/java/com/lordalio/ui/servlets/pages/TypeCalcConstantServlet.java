/*
 * Serves JSON maintenance calls for type calc constants under /typeCalcConstantMaintenance/ and
 * picks the action from the path after that prefix. Each request, GET or POST, needs an AppUser in
 * the session. That user selects the CustomerDataManager that lists, inserts, updates or removes
 * the records. A list reply wraps the data under typeCalcConstantList. Add, modify and remove
 * replies carry a result of Ok or Ko, and a Ko result also carries msgError set to error.default.
 * An unmatched path gets the bare text Ko.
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

/**
 * Servlet implementation class TypeCalcConstantServlet
 */

@WebServlet(
        description = "TypeCalcConstant Servlet", 
        urlPatterns = { "/typeCalcConstantMaintenance/*" }
)
public class TypeCalcConstantServlet extends HttpServlet {
    
    private static final long serialVersionUID = 3833930416155665620L;

    // Set on every response before any check, so even the 401 reply and the bare Ko text are
    // labelled as JSON.
    private static final String CONTENT_TYPE = "application/json";

    private static Logger logger = Logger.getLogger(TypeCalcConstantServlet.class);


    private void setHeaders(HttpServletResponse response){
           response.setContentType(CONTENT_TYPE);
    }
    
    // GET is passed to doPost, so each action accepts either method with the same query or form
    // parameters.
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            doPost(request, response);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        setHeaders(response);

        // Without an appuser session attribute the request ends with status 401 and an empty body,
        // and no data manager is looked up.
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        if (appUser == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // The data manager is chosen from the logged-in user and is shared by every action below.
        CustomerDataManager dm =  LaunchProcess.getCustomerDataManagerBySysItem(appUser);


        String pathInfo = request.getPathInfo();
        String data = null;
        JSONObject obj = new JSONObject();
        // String.valueOf turns a null path, as for a bare /typeCalcConstantMaintenance request,
        // into the text null. That text matches no case, so the reply is Ko.
        switch (
                String.valueOf(pathInfo)) {
            case "/getTypeCalcConstantList":
                obj.put("typeCalcConstantList", dm.getTypeCalcConstantsJSon());
                data = obj.toString();
                break;
            case "/addTypeCalcConstant": {
                try {
                    String typeCalcConstantName = request.getParameter("typeCalcConstantName");
                    String typeCalcConstantTagId = request.getParameter("typeCalcConstantTagId");
                    // A null return and a thrown exception both give the same Ko reply; only the
                    // exception is logged, with its stack trace.
                    JSONObject typeCalcConstant = dm.insertTypeCalcConstant(typeCalcConstantName, typeCalcConstantTagId);
                    if (typeCalcConstant == null) {
                        obj.put("result", "Ko");
                        obj.put("msgError", "error.default");
                    } else {
                        obj.put("result", "Ok");
                        obj.put("typeCalcConstant", typeCalcConstant);
                    }
                } catch (Exception e) {
                    logger.error(StackTraceUtil.getStackTrace(e));
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                }
                data = obj.toString();
                break;
            }
            case "/modifyTypeCalcConstant": {
                try {
                    int id = UtilsServlet.getIntegerValueOf(request.getParameter("typeCalcConstantId"));
                    String typeCalcConstantName = request.getParameter("typeCalcConstantName");
                    String typeCalcConstantTagId = request.getParameter("typeCalcConstantTagId");


                    // The id comes from typeCalcConstantId. The name and tag id are passed as
                    // given, possibly null, and the updated record is sent back under
                    // typeCalcConstant.
                    JSONObject typeCalcConstant = dm.updateTypeCalcConstant(id, typeCalcConstantName, typeCalcConstantTagId);
                    if (typeCalcConstant == null) {
                        obj.put("result", "Ko");
                        obj.put("msgError", "error.default");
                    } else {
                        obj.put("result", "Ok");
                        obj.put("typeCalcConstant", typeCalcConstant);
                    }
                } catch (Exception e) {
                    logger.error(StackTraceUtil.getStackTrace(e));
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                }
                data = obj.toString();
                break;
            }
            case "/removeTypeCalcConstant": {
                try {
                    int id = UtilsServlet.getIntegerValueOf(request.getParameter("typeCalcConstantId"));

                    // A removal reply carries no record, only result Ok when the manager returns
                    // true.
                    boolean result = dm.removeTypeCalcConstant(id);
                    if (result) {
                        obj.put("result", "Ok");
                    } else {
                        obj.put("result", "Ko");
                        obj.put("msgError", "error.default");
                    }
                } catch (Exception e) {
                    logger.error(StackTraceUtil.getStackTrace(e));
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                }
                data = obj.toString();
                break;
            }


        }

        PrintWriter pw = response.getWriter();

        // data stays null only when no case matched, because every case sets it, even after a
        // caught exception.
        if (data == null) {
                pw.write("Ko");
        } else {
                pw.write(data);
        }
        pw.flush();

    }

}
