/*
 * Streams the audio bytes of one waveform reading, chosen by the numeric selection parameter, from
 * the logged-in user's customer data manager; GET is treated as POST.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet returning the audio bytes of a waveform reading.
 */
@WebServlet(description = "Audio Servlet", urlPatterns = { "/getAudio" })
public class AudioServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(AudioServlet.class);
    private static final long serialVersionUID = 1L;
    private static final String CONTENT_TYPE = "application/file"; 

    private void setHeaders(HttpServletResponse response){
        response.setContentType(CONTENT_TYPE);
    }
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	setHeaders(response);

    	// Both a missing session and a missing user get a 401 with an empty body.
    	if (request.getSession() == null || request.getSession().getAttribute("appuser") == null) {
    		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    		return;
    	}

		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		try{
	        OutputStream out = response.getOutputStream();
	        
	        String selection = request.getParameter("selection");
	        CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
	        byte[] bytes = null;
	        // With no selection the response is flushed empty and the status is left unchanged.
	        if (selection != null){ 
	        	// parseInt throws NumberFormatException on a non-numeric selection; only
	        	// IOException is caught below, so that exception reaches the container.
	        	bytes = dm.getWaveformReadingBytesForAudioById(Integer.parseInt(selection));
	        	out.write(bytes, 0, bytes.length);
	        }

	        out.flush();
		}catch (IOException e){
			logger.error("Cannot write back to client: " + e.getMessage());
		}
    }
}
