/*
 * Reads a parameter's value from the request; Flow.filter calls get for each filter parameter.
 */
package br.com.lantatra.jheat.xml.flow;

import javax.servlet.http.HttpServletRequest;

public interface ServiceParam {

	public Object get(HttpServletRequest request) throws Exception;

	public String getIdParam();

}
