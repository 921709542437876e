/*
 * Handles asset-category requests by filling the JSON object passed to perform, based on the
 * sub-path. It can list categories together with asset classes, create, rename, remove, or fetch
 * one category, all through the repository of the user's customer data manager. A path that
 * matches no case leaves the object untouched.
 */
package com.lordalio.ui.servlets.pages;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetCategory;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.servlets.JSONServlet;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

@WebServlet(description = "AssetCategory Servlet", urlPatterns = { "/assetCategoryMaintenance/*" })
public class AssetCategoryServlet extends JSONServlet{

	private static final long serialVersionUID = 6924054698564564287L;


	
	public AssetCategoryServlet() {		
	}
	

	
	
	@Override
	protected void perform(JSONObject obj, HttpServletRequest request, AppUser user, String path) throws SQLException, NamingException, InvalidArgumentException {

		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(user);
		
		switch(path) {
		
		case "/getAssetCategoryList":

			obj.put("assetCategoryList", dm.getAssetCategoriesJson());			
			obj.put("assetClassList", dm.getAssetClassesJSon());						
			break;
		
		case "/addAssetCategory":

			// Only the name is passed to create. The category it returns is echoed back as JSON.
			AssetCategory ac = dm.getAssetCategoryRepo().create(request.getParameter("assetCategoryName") );
			obj.put("assetCategory", ac.toJson());
			
			break;
		case "/modifyAssetCategory" :			

			// Fetches the stored record by assetCategoryId, changes only its name, then saves it,
			// so all other fields keep their stored values.
			ac = dm.getAssetCategoryRepo().fetch(getIntParameter(request,"assetCategoryId"));
			ac.setName( request.getParameter("assetCategoryName") );
			dm.getAssetCategoryRepo().save(ac);						
			obj.put("assetCategory", ac.toJson());
			
			break;
			
		case "/removeAssetCategory":
			
			// Nothing is added to obj on removal.
			dm.getAssetCategoryRepo().remove(getIntParameter(request, "assetCategoryId"));			
			break;
			
		case "/getAssetCategory":
			
			// Here the id comes from the parameter "id", not "assetCategoryId" as in modify and
			// remove.
			ac = dm.getAssetCategoryRepo().fetch(getIntParameter(request, "id"));
			obj.put("assetCategory", ac.toJson());			
			break;
		}

		
	}
	
		
}
