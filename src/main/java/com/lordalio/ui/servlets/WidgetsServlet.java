package com.lordalio.ui.servlets;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.user.UserWorkspace;
import com.lordalio.sysitems.utils.Constants;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(description = "Widgets Servlet", urlPatterns = {"/getWidgets/*"})
public class WidgetsServlet extends JSONServlet {

	private static Logger logger = Logger.getLogger(WidgetsServlet.class);
	private static final long serialVersionUID = 1L;

	// These static objects are built when the class loads, and the same instances are merged into
	// every workspace-33 response. The result is {"widgets":[{"id":331,"name":"SERVER
	// TREE","type":"TREE","config":{"data":"SERVER","layout":"a"}},{"id":332,...,"config":{"data":"LOCAL","layout":"b"}}]}.
	private static JSONObject serverConfig = new JSONObject();
	private static JSONObject localConfig = new JSONObject();
	private static JSONObject serverTree = new JSONObject();
	private static JSONObject deviceTree = new JSONObject();
	private static JSONObject defaultWorkspace = new JSONObject();

	static {
		serverConfig.put("data", "SERVER");
		serverConfig.put("layout", "a");

		localConfig.put("data", "LOCAL");
		localConfig.put("layout", "b");

		serverTree.put("id", 331);
		serverTree.put("name", "SERVER TREE");
		serverTree.put("type", "TREE");
		serverTree.put("config", serverConfig);

		deviceTree.put("id", 332);
		deviceTree.put("name", "DEVICE TREE");
		deviceTree.put("type", "TREE");
		deviceTree.put("config", localConfig);

		JSONArray array = new JSONArray();
		array.add(serverTree);
		array.add(deviceTree);

		defaultWorkspace.put("widgets", array);
	}

	// A false result from the data manager becomes an InvalidArgumentException with the generic
	// message key, which perform passes on to its caller.
	private void removeWidget(AppUser appUser, Integer workspaceId, Integer widgetId) throws InvalidArgumentException {
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		if (!dm.removeWidget(appUser, workspaceId, widgetId)) {
			throw new InvalidArgumentException("Cannot remove widget", "error.generic.invalidargument");
		}
	}

	// Synchronized on the servlet instance, so saves through this servlet run one at a time.
	// valueOf needs the exact constant name. An unknown type throws IllegalArgumentException, not
	// InvalidArgumentException.
	private synchronized JSONObject saveWorkspaceWidget(AppUser appUser, Integer workspaceId, Integer widgetId, String widgetType, String widgetjson)
			throws InvalidArgumentException {
		if (widgetType == null || widgetType.isEmpty())
			throw new InvalidArgumentException("Widget type is missing", "error.generic.invalidargument");

		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		logger.info("Saving widget " + widgetId + " in workspace " + workspaceId + " of type '" + widgetType + "'");
		Constants.TypeWidget typeWidget = Constants.TypeWidget.valueOf(widgetType);

		return dm.saveWorkspaceWidget(appUser, workspaceId, widgetId, typeWidget, widgetjson);
	}

	// A positive workspaceId returns that saved workspace's configuration and ignores the node.
	// Otherwise the node type picks a default builder. Plant and location use only nodeId, while
	// the point and asset types also pass workspaceId.
	private JSONObject getWidgetsConfig(AppUser appUser, String nodeType, Integer nodeId, Integer workspaceId) {

		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		Constants.TypeTreeNode typeTreeNode = Constants.TypeTreeNode.getTypeByStr(nodeType);

		JSONObject widgetsConfig = null;
		UserWorkspace uws = null;
		// perform rejects 0, so only negative ids from it fall through to the node-type defaults.
		if (workspaceId > 0) {
			uws = dm.getUserWorkspaceById(appUser, workspaceId);
			return dm.getWidgetsConfigJSON(uws);
		}

		switch (typeTreeNode) {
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
		// An unmatched node type leaves the result null.
		default:
			break;
		}

		return widgetsConfig;
	}

	@Override
	protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path)
			throws SQLException, NamingException, InvalidArgumentException {

		// A value of 0 from either of these reads fails the validation below.
		int nodeId = getIntParameter(request, "nodeId", 0);
		String nodeType = request.getParameter("nodeType");
		int workspaceId = getIntParameter(request, "workspace", 0);
		// Stays -1 unless a remove or save path reads the "id" parameter.
		int widgetId = -1;
		if (nodeId == 0 || workspaceId == 0 || nodeType == null || nodeType.isEmpty())
			throw new InvalidArgumentException("Invalid parameter on the request", "error.generic.invalidargument");

		logger.info("" + nodeId + " " + nodeType + " " + workspaceId);

		switch (path) {
		case "/getWidgetsConfig":
			// Workspace 33 returns the static layout without asking the data manager or using the
			// node.
			if (workspaceId == 33)
				mergeJSONObject(obj, defaultWorkspace);
			else
				mergeJSONObject(obj, getWidgetsConfig(user, nodeType, nodeId, workspaceId));
			break;
		case "/removeWidget":
			widgetId = getIntParameter(request, "id");
			if (workspaceId != 0 && widgetId != 0)
				removeWidget(user, workspaceId, widgetId);
			break;
		case "/saveWidgetsConfig":
			widgetId = getIntParameter(request, "id");
			String widgetType = request.getParameter("type");
			String widgetjson = request.getParameter("config");
			// The type and config parameters are passed on unchanged, and a missing type is
			// rejected inside saveWorkspaceWidget.
			mergeJSONObject(obj, saveWorkspaceWidget(user, workspaceId, widgetId, widgetType, widgetjson));
			break;
		// Any other path adds nothing to obj, except the static layout for workspace 33.
		default:
			if (workspaceId == 33)
				mergeJSONObject(obj, defaultWorkspace);
			break;
		}
	}
}
