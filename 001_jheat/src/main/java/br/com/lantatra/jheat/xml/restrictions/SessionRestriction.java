/*
 * Property restriction whose check runs against an object held in the HTTP session under this
 * restriction's name, rather than against the object passed in. Its operation and id are likewise
 * keyed to that name.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class SessionRestriction extends PropertyRestriction{

	private String property;

	public SessionRestriction(Element element, String name, int order) throws InvalidPropertyValueException {
		super(element, name, order);
		this.property = element.attributeValue("property");
	}

	public String getProperty() {
		return this.property;
	}
	
	public boolean isSession() {
		return true;
	}

	/**
	 * The argument is ignored; the operation is always built from this restriction's own name.
	 */
	public String getOperation(String mainObject) {
		return super.getOperation(getName());
	}

	/**
	 * For a name such as user, the result is user_ followed by the inherited id.
	 */
	public String getIdName() {
		return getName() + "_" + super.getIdName();
	}
	
	/**
	 * The mainObject argument is discarded and replaced by the session attribute, which may be
	 * null.
	 */
	public boolean isAccessible(Object mainObject, HttpServletRequest request) throws InvalidPropertyValueException{
		Object sessionObject = request.getSession().getAttribute(getName());
		return super.isAccessible(sessionObject, request);
	}
}
