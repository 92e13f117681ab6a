/*
 * Adds to ServiceParam a display name, an optional session property reference, an operation, and
 * put for storing a value through the request.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;

import javax.servlet.http.HttpServletRequest;

public interface SessionPropertyRef extends ServiceParam {

	public String getDisplayName();

	public boolean hasSessionPropertyRef();

	public String getSessionPropertyRef();

	public AbstractJHeatAction.Operation getOperation();

	public void put(HttpServletRequest request, Object value, boolean userInfo) throws Exception;

}
