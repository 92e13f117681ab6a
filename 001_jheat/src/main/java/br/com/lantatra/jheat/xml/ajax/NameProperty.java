package br.com.lantatra.jheat.xml.ajax;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;name-property name=""/&gt; de um autocomplete: uma propriedade da entidade
 * mostrada no texto de cada sugestao.
 */
public class NameProperty {

	private String name;

	public NameProperty(Element element) {
		this.name = element.attributeValue("name");
	}

	public String getName() {
		return name;
	}
}
