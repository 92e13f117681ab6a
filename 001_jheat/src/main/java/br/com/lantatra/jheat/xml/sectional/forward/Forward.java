/*
 * Models one forward rule of a step: a JEXL condition in the test attribute, the params it reads,
 * a forward type and a single target. executeExpression resolves each param name to a live value
 * from the request, then evaluates the expression over those values to decide whether the forward
 * applies. The target is built once in the constructor from the first supported child element
 * found; following it is left to the caller.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.Updatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Forward{

	/**
	 * Only CONDITION needs a test expression; OTHERWISE and ERROR may leave it empty.
	 */
	public enum ForwardTypeEnum{
		CONDITION, OTHERWISE, ERROR;
	}
	
	private String expression;
	private List<Param> params = new ArrayList<Param>();
	private StepForward targetForward;
	private ForwardTypeEnum forwardType;
	
	public Forward(Element element, ForwardTypeEnum forwardType) throws Exception {
		this.expression = element.attributeValue("test");
		this.forwardType = forwardType;
		
		if (StringUtils.isEmpty(this.expression) && forwardType.equals(ForwardTypeEnum.CONDITION))
			throw new JHeatException("The attribute expression is required for forward-condition");
		
		List<Element> listParams = element.elements("param");
		
		if(listParams != null) {
			for (Element elementParam : listParams) {
				Param param = new Param(elementParam);
				params.add(param);
			}
		}
		
		processTargetForward(element);
	}
	
	/**
	 * Child elements are tried in a fixed order: mapping-forward, report-forward, flow-forward,
	 * method-forward, step-forward. The first one present wins and the rest are ignored. If none
	 * is present, targetForward stays null.
	 */
	private void processTargetForward(Element element) throws Exception {
		
		Element mappingForward = element.element("mapping-forward");
		
		if (mappingForward != null) {
			targetForward = new MappingForward(mappingForward);
			return;
		}
		
		Element reportForward = element.element("report-forward");
		
		if (reportForward != null) {
			targetForward = new ReportForward(reportForward);
			return;
		}
		
		Element flowForward = element.element("flow-forward");
		
		if(flowForward != null) {
			targetForward = new FlowForward(flowForward);
			return;
		}
		
		Element methodForward = element.element("method-forward");
		
		if (methodForward != null) {
			targetForward = new MethodForward(methodForward);
			return;
		}
		
		Element stepForward = element.element("step-forward");
		
		if(stepForward != null) {
			targetForward = new StepForward(stepForward);
			return;
		}
	}



	public String getExpression() {
		return expression;
	}
	
	public List<Param> getParams(){
		return this.params;
	}

	public ForwardTypeEnum getForwardType() {
		return this.forwardType;
	}

	public StepForward getTargetForward() {
		return targetForward;
	}

	/**
	 * A new JexlEngine is built on each call. The result is cast to Boolean, so an expression that
	 * yields another type raises ClassCastException. For test "total > 10" with total resolving to
	 * 15, this returns true.
	 */
	public Boolean executeExpression(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		Map<String, Object> variables = resolveParams(request, parameterizable);
		JexlEngine jexl = new JexlEngine();
		Expression expression = jexl.createExpression(getExpression());
		JexlContext context = new MapContext(variables);
		return (Boolean) expression.evaluate(context);
	}
	
	/**
	 * Each param name is looked up in this order: the parameterizable's own params; then, for a
	 * StepMethod, its update params and its non-void return; then the authenticator's session
	 * property. A name found nowhere is left out of the map.
	 */
	private Map<String, Object> resolveParams(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		Map<String, Object> mapVariables = new HashMap<String, Object>();
		for(Param param : getParams()) {
			AbstractType aType = parameterizable.getParam(param.getName());
			if(aType != null) {
				mapVariables.put(param.getName(), getValueParameter(request, aType));
			} else {
				if(StepMethod.class.isInstance(parameterizable)) {
					StepMethod stepMethod = (StepMethod) parameterizable;
					
					//O param atual pode estar entre os UpdateParams do passo
					for(UpdateParam updateParam : stepMethod.getUpdateParams()) {
						aType = updateParam.getParam(param.getName());
						if(aType != null) {
							break;
						}
					}
					
					if(aType != null) {
						mapVariables.put(param.getName(), getValueParameter(request, aType));						
					}
					//Se for o retorno do passo
					else if(stepMethod.getReturn().getName().equals(param.getName()) && !stepMethod.getReturn().equals(Return.VOID)) {
						StepReturn returm = (StepReturn) stepMethod.getReturn();
						mapVariables.put(param.getName(), returm.getScope().getValue(request, returm));
					}
				}
				
				// aType is still null after the return branch, so this lookup also runs then; a
				// session property found here takes that map key.
				if (aType == null) {
					JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
					Authenticator auth = configuration.getAuthenticator();
					if (auth != null) {
						SessionProperty property = auth.getSessionProperty(param.getName());
						if(property != null) {
							mapVariables.put(param.getName(), property.get(request));
						}
					}
				}
			}
		}
		return mapVariables;
	}
	
	/**
	 * Updatable types are read at index 0. Every other type is cast to ServiceParam, so any other
	 * AbstractType subclass fails with ClassCastException.
	 */
	private Object getValueParameter(HttpServletRequest request, AbstractType aType) throws Exception {
		if(Updatable.class.isAssignableFrom(aType.getClass())){
			return ((Updatable)aType).get(request, 0);
		}
		else{
			return ((ServiceParam)aType).get(request);
		}
	}
}
