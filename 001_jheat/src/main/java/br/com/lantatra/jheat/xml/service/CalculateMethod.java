/*
 * Calculation method built the same way as a ValidateMethod, but when its XML has no return
 * element the return defaults to Return.VOID.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import org.dom4j.Element;

public class CalculateMethod extends ValidateMethod{
	
	public CalculateMethod(Element calculate, ClassMapping mapping, JHeatConfiguration configuration) {
		super(calculate, mapping, configuration);
	}
	
	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}
}
