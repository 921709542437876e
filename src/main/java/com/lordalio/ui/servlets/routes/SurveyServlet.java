/*
 * Routes survey maintenance requests under /surveyMaintenance/ to the current user's customer data
 * manager and puts each result into the JSON object passed to perform. Each operation answers to a
 * long path and a short alias that share one case block. Surveys can be created, updated, listed
 * and removed, and asset readables can be attached one at a time or as a list, detached and
 * listed. A false result or a duplicate asset becomes an InvalidArgumentException carrying a
 * message key.
 */
package com.lordalio.ui.servlets.routes;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.utils.Constants;
import com.lordalio.ui.servlets.JSONServlet;
import com.lordalio.ui.utils.UtilsServlet;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

@WebServlet(description = "Survey Servlet", urlPatterns = { "/surveyMaintenance/*" })
public class SurveyServlet extends JSONServlet {

	private static final long serialVersionUID = -3363033251870235271L;

	// The data manager is looked up on every call from the user; id and typeNode are declared once
	// because several cases reuse them. String.valueOf turns a null path into the text "null",
	// which matches no case, so obj is left unchanged.
	protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path) throws SQLException, NamingException, InvalidArgumentException {

		int id;
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(user);
		String typeNode;

		switch (String.valueOf(path)) {

		case ("/addSurvey"):
		case ("/add"):
			String surveyName = request.getParameter("surveyName");
			long plannedDate = getDateParameter(request, "plannedDate");
			long surveyStartDate = getDateParameter(request, "surveyStartDate", 0);
			long surveyEndDate = getDateParameter(request, "surveyEndDate", 0);
			obj.put("survey", dm.insertSurvey(surveyName, plannedDate, surveyStartDate, surveyEndDate));
			break;
		case ("/addAsset"):
		case ("/saveAssetToSurvey"):
			int surveyId = getIntParameter(request, "surveyId");
			int assetReadableId = getIntParameter(request, "assetReadableId");
			// A single add rejects an asset readable that is already in the survey. The list form
			// below skips such ids without an error.
			if (dm.surveyContainsAssetReadable(surveyId, assetReadableId)) {
				throw new InvalidArgumentException(
						"Cannot add asset " + assetReadableId + " from survey " + surveyId,
						"error.inspection.cannotaddasset");
			}
			dm.insertInspectionRouteSurveyAssetReadable(surveyId, assetReadableId, user);
			break;

		case ("/addAssets"):
		case ("/saveAssetListToSurvey"):
			id = getIntParameter(request, "surveyId");
			String assetIdList = request.getParameter("assetIdList");
			typeNode = request.getParameter("typeNode");

			// ids are separated by '-'
			String[] assetIdSplit = assetIdList.split("-");
			for (int i = 0; i < assetIdSplit.length; i++) {
				if (assetIdSplit[i].length() > 0) {

					int arId = UtilsServlet.getIntegerValueOf(assetIdSplit[i]);

					// With typeNode LOCATION the ids are asset ids: each is first resolved to its
					// asset readable, and skipped when none is found. Any other typeNode,
					// including a missing one, treats them directly as asset readable ids.
					if (Constants.TypeTreeNode.LOCATION.toString().equals(typeNode)) {
						AssetReadable ar = dm.getAssetReadableByAssetId(arId);
						if (ar != null) {
							if (!dm.surveyContainsAssetReadable(id, ar.getAssetReadableId())) {
								dm.insertInspectionRouteSurveyAssetReadable(id, ar.getAssetReadableId(), user);
							}
						}
					} else if (!dm.surveyContainsAssetReadable(id, arId)) {
						dm.insertInspectionRouteSurveyAssetReadable(id, arId, user);
					}

				}
			}
			break;
		case ("/modifySurvey"):
		case ("/update"):
			id = getIntParameter(request, "surveyId");
			surveyName = request.getParameter("surveyName");
			plannedDate = getDateParameter(request, "plannedDate");
			surveyStartDate = getDateParameter(request, "surveyStartDate", 0);
			surveyEndDate = getDateParameter(request, "surveyEndDate", 0);
			obj.put("survey", dm.updateSurvey(id, surveyName, plannedDate, surveyStartDate, surveyEndDate));
			break;
		case ("/removeSurvey"):
		case ("/delete"):
			id = getIntParameter(request, "surveyId");
			// removeSurvey reports failure as false, which is turned into an error with a message
			// key for the client.
			if (!dm.removeSurvey(id))
				throw new InvalidArgumentException("Cannot remove inspection with id=" + id, "error.inspection.cannotremove");
			break;
		case ("/getSurveyList"):
		case ("/get"):
			obj.put("surveyList", dm.getSurveyJson());
			break;
		case ("/removeAssetFromSurvey"):
		case ("/deleteAsset"):
			id = getIntParameter(request, "surveyId");
			int surveyAssetReadableId = getIntParameter(request, "surveyAssetReadableId");
			if (!dm.removeAssetFromSurvey(id, surveyAssetReadableId))
				throw new InvalidArgumentException("Cannot remove asset " + surveyAssetReadableId + " from survey " + id, "error.inspection.cannotremove");
			break;
		case ("/getAssetListBySurveyId"):
		case ("/assets"):
			id = getIntParameter(request, "surveyId");
			obj.put("assetList", dm.getAssetListBySurveyIdJson(id));

			break;
		}
	}
}
