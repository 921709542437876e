/*
 * Handles the /questionnaires/ routes through the perform hook of JSONServlet. The hook receives
 * the reply object, the request, the user and the path after the prefix. The get route adds an
 * empty questionnaireList array to the reply object. The delete route reads the id through
 * getIntParameter and logs it.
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
 * Questionnaire Servlet
 */

@WebServlet(description = "Questionnaire Servlet", urlPatterns = { "/questionnaires/*" })
public class QuestionnaireServlet extends JSONServlet {
    private static Logger logger = Logger.getLogger(QuestionnaireServlet.class);

    private static final long serialVersionUID = 6210989811479332649L;

    @Override
    protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path)
            throws SQLException, NamingException, InvalidArgumentException {
        LaunchProcess.getCustomerDataManagerBySysItem(user);
        int questionnaireId = -1;
        // These defaults read the questionnaire-prefixed parameter names. Update and add replace
        // them with the values of description, username and items.
        String questionnaireDescription = request.getParameter("questionnaireDescription");
        String questionnaireUsername = request.getParameter("questionnaireUsername");
        String questionnaireItems = request.getParameter("questionnaireItems");
        // Here path is not passed through String.valueOf, so a null path throws
        // NullPointerException from the switch.
        switch (path) {
            case "/update":
                questionnaireId = getIntParameter(request, "id");
                questionnaireDescription = request.getParameter("description");
                questionnaireUsername = request.getParameter("username");
                questionnaireItems = request.getParameter("items");
                break;
            case "/add":
                questionnaireDescription = request.getParameter("description");
                questionnaireUsername = request.getParameter("username");
                questionnaireItems = request.getParameter("items");
                break;
            case "/delete":
                questionnaireId = getIntParameter(request, "id");
                // Logs the parsed id, not the raw parameter text.
                logger.info("Remove Id: " + questionnaireId);
                break;
            case "/get":
                // This is always an empty array; no questionnaire data is read here.
                obj.put("questionnaireList", new JSONArray());
                break;
        }
    }
}
