/*
 * Holds the settings read from a calendar-element child: name, display property, input type, an
 * optional limit and a required class resolved by name when the object is built.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.exception.JHeatException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CalendarElement {

	public static String CALENDAR_ELEMENT = "calendar-element";
	private String name;
	private Class klass;
	private String displayProperty;
	private String inputType;
	private int limit;
	
	
	public CalendarElement(Element element){
		
		this.name = element.attributeValue("name");
		this.displayProperty = element.attributeValue("display-property");
		this.inputType = element.attributeValue("input-type");
		
		// limit stays 0 when the attribute is absent. A non-numeric value makes parseInt throw
		// NumberFormatException.
		String attValueStr = element.attributeValue("limit");
		if(!StringUtils.isEmpty(attValueStr))
			this.limit = Integer.parseInt(attValueStr);
		
		String className = element.attributeValue("class");
		
		// The class attribute is required. Class.forName loads and initializes the named class,
		// and a ClassNotFoundException is wrapped in a JHeatException.
		if(!StringUtils.isEmpty(className)){
			try {
				this.klass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new JHeatException(e);
			}
		}
		else{
			throw new JHeatException("The element 'property-type' must be informed to the element 'param' " + this.name);
		}
	}
	
	public String getName() {
		return name;
	}

	public Class getKlass() {
		return klass;
	}

	public String getDisplayProperty() {
		return displayProperty;
	}

	public String getInputType() {
		return inputType;
	}

	public int getLimit() {
		return limit;
	}
}
