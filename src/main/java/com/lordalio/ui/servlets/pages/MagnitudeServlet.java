package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Handles magnitude page operations
 */
@WebServlet(description = "Magnitude Servlet", urlPatterns = { "/magnitudeMaintenance/*" })
public class MagnitudeServlet extends HttpServlet
{

  private static final long   serialVersionUID   = 6924054698564564287L;
  private static final String CONTENT_TYPE       = "application/json";
  // Shared by every request this servlet handles; it records parameters for some paths and stack
  // traces for failed updates.
  private static Logger logger           = Logger.getLogger(MagnitudeServlet.class);

  @SuppressWarnings("static-method")
  private void setHeaders(HttpServletResponse response)
    {
      response.setContentType(CONTENT_TYPE);
    }

  /**
   * @see HttpServlet#HttpServlet()
   */
  public MagnitudeServlet()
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
      // The session is fetched and read in one step. A missing attribute gives status 401 with an
      // empty body, and the data manager is not looked up.
      AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
      if(appUser == null)
        {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      String pathInfo = request.getPathInfo();
      CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
      String data = null;
      JSONObject obj = new JSONObject();
      // A null path becomes the text "null", matches no case and ends as the plain text Ko.
      switch (String.valueOf(pathInfo))
        {
          case "/getMagnitudeList":
          {
            // The list call has no try block, so an exception here leaves doPost instead of
            // becoming a Ko answer.
            obj.put("magnitudes", dm.getMagnitudesJson());
            data = obj.toString();
          }
          break;
          case "/addMagnitude":
          {
            logger.warn("Add Name: "+request.getParameter("assetMagnitudeName"));
            logger.warn("Add Description "+request.getParameter("assetMagnitudeDescription"));
            obj.put("result", "Ok");
          data = obj.toString();
          }
          break;
          case "/modifyMagnitude":
          {
            try
              {
                // The id comes from assetMagnitudeId and the new name from assetMagnitudeName.
                // updateMagnitude receives both, and a null return counts as failure with the
                // generic message key.
                int id = UtilsServlet.getIntegerValueOf(request.getParameter("assetMagnitudeId"));
                String assetMagnitudeName = request.getParameter("assetMagnitudeName");
                JSONObject magnitude = dm.updateMagnitude(id, assetMagnitudeName);                
                if(magnitude == null)
                  {
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                  }
                else
                  {
                    obj.put("result", "Ok");
                    obj.put("magnitude", magnitude);                    
                  }
              }
            catch(Exception e)
              {
                // Exceptions are logged with their stack trace and answered with Ko and
                // error.default, so the client still receives JSON.
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
          case "/removeMagnitude":
          {
            logger.warn("Remove Id: "+request.getParameter("assetMagnitudeId"));
            obj.put("result", "Ok");
          data = obj.toString();
          }
          break;
      }
      // Output is shared by all cases: the serialised object when data was set, otherwise the
      // plain text Ko.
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
}
