/*
 * Forward target that sends the request to a step of a flow. The constructor sets the mapping type
 * to FLOW and keeps step-name. validateMapping then resolves the flow and step, stores the flow as
 * the sectional, and records each param's step type in the inherited targetParams map, keyed by
 * the step param name.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;

import org.dom4j.Element;

public class FlowForward extends ReportForward{
	
	private String stepName;
	
	public FlowForward(Element element) throws Exception {
		super(element);
		stepName = element.attributeValue("step-name");
		setMappingType(MappingForward.MappingTypeEnum.FLOW);
	}
	
	/**
	 * Must run before anything reads sectional or targetParams, since both are filled only here; a
	 * missing flow, step or param aborts with a JHeatException.
	 */
	public void validateMapping(JHeatConfiguration configuration) throws Exception {
		
		Flow flow = configuration.getFlow(getName());
		
		if (flow == null) {
			throw new JHeatException("Flow was not found with name " + getName());
		}
		
		StepMethod stepMethod = flow.getStep(getStepName());
		
		if(stepMethod == null) {
			throw new JHeatException("Step was not found with name " + getStepName() + " in flow: " + getName());
		}
		
		sectional = flow;
		
		for(ParamForward paramForward : getParams()) {
			AbstractType paramType = stepMethod.getParam(paramForward.getTargetName());
			if(paramType == null) {
				throw new JHeatException("Param was not found with name " + paramForward.getTargetName() + " in step " + 
											this.stepName + " in flow " + getName());
			}
			targetParams.put(paramType.getName(), paramType);
		}
	}
	
	/**
	 * Changes the attribute the inherited name comes from, so the flow is looked up by flow-name
	 * instead of mapping-name.
	 */
	@Override
	public void writeName(Element element) {
		setName(element.attributeValue("flow-name"));
	}


	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
	
	/**
	 * With flow F and step s this yields "&flowName=F&step=s".
	 */
	@Override
	protected String getUrlParameterId() {
		return "&flowName=" + getName() + "&step=" + getStepName();
	}
}
