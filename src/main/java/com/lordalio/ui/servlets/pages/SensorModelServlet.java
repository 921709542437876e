/*
 * Handles sensor-model maintenance requests under /sensorModelMaintenance/ by mapping each path
 * suffix to one CustomerDataManager call covering sensor models, their static and dynamic
 * capabilities, calculation constants and dynamic parameters. perform receives the path, the
 * request, the user and a JSONObject to fill. It resolves the data manager for that user on every
 * call and puts each lookup, add or modify result into the object under a fixed key. Remove paths
 * put nothing into it, and a path matching no case raises InvalidArgumentException carrying the
 * key error.api.unknownrequest.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.servlets.JSONServlet;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

@WebServlet(description="Sensor model Servlet",
urlPatterns = { "/sensorModelMaintenance/*" })
public class SensorModelServlet extends JSONServlet
{
	private static final long serialVersionUID = 6924054698564564287L;
	
	//parameters names
	private static final String PRM_SENSORMODELLIST = "sensorModelList";
	private static final String PRM_SENSORMODELID = "sensorModelId";
	// Serves two roles: as a request parameter it carries the owning sensor model id when adding a
	// static or dynamic capability, and as a response key it holds the model returned by add or
	// modify.
	private static final String PRM_ASSETSENSORMODEL = "assetSensorModel";
	private static final String PRM_STATICCAPABILITYID = "staticCapabilityId";
	private static final String PRM_TYPECALCCONSTANT = "typeCalcConstant";
	// Read by removeDynamicCapability and modifyDynamicCapability, and getDynamicParameters reads
	// the same name as a literal; the dynamic calc-constant add reads its owner from
	// dynCapabilityId instead, so a client must use both spellings.
	private static final String PRM_DYNCAPABILITYID = "dynamicCapabilityId";

	@Override
	protected void perform(JSONObject obj, HttpServletRequest request,  AppUser user, String path) throws SQLException,NamingException, InvalidArgumentException {
		// Looked up from the user on every request and held only in this local, so no data-manager
		// state is kept on the servlet instance that all requests share.
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(user);
		
		switch (path) {
		case "/getSensorModelList": //Models list
			obj.put(PRM_SENSORMODELLIST, dm.getAssetSensorModelJson());
			// The technique list is sent along with the models list, so the client gets both in
			// one response.
			obj.put("techniques", dm.getTechniquesJson());
			break;
		case "/removeSensorModel":
			// Like every remove case, this adds no key to obj and returns no record.
			dm.removeAssetSensorModel(getIntParameter(request, PRM_SENSORMODELID));
			break;
		case "/addSensorModel":
			// Technique and hard id pass 0 as the fallback to getIntParameter, while the id
			// parameters elsewhere use the two-argument form.
			obj.put(PRM_ASSETSENSORMODEL,  dm.insertAssetSensorModel(request.getParameter("sensorModelName"),
					request.getParameter("sensorModelDescription"),
					getIntParameter(request,"sensorModelTechnique",0),getIntParameter(request,"sensorModelHardId",0)));
			break;
		case "/modifySensorModel":
			// Takes the same fields as add, led by the model id, and stores the returned record
			// under the same key that add uses.
			obj.put(PRM_ASSETSENSORMODEL, dm.updateAssetSensorModel(getIntParameter(request,PRM_SENSORMODELID),
					request.getParameter("sensorModelName"),
					request.getParameter("sensorModelDescription"),
					getIntParameter(request,"sensorModelTechnique",0),getIntParameter(request,"sensorModelHardId",0)));
			break;

		case "/removeStaticCapability":
			dm.removeAssetSensorStaticCapability(getIntParameter(request,PRM_STATICCAPABILITYID));
			break;
		case "/modifyStaticCapability":
			// The capability id goes first and no owning model id is sent, whereas add takes the
			// model id from assetSensorModel just before sortOrder.
			obj.put("assetSensorModelStaticCapability", dm.updateAssetSensorModelStaticCapability(getIntParameter(request,PRM_STATICCAPABILITYID),
					request.getParameter("staticCapabilityName"),
					request.getParameter("staticCapabilityDescription"),
					getIntParameter(request,"staticCapabilityMagnitude"),
					getIntParameter(request,"staticCapabilityUnit"),
					getIntParameter(request,"sortOrder")));
			break;
			
		case "/addStaticCapability":
			obj.put("assetSensorModelStaticCapability",
					dm.insertSensorModelStaticCapability(request.getParameter("staticCapabilityName"),
							request.getParameter("staticCapabilityDescription"),
							getIntParameter(request,"staticCapabilityMagnitude"),
							getIntParameter(request,"staticCapabilityUnit"),
							getIntParameter(request,PRM_ASSETSENSORMODEL),
							getIntParameter(request,"sortOrder")));
			break;

		case "/removeDynamicCapability":
			dm.removeAssetSensorDynamicCapability(getIntParameter(request, PRM_DYNCAPABILITYID));
			break;
		case "/addDynamicCapability":
			// The wf and sp groups each carry magnitude, unit and type-detection ids in that
			// order; all arguments after the description are ints, so a swapped pair still
			// compiles and must be kept matched to the data manager's parameter order by hand.
			obj.put("assetSensorModelDynamicCapability",
					dm.insertSensorModelDynamicCapability(request.getParameter("dynamicCapabilityName"),
							request.getParameter("dynamicCapabilityDescription"),
							getIntParameter(request,PRM_ASSETSENSORMODEL),
							getIntParameter(request,"sortOrder"),
							getIntParameter(request,"wfMagnitude"),
							getIntParameter(request,"wfUnit"),
							getIntParameter(request,"wfTypeDetection"),
							getIntParameter(request,"spMagnitude"),
							getIntParameter(request,"spUnit"),
							getIntParameter(request,"spTypeDetection")));
			break;
		case "/modifyDynamicCapability":
			// Takes the same ten trailing values as add, but is led by the capability id instead
			// of the name and sends no owning model id.
			obj.put("assetSensorModelDynamicCapability",
					dm.updateAssetSensorModelDynamicCapability(
							getIntParameter(request,PRM_DYNCAPABILITYID),
							request.getParameter("dynamicCapabilityName"),
							request.getParameter("dynamicCapabilityDescription"),
							getIntParameter(request,"sortOrder"),
							getIntParameter(request,"wfMagnitude"),
							getIntParameter(request,"wfUnit"),
							getIntParameter(request,"wfTypeDetection"),
							getIntParameter(request,"spMagnitude"),
							getIntParameter(request,"spUnit"),
							getIntParameter(request,"spTypeDetection")));
			break;

		case "/addStaticCalcConstant":
			// value is parsed as a double with NaN as the fallback and then narrowed to float: NaN
			// stays Float.NaN, 0.1 becomes roughly 0.100000001, and a magnitude beyond about
			// 3.4e38 becomes infinity. textValue is passed unchanged next to it.
			obj.put("sensorModelStaticCalcConstant", dm.insertSensorModelStaticCalcConstant(getIntParameter(request, PRM_STATICCAPABILITYID),
					request.getParameter("staticCalcConstantName"),getIntParameter(request, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(request, "value",Double.NaN), request.getParameter("textValue")));
			break;
			
		case "/modifyStaticCalcConstant":
			// Identified by staticCalcConstantId, while add uses staticCapabilityId as the owner;
			// value goes through the same double-to-float narrowing.
			obj.put("sensorModelStaticCalcConstant", dm.updateSensorModelStaticCalcConstant(getIntParameter(request, "staticCalcConstantId"),
					request.getParameter("staticCalcConstantName"),getIntParameter(request, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(request, "value",Double.NaN), request.getParameter("textValue")));
			break;

		case "/removeStaticCalcConstant":
			dm.removeSensorModelStaticCalcConstant(getIntParameter(request, "staticCalcConstantId"));
			break;
			
		case "/addDynCalcConstant":
			// The owner is read from dynCapabilityId, not from dynamicCapabilityId as in the other
			// dynamic-capability cases.
			obj.put("sensorModelDynCalcConstant", dm.insertSensorModelDynCalcConstant(getIntParameter(request, "dynCapabilityId"),
					request.getParameter("dynCalcConstantName"),getIntParameter(request, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(request, "value",Double.NaN), request.getParameter("textValue")));
			break;
			
		case "/modifyDynCalcConstant":
			obj.put("sensorModelDynCalcConstant", dm.updateSensorModelDynCalcConstant(getIntParameter(request, "dynCalcConstantId"),
					request.getParameter("dynCalcConstantName"),getIntParameter(request, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(request, "value",Double.NaN), request.getParameter("textValue")));
			break;

		case "/removeDynCalcConstant":
			dm.removeSensorModelDynCalcConstant(getIntParameter(request, "dynCalcConstantId"));
			break;
			
		case "/addyDynParam":
			// The owner capability comes from the dynCapability parameter; the modify case does
			// not send it.
			obj.put("assetSensorModelDynParam", dm.insertAssetSensorModelDynParam(request.getParameter("dynParamName"),
					request.getParameter("dynParamDescription"),
					getIntParameter(request, "dynParamMagnitude"),
					getIntParameter(request, "dynParamUnit"),
					getIntParameter(request, "dynParamTypeDetection"),
					getIntParameter(request, "dynCapability"),
					getIntParameter(request, "sortOrder")));
			break;
			
		case "/modifyDynParam":
			obj.put("assetSensorModelDynParam", dm.updateAssetSensorModelDynParam(
					getIntParameter(request, "dynParamId"),
					request.getParameter("dynParamName"),
					request.getParameter("dynParamDescription"),
					getIntParameter(request, "dynParamMagnitude"),
					getIntParameter(request, "dynParamUnit"),
					getIntParameter(request, "dynParamTypeDetection"),
					getIntParameter(request, "sortOrder")));
			break;

		case "/removeDynParam":
			dm.removeAssetSensorDynParam(getIntParameter(request, "dynParamId"));
			break;

		case "/getDynamicParameters": //parameters list
			// Returns the parameters of one dynamic capability under dynamicList, the same key
			// getSensorModelCapabilities uses for capabilities, so the client must know which
			// request it made.
			obj.put("dynamicList", dm.getAssetSensorModelDynParamByIdJson(getIntParameter(request, "dynamicCapabilityId")));
			break;
			
		case "/getSensorModelCapabilities":
			// The id is read once and reused for both capability lists; the magnitude, unit and
			// detection-type lists sent alongside do not depend on it.
			int sensorModelId = getIntParameter(request, PRM_SENSORMODELID);
			obj.put("dynamicList", dm.getAssetSensorModelDynamicCapabilityByIdJson(sensorModelId));
			obj.put("staticList", dm.getAssetSensorModelStaticCapabilityByIdJson(sensorModelId));
			obj.put("magnitudeList", dm.getMagnitudesJson());
			obj.put("unitList", dm.getUnitsJson());
			obj.put("typeDetectionList", dm.getTypeDetectionsJson());
			break;
			
		default:
			// Any path not listed above ends here, so a new endpoint needs its own case placed
			// before this default.
			throw new InvalidArgumentException("Request is unknown",
					"error.api.unknownrequest");
		}

	}
}
