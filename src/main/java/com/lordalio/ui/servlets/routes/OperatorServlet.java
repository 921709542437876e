/*
 * Handles the /operators/ routes through the perform hook of JSONServlet. The hook receives the
 * reply object, the request, the user and the path after the prefix. The get route adds an empty
 * operatorList array to the reply object. Update and delete read an id through getIntParameter,
 * and delete also logs that id.
 */
package com.lordalio.ui.servlets.routes;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.ui.servlets.JSONServlet;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * OperatorServlet
 */

@WebServlet(description = "Operators Servlet", urlPatterns = { "/operators/*" })
public class OperatorServlet extends JSONServlet {
    private static Logger logger = Logger.getLogger(OperatorServlet.class);

    private static final long serialVersionUID = 6210989811479332649L;

    @Override
    protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path)
            throws SQLException, NamingException, InvalidArgumentException {
        LaunchProcess.getCustomerDataManagerBySysItem(user);
        // The id starts at -1; only update and delete overwrite it, from the id parameter.
        int operatorId = -1;
        String operatorDescription;
        String operatorUsername;

        // A null path becomes the text null and matches no case, so obj is left unchanged.
        switch (String.valueOf(path)) {
            case "/update":
                operatorId = getIntParameter(request,"id");
                operatorDescription = request.getParameter("operatorDescription");
                operatorUsername = request.getParameter("operatorUsername");
                break;
            case "/add":
                operatorDescription = request.getParameter("operatorDescription");
                operatorUsername = request.getParameter("operatorUsername");
                break;
            case "/delete":
                operatorId = getIntParameter(request,"id");
                logger.info("Remove Id: " + operatorId);
                break;
            case "/get":
                // The array is empty, so the client sees an operator list with no entries.
                obj.put("operatorList", new JSONArray());
                break;
        }
    }
}
