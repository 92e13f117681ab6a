/*
 * Keeps a static set of every live HTTP session, created when the web application starts and
 * emptied when it stops. When a session ends, each of its attribute values is removed from a Set
 * stored in the servlet context under the same attribute name, and the session leaves the set.
 * Context updates synchronize on the ServletContext, so concurrent session endings do not
 * interleave changes to the shared sets.
 */
package br.com.lantatra.jheat.webcontent.controller;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class JHeatServletListener implements ServletContextListener,
		HttpSessionListener {

	/**
	 * Wrapped with Collections.synchronizedSet, so sessions created and destroyed on different
	 * threads can update it.
	 */
	private static Set<HttpSession> sessionsApplication;

	public void contextDestroyed(ServletContextEvent contextEvent) {
		sessionsApplication.clear();
	}

	public void contextInitialized(ServletContextEvent contextEvent) {
		sessionsApplication = Collections.synchronizedSet(new HashSet<HttpSession>());
	}

	@SuppressWarnings("unchecked")
	public void sessionCreated(HttpSessionEvent sessionEvent) {
		sessionsApplication.add(sessionEvent.getSession());
	}

	@SuppressWarnings("unchecked")
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		HttpSession session = sessionEvent.getSession();
		Enumeration<String> parameters = session.getAttributeNames();
		if (parameters != null) {
			while (parameters.hasMoreElements()) {
				String param = parameters.nextElement();
				Object sessionAttribute = session.getAttribute(param);
				ServletContext context = session.getServletContext();
				// Locking on the context makes the read, remove and write-back of each shared Set
				// one step with respect to other ending sessions.
				synchronized (context) {
					// Context attributes that are not a Set are not handled here; a Set under the
					// same name as a session attribute is treated as the registry of that
					// attribute's values across sessions.
					Set contextParams = (Set) context.getAttribute(param);
					if (contextParams != null) {
						contextParams.remove(sessionAttribute);
						context.setAttribute(param, contextParams);
					}
				}
			}
		}
		sessionsApplication.remove(sessionEvent.getSession());
	}
}
