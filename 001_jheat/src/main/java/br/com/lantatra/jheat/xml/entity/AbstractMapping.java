/*
 * Base for mapping entries read from XML: copies name and display-name and loads the class named
 * by the class attribute, which hashCode uses.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.exception.JHeatServiceException;

import org.dom4j.Element;

public abstract class AbstractMapping {

	private String name;
	private String displayName;
	private Class klass;

	/**
	 * All three attributes must be present or getValue() throws NullPointerException; an unknown
	 * class becomes JHeatServiceException.
	 */
	public AbstractMapping(Element element) {
		this.name = element.attribute("name").getValue();
		this.displayName = element.attribute("display-name").getValue();
		this.initialize(element.attribute("class").getValue());
	}

	private void initialize(String className) {
		try {
			this.klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
	}

	public String getName() {
		return this.name;
	}

	public Class getKlass() {
		return this.klass;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public int hashCode() {
		return this.klass.getName().hashCode();
	}

	/**
	 * Falls back to defaultValue only when the attribute is absent; an empty value is returned as
	 * is.
	 */
	public static String getAttributeValue(Element element, String attribute, String defaultValue) {

		if (element.attribute(attribute) != null) {
			return element.attribute(attribute).getValue();
		} else {
			return defaultValue;
		}
	}
}
