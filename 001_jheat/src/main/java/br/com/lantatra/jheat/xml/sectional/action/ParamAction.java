/*
 * Holds the name and value attributes of one target-param element, which Actionable appends to
 * URLs.
 */
package br.com.lantatra.jheat.xml.sectional.action;

import org.dom4j.Element;

public class ParamAction{
	private String name;
	private String value;
	
	public ParamAction(Element element){
		this.name=element.attributeValue("name");
		this.value=element.attributeValue("value");
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
