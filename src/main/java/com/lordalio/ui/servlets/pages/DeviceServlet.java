package com.lordalio.ui.servlets.pages;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

@WebServlet(description = "Device Servlet", urlPatterns = { "/getDevice/*" })
public class DeviceServlet extends HttpServlet
{
  private static final long   serialVersionUID   = 6924054698564564287L;
  private static final String CONTENT_TYPE       = "application/json";

  @SuppressWarnings("static-method")
  private void setHeaders(HttpServletResponse response)
    {
      response.setContentType(CONTENT_TYPE);
    }

  /**
   * @see HttpServlet#HttpServlet()
   */
  public DeviceServlet()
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

  @SuppressWarnings("unchecked")
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      this.setHeaders(response);
      // The session attribute "appuser" gates every path. Without it the response is 401 with no
      // body, and the data manager is never looked up.
      AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
      CustomerDataManager dm = null;
      String pathInfo = request.getPathInfo();
      if (appUser != null)
        {
          dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        }
      else
        {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      String data = null;
      // A null path becomes the text "null", which matches no case, so data stays null.
      switch (String.valueOf(pathInfo))
        {
          case "/getDataReaderList":
          {
            JSONObject obj = new JSONObject();
            // The four lists go under separate keys of one object, so the client reads all of them
            // from a single response. None of these calls is inside a try block.
            obj.put("assetDataReaderList", dm.getAssetDataReadersJson());
            obj.put("assetDataReaderTypes", dm.getAssetDataReaderTypesJson());
            obj.put("assetModels", dm.getAssetModelsJson());
            obj.put("assetTypes", dm.getAssetTypesJson());
            data = obj.toString();
          }
            break;
          case "/addDataReader":
          {

          }
            break;
          case "/modifyDataReader":
          {

          }
            break;
          case "/removeDataReader":
          {

          }
            break;

        }
      PrintWriter pw = response.getWriter();
      // Plain text Ko is written whenever no case has set data; otherwise the serialised JSON is
      // sent.
      if (data == null)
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
