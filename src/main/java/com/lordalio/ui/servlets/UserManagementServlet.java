package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataContainer;
import com.lordalio.user.management.Action;
import com.lordalio.user.management.Controller;
import com.lordalio.user.management.Group;
import com.lordalio.user.management.GroupPermission;
import com.lordalio.user.management.Permission;
import com.lordalio.user.management.enums.GroupEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(description = "User Management Servlet", urlPatterns = { "/userMgt/*" })
public class UserManagementServlet extends HttpServlet {

    private static final long serialVersionUID = -6523896132561068305L;
    private final static String CONTENT_TYPE = "application/json";
    private static Logger logger = Logger.getLogger(UserManagementServlet.class);

    // Runs before the output stream is fetched, so the CORS headers and JSON content type are set
    // before any body bytes are written.
    private void setHeaders(HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS, POST, PUT");
        response.setHeader(
                "Access-Control-Allow-Headers",
                "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
        response.setContentType(CONTENT_TYPE);
    }

    // Delegates so that GET and POST requests give the same response.
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        setHeaders(response);

        String pathInfo = request.getPathInfo();
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        // Starts empty so that an unmatched path sends a zero-length body instead of failing.
        String data = "";

        // String.valueOf turns a null pathInfo, as for a request to /userMgt itself, into the text
        // "null". That matches no case, which avoids the NullPointerException a switch on a null
        // String would throw.
        switch (String.valueOf(pathInfo)) {
        case "/getRightsJson":
            data = getRightsJson(appUser);
            break;
        case "/loadGroups":
            data = loadGroups(appUser);
            break;
        }

        OutputStream out = response.getOutputStream();
        // getBytes() encodes with the platform default charset, and both calls give the same array
        // length.
        out.write(data.getBytes(), 0, data.getBytes().length);
        out.flush();
    }

    // Builds an object of controller code to action codes. For example, permissions (C1,A1),
    // (C1,A2) and (C2,A1) give {"C1":["A1","A2"],"C2":["A1"]}. A repeated pair is added to the
    // list twice.
    private String getRightsJson(AppUser appUser) {

        JSONObject obj = new JSONObject();
        List<GroupPermission> perm = appUser.getPermissions();
        for (GroupPermission gp : perm) {
            Permission p = gp.getPermission();
            Controller c = p.getController();
            Action a = p.getAction();
            String controllerCode = c.getCode().name();
            String actionCode = a.getCode().name();

            // The array is stored by reference, so appending to it updates the object without
            // another put.
            if (obj.containsKey(controllerCode)) {
                JSONArray list = (JSONArray) obj.get(controllerCode);
                list.add(actionCode);
            } else {
                JSONArray list = new JSONArray();
                list.add(actionCode);
                obj.put(controllerCode, list);
            }
        }
        return obj.toJSONString();
    }

    // Integer keys are written as JSON strings, so group 5 named "Ops" comes out as {"5":"Ops"}.
    // The key order is not kept.
    private String loadGroups(AppUser appUser) {
        CustomerDataContainer cdc = LaunchProcess.getCustomerDataManagerBySysItem(appUser).getCustomerDataContainer();
        Map<Integer, Group> map = cdc.getUserManagementGroupMap();
        
        JSONObject obj = new JSONObject();
        for(Map.Entry<Integer, Group> entry : map.entrySet()) {
            Group group = entry.getValue();
            // Compares the group code with the enum constant's name, so the ROOT group is never
            // sent to the client.
            if(group.getCode().equals(GroupEnum.ROOT.name()))
                continue;
            obj.put(entry.getKey(), entry.getValue().getName());
        }
        
        
        return obj.toJSONString();
    }
}
