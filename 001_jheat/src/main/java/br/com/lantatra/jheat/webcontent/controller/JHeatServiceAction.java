/*
 * Abstract base for service-style Struts actions: subclasses supply start, doProcess, addItem and
 * removeItem, while process is the fixed entry point that stores the ActionForm in the request
 * before delegating to doProcess. The protected helpers serve multi-step flows. They clear
 * collection parameters for every step and drop session-held update and session parameters when
 * the first step begins. They also copy step parameter values into the request and log the message
 * of a failure.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.UpdateParam;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class JHeatServiceAction extends JHeatMethodAction {
	
	@SuppressWarnings("unchecked")
	public abstract ActionForward start(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Final, so every subclass's processing sees the form under ACTION_FORM before doProcess runs.
	 */
	public final ActionForward process(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute(JHeatMethodAction.ACTION_FORM, form);
		return this.doProcess(mapping, form, request, response);
	}

	@SuppressWarnings("unchecked")
	public abstract ActionForward doProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);

	@SuppressWarnings("unchecked")
	public abstract ActionForward addItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);

	@SuppressWarnings("unchecked")
	public abstract ActionForward removeItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);

	@SuppressWarnings("unchecked")
	protected void clearSessionParamsFlow(HttpServletRequest request, Flow flow) throws Exception {
		for (StepMethod step : flow.getSteps()) {
			this.clearCollectionParams(request, step);
		}
	}
	@SuppressWarnings("unchecked")
	protected void clearSessionParamsInFirstStep(HttpServletRequest request, StepMethod stepMethod) {
		// Only the first step of a flow resets session values, so later steps keep what earlier
		// steps stored.
		if (!stepMethod.getFlow().isFirstStep(stepMethod)) {
			return;
		}
		Authenticator auth = stepMethod.getConfiguration().getAuthenticator();
		
		for (AbstractType param : stepMethod.getParams()) {
			// Parameters the authenticator exposes as session properties are skipped, so starting
			// a flow never removes them.
			if (auth != null && auth.getSessionProperty(param.getName()) != null) {
				continue;
			}
			// Both the attribute under the parameter name and the one under its property name are
			// removed, because both may hold the value.
			if (UpdateParam.class.isAssignableFrom(param.getClass()) || Flow.SessionParamImpl.class.isAssignableFrom(param.getClass())) {
				request.getSession().removeAttribute(param.getName());
				request.getSession().removeAttribute(getPropertyName(param.getName()));
			}
		}
	}
	@SuppressWarnings("unchecked")
	protected void fillParamsRequest(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		for (AbstractType atype : parameterizable.getParams()) {
			// Only StepParam entries are copied into the request; other parameter types are
			// ignored here.
			if (StepParam.class.isInstance(atype)) {
				StepParam stepParam = (StepParam)atype;
				Object targetParam = this.getParamValue(request, stepParam, false);
				stepParam.put(request, targetParam);
			}
		}
	}
	protected void printStackTrace(Throwable e) {
		// Reflection wraps the invoked method's exception in InvocationTargetException, so its
		// cause carries the meaningful message.
		if (InvocationTargetException.class.isInstance(e)) {
			log.error(e.getCause().getMessage());
		} else {
			log.error(e.getMessage());
		}
	}
}
