package br.com.lantatra.jheat.xml.entity;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;property-search&gt; de um enum-property: a propriedade pesquisada e o
 * metodo sem argumentos do enum cujo resultado e comparado (vazio = a propria constante).
 */
public class EnumPropertySearch {

	private String name;
	private String value;

	public EnumPropertySearch(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public EnumPropertySearch(Element element) {
		this(element.attributeValue("name"), element.attributeValue("value", ""));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
