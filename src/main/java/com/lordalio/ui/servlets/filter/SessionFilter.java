/*
 * Sets UTF-8 on every request and response. When the forceOneSession property is "true", it also
 * allows only one live session per user. A request passes freely if its servlet path starts with a
 * prefix from the comma-separated "avoid-urls" init parameter. Any other request needs an
 * "appuser" session attribute, and the memory manager must hold this session's id for that user
 * name. If either test fails, the current session is invalidated and a ServletException is thrown,
 * so the chain never runs. init must run before doFilter because it builds the prefix list.
 */
package com.lordalio.ui.servlets.filter;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet Filter implementation class SessionFilter
 */
public class SessionFilter implements Filter {

	private static Logger logger = Logger
			.getLogger(SessionFilter.class);

	/**
	 * Read once, when the filter instance is built. Any value other than the exact string "true"
	 * turns the single-session check off.
	 */
	private final boolean forceOneSession = LaunchProcess.getProperty(
			"forceOneSession").equals("true");
	/**
	 * Default constructor.
	 */
	public SessionFilter() {
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		// Set encoding
		req.setCharacterEncoding("UTF-8");
		// Both encodings are set before the chain runs, so later servlets decode parameters and
		// write output as UTF-8.
		res.setCharacterEncoding("UTF-8");

		if (forceOneSession) {

			HttpServletRequest request = (HttpServletRequest) req;

			String url = request.getServletPath();

			boolean allowedRequest = false;

			// Prefix match on the servlet path. For example, with avoid-urls "/login,/public", the
			// path "/login.jsp" matches "/login" and skips the check.
			for (String allowedUrl : urlList) {

				if (url.startsWith(allowedUrl)) {
					allowedRequest = true;
					break;
				}
			}

			if (!allowedRequest) {

				// getSession() creates a session when there is none. Such a request gets a fresh
				// session without "appuser", which is invalidated just below.
				AppUser appUser = (AppUser)request.getSession().getAttribute("appuser");
				
				if(appUser == null) {
					request.getSession().invalidate();
					throw new ServletException("Invalid session");
				}
				
				AppUser loggedUserPrev = LaunchProcess.getMemoryMgr()
						.getLoggedUserByUserName(appUser.getUserName());

				HttpSession session = request.getSession();

				// The memory manager holds one session id per user name. Any other session of the
				// same user fails this comparison and is ended.
				if (!loggedUserPrev.getSessionId().equals(session.getId())) {

					logger.info("Session " + session.getId()
							+ " invalidated for user " + appUser.getUserName());
					session.invalidate();
					throw new ServletException("Invalid session");
				}
			}
		}
		chain.doFilter(req, res);
	}

	private void redirectToLogin(HttpServletResponse response)
			throws ServletException {
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {

		String urls = config.getInitParameter("avoid-urls");

		StringTokenizer token = new StringTokenizer(urls, ",");

		// The list is rebuilt on every init call. StringTokenizer drops empty tokens, as in
		// "a,,b", but does not trim spaces, so " /x" keeps its leading space as part of the
		// prefix.
		urlList = new ArrayList<String>();

		while (token.hasMoreTokens()) {
			urlList.add(token.nextToken());
		}
	}

	// URL prefixes that skip the single-session check
	private ArrayList<String> urlList;
}
