/*
 * Implements long-polling delivery of per-tab JSON messages. doGet suspends a logged-in request as
 * an AsyncContext and files it in the shared StaticValues context queue under a session-tab key. A
 * single background worker, started in init, keeps copying that queue, writes any pending messages
 * for each key to its response, and completes it. Listeners remove the entry when the context
 * completes, times out or errors. destroy clears the queue and ends the worker loop.
 */
package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.ui.utils.StaticValues;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;

@WebServlet(urlPatterns="/asyncController", asyncSupported=true)
public class AjaxAsyncServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/json";
	private static final Logger logger = Logger.getLogger(AjaxAsyncServlet.class);
	/**
	 * A one-thread pool runs the polling loop started in init; destroy shuts it down.
	 */
	private ExecutorService executor = Executors
			.newFixedThreadPool(1);
	/**
	 * Volatile so the worker thread sees the flag that destroy sets and leaves its loop.
	 */
	private volatile boolean done;
	private static final int HEARTBEAT = 2*60*60*1000;

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		
		response.setContentType(CONTENT_TYPE);
		
		if (appUser == null){
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		// initialize the request for asynchronous transaction
		final AsyncContext ac = request.startAsync(request, response);
		final String sId = getSessionTabId(request);

		// Four hours: 4 * 60 * 60 * 1000 = 14,400,000 ms, after which the container fires
		// onTimeout.
		ac.setTimeout(4 * 60 * 60 * 1000); // timeout in ms

		ac.addListener(new AsyncListener() {
			public void onComplete(AsyncEvent event) throws IOException {
				// The two-argument remove deletes the entry only while it still maps to this
				// context, so a newer poll from the same tab that replaced it is kept.
				if (StaticValues.getContextQueue().remove(sId, ac)) {
					if (logger.isDebugEnabled()) logger.debug("onComplete remove");

				}
			}

			public void onTimeout(AsyncEvent event) throws IOException {
				AsyncContext ac = event.getAsyncContext();
				if (StaticValues.getContextQueue().remove(sId, ac)) {
					if (logger.isDebugEnabled()) logger.debug("onTimeout remove");
				}
			}

			public void onError(AsyncEvent event) throws IOException {
				AsyncContext ac = event.getAsyncContext();
				if (StaticValues.getContextQueue().remove(sId, ac)) {
					if (logger.isDebugEnabled()) logger.debug("onError remove");
				}
			}

			public void onStartAsync(AsyncEvent event) throws IOException {
			}
		}, request, response);

		// record which session tab maps to this AsyncContext
		StaticValues.getContextQueue().put(sId, ac);
	}

	public void destroy() {
	    StaticValues.getContextQueue().clear();
	    this.done = true;
	    this.executor.shutdown();
	  }

	  public void init(ServletConfig config) throws ServletException {
	    super.init(config);

	    this.executor.execute(new Runnable() {
	      public void run() {
	        AjaxAsyncServlet.this.done = false;
	        while (!AjaxAsyncServlet.this.done) {
	        	try {
	        		
	        		@SuppressWarnings("unchecked")
					ConcurrentHashMap<String, AsyncContext> contextQueue = new ConcurrentHashMap<String, AsyncContext>(StaticValues.getContextQueue());

	        		for (String sId : contextQueue.keySet()) {
	        			
	        			JSONArray cMessage = StaticValues.getMessagesBySessionId(sId);
	        			
	        			if (cMessage != null && !cMessage.isEmpty()) {
	
	        				AsyncContext ac = contextQueue.get(sId);
		
	        				try {
	        					try {
	        						// Flush failures are ignored so that the write below is still
	        						// attempted.
	        						ac.getResponse().flushBuffer();
	        					} catch (Exception esd) {
	        					}
	        					ServletOutputStream sos = ac.getResponse().getOutputStream();
	        					sos.write(cMessage.toString().getBytes("UTF-8"));
	        					sos.flush();
	        					// Messages are removed only after a successful write and flush, so
	        					// a failure leaves them for the tab's next poll.
	        					StaticValues.removeMessagesBySessionId(sId);
	        					try {
	        						sos.close();
	        					} catch (Exception e) {
	        					}
	        					// Completing ends this poll, and the onComplete listener then
	        					// drops the key; the client must poll again for later messages.
	        					ac.complete();
	        				} catch (Exception ex) {
	        					ex.printStackTrace();
	        					// On a write failure the context is dropped from the shared queue
	        					// without being completed.
	        					StaticValues.getContextQueue().remove(sId, ac);
	        				}
	        			}
	        			
	        			//purge sessions
	        			StaticValues.purgeContextQueue();   
	        		}
	        		
	        		// one pause per round, not per idle tab
	        		try {
	        			Thread.sleep(200);
	        		} catch (Exception ie) {

	        		} 

	        	} catch (Exception iex) {
	        		logger.warn(iex);
      			iex.printStackTrace();
	        	}
	        }
	      }
	    });
	}
	
	/**
	 * Builds the queue key. It is the session id alone when tabts is absent, e.g. "ABC", or the
	 * session id, a hyphen and tabts, e.g. "ABC-17", so several tabs of one session each get their
	 * own context.
	 */
	private String getSessionTabId(HttpServletRequest request){
		
		if (request == null) return null;
		
		String tabts = request.getParameter("tabts");
		
		if (tabts == null){
			logger.warn("Tabts sin valor");
			return request.getSession().getId();
		}else 
			return new StringBuilder(request.getSession().getId()).append("-").append(tabts).toString();
	}
}
