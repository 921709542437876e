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
 * Handles Characteristic Frequency page operations
 *
 */
@WebServlet(description = "Characteristics Frequency Servlet", urlPatterns = { "/characteristicFrequencyMaintenance/*" })
public class CharacteristicFrequencyServlet extends HttpServlet
{

  private static final long serialVersionUID    = -2469180988507692832L;

  private static Logger     logger              = Logger.getLogger(CharacteristicFrequencyServlet.class);
  // Set at the start of every request, so even the 401 answer, which has no body, carries the JSON
  // content type.
  private static final String CONTENT_TYPE      = "application/json";

  @SuppressWarnings("static-method")
  private void setHeaders(HttpServletResponse response)
    {
      response.setContentType(CONTENT_TYPE);
    }

  /**
   * @see HttpServlet#HttpServlet()
   */
  public CharacteristicFrequencyServlet()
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
      // GET shares the POST handler, so both verbs reach the same path switch and the same session
      // check.
      doPost(request, response);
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
      // On failure the response gets status 401 and an empty body, and nothing else is read from
      // the session or the request.
      if ((request.getSession() == null) || (request.getSession().getAttribute("appuser") == null))
        {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
      String pathInfo = request.getPathInfo();
      // The data manager is looked up per user, so every case below works on the data reached
      // through that user.
      CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
      String data = null;
      // One JSONObject serves whichever case runs; that case fills it and serialises it into data.
      JSONObject obj = new JSONObject();
      // String.valueOf turns a missing path (null) into the text "null", which matches no case, so
      // data stays null and the client receives Ko.
      switch (String.valueOf(pathInfo))
        {
          case "/getCharacteristicFrequencyList":
          {
            // The list has no try block here, so an exception from the data manager leaves this
            // method instead of becoming a Ko answer.
            obj.put("characteristicFrequencyList",dm.getTypeFrequenciesJSon());
            data = obj.toString();
          }
          break;
          case "/addCharacteristicFrequency":
          {
            try
              {
                String typeFrequencyName = request.getParameter("typeFrequencyName");
                // A null return from the insert is treated as failure and gets the same generic
                // message key as an exception does.
                JSONObject typeFrequency = dm.insertTypeFrequency(typeFrequencyName);
                if(typeFrequency == null)
                  {
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                  }
                else
                  {
                    obj.put("result", "Ok");
                    obj.put("typeFrequency", typeFrequency);                    
                  }
              }
            catch(Exception e)
              {
                // Any exception in this case is logged with its full stack trace and answered as
                // Ko rather than rethrown, so the client still gets JSON.
                logger.error(StackTraceUtil.getStackTrace(e));
                obj.put("result", "Ko");
                obj.put("msgError", "error.default");
              }
            data = obj.toString();
          }
          break;
          case "/modifyCharacteristicFrequency":
          {
            try
              {
                // The id comes from typeFrequencyId and the new name from typeFrequencyName; both
                // go to updateTypeFrequency, and a null result means failure.
                int id = UtilsServlet.getIntegerValueOf(request.getParameter("typeFrequencyId"));
                String typeFrequencyName = request.getParameter("typeFrequencyName");
                JSONObject typeFrequency = dm.updateTypeFrequency(id, typeFrequencyName);                
                if(typeFrequency == null)
                  {
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                  }
                else
                  {
                    obj.put("result", "Ok");
                    obj.put("typeFrequency", typeFrequency);                    
                  }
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
          case "/removeCharacteristicFrequency":
          {
            try
              {
                int id = UtilsServlet.getIntegerValueOf(request.getParameter("typeFrequencyId"));
                // Ids below 4 are refused before the data manager is called, with the message key
                // frequencies.remove. For example, id 3 gives Ko with that key, while id 4 goes on
                // to removeTypeFrequency.
                if(id<4){
                  obj.put("result", "Ko");
                  obj.put("msgError", "frequencies.remove");
                }else{
                  // removeTypeFrequency reports success as a boolean; false maps to the generic
                  // error key, just as an exception does.
                  if(dm.removeTypeFrequency(id))
                    obj.put("result", "Ok");
                  else
                  {
                    obj.put("result", "Ko");
                    obj.put("msgError", "error.default");
                  }
                }              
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
      // Every case, known or not, ends in this single write. Ko is plain text, not JSON, so the
      // client has to handle both shapes.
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
