/*
 * Handles the /routes/ calls through the perform hook of JSONServlet, given the reply object,
 * request, user and the path after the prefix. The get route answers with an empty routes array
 * next to readerTypeList, which comes from the data manager chosen by the user. Update and add
 * read periodicity, name, readerType and assets, and update and delete also read an id.
 */
package com.lordalio.ui.servlets.routes;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.servlets.JSONServlet;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Route Servlet
 */
@WebServlet(description = "Route Servlet", urlPatterns = { "/routes/*" })
public class RouteServlet extends JSONServlet {
    private static Logger logger = Logger.getLogger(RouteServlet.class);

    private static final long serialVersionUID = 6210989811479332649L;

    @Override
    protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path)
            throws SQLException, NamingException, InvalidArgumentException {
        // The manager is fetched for every path, but only the get route reads from it.
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(user);
        int routeId = -1;
        String routePeriodicity;
        String routeName;
        String routeReaderType;
        String routeAssets;
        // Here path is not passed through String.valueOf, so a null path throws
        // NullPointerException from the switch.
        switch (path) {
            case "/update":
                routeId = getIntParameter(request, "id");
                routePeriodicity = request.getParameter("periodicity");
                routeName = request.getParameter("name");
                routeReaderType = request.getParameter("readerType");
                routeAssets = request.getParameter("assets");
                break;
            case "/add":
                routePeriodicity = request.getParameter("periodicity");
                routeName = request.getParameter("name");
                routeReaderType = request.getParameter("readerType");
                routeAssets = request.getParameter("assets");
                break;
            case "/delete":
                routeId = getIntParameter(request, "id");
                // Logs the raw id parameter text, read again from the request, not the parsed
                // routeId.
                logger.info("Remove Id: " + request.getParameter("id"));
                break;
            case "/get":
                obj.put("routes", new JSONArray());
                // Holds whatever getAssetDataReaderTypesJson returns for this user's manager.
                obj.put("readerTypeList", dm.getAssetDataReaderTypesJson());
                break;
        }
    }
}
