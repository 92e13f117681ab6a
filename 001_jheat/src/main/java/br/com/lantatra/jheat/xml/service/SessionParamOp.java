/*
 * Contract for types that report the operation applied to them.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;

public interface SessionParamOp {
	
	public AbstractJHeatAction.Operation getOperation() ;

}
