/*
 * Marks stored measurements as reference data for the session user's customer, under /reference/,
 * with GET delegated to POST. /refwaveform flags one reading waveform, identified by the id
 * parameter together with readingAssetId and dynPointOfMeasureId. /refmpm flags a whole reading
 * asset. Both paths pass infometadata through. The reply is the plain text "Ok" or "Ko", even
 * though the content type is JSON.
 */
package com.lordalio.ui.servlets.widgets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ReferenceServlet
 */
@WebServlet(description = "Reference Servlet", urlPatterns = { "/reference/*" })
public class ReferenceServlet extends HttpServlet {
	
	private static final long serialVersionUID = 307044222634678517L;
	private static final String CONTENT_TYPE = "application/json";
	private static Logger logger = Logger.getLogger(ReferenceServlet.class);

	/** Sets the response content type 
	 * @param response */
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ReferenceServlet() {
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
	 * Marks a waveform or a reading as reference.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
        AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
        CustomerDataManager dm = null;
        String data = null;
        // The writer is taken up front so the fallback Ko below goes through it in every case.
        PrintWriter pw = response.getWriter(); 
        
        if(appUser != null)
        	dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
        
        if(dm != null) {
	        String pathInfo = request.getPathInfo();
	        
	        // Only the two paths below set data; any other path leaves it null.
	        switch(pathInfo) {
	        case("/refwaveform"):		        	
	        	try {
		        	String readingAssetIdStr = request.getParameter("readingAssetId");
		        	String readingWaveformIdStr = request.getParameter("id");
		        	String infometadata = request.getParameter("infometadata");
		        	String dynPointOfMeasureIdStr = request.getParameter("dynPointOfMeasureId");
		        	// Integer.valueOf throws on a missing or non-numeric id. The exception is
		        	// logged and data stays null, which is answered as Ko.
		        	boolean result = dm.setReadingWaveformAsRef(Integer.valueOf(readingAssetIdStr).intValue(),
		        			Integer.valueOf(readingWaveformIdStr).intValue(), Integer.valueOf(dynPointOfMeasureIdStr).intValue(), infometadata);
		        	// The data manager's boolean result maps directly to the reply text.
		        	data = result ? "Ok" : "Ko";
	        	} catch (Exception e) {
					logger.error(StackTraceUtil.getStackTrace(e));
				}
	        	break;
	        case("/refmpm"):	        	
	        	try {
	        		String readingAssetIdStr = request.getParameter("readingAssetId");
	        		String infometadata = request.getParameter("infometadata");
	        		// The reading asset form needs only readingAssetId. Its failures follow the
	        		// same path: logged, then answered as Ko.
	        		boolean result = dm.setReadingAssetAsRef(Integer.valueOf(readingAssetIdStr).intValue(), infometadata);
	        		data = result ? "Ok" : "Ko";
	        	} catch (Exception e) {
	        		logger.error(StackTraceUtil.getStackTrace(e));
	        	}
	        	break;
	        }	        
        }
        
        // data is null when there is no user, no data manager, an unknown path, or a caught
        // exception.
        if(data == null)
        	pw.write("Ko");
        else
        	pw.write(data);
        
        pw.flush();
	}
}
