/*
 * Holds a named argument read from XML, with its value and whether it comes from the request.
 */
package br.com.lantatra.jheat.xml.entity;

import org.dom4j.Element;

public class Argument {
	
	private String name;
	private String value;
	private boolean fromRequest;

	public Argument(Element element) {
		this.name = element.attributeValue("name");
		this.value = element.attributeValue("value");
		// An absent param-request means from the request; when present it is true only for "true",
		// ignoring case.
		String request = element.attributeValue("param-request");
		if (request != null) {
			this.fromRequest = new Boolean(request);
		} else {
			this.fromRequest = true;
		}
	}

	public boolean isFromRequest() {
		return fromRequest;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
