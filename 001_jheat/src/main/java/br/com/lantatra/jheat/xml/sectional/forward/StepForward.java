/*
 * Holds the name of a flow step read from a step-name attribute and checks that a given Flow
 * contains that step.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class StepForward {
	private String name;
	
	public StepForward() {}
	
	public StepForward(Element forward) {
		this.writeName(forward);
	}
	
	public void writeName(Element forward) {
		
		String stepName = forward.attributeValue("step-name");
		
		// A missing or empty attribute leaves name null, so validateMapping then looks up a null
		// step name.
		if(!StringUtils.isEmpty(stepName)) {
			this.name = stepName;
		}
	}

	public String getName() {
		return name;
	}
	
	
	/**
	 * Método que valida se o step existe no Flow informado
	 * @param flow
	 * @throws Exception
	 */
	public void validateMapping(Flow flow) throws Exception {
		StepMethod step = flow.getStep(this.getName());
		
		if(step == null) {
			throw new JHeatException("Step was not found with name "+this.getName()+" in flow: "+flow.getName());
		}
	}
}
