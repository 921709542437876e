package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.Location;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Handles locationActions page operations
 *
 */
@WebServlet(description = "LocationServlet Servlet", urlPatterns = { "/locationMaintenance/*" })
public class LocationServlet extends HttpServlet
{

  private static final long serialVersionUID = 6748624690677173255L;
  private static Logger     logger           = Logger.getLogger(LocationServlet.class);

  private static final String CONTENT_TYPE = "application/json";

  @SuppressWarnings("static-method")
  private void setHeaders(HttpServletResponse response)
    {
      response.setContentType(CONTENT_TYPE);
    }

  /**
   * @see HttpServlet#HttpServlet()
   */
  public LocationServlet()
    {
      super();
    }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
   *      response)
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      this.doPost(request, response);
    }

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
   *      response)
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      this.setHeaders(response);
      // A missing user gives status 401 with an empty body, before any parameter is read.
      if ((request.getSession() == null) || (request.getSession().getAttribute("appuser") == null))
        {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
      String pathInfo = request.getPathInfo();
      // The data manager is chosen from the session user, and the helpers receive this same
      // instance.
      CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
      String data = null;
      // The shared object is handed to the helpers, which fill it in place; the caller serialises
      // it afterwards.
      JSONObject obj = new JSONObject();
      // A null path becomes the text "null", matches no case and leads to the plain text Ko.
      switch (String.valueOf(pathInfo))
        {
          case "/getLocationById":
          {
            try
              {
                // If reading the id or loading the location throws, the error is logged and the
                // client still gets a JSON object with result Ko.
                int locationId = UtilsServlet.getIntegerValueOf(request.getParameter("locationId"));
                obj.put("location", dm.getLocationByIdInfoName(locationId));  
                data = obj.toString();
              }
            catch(Exception e)
              {
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
          case "/getLocationList":
          {
            // This list call has no try block, so an exception here leaves doPost.
            obj.put("locationList", dm.getLocationListJson());
            data = obj.toString();
          }
          break;
            
          case "/addLocation":
          {
            try
              {
                // The helper returns nothing; whether it succeeded is known only from the keys it
                // put into obj.
                this.addLocation(request, obj, dm);
              }
            catch(Exception e)
              {
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
          
          // Modify Location
          case "/modifyLocation":
          {
            try
              {
                // Any exception thrown from inside modifyLocation, including from canBeParent, is
                // caught here.
                this.modifyLocation(request, obj, dm);
              }
            catch(Exception e)
              {
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
          // Remove Location
          case "/removeLocation":
          {
            try
              {
                this.removeLocation(request, obj, dm);
              }
            catch(Exception e)
              {
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
      }
      // Output is shared by all cases: the serialised object, or Ko when data was never set.
      PrintWriter pw = response.getWriter();
      if(data == null)
        {
          pw.write("Ko");
        }
      else
        {
          pw.write(data);
        }

      pw.flush();
    }

  // Reads the form fields, fills in defaults for the optional ones, and inserts the location
  // stamped with the session user's id and the current epoch time in milliseconds. A missing
  // plantId or parentId becomes 0, and a missing active becomes true. Boolean.parseBoolean gives
  // true only for "true" in any letter case, so active=yes is stored as false. The cast of the
  // session attribute relies on doPost having checked it already. A null insert result is reported
  // as Ko with the generic key.
  private void addLocation(HttpServletRequest request, JSONObject obj, CustomerDataManager dm)
    {
      String name = request.getParameter("name");
      String description = request.getParameter("description");
      int sortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));      
      String parentStr = request.getParameter("parentId");      
      String plantIdStr = request.getParameter("plantId");
      // plantId is parsed only when the parameter is present; otherwise it is 0 and is passed that
      // way to the insert.
      int plantId = plantIdStr == null ? 0 : UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
      String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));
      boolean active = request.getParameter("active") == null ? true:Boolean.parseBoolean(request.getParameter("active"));
      Integer createdBy = ((AppUser)request.getSession().getAttribute("appuser")).getId();
      Long createdDate = System.currentTimeMillis();
      int parent = parentStr == null ? 0:UtilsServlet.getIntegerValueOf(parentStr);
      JSONObject location = dm.insertLocation(name,description,sortOrder,parent,plantId,tagId,active,createdBy,createdDate);
      if(location == null)
        {
          obj.put("result", "Ko");
          obj.put("msgError", "error.default");
        }
      else
        {
          obj.put("result", "Ok");
          obj.put("location", location);
        }
    }

  // Handles parameters as addLocation does, plus locationId. The parent check runs first: if it
  // rejects the parent, the method returns early with error.cannotbeparent and the data manager is
  // never asked to update. The update is stamped with the session user's id and the current time
  // in milliseconds.
  private void modifyLocation(HttpServletRequest request, JSONObject obj, CustomerDataManager dm)
    {
      int locationId = UtilsServlet.getIntegerValueOf(request.getParameter("locationId"));
      String name = request.getParameter("name");
      String description = request.getParameter("description");
      int sortOrder = UtilsServlet.getIntegerValueOf(request.getParameter("sortOrder"));      
      String parentStr = request.getParameter("parentId");      
      String plantIdStr = request.getParameter("plantId");
      int plantId = plantIdStr == null ? 0 : UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
      String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));
      int parent = parentStr == null ? 0:UtilsServlet.getIntegerValueOf(parentStr);
      // The parent check runs only when no plant is given but a parent is. For example, plantId
      // absent and parentId=7 is checked, while plantId=2, or a missing parentId, skips the check.
      if(plantId == 0 && parent != 0)
        {
          if(!this.canBeParent(locationId, dm,parent))
            {
              obj.put("result", "Ko");
              obj.put("msgError", "error.cannotbeparent");
              return;
            }
        }
      boolean active = request.getParameter("active") == null ? true:Boolean.parseBoolean(request.getParameter("active"));
      Integer updatedBy = ((AppUser)request.getSession().getAttribute("appuser")).getId();
      Long updatedDate = System.currentTimeMillis();
      JSONObject location = dm.updateLocation(locationId,name,description,sortOrder,parent,plantId,tagId,active,updatedBy,updatedDate);
      if (location == null)
        {
          obj.put("result", "Ko");
        }
      else
        {
          obj.put("result", "Ok");
          obj.put("location", location);
        }      
    }

  // Loads the list that getAllLocationsByLocationId returns for the location being edited. It
  // rejects the proposed parent if any entry has that id; with an empty list, every parent is
  // accepted. Each call queries the data manager once.
  private boolean canBeParent(int locationId, CustomerDataManager dm, int proposedParent)
    {
      List<Location> locations = dm.getAllLocationsByLocationId(locationId);
      for(Location loc:locations)
        {
          if(loc.getId()==proposedParent)
            return false;
        }
      return true;
    }

  // The data manager answers with a string: exactly "Ok" means success. Any other text is passed
  // to the client unchanged as msgError, so the message key comes from the data layer. A null
  // answer would make ret.equals throw, and doPost's catch turns that into the generic error.
  private void removeLocation(HttpServletRequest request, JSONObject obj, CustomerDataManager dm)
    {
      int locationId = UtilsServlet.getIntegerValueOf(request.getParameter("locationId"));
      String ret = dm.removeLocation(locationId);
      if(ret.equals("Ok"))
        obj.put("result", "Ok");
      else
        {
          obj.put("result", "Ko");
          obj.put("msgError", ret);
        }
    }
}
