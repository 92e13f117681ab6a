/*
 * Base class for the AJAX servlets, resolving configuration objects named by request parameters.
 * Each lookup reads its item from the JHeatConfiguration held in the session under
 * "jHeatConfiguration". Most lookups return null when their parameter is missing or empty and
 * throw JHeatException when a name is given but not found. getStepMethod calls getFlow for the
 * flow, and getClass wraps a missing class in JHeatServiceException.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.report.Report;

import javax.servlet.http.HttpServletRequest;

import org.ajaxtags.servlets.BaseAjaxServlet;
import org.apache.commons.lang.StringUtils;

public abstract class JHeatAutocompleteServlet extends BaseAjaxServlet {
	private static final long serialVersionUID = 1L;
	
	protected JHeatConfiguration getConfiguration(HttpServletRequest request) throws Exception {
		// getSession() creates a session when none exists, and the result is null when the
		// attribute was never set.
		return (JHeatConfiguration) request.getSession().getAttribute("jHeatConfiguration");		
	}
	
	protected ClassMapping getClassMapping(HttpServletRequest request) throws Exception {
	    // Uses the "className" request parameter by default.
	    return getClassMapping(request, "className");
	}
	
	protected ClassMapping getClassMapping(HttpServletRequest request, String parameterName) throws Exception {
	    String className = request.getParameter(parameterName);
		// StringUtils.isEmpty is true for both null and "", so an absent parameter gives null
		// rather than an exception, and callers must allow for it.
		if(StringUtils.isEmpty(className)) return null;
		
		ClassMapping classMapping = getConfiguration(request).getClassMapping(className);
		if(classMapping == null) throw new JHeatException("Class Mapping not found or has incorrect syntax.");
		
		return classMapping;
	}
	
	protected Flow getFlow(HttpServletRequest request) throws Exception {
		String flowName = request.getParameter("flowName"); 
		if(StringUtils.isEmpty(flowName)) return null;
		
		Flow flow = getConfiguration(request).getFlow(flowName);
		if(flow == null) throw new JHeatException(new StringBuilder("Not found flow : ").append(flowName).toString());
		
		return flow;
	}
	
	protected Report getReport(HttpServletRequest request) throws Exception {
		String reportName = (String) request.getParameter("reportName");
		if(StringUtils.isEmpty(reportName)) return null;
		
		Report report = getConfiguration(request).getReport(reportName);
		if(report == null) throw new JHeatException(new StringBuilder("Not found report : ").append(reportName).toString());
		
		return report;
	}
	
	/**
	 * A step name sent without a flowName also throws, because getFlow returns null and stepMethod
	 * stays null.
	 */
	protected StepMethod getStepMethod(HttpServletRequest request) throws Exception {
		String stepName = request.getParameter("step");
		if(StringUtils.isEmpty(stepName)) return null;
		
		StepMethod stepMethod = null;
		Flow flow = getFlow(request);
		if(flow != null) stepMethod = flow.getStep(stepName);
		if(stepMethod == null) throw new JHeatException(new StringBuilder("Not found StepMethod : ").append(stepName).toString());
		
		return stepMethod;
	}
	
	/**
	 * Uses the one-argument Class.forName, which initializes the class. ClassNotFoundException is
	 * kept as the cause of the JHeatServiceException.
	 */
	protected Class getClass(String className) throws Exception{
	    Class klass = null;
	    try {
	    	klass = Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new JHeatServiceException(new StringBuilder("Not found class ").append(className).toString(), e);
	    }
	    return klass;
	}
}
