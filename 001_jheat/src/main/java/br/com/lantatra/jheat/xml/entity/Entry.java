package br.com.lantatra.jheat.xml.entity;

import org.dom4j.Element;

/**
 * Mapeia os elementos &lt;entry&gt; e &lt;remove-entry&gt;: o nome de uma constante (static ou
 * enum) e o texto exibido para ela. O valor da constante e preenchido em tempo de execucao.
 */
public class Entry {

	private String keyValue;
	private String displayName;
	private Object value;
	private String strValue;

	public Entry(Element element) {
		this.keyValue = element.attributeValue("key-value");
		// Without display-name the constant's name is shown.
		this.displayName = element.attributeValue("display-name", this.keyValue);
	}

	public String getKeyValue() {
		return keyValue;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}
}
