/*
 * Holds one name/value pair and writes it as an <item> element with <name> and <value> children
 * into a caller's StringBuffer. Both texts are escaped or wrapped in CDATA depending on the
 * asCData flag. JHeatAjaxXmlBuilder creates these items and calls addTo on each in turn to
 * assemble a response.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AjaxItem implements Serializable, Comparable<AjaxItem> {
	
	private static final long serialVersionUID = 1925943139027426565L;
	
	protected static final String ITEM_OPEN = "<item>";
	
	protected static final String ITEM_CLOSE = "</item>";
	
	protected static final String NAME_OPEN = "<name>";
	
	protected static final String NAME_CLOSE = "</name>";
	
	protected static final String VALUE_OPEN = "<value>";
	
	protected static final String VALUE_CLOSE = "</value>";
	
	protected static final String CDATA_OPEN = "<![CDATA[";
	
	protected static final String CDATA_CLOSE = "]]>";
	
	/**
	 * Label do item.
	 */
	private String name;
	
	/**
	 * Valor do item.
	 */
	private String value;
	
	/**
	 * Habilita o envio do texto como sendo data.
	 */
	private boolean asCData;
	
	/**
	 * Construtor padrão.
	 */
	public AjaxItem() {
		super();
	}
	
	public AjaxItem(String name, String value, boolean asCData) {
		this.name = name;
		this.value = value;
		this.asCData = asCData;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isAsCData() {
		return asCData;
	}

	public void setAsCData(boolean asCData) {
		this.asCData = asCData;
	}
	
	/**
	 * With asCData set, the text goes unchanged inside a CDATA section. Otherwise &, < and > are
	 * escaped, with & replaced first so the entities added by the later replaces are not escaped
	 * again. For example, "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private void wrapp(StringBuffer buffer, String conteudo) {
		if (isAsCData()) {
			buffer.append(CDATA_OPEN);
		}
		
		buffer.append(isAsCData() || conteudo == null ? conteudo
				: conteudo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		
		if (isAsCData()) {
			buffer.append(CDATA_CLOSE);
		}
	}
	
	/**
	 * Convertendo o item para XMl.
	 * 
	 * @param buffer buffer onde o item será adicionado.
	 */
	public final void addTo(StringBuffer buffer) {
		// The element order is fixed: name, then value. For example, name "SP", value "1" and no
		// CDATA give <item><name>SP</name><value>1</value></item>.
		buffer.append(ITEM_OPEN);
		
		buffer.append(NAME_OPEN);
		wrapp(buffer, getName());
		buffer.append(NAME_CLOSE);
		
		buffer.append(VALUE_OPEN);
		wrapp(buffer, getValue());
		buffer.append(VALUE_CLOSE);
		
		buffer.append(ITEM_CLOSE);
	}
	
	/**
	 * Two items are equal when their values are equal; name and asCData are not compared. This
	 * item's value must be non-null.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AjaxItem)) return false;
		
		AjaxItem item = (AjaxItem) obj;
		
		return getValue().equals(item.getValue());
	}
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("name", this.name)
			.append("value", this.value)
			.append("asData", this.asCData)
			.toString();
	}

	/**
	 * Orders items by name, ignoring case, so both names must be non-null.
	 */
	public int compareTo(AjaxItem item) {
		return this.getName().compareToIgnoreCase(item.getName());
	}
}
