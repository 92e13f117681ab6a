/*
 * Action that targets a step of a flow. validateMapping checks the flow named by the action, the
 * step named by step-name and every target-param against the loaded configuration, and getUrl
 * builds the flow controller link.
 */
package br.com.lantatra.jheat.xml.sectional.action;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;

import org.dom4j.Element;

public class FlowAction extends Actionable{
	private String stepName;
	
	public FlowAction(Element element){
		super(element);
		this.stepName=element.attributeValue("step-name");
	}
	
	public String getStepName(){
		return this.stepName;
	}
	
	/**
	 * Stops at the first missing piece, in the order flow, step, then each param, so the message
	 * names only the first problem.
	 */
	public void validateMapping(JHeatConfiguration configuration){
		Flow flow = configuration.getFlow(getName());
		if(flow==null){
			throw new JHeatException("Flow was not found with name "+getName());
		}
		
		StepMethod stepMethod = flow.getStep(getStepName());
		if(stepMethod==null){
			throw new JHeatException("Step was not found with name "+getStepName()+" in flow: "+getName());
		}
		
		for (ParamAction param : getParams()) {
			AbstractType paramType = stepMethod.getParam(param.getName());
			if(paramType==null){
				throw new JHeatException("Param was not found with name "+param.getName()+
						" in step "+this.stepName+" in flow "+getName());
			}
		}
	}
	
	/**
	 * The ${...} part is emitted as plain text for later evaluation. With name F, step s and param
	 * x=1, the result ends "&flowName=F&step=s&sectionName=${...}&x=1".
	 */
	public String getUrl(){
		return "JHeatFlowAction.do?action=process" +
				"&flowName=" + getName()+
				"&step=" + getStepName() +
				"&sectionName=${jheat:sectionOfSectionalForRole('" + getName() + "',sessionScope.roles,sectionName,sessionScope.jHeatConfiguration)}"+
				getUrlParams();
	}
	
}
