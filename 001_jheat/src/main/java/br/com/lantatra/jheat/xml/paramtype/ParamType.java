/*
 * The contract a parameter widget over a Selectable implements: read the submitted value, prepare
 * request attributes for rendering, generate its markup and name its id parameter.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.service.Selectable;

import javax.servlet.http.HttpServletRequest;

public interface  ParamType <E extends Selectable>{
	
	public Object get(E parameter, HttpServletRequest request) throws Exception;

	public void put(E type, HttpServletRequest request, Object target, boolean happenedError) throws Exception;

	public String getHtml(E type, ClassMapping mapping, boolean propertyCollection);
	
	public String getIdParam(E type);

}
