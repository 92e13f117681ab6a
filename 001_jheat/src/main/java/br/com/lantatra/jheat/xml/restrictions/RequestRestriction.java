/*
 * Takes its subject from the request rather than the checked object. It uses the attribute named
 * by name, or failing that the parameter of that name. The property attribute then selects a field
 * of that value.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class RequestRestriction extends PropertyRestriction {
	
	private String property;

	public RequestRestriction(Element restriction, String name, int order) throws InvalidPropertyValueException {
		super(restriction, name, order);
		this.property = restriction.attributeValue("property");
	}
	
	public String getProperty() {
		return this.property;
	}
	
	public boolean isSession() {
		return true;
	}	
	
	public String getOperation(String mainObject){
		return super.getOperation(mainObject);
	}
	
	public String getIdName() {
		return this.getName() + "_" + super.getIdName();
	}	
	
	public boolean isAccessible(Object mainObject, HttpServletRequest request) throws InvalidPropertyValueException {
		Object requestObject = request.getAttribute(this.getName());
		// When neither exists the value is null, and the inherited check passes it.
		if (requestObject == null) requestObject = request.getParameter(this.getName());
		
		return super.isAccessible(requestObject, request); 
	}	
		
}
