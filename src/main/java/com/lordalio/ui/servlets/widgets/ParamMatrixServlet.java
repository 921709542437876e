/*
 * Answers /getParamMatrix with a JSON parameter matrix for one reading, with GET delegated to
 * POST. When no user is in session, the fixed matrix from returnData is sent through the output
 * stream. Otherwise the user's data manager looks up the matrix by asset readable id and reading
 * asset id, and the result is sent through the writer. A failed or skipped lookup yields the plain
 * text "Ko".
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * Servlet implementation class ParamMatrixServlet
 */
@WebServlet(description = "ParamMatrix Servlet", urlPatterns = { "/getParamMatrix" })
public class ParamMatrixServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/json";

	/** Sets the response content type */
	private void setHeaders(HttpServletResponse response) {

		response.setContentType(CONTENT_TYPE);
	}
	
	/**
	 * Default constructor.
	 */
	public ParamMatrixServlet() {
		super();
	}

	/**
	 * Delegates to doPost.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Writes the parameter matrix of the requested reading.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);

		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		// Each branch uses only one of getOutputStream and getWriter, because the servlet API
		// allows only one of them per response.
		if (appUser == null) {
			OutputStream out = response.getOutputStream();
			String data = returnData();
			out.write(data.getBytes(), 0, data.getBytes().length);
			out.flush();

		} else {
						
			String assetReadableId = request.getParameter("assetReadableId");
			String readingAssetId = request.getParameter("readingAssetId");
			
			PrintWriter pw = response.getWriter();
			CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
						
			JSONObject data = null;
			// Both ids must be present. If either is missing, no lookup happens and data stays
			// null.
			if (assetReadableId != null && readingAssetId != null) {
				try {
					// A non-numeric id makes Integer.valueOf throw. That exception, and any lookup
					// error, is printed to standard error and leaves data null.
					data = dm.getMPMByAssetIdReadingId(Integer.valueOf(assetReadableId), Integer.valueOf(readingAssetId));
					
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}					
			
			if(data == null)
				pw.write("Ko");
			else
				pw.write(data.toJSONString());
			
			pw.flush();			
		}
	}
	
		// Sample matrix returned when there is no user in session
		private String returnData() {

			// The config holds nested headers and rows, each with a name and an id. The data list
			// places each value by row id and column id.
			return "{\"config\": " +
				"{" + 
					"\"main\":\"dkjaf\"," +
					"\"headers\": [" +
						"{\"name\":\"h1\",\"id\":\"id1\",\"headers\": [{\"name\":\"h11\", \"id\":\"id11\"},{\"name\":\"h12\", \"id\":\"id12\"}]},{\"name\":\"h2\", \"id\":\"id2\"},{\"name\":\"h3\",\"id\":\"id3\",\"headers\":[{\"name\":\"h31\",\"id\":\"id31\"}]}" +
					" ],"+
					"\"rows\": [" + 
						"{\"name\":\"r1\", \"id\":\"id1\"},{\"name\":\"r2\", \"id\":\"id2\"},{\"name\":\"r3\", \"id\":\"id3\", \"rows\": [{\"name\":\"r31\", \"id\":\"id31\"},{\"name\":\"r32\", \"id\":\"id32\"}]},{\"name\":\"r4\", \"id\":\"id4\"},{\"name\":\"r5\", \"id\":\"id5\"}"+
					"]"+
				"},\"data\":[{\"value\":\"v1\", \"row\":\"id2\",\"column\":\"id31\"}]"+
				"}";
		}
}
