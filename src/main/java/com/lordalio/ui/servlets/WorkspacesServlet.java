package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.user.UserWorkspace;
import com.lordalio.sysitems.utils.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class WorkspacesServlet
 * 
 * handles the user workspace requests
 */
@WebServlet(description = "Workspaces Servlet", urlPatterns = { "/getWorkspaces/*"})
public class WorkspacesServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(WorkspacesServlet.class);	
	private static final long serialVersionUID = 1L;    
    private static final String CONTENT_TYPE = "application/json";
    
    /**
     * set needed headers
     * @param response
     */
	private void setHeaders(HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Methods",
				"GET, HEAD, OPTIONS, POST, PUT");
		response
				.setHeader(
						"Access-Control-Allow-Headers",
						"Origin, Accept, X-Requested-With, " +
								"Content-Type, Access-Control-Request-Method, " +
								"Access-Control-Request-Headers");
		response.setContentType(CONTENT_TYPE);		
    }
    
    @Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		setHeaders(response);
		OutputStream out = response.getOutputStream();
		String data = returnData(request);
		if (data != null) {
			out.write(data.getBytes(), 0, data.getBytes().length);
		}
		out.flush();
	}
	
	/**
	 * gets the workspace configurations by node (plant, location, assetreadable, pom, dynpom, paramdynpom, staticpom)
	 * @param appUser session information about the logged in user
	 * @param nodeType Plant, Asset, Point Of Measure, Dynamic Point Of Measure, etc
	 * @param nodeId id of the current node for which you want workspace information
	 * @return json string of workspaces
	 */
	private String getWSConfig(AppUser appUser, String nodeType, Integer nodeId) {
		if( appUser == null || nodeType == null || nodeId == null ) {
			return null;
		}
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		Constants.TypeTreeNode typeTreeNode = Constants.TypeTreeNode.getTypeByStr(nodeType);
		String layoutJson = "";
		List<Integer> workSpacesIdList = null;
		
		switch( typeTreeNode ) {

		case PLANT:
			workSpacesIdList = appUser.getPlant2Workspace().get(nodeId);
			layoutJson = dm.getPlantWorkspaces(workSpacesIdList, nodeId)
					.toJSONString();
			break;
		case LOCATION:
			workSpacesIdList = appUser.getLocation2Workspace().get(nodeId);
			layoutJson = dm.getLocationWorkspaces(workSpacesIdList, nodeId)
					.toJSONString();
			break;
		case ASSETREADABLE:
			workSpacesIdList = appUser.getAssetReadable2Workspace().get(nodeId);
			layoutJson = dm.getAssetReadableWorkspaces(workSpacesIdList, nodeId)
					.toJSONString();
			break;
		case POINTOFMEASURE:
			workSpacesIdList = appUser.getPointOfMeasure2Workspace().get(
					nodeId);
			layoutJson = dm.getPointOfMeasureWorkspaces(workSpacesIdList, nodeId)
					.toJSONString();
			break;
		case DYNPOINTOFMEASURE:
			workSpacesIdList = appUser.getDynamicPointOfMeasure2Workspace().get(nodeId);
			layoutJson = dm.getDynamicPointOfMeasureWorkspaces(workSpacesIdList, nodeId).toJSONString();
			
			break;
		case PARAMDYNPOINTOFMEASURE:
			workSpacesIdList = appUser.getDynamicPointOfMeasureParameter2Workspace().get(nodeId);
			layoutJson = dm.getDynamicPointOfMeasureParameterWorkspaces(workSpacesIdList, nodeId).toJSONString();
			break;
		case STATICPOINTOFMEASURE:
			workSpacesIdList = appUser.getStaticPointOfMeasure2Workspace().get(nodeId);
			layoutJson = dm.getStaticPointOfMeasureWorkspaces(workSpacesIdList, nodeId).toJSONString();
			break;
		case SURVEY:
		default:
			break;
		}		
		return layoutJson;
	}
	
	/**
	 * handles the workspace requests selected by the path info
	 * @param request http request 
	 * @return response json string
	 */
	private String returnData(HttpServletRequest request) {
		String data = "";
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		String pathInfo = request.getPathInfo();
		String nodeType = request.getParameter("nodeType");
		String nodeId = request.getParameter("nodeId");
	    
		switch (String.valueOf(pathInfo)) {
		case "/getWSConfig":			
			Integer nodeIdInt = Integer.parseInt(nodeId);
			data = getWSConfig(appUser, nodeType, nodeIdInt);
			break;
		case "/getWSActive":
			String workspace = request.getParameter("workspace");			
			Integer workspaceInt = Integer.parseInt(workspace);
			JSONObject widgetsConfig = getWSConfigById(appUser, nodeType, Integer.valueOf(nodeId), workspaceInt);
			data = widgetsConfig == null ? "KO" : widgetsConfig.toJSONString();
			break;
		case "/saveWSConfig":
			String workspaceId = request.getParameter("workspaceId");
			String workspaceName = request.getParameter("workspaceName");
			String layoutJson = request.getParameter("layoutJson");
			String sortOrder = request.getParameter("sortOrder");
			Integer sortOrderInt = sortOrder == null ? 1 : Integer.valueOf(sortOrder);
			data = saveWorkspace(appUser, nodeType, Integer.valueOf(nodeId), workspaceName, layoutJson, Integer.valueOf(workspaceId), sortOrderInt);
			break;
		case "/removeWSConfig":
			workspaceId = request.getParameter("workspaceId");
			data = removeWorkspace(appUser, nodeType, Integer.valueOf(nodeId), Integer.valueOf(workspaceId));
			break;
		case "/updateWSOrder":
			workspaceId = request.getParameter("workspaceId");
			sortOrder = request.getParameter("sortOrder");
			data = updateWorkspaceOrder(appUser, Integer.valueOf(workspaceId), Integer.valueOf(sortOrder));
			break;
		default:
			data = "KO";
		}

		return data;
	}

    
    /**
     * Removes a workspace from the saved workspaces
     * @param appUser session information about the logged in user
     * @param nodeType Plant, Asset, Point Of Measure, Dynamic Point Of Measure, etc
	 * @param nodeId id of the current node for which you want workspace information
     * @param workspaceId the id of the workspace to be removed
     * @return result of the removal
     */
    private String removeWorkspace(AppUser appUser, String nodeType, Integer nodeId, Integer workspaceId) {    	
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		Constants.TypeTreeNode typeTreeNode = Constants.TypeTreeNode.getTypeByStr(nodeType);
		return dm.removeWorkspace(appUser, typeTreeNode, nodeId, workspaceId);
    }
    
    /**
     * Saves a workspace configuration
     * @param appUser session information about the logged in user
     * @param nodeType Plant, Asset, Point Of Measure, Dynamic Point Of Measure, etc
	 * @param nodeId id of the current node for which you want workspace information
	 * @param workspaceName name of the workspace
	 * @param layoutJson json string of the layout configuration
	 * @param workspaceId id of the workspace
	 * @param sortOrder order of the workspace in the list
	 * @return json string result of the save
     */
    private String saveWorkspace(AppUser appUser, String nodeType, Integer nodeId, 
    		String workspaceName, String layoutJson, Integer workspaceId, Integer sortOrder) {
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		Constants.TypeTreeNode typeTreeNode = Constants.TypeTreeNode.getTypeByStr(nodeType);
		return dm.saveWorkspace(appUser, typeTreeNode, nodeId, workspaceName, layoutJson, workspaceId, sortOrder).toJSONString();
    }
    
    /**
     * Saves the current sort order of the workspace
     * @param appUser session information about the logged in user
     * @param workspaceId id of the workspace
     * @param sortOrder int order of the workspace in the list
     * @return json string result of the update
     */
    private String updateWorkspaceOrder(AppUser appUser, Integer workspaceId, Integer sortOrder) {
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		return dm.updateWorkspaceOrder(appUser, workspaceId, sortOrder).toJSONString();
    }
    
	/**
	 * get the specific workspace configuration by a specific workspace and node id
	 * @param appUser	logged in user information
	 * @param nodeType Plant, Asset, Point Of Measure, Dynamic Point Of Measure, etc
	 * @param nodeId 	current id of the node for which you want workspace information
	 * @param workspaceId	specific workspace id
	 * @return JSONObject of workspaces configuration
	 */    
	private JSONObject getWSConfigById(AppUser appUser, String nodeType, 
			Integer nodeId, Integer workspaceId) {
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		Constants.TypeTreeNode typeTreeNode = Constants.TypeTreeNode.getTypeByStr(nodeType);
		JSONObject widgetsConfig = null;
		UserWorkspace uws = null;
		if( workspaceId > 0 ) {
			uws = dm.getUserWorkspaceById(appUser, workspaceId);
			widgetsConfig = dm.getWidgetsConfigJSON(uws);
		} else {
			switch( typeTreeNode ) {
			case PLANT:
				widgetsConfig = dm.getDefaultPlantWidgetsJSON(nodeId);
				break;
			case LOCATION:
				widgetsConfig = dm.getDefaultLocationWidgetsJSON(nodeId);
				break;
			case ASSETREADABLE:
				widgetsConfig = dm.getDefaultAssetreadableWidgetsJSON(nodeId, workspaceId);
				break;
			case POINTOFMEASURE:
				widgetsConfig = dm.getDefaultPointOfMeasureWidgetsJSON(nodeId, workspaceId);
				break;
			case DYNPOINTOFMEASURE:
				widgetsConfig = dm.getDefaultPointOfMeasureDynamicWidgetsJSON(nodeId, workspaceId);
				break;
			case PARAMDYNPOINTOFMEASURE:
				widgetsConfig = dm.getDefaultPointOfMeasureDynParamWidgetsJSON(nodeId, workspaceId);
				break;
			case STATICPOINTOFMEASURE:
				widgetsConfig = dm.getDefaultPointOfMeasureStaticWidgetsJSON(nodeId, workspaceId);
				break;
			case SURVEY:
				logger.warn("Survey Widget are not yet supported");
				break;
			default:
				break;
			}
		}
		return widgetsConfig;
	}
}
