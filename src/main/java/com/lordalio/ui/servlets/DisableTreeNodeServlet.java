/*
 * Serves POST calls under /disableTreeNode for the user held in the session attribute appuser. One
 * call disables a single tree node of a given type, one disables a batch of reading assets, and
 * one reports whether a dynamic point of measure has any dated readings. doPost sets the JSON and
 * cross-origin headers, returns 401 when there is no session user, dispatches on the path info and
 * writes whatever text the handler returns. Each handler gets the user's CustomerDataManager
 * through LaunchProcess and leaves the data work to it.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasure;
import com.lordalio.sysitems.asset.pointofmeasure.PointOfMeasureDynamic;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.utils.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(
        description = "Disable Tree Node Servlet",
        urlPatterns = {"/disableTreeNode/*"}
)
public class DisableTreeNodeServlet extends HttpServlet{

	private static final long serialVersionUID = 1018100797978403850L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(DisableTreeNodeServlet.class);

    // Allows any origin with the listed methods and headers, and marks the body as JSON; doPost
    // calls it before the session check, so a 401 reply carries these headers too.
    private void setHeaders(HttpServletResponse response) {
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS, POST, PUT");
            response.setHeader("Access-Control-Allow-Headers", "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
            response.setContentType(CONTENT_TYPE);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // a disable changes data, so it is taken over POST alone
            if ("/hasReadingAsset".equals(request.getPathInfo())) {
                    // Only the read-only check is accepted by GET, and it runs through the same
                    // POST dispatch.
                    doPost(request,response);
            } else {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

            setHeaders(response);
            // A missing session user ends the request with 401 and an empty body; getSession()
            // creates a session when none exists.
            if (request.getSession().getAttribute("appuser") == null) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
            }

            String pathInfo = request.getPathInfo();

			// Stays empty for /disableNodes and for any unmatched path, so those requests get a
			// 200 with no body.
			String data = "";
            // String.valueOf turns a null path info into the text "null", which matches no case
            // instead of throwing.
            switch(String.valueOf(pathInfo)){

            case "/disableNode":
            		 data = disableTreeNode(request);
            		 break;
            
            case "/disableNodes":
            		 disableTreeNodes(request);
            		 break;
            
            case "/hasReadingAsset":
            		data = hasReadingAsset(request);
            		break;
            		
            }
            
            OutputStream out = response.getOutputStream();
            // getBytes uses the platform default charset, and the length comes from the same
            // encoding, so the whole text is written.
            out.write(data.getBytes(), 0, data.getBytes().length);
            out.flush();
            
	}
	
	private String disableTreeNode(HttpServletRequest request) {
		AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
		
		// A missing id becomes -1; a non-numeric id throws NumberFormatException out of doPost.
		int id = request.getParameter("id") == null ? -1 : Integer.parseInt(request.getParameter("id"));
		String type = request.getParameter("type");
		Constants.TypeTreeNode typeNode = Constants.TypeTreeNode.getTypeByStr(type);
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		// The manager's reply string is sent back to the client unchanged.
		return dm.disableTreeNode(typeNode, id, appUser);
	}
	
	private void disableTreeNodes(HttpServletRequest request) {
		AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
		
		Map <String,String []> params = request.getParameterMap(); 
		// Every id in a batch is treated as a reading asset; no type parameter is read.
		Constants.TypeTreeNode typeNode = Constants.TypeTreeNode.READINGASSET;
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		// Parameter names are ignored and only the first value of each is used, so a=5&b=7
		// disables reading assets 5 and 7; the manager's replies are not kept.
		for(Iterator<Entry<String, String[]>> it = params.entrySet().iterator(); it.hasNext();){
			Entry<String, String[]> entry = it.next();
			String value= entry.getValue()[0];
			int id = Integer.parseInt(value);
			dm.disableTreeNode(typeNode, id, appUser);
		}
		
	}
    
	private String hasReadingAsset(HttpServletRequest request) {
		AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
		
		int pomdId = request.getParameter("id") == null ? -1 : Integer.parseInt(request.getParameter("id"));
		
		
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		// Walks from the dynamic point of measure to its point of measure and then to the readable
		// asset, to get the asset id the dates query needs.
		PointOfMeasureDynamic pomd = dm.getPointOfMeasureDynamicById(pomdId);
		PointOfMeasure pom = dm.getPointOfMeasureById(pomd.getPointOfMeasure());
		AssetReadable ar = dm.getAssetReadableByAssetReadableId(pom.getAssetReadable());
		
		int assetId = ar.getAssetId();
		int pointOfMeasureId = pomd.getPointOfMeasure();
		JSONObject data = dm.getDatesByAssetPoMDPId(assetId,pointOfMeasureId, pomdId,appUser);
		JSONArray dates = (JSONArray) (data.get("datos"));
		
		// The dates query keeps its list under datos; the reply is the text true when that list
		// has any entry and false when it is empty.
		return ""+!dates.isEmpty();
	}
}
