/*
 * Servlet filter that runs the rest of the chain, logs any failure, and then always closes the
 * Hibernate session. A ServletException is unwrapped to its root cause and an
 * InvocationTargetException to its cause, so the log shows the underlying error. A failure while
 * closing is logged but not thrown. A chain failure is rethrown only after the close.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.molecular.HibernateUtil;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterPostRequest implements Filter {
	private Log log = LogFactory.getLog("jHeat");
	public static final String ERROR_STRUTS = "org.apache.struts.action.ERROR";

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
		Throwable failure = null;
		try {
			chain.doFilter(request, response);
		} catch (Throwable t) {
			failure = t;
			Throwable error = t;
			if (ServletException.class.isInstance(error)) {
				ServletException ex = (ServletException) error;
				if (ex.getRootCause() != null) {
					error = ex.getRootCause();
				}
			}
			if (InvocationTargetException.class.isInstance(error)) {
				error.getCause().printStackTrace();
				log.error(error.getCause().getMessage());
			} else {
				error.printStackTrace();
				log.error(error.getMessage());
			}
		}

		// Runs after both normal and failed chains, so the session is closed either way.
		try {
			HibernateUtil.closeSession();
		} catch (Throwable t) {
			Throwable error = t;
			if (ServletException.class.isInstance(error)) {
				ServletException ex = (ServletException) error;
				error = ex.getRootCause();
			}
			if (InvocationTargetException.class.isInstance(error)) {
				error.getCause().printStackTrace();
				log.error(error.getCause().getMessage());
			} else {
				error.printStackTrace();
				log.error(error.getMessage());
			}
		}
		if (failure != null) {
			// The failure is wrapped in a RuntimeException because doFilter declares no checked
			// exceptions here.
			throw new RuntimeException(failure);
		}
	}

	public void destroy() {
	}
}
