/*
 * Serves JSON maintenance requests for assets and their typed attribute values under one servlet
 * mapping, and picks the operation from the request path info. doGet forwards to doPost. doPost
 * takes the session's appuser, gets that user's CustomerDataManager, and passes the request, one
 * fresh JSONObject and the manager to the handler for the path. Each handler reads request
 * parameters, calls one manager method and fills the shared object. The list reads add data only.
 * The other handlers put result Ok with the returned data, or Ko with an msgError key. The asset
 * handlers branch on the assetItemType parameter between DATAREADER and READABLE calls, and
 * modifyAsset refuses a parent that is already among the asset's components.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.sysitems.utils.Constants.AssetItemType;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * With the trailing wildcard the container strips the mapping from the path, so a request to
 * /assetMaintenance/getAssetList reaches doPost with path info "/getAssetList". A deeper path such
 * as /assetMaintenance/getAssetList/x matches no case.
 */
@WebServlet(description = "Asset Servlet", urlPatterns = { "/assetMaintenance/*" })
public class AssetServlet extends HttpServlet {
	private static final long serialVersionUID = 6924054698564564287L;
	 // Applied to every response, including the plain "Ko" body for an unmatched path. No charset
	 // is given, so the writer uses the container's default encoding.
	 private static final String CONTENT_TYPE = "application/json";
	 // Shared by all requests. It receives the full stack trace, as one string from
	 // StackTraceUtil, of each exception reaching a handler's outer catch block.
	 private static Logger logger = Logger.getLogger(AssetServlet.class); 

    // Runs before getWriter in doPost. A charset given after getWriter would no longer change the
    // writer's encoding, so this call must stay ahead of it.
    private void setHeaders(HttpServletResponse response) {
      response.setContentType(CONTENT_TYPE);
    }

    // GET and POST behave identically, so parameters may arrive in the query string or a form
    // body. Create, modify and remove operations are therefore also reachable by GET.
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doPost(request, response);
    }
    
    // The path info selects one handler. That handler's string becomes the whole response body,
    // and "Ko" is written when no case matches.
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	setHeaders(response);
    	
    	// get appuser
    	AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
    	
        PrintWriter pw = response.getWriter();
        // The manager is looked up per request from the user. Every handler reads and writes asset
        // data only through it.
        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        String pathInfo = request.getPathInfo();
        String data = null;
        // A fresh object per request, so the response carries only the keys that the chosen
        // handler puts into it.
        JSONObject obj = new JSONObject();
        // A request to the bare mapping has null path info, switched on as "null". Any path not
        // listed here leaves data null.
        switch (String.valueOf(pathInfo)) {
        	// This case runs inline with no try block, so an exception from the manager leaves
        	// doPost and reaches the container instead of producing a Ko body. No result key is
        	// added.
        	case "/getAssetReadableList":
        		obj.put("assetReadableList", dm.getAssetReadableJson());
        		data = obj.toString();
        		break;
        	case "/getAssetList":
        		data = getAssetList(request, obj, dm);
        		break;
            case "/addIntAttrValue":
                data = addIntAttrValue(request, obj, dm);
                break;
            case "/modifyIntAttrValue":
            	data = modifyIntAttrValue(request, obj, dm);
                break;
            case "/removeIntAttrValue":
            	data = removeIntAttrValue(request, obj, dm);
                break;
            case "/addDoubleAttrValue":
            	data = addDoubleAttrValue(request, obj, dm);
                break;
            case "/modifyDoubleAttrValue":
            	data = modifyDoubleAttrValue(request, obj, dm);
                break;
            case "/removeDoubleAttrValue":
            	data = removeDoubleAttrValue(request, obj, dm);
                break;
            case "/addBearingAttrValue":
            	data = addBearingAttrValue(request, obj, dm);
                break;
            case "/modifyBearingAttrValue":
            	data = modifyBearingAttrValue(request, obj, dm);
                break;
            case "/removeBearingAttrValue":
            	data = removeBearingAttrValue(request, obj, dm);
                break;
            case "/addFloatAttrValue":
            	data = addFloatAttrValue(request, obj, dm);
                break;
            case "/modifyFloatAttrValue":
            	data = modifyFloatAttrValue(request, obj, dm);
                break;
            case "/removeFloatAttrValue":
            	data = removeFloatAttrValue(request, obj, dm);
                break;
            case "/addBooleanAttrValue":
            	data = addBooleanAttrValue(request, obj, dm);
                break;
            case "/modifyBooleanAttrValue":
            	data = modifyBooleanAttrValue(request, obj, dm);
                break;
            case "/removeBooleanAttrValue":
            	data = removeBooleanAttrValue(request, obj, dm);
                break;
            case "/addTextAttrValue":
            	data = addTextAttrValue(request, obj, dm);
                break;
            case "/modifyTextAttrValue":
            	data = modifyTextAttrValue(request, obj, dm);
                break;
            case "/removeTextAttrValue":
            	data = removeTextAttrValue(request, obj, dm);
                break;
            case "/addPeriodicityAttrValue":
            	data = addPeriodicityAttrValue(request, obj, dm);
                break;
            case "/modifyPeriodicityAttrValue":
            	data = modifyPeriodicityAttrValue(request, obj, dm);
                break;
            case "/removePeriodicityAttrValue":
            	data = removePeriodicityAttrValue(request, obj, dm);
                break;
            case "/addOpcAttrValue":
            	data = addOpcAttrValue(request, obj, dm);
                break;
            case "/modifyOpcAttrValue":
            	data = modifyOpcAttrValue(request, obj, dm);
                break;
            case "/removeOpcAttrValue":
            	data = removeOpcAttrValue(request, obj, dm);
                break;
            case "/addAsset":
            	data = addAsset(request, obj, dm);
            	break;
            case "/modifyAsset":
            	data = modifyAsset(request, obj, dm, appUser);
            	break;
            case "/getAssetById":
            	data = getAssetById(request, obj, dm);
            	break;
            case "/removeAsset":
            	data = removeAsset(request, obj, dm);
            	break;
        }
        // Every handler returns obj.toString(), which is never null, so data stays null only when
        // no case matched. The "Ko" then sent is bare text, not JSON, even though the content type
        // says JSON.
        if (data == null) {
        	pw.write("Ko");
        } else {
        	pw.write(data);
        }
        // Flushing commits the response. Headers cannot change after this point.
        pw.flush();
    }
    
    // Returns the assets plus three lookup lists in one JSON object. With idCategory=4 the list
    // comes from getAssetListJson(4); without the parameter every asset comes from
    // getAssetListJson(). There is no try block and no result key, so a bad idCategory or a
    // manager failure propagates out of doPost.
    private String getAssetList(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	int idCategory = -1;
        String idCategoryStr = request.getParameter("idCategory");
        if (idCategoryStr != null) {
            idCategory = UtilsServlet.getIntegerValueOf(idCategoryStr);
            obj.put("assetList", dm.getAssetListJson(idCategory));
        } else {
        	obj.put("assetList", dm.getAssetListJson());
        }
        obj.put("assetClassList", dm.getAssetClassesJSon());
        obj.put("assetCategoryList", dm.getAssetCategoriesJson());
        obj.put("assetTypeList", dm.getAssetTypesJson());
        return obj.toString();
    }
    
    // Creates an integer attribute value for an asset from assetId, assetClassIntAttr, val and
    // assetItemType, and returns the new record under assetAttrValueInt. A null return from the
    // manager and any exception while parsing or inserting both produce the same Ko with
    // error.default, so the client cannot tell them apart. Only the exception is logged.
    private String addIntAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassIntAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassIntAttr"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            // Resolved after the numeric parameters, but inside the same try. A missing or
            // misspelled assetItemType therefore ends in the catch block like a bad number would.
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            // Insert takes (type, assetId, attribute, value), while update takes (id, attribute,
            // type, assetId, value) and remove takes (id, type, assetId). All are positional ints,
            // so a swapped argument still compiles.
            JSONObject assetAttrValueInt = dm.insertAssetAttrValueInt(assetItemType, assetId, 
            		assetClassIntAttr, val);
            if (assetAttrValueInt == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueInt", assetAttrValueInt);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the integer attribute value with id assetAttrValueIntId. The full set of fields is
    // sent again, not just the new val. The updated record is returned under the same
    // assetAttrValueInt key that the add handler uses, so a client can handle both responses
    // alike.
    private String modifyIntAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueIntId"));
    		int assetClassIntAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassIntAttr"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            // The id comes first, and the attribute class comes before the item type. This order
            // differs from the insert call above.
            JSONObject assetAttrValueInt = dm.updateAssetAttrValueInt(id, assetClassIntAttr, assetItemType, assetId, val);
            if (assetAttrValueInt == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueInt", assetAttrValueInt);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Deletes by value id within the given asset and item type. The attribute class parameter is
    // not read. A false return from the manager and an exception both give Ko with error.default.
    private String removeIntAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueIntId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            if (dm.removeAssetAttrValueInt(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Same flow as the integer add, except that val is parsed with UtilsServlet.getDoubleValueOf
    // and the record is returned under assetAttrValueDouble.
    private String addDoubleAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassDoubleAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassDoubleAttr"));
            double val = UtilsServlet.getDoubleValueOf(request.getParameter("val")); 
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueDouble = dm.insertAssetAttrValueDouble(assetItemType, assetId, 
            		assetClassDoubleAttr, val);
            if (assetAttrValueDouble == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueDouble", assetAttrValueDouble);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the double attribute value with id assetAttrValueDoubleId. The order of the
    // parameter reads does not matter, because each value is passed to the manager by position.
    private String modifyDoubleAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueDoubleId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassDoubleAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassDoubleAttr"));
            double val = UtilsServlet.getDoubleValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request); 
            // Argument order is (id, attribute class, item type, asset, value), matching the other
            // modify handlers.
            JSONObject assetAttrValueDouble = dm.updateAssetAttrValueDouble(id, assetClassDoubleAttr, assetItemType, assetId, val);
            if (assetAttrValueDouble == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueDouble", assetAttrValueDouble);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a double attribute value by assetAttrValueDoubleId. The outcome depends only on the
    // manager's boolean.
    private String removeDoubleAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueDoubleId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request); 
            if (dm.removeAssetAttrValueDouble(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Bearing values come from a bearingRef parameter instead of val, parsed as an integer
    // reference. A client sending val here gets a parse failure and Ko.
    private String addBearingAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassBearingAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBearingAttr"));
            int bearingRef = UtilsServlet.getIntegerValueOf(request.getParameter("bearingRef"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueBearing = dm.insertAssetAttrValueBearing(assetItemType, assetId, 
            		assetClassBearingAttr, bearingRef);
            if (assetAttrValueBearing == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueBearing", assetAttrValueBearing);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the bearing value with id assetAttrValueBearingId, again using bearingRef as the new
    // value, and returns the record under assetAttrValueBearing.
    private String modifyBearingAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueBearingId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassBearingAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBearingAttr"));
            int bearingRef = UtilsServlet.getIntegerValueOf(request.getParameter("bearingRef"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueBearing = dm.updateAssetAttrValueBearing(id, assetClassBearingAttr, assetItemType, assetId, bearingRef);
            if (assetAttrValueBearing == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueBearing", assetAttrValueBearing);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a bearing value by assetAttrValueBearingId within the given asset. Ok means the
    // manager's remove call returned true.
    private String removeBearingAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueBearingId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request); 
            if (dm.removeAssetAttrValueBearing(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Same flow as the other adds, with the record returned under assetAttrValueFloat.
    private String addFloatAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassFloatAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassFloatAttr"));
            // Float.valueOf follows Java literal syntax. "2.5", "2.5f" and "1e3" parse, a missing
            // val throws NullPointerException and "abc" throws NumberFormatException. Both
            // exceptions end in the catch block as Ko.
            float val = Float.valueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueFloat = dm.insertAssetAttrValueFloat(assetItemType, assetId, 
            		assetClassFloatAttr, val);
            if (assetAttrValueFloat == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueFloat", assetAttrValueFloat);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the float value with id assetAttrValueFloatId. val is parsed with the same
    // Float.valueOf rules as the add handler.
    private String modifyFloatAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueFloatId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassFloatAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassFloatAttr"));
    		float val = Float.valueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueFloat = dm.updateAssetAttrValueFloat(id, assetClassFloatAttr, 
            		assetItemType, assetId, val);
            if (assetAttrValueFloat == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default"); 
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueFloat", assetAttrValueFloat);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a float value by assetAttrValueFloatId. A false return and an exception share the
    // error.default message.
    private String removeFloatAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueFloatId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            if (dm.removeAssetAttrValueFloat(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	    	obj.put("result", "Ko");
	    	obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Same flow as the other adds, with the record returned under assetAttrValueBoolean.
    private String addBooleanAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassBooleanAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBooleanAttr"));
            // Boolean.valueOf never throws. Only "true", in any letter case, gives true, so a
            // missing val, "1" or "yes" all store false.
            boolean val = Boolean.valueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueBoolean = dm.insertAssetAttrValueBoolean(assetItemType, assetId, 
            		assetClassBooleanAttr, val);
            if (assetAttrValueBoolean == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueBoolean", assetAttrValueBoolean);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the boolean value with id assetAttrValueBooleanId. The same Boolean.valueOf rule
    // applies, so a missing val sets the value to false.
    private String modifyBooleanAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueBooleanId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassBooleanAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassBooleanAttr"));
            boolean val = Boolean.valueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueBoolean = dm.updateAssetAttrValueBoolean(id, assetClassBooleanAttr, 
            		assetItemType, assetId, val);
            if (assetAttrValueBoolean == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else {
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueBoolean", assetAttrValueBoolean);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a boolean value by assetAttrValueBooleanId within the given asset and item type.
    private String removeBooleanAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueBooleanId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            if (dm.removeAssetAttrValueBoolean(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Text values are passed to the manager exactly as received. An absent val arrives as null and
    // an empty one as "", unlike purchasePriceCurrency in addAsset, which is normalized.
    private String addTextAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassTextAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassTextAttr"));
            String val = request.getParameter("val");
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueText = dm.insertAssetAttrValueText(assetItemType, assetId, 
            		assetClassTextAttr, val);
            if (assetAttrValueText == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueText", assetAttrValueText);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the text value with id assetAttrValueTextId. The raw val string replaces the stored
    // text, with no trimming.
    private String modifyTextAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueTextId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassTextAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassTextAttr"));
    		String val = request.getParameter("val");
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueText = dm.updateAssetAttrValueText(id, assetClassTextAttr, assetItemType, assetId, val);
            if (assetAttrValueText == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueText", assetAttrValueText);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a text value by assetAttrValueTextId. The response has no record, only result and,
    // on failure, msgError.
    private String removeTextAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueTextId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            if (dm.removeAssetAttrValueText(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Periodicity values are read as integers through UtilsServlet.getIntegerValueOf and returned
    // under assetAttrValuePeriodicity.
    private String addPeriodicityAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassPeriodicityAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassPeriodicityAttr"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValuePeriodicity = dm.insertAssetAttrValuePeriodicity(assetItemType, assetId, 
            		assetClassPeriodicityAttr, val);
            if (assetAttrValuePeriodicity == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValuePeriodicity", assetAttrValuePeriodicity);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the periodicity value with id assetAttrValuePeriodicityId. The integer val is passed
    // last, as in every modify call.
    private String modifyPeriodicityAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValuePeriodicityId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassPeriodicityAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassPeriodicityAttr"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValuePeriodicity = dm.updateAssetAttrValuePeriodicity(id, assetClassPeriodicityAttr, 
            		assetItemType, assetId, val);
            if (assetAttrValuePeriodicity == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValuePeriodicity", assetAttrValuePeriodicity);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes a periodicity value by assetAttrValuePeriodicityId within the given asset and item
    // type.
    private String removePeriodicityAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValuePeriodicityId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            if (dm.removeAssetAttrValuePeriodicity(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	    	obj.put("result", "Ko");
	    	obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Opc values are read as integers from val and returned under assetAttrValueOpc.
    private String addOpcAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
    		int assetClassOpcAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttr"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            JSONObject assetAttrValueOpc = dm.insertAssetAttrValueOpc(assetItemType, assetId, 
            		assetClassOpcAttr, val);
            if (assetAttrValueOpc == null)  { 
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueOpc", assetAttrValueOpc);
	        }
	        
        } catch (Exception e) {
        	logger.error(StackTraceUtil.getStackTrace(e));
        	obj.put("result", "Ko");
        	obj.put("msgError", "error.default");
        }
        
        return obj.toString();
    }
    
    // Updates the opc value with id assetAttrValueOpcId, using the same argument order as the
    // other modify handlers.
    private String modifyOpcAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueOpcId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            int assetClassOpcAttr = UtilsServlet.getIntegerValueOf(request.getParameter("assetClassOpcAttr"));
            int val = UtilsServlet.getIntegerValueOf(request.getParameter("val"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request); 
            JSONObject assetAttrValueOpc = dm.updateAssetAttrValueOpc(id, assetClassOpcAttr, assetItemType, assetId, val);
            if (assetAttrValueOpc == null)  {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            } else { 
            	obj.put("result", "Ok");
	            obj.put("assetAttrValueOpc", assetAttrValueOpc);
	        }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Removes an opc value by assetAttrValueOpcId. Ok depends only on the manager's boolean.
    private String removeOpcAttrValue(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetAttrValueOpcId"));
    		int assetId = UtilsServlet.getIntegerValueOf(request.getParameter("assetId"));
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request); 
            if (dm.removeAssetAttrValueOpc(id, assetItemType, assetId)) {
            	obj.put("result", "Ok");
            } else {
            	obj.put("result", "Ko");
            	obj.put("msgError", "error.default");
            }
	        
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
    }
    
    // Creates a data reader or a readable asset from the form fields. The common fields are parsed
    // first, then assetItemType picks the insert call. Optional numbers and dates fall back to 0
    // when absent. Only the dates, parent and assetType also fall back to 0 when malformed. Any
    // other parse failure aborts with Ko.
    private String addAsset(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            
            String name = request.getParameter("name");
            String description = request.getParameter("description");
            String purchaseDateStr = request.getParameter("purchaseDate");
            long purchaseDate = 0L;
            try {
            	// A new SimpleDateFormat is made for each parse because one instance is not safe
            	// to share between request threads. The parse is lenient and uses the JVM's
            	// default time zone, so a date becomes local midnight, an out-of-range month rolls
            	// into the next year, and text after the date is ignored.
            	purchaseDate = purchaseDateStr!=null?new SimpleDateFormat("yyyy-MM-dd").parse(purchaseDateStr).getTime():0L;
            } catch (ParseException e) {
            	// An unparseable date is silently stored as 0L, the same value as an absent one,
            	// and nothing is logged.
            	purchaseDate = 0L;
            }
            String productionDateStr = request.getParameter("productionDate");
            long productionDate = 0L;
            try {
            	productionDate = productionDateStr!=null?new SimpleDateFormat("yyyy-MM-dd").parse(productionDateStr).getTime():0L;
            } catch (ParseException e) {
            	productionDate = 0L;
            }
            String purchasePriceStr = request.getParameter("purchasePrice");
            // Unlike parent and assetType below, the price parse has no inner try, so a malformed
            // purchasePrice aborts the whole insert with Ko.
            double purchasePrice = purchasePriceStr!=null? UtilsServlet.getDoubleValueOf(purchasePriceStr):0d;
            String serialNumber = request.getParameter("serialNumber");
            String purchasePriceCurrency = request.getParameter("purchasePriceCurrency");
            // Blank and absent currencies both reach the manager as null.
            if (purchasePriceCurrency != null && purchasePriceCurrency.isEmpty()) purchasePriceCurrency = null;
            int parent = 0;
            String parentStr = request.getParameter("parent");
            // Any failure while parsing parent yields 0 instead of an error, so the request still
            // succeeds with parent 0.
            try {
                parent = parentStr!=null?UtilsServlet.getIntegerValueOf(parentStr):0;
            } catch (Exception e) {
            	parent = 0;
            }
            String assetTypeStr = request.getParameter("assetType");
            int assetType = 0;
            try {
            	assetType = assetTypeStr!=null?UtilsServlet.getIntegerValueOf(assetTypeStr):0;
            } catch (Exception e) {
            	assetType = 0;
            }
            String assetModelStr = request.getParameter("assetModel");
            // assetModel, sortOrder and criticality fall back to 0 only when absent. A malformed
            // value throws to the outer catch.
            int assetModel = assetModelStr!=null?UtilsServlet.getIntegerValueOf(assetModelStr):0;
            String sortOrderStr = request.getParameter("sortOrder");
            int sortOrder = sortOrderStr!=null?UtilsServlet.getIntegerValueOf(sortOrderStr):0;
            String criticalityStr = request.getParameter("criticality");
            int criticality = criticalityStr!=null?UtilsServlet.getIntegerValueOf(criticalityStr):0;
            String infoMetaData = request.getParameter("infoMetaData");
            // A value with no case here puts nothing into obj, so the response would be "{}" with
            // no result key.
            switch (assetItemType) {
            	case DATAREADER:
            		String assetDataReaderTypeStr = request.getParameter("assetDataReaderType");
            		// The data reader type is needed only by this branch, and an absent value
            		// becomes 0.
            		int assetDataReaderType = assetDataReaderTypeStr!=null?UtilsServlet.getIntegerValueOf(assetDataReaderTypeStr):0;
            		JSONObject assetDataReader = dm.insertAssetDataReader(name, description, purchaseDate, productionDate, purchasePrice,
	                		serialNumber, purchasePriceCurrency, parent, assetType, assetModel, sortOrder,
	                		assetDataReaderType, criticality, infoMetaData);
        			if (assetDataReader == null)  {
                    	obj.put("result", "Ko");
                    	obj.put("msgError", "error.default");
                    } else { 
                    	obj.put("result", "Ok");
        	            obj.put("asset", assetDataReader);
        	        }
        			break;
            	case READABLE:
            		String locationStr = request.getParameter("location");
            		// An absent active parameter makes the asset active. When present, only "true"
            		// in any letter case keeps it active.
            		boolean active = (request.getParameter("active") == null ? true: 
            			Boolean.parseBoolean(request.getParameter("active")));
            		// The creator is read from the session again here, rather than taken from the
            		// appUser that doPost looked up. The creation time is the server clock in
            		// epoch milliseconds.
            		Integer createdBy = ((AppUser) request.getSession().getAttribute("appuser")).getId();
            		Long createdDate = System.currentTimeMillis();
            		int location = locationStr!=null?UtilsServlet.getIntegerValueOf(locationStr):0;
            		// The raw tagId parameter goes through UtilsServlet.getTagIdGenerate before
            		// being stored.
            		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));
            		JSONObject assetReadable = dm.insertAssetReadable(name, description, purchaseDate, productionDate, purchasePrice, 
            				serialNumber, purchasePriceCurrency, parent, assetType, assetModel, sortOrder, location, tagId, 
            				criticality, infoMetaData, active, createdBy, createdDate);
            		if (assetReadable == null)  {
                    	obj.put("result", "Ko");
                    	obj.put("msgError", "error.default");
                    } else { 
                    	obj.put("result", "Ok");
        	            obj.put("asset", assetReadable);
        	        }            		
            		break;
            }
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
	    }
    
    // Rewrites every field of an existing asset, identified by assetId, using the same parsing
    // rules as addAsset. Date parse failures are logged here rather than ignored. For READABLE
    // assets a parent change is checked with canBeParent first. appUser is the one doPost read
    // from the session, and it is passed along with the current time.
    private String modifyAsset(HttpServletRequest request, JSONObject obj, CustomerDataManager dm, AppUser appUser) {
    	try {
            AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
            
            String assetIdStr = request.getParameter("assetId");
            // assetId has no fallback. A missing or malformed id ends in the outer catch as Ko
            // before any update runs.
            int assetId = UtilsServlet.getIntegerValueOf(assetIdStr);

            String name = request.getParameter("name");
            String description = request.getParameter("description");
            String purchaseDateStr = request.getParameter("purchaseDate");
            long purchaseDate = 0L;
            try {
            	purchaseDate = purchaseDateStr!=null?new SimpleDateFormat("yyyy-MM-dd").parse(purchaseDateStr).getTime():0L;
            } catch (ParseException e) {
            	purchaseDate = 0L;
            	// The bad date is logged, but the update continues with 0L for that date.
            	logger.error(StackTraceUtil.getStackTrace(e));
            }
            String productionDateStr = request.getParameter("productionDate");
            long productionDate = 0L;
            try {
            	productionDate = productionDateStr!=null?new SimpleDateFormat("yyyy-MM-dd").parse(productionDateStr).getTime():0L;
            } catch (ParseException e) {
            	productionDate = 0L;
            	logger.error(StackTraceUtil.getStackTrace(e));
            }
            String purchasePriceStr = request.getParameter("purchasePrice");
            double purchasePrice = purchasePriceStr!=null? UtilsServlet.getDoubleValueOf(purchasePriceStr):0d;
            String serialNumber = request.getParameter("serialNumber");
            String purchasePriceCurrency = request.getParameter("purchasePriceCurrency");
            if (purchasePriceCurrency != null && purchasePriceCurrency.isEmpty()) purchasePriceCurrency = null;
            int parent = 0;
            String parentStr = request.getParameter("parent");
            try {
                parent = parentStr!=null?UtilsServlet.getIntegerValueOf(parentStr):0;
            } catch (Exception e) {
            	parent = 0;
            }
            String assetTypeStr = request.getParameter("assetType");
            int assetType = 0;
            try {
            	assetType = assetTypeStr!=null?UtilsServlet.getIntegerValueOf(assetTypeStr):0;
            } catch (Exception e) {
            	assetType = 0;
            }
            String assetModelStr = request.getParameter("assetModel");
            int assetModel = assetModelStr!=null?UtilsServlet.getIntegerValueOf(assetModelStr):0;
            String sortOrderStr = request.getParameter("sortOrder");
            int sortOrder = sortOrderStr!=null?UtilsServlet.getIntegerValueOf(sortOrderStr):0;
            String criticalityStr = request.getParameter("criticality");
            int criticality = criticalityStr!=null?UtilsServlet.getIntegerValueOf(criticalityStr):0;
            String infoMetaData = request.getParameter("infoMetaData");
            switch (assetItemType) {
	        	case DATAREADER:
	        		String assetDataReaderTypeStr = request.getParameter("assetDataReaderType");
	        		int assetDataReaderType = assetDataReaderTypeStr!=null?UtilsServlet.getIntegerValueOf(assetDataReaderTypeStr):0;
	        		JSONObject assetDataReader = dm.updateAssetDataReader(assetId, name, description, 
	        			purchaseDate, productionDate, purchasePrice,
	                	serialNumber, purchasePriceCurrency, parent, assetType, assetModel, sortOrder,
	                	assetDataReaderType, criticality, infoMetaData);
	        		if (assetDataReader == null)  {
	                   	obj.put("result", "Ko");
	                   	obj.put("msgError", "error.default");
	                } else { 
	                   	obj.put("result", "Ok");
	        	        obj.put("asset", assetDataReader);
	        	    }
	        		break;
	        	case READABLE:
	        		String locationStr = request.getParameter("location");
	        		// Parsed before the parent check, because the check below runs only when
	        		// location is 0.
	        		int location = locationStr != null ? UtilsServlet.getIntegerValueOf(locationStr) : 0;
	        		// The check runs only when location is 0 and a parent is given. For example,
	        		// with assetId 10, parent 25 and location 0, where 25 is among asset 10's
	        		// components, canBeParent returns false and the response is Ko with
	        		// error.cannotbeparent, and nothing is updated. With location 7, the same
	        		// parent skips the check.
	        		if (location == 0 && parent != 0 && !canBeParent(assetId, dm, parent)) {
	        			obj.put("result", "Ko");
	        			obj.put("msgError", "error.cannotbeparent");          			
	        		} else {
	        			String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));
	        			boolean active = (request.getParameter("active") == null ? true: 
	        				Boolean.parseBoolean(request.getParameter("active")));
	        			// appUser.getId() and the current time sit in the positions where addAsset
	        			// passes createdBy and createdDate.
	        			JSONObject assetReadable = dm.updateAssetReadable(assetId, name, description, 
	        				purchaseDate, productionDate, purchasePrice, 
	        				serialNumber, purchasePriceCurrency, parent, assetType, assetModel, sortOrder, 
	        				location, tagId, criticality, infoMetaData, active, 
	        				appUser.getId(), System.currentTimeMillis());
	        			if (assetReadable == null)  {
	        				obj.put("result", "Ko");
	        				obj.put("msgError", "error.default");
	        			} else { 
	        				obj.put("result", "Ok");
	        				obj.put("asset", assetReadable);
	        			}   
	        		}
	        		break;
            }
	    } catch (Exception e) {
	    	logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
	   	}
	        
	   	return obj.toString();
	}
    
    // Does a linear scan of the components the manager returns for assetId, and answers false as
    // soon as one has the proposed parent's id. For example, components 12 and 25 with
    // proposedParent 25 return false, while an empty list returns true.
    private boolean canBeParent(int assetId, CustomerDataManager dm, int proposedParent) {
    	List<AssetReadable> components = dm.getAllAssetReadableComponentsByAssetId(assetId);
    	for (AssetReadable component : components) {
    		if (component.getAssetId() == proposedParent) {
    			return false;
    		}
    	}		
		return true;
	}

	// Returns one asset as JSON under asset, choosing the DATAREADER or READABLE lookup from
	// assetItemType. A missing or unknown type, or a bad assetId, ends in the catch block as Ko.
	private String getAssetById(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {	
    	try {
    		AssetItemType assetItemTypeLocal = getAssetItemTypeFromRequest(request);
    		AssetItemType assetItemType = (assetItemTypeLocal == null ? AssetItemType.READABLE: assetItemTypeLocal);
			String idStr = request.getParameter("assetId");
			int id = UtilsServlet.getIntegerValueOf(idStr);
            switch (assetItemType) {
        		case DATAREADER:
        			obj.put("asset", dm.getAssetDataReaderByIdJSon(id));
        			break;
            	case READABLE:
        			obj.put("asset", dm.getAssetReadableByIdJSon(id));
        			break;
            }          
			// Set whenever no exception occurred, so result is Ok even when the lookup found
			// nothing and asset holds whatever the manager returned.
			obj.put("result", "Ok");
		} catch (Exception e) {
			logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
		}
		return obj.toString();
	}
 
    
    // Enum.valueOf needs the exact constant name. "READABLE" works, but "readable" throws
    // IllegalArgumentException, and an absent parameter throws NullPointerException. Callers rely
    // on their own catch blocks to turn either into Ko.
    private AssetItemType getAssetItemTypeFromRequest(HttpServletRequest request) {
    	String assetItemTypeStr = request.getParameter("assetItemType");
        return AssetItemType.valueOf(assetItemTypeStr);
    }
    
    // Deletes an asset by assetId. Data readers report success as a boolean. Readable assets
    // return a status string, and any string other than "Ok" is sent to the client as msgError.
    private String removeAsset(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) {
    	try {
    		AssetItemType assetItemType = getAssetItemTypeFromRequest(request);
			String assetIdStr = request.getParameter("assetId");
			int assetId = UtilsServlet.getIntegerValueOf(assetIdStr);
            switch (assetItemType) {
        		case DATAREADER:
        			if (dm.removeAssetDataReader(assetId)) {
        				obj.put("result", "Ok");
        			} else { 
        				obj.put("result", "Ko");
	        			obj.put("msgError", "error.default");
        			}
        			break;
            	case READABLE:
        			// Unlike the other manager calls, this one returns its own message, so the
        			// client can receive a specific error key instead of error.default.
        			String ret = dm.removeAssetReadable(assetId);
        			// The comparison is exact and case-sensitive. A null return throws at equals,
        			// and the catch block then reports error.default.
        			if(ret.equals("Ok")) {
        				obj.put("result", "Ok");
        			} else {
	       				obj.put("result", "Ko");
	        			obj.put("msgError", ret);
        			}
        			break;
            }  
		} catch (Exception e) {
			logger.error(StackTraceUtil.getStackTrace(e));
	   		obj.put("result", "Ko");
	   		obj.put("msgError", "error.default");
		}
		return obj.toString();
    }
}
