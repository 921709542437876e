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
	private static final String PRM_ASSETSENSORMODEL = "assetSensorModel";
	private static final String PRM_STATICCAPABILITYID = "staticCapabilityId";
	private static final String PRM_TYPECALCCONSTANT = "typeCalcConstant";
	private static final String PRM_DYNCAPABILITYID = "dynamicCapabilityId";

	@Override
	protected void perform(JSONObject obj, HttpServletRequest in,  AppUser user, String path) throws SQLException,NamingException, InvalidArgumentException {
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(user);
		
		switch (path) {
		case "/getSensorModelList": //Models list
			obj.put(PRM_SENSORMODELLIST, dm.getAssetSensorModelJson());
			obj.put("techniques", dm.getTechniquesJson());
			break;
		case "/removeSensorModel":
			dm.removeAssetSensorModel(getIntParameter(in, PRM_SENSORMODELID));
			break;
		case "/addSensorModel":
			obj.put(PRM_ASSETSENSORMODEL,  dm.insertAssetSensorModel(in.getParameter("sensorModelName"),
					in.getParameter("sensorModelDescription"),
					getIntParameter(in,"sensorModelTechnique",0),getIntParameter(in,"sensorModelHardId",0)));
			break;
		case "/modifySensorModel":
			obj.put(PRM_ASSETSENSORMODEL, dm.updateAssetSensorModel(getIntParameter(in,PRM_SENSORMODELID),
					in.getParameter("sensorModelName"),
					in.getParameter("sensorModelDescription"),
					getIntParameter(in,"sensorModelTechnique",0),getIntParameter(in,"sensorModelHardId",0)));
			break;

		case "/removeStaticCapability":
			dm.removeAssetSensorStaticCapability(getIntParameter(in,PRM_STATICCAPABILITYID));
			break;
		case "/modifyStaticCapability":
			obj.put("assetSensorModelStaticCapability", dm.updateAssetSensorModelStaticCapability(getIntParameter(in,PRM_STATICCAPABILITYID),
					in.getParameter("staticCapabilityName"),
					in.getParameter("staticCapabilityDescription"),
					getIntParameter(in,"staticCapabilityMagnitude"),
					getIntParameter(in,"staticCapabilityUnit"),
					getIntParameter(in,"sortOrder")));
			break;
			
		case "/addStaticCapability":
			obj.put("assetSensorModelStaticCapability",
					dm.insertSensorModelStaticCapability(in.getParameter("staticCapabilityName"),
							in.getParameter("staticCapabilityDescription"),
							getIntParameter(in,"staticCapabilityMagnitude"),
							getIntParameter(in,"staticCapabilityUnit"),
							getIntParameter(in,PRM_ASSETSENSORMODEL),
							getIntParameter(in,"sortOrder")));
			break;

		case "/removeDynamicCapability":
			dm.removeAssetSensorDynamicCapability(getIntParameter(in, PRM_DYNCAPABILITYID));
			break;
		case "/addDynamicCapability":
			obj.put("assetSensorModelDynamicCapability",
					dm.insertSensorModelDynamicCapability(in.getParameter("dynamicCapabilityName"),
							in.getParameter("dynamicCapabilityDescription"),
							getIntParameter(in,PRM_ASSETSENSORMODEL),
							getIntParameter(in,"sortOrder"),
							getIntParameter(in,"wfMagnitude"),
							getIntParameter(in,"wfUnit"),
							getIntParameter(in,"wfTypeDetection"),
							getIntParameter(in,"spMagnitude"),
							getIntParameter(in,"spUnit"),
							getIntParameter(in,"spTypeDetection")));
			break;
		case "/modifyDynamicCapability":
			obj.put("assetSensorModelDynamicCapability",
					dm.updateAssetSensorModelDynamicCapability(
							getIntParameter(in,PRM_DYNCAPABILITYID),
							in.getParameter("dynamicCapabilityName"),
							in.getParameter("dynamicCapabilityDescription"),
							getIntParameter(in,"sortOrder"),
							getIntParameter(in,"wfMagnitude"),
							getIntParameter(in,"wfUnit"),
							getIntParameter(in,"wfTypeDetection"),
							getIntParameter(in,"spMagnitude"),
							getIntParameter(in,"spUnit"),
							getIntParameter(in,"spTypeDetection")));
			break;

		case "/addStaticCalcConstant":
			obj.put("sensorModelStaticCalcConstant", dm.insertSensorModelStaticCalcConstant(getIntParameter(in, PRM_STATICCAPABILITYID),
					in.getParameter("staticCalcConstantName"),getIntParameter(in, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(in, "value",Double.NaN), in.getParameter("textValue")));
			break;
			
		case "/modifyStaticCalcConstant":
			obj.put("sensorModelStaticCalcConstant", dm.updateSensorModelStaticCalcConstant(getIntParameter(in, "staticCalcConstantId"),
					in.getParameter("staticCalcConstantName"),getIntParameter(in, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(in, "value",Double.NaN), in.getParameter("textValue")));
			break;

		case "/removeStaticCalcConstant":
			dm.removeSensorModelStaticCalcConstant(getIntParameter(in, "staticCalcConstantId"));
			break;
			
		case "/addDynCalcConstant":
			obj.put("sensorModelDynCalcConstant", dm.insertSensorModelDynCalcConstant(getIntParameter(in, "dynCapabilityId"),
					in.getParameter("dynCalcConstantName"),getIntParameter(in, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(in, "value",Double.NaN), in.getParameter("textValue")));
			break;
			
		case "/modifyDynCalcConstant":
			obj.put("sensorModelDynCalcConstant", dm.updateSensorModelDynCalcConstant(getIntParameter(in, "dynCalcConstantId"),
					in.getParameter("dynCalcConstantName"),getIntParameter(in, PRM_TYPECALCCONSTANT),
					(float) getDoubleParameter(in, "value",Double.NaN), in.getParameter("textValue")));
			break;

		case "/removeDynCalcConstant":
			dm.removeSensorModelDynCalcConstant(getIntParameter(in, "dynCalcConstantId"));
			break;
			
		case "/addyDynParam":
			obj.put("assetSensorModelDynParam", dm.insertAssetSensorModelDynParam(in.getParameter("dynParamName"),
					in.getParameter("dynParamDescription"),
					getIntParameter(in, "dynParamMagnitude"),
					getIntParameter(in, "dynParamUnit"),
					getIntParameter(in, "dynParamTypeDetection"),
					getIntParameter(in, "dynCapability"),
					getIntParameter(in, "sortOrder")));
			break;
			
		case "/modifyDynParam":
			obj.put("assetSensorModelDynParam", dm.updateAssetSensorModelDynParam(
					getIntParameter(in, "dynParamId"),
					in.getParameter("dynParamName"),
					in.getParameter("dynParamDescription"),
					getIntParameter(in, "dynParamMagnitude"),
					getIntParameter(in, "dynParamUnit"),
					getIntParameter(in, "dynParamTypeDetection"),
					getIntParameter(in, "sortOrder")));
			break;

		case "/removeDynParam":
			dm.removeAssetSensorDynParam(getIntParameter(in, "dynParamId"));
			break;

		case "/getDynamicParameters": //parameters list
			obj.put("dynamicList", dm.getAssetSensorModelDynParamByIdJson(getIntParameter(in, "dynamicCapabilityId")));
			break;
			
		case "/getSensorModelCapabilities":
			int sensorModelId = getIntParameter(in, PRM_SENSORMODELID);
			obj.put("dynamicList", dm.getAssetSensorModelDynamicCapabilityByIdJson(sensorModelId));
			obj.put("staticList", dm.getAssetSensorModelStaticCapabilityByIdJson(sensorModelId));
			obj.put("magnitudeList", dm.getMagnitudesJson());
			obj.put("unitList", dm.getUnitsJson());
			obj.put("typeDetectionList", dm.getTypeDetectionsJson());
			break;
			
		default:
			throw new InvalidArgumentException("Request is unknown",
					"error.api.unknownrequest");
		}

	}
}
