/*
 * One entry of a flow Ajax response. It is like AjaxItem, but the name part is a list of XmlItem
 * nodes, each writing its own element, followed by a single <value>. FlowAjaxXmlBuilder creates
 * these entries, sorts them with compareTo and calls addTo on each. The markup constants are
 * public because XmlItem reuses the CDATA markers.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

import java.io.Serializable;
import java.util.List;

public class FlowAjaxItem implements Serializable, Comparable<FlowAjaxItem> {
	
	private static final long serialVersionUID = 1925943139027426565L;
	
	public static final String ITEM_OPEN = "<item>";
	
	public static final String ITEM_CLOSE = "</item>";
	
	public static final String NAME_OPEN = "<name>";
	
	public static final String NAME_CLOSE = "</name>";
	
	public static final String VALUE_OPEN = "<value>";
	
	public static final String VALUE_CLOSE = "</value>";
	
	public static final String CDATA_OPEN = "<![CDATA[";
	
	public static final String CDATA_CLOSE = "]]>";
	
	/**
	 * Lista de nomes do item, ex do estado: 01 - Alagoas
	 */
	private List<XmlItem> items;
	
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
	public FlowAjaxItem() {
		super();
	}
	
	public FlowAjaxItem(List<XmlItem> items, String value, boolean asCData) {
		this.items = items;
		this.value = value;
		this.asCData = asCData;
	}

	public List<XmlItem> getItems() {
		return items;
	}

	public void setItems(List<XmlItem> names) {
		this.items = names;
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
	 * Same rule as the value text in AjaxItem: raw inside CDATA when asCData is set, otherwise &,
	 * < and > are escaped, with & first.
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
		// Each XmlItem writes its own element before the value, so the list must be set and
		// non-null. An empty list yields only <item><value>…</value></item>.
		buffer.append(ITEM_OPEN);
		
		for (XmlItem xmlItem : getItems()) {
			xmlItem.addTo(buffer);
		}
		
		buffer.append(VALUE_OPEN);
		wrapp(buffer, getValue());
		buffer.append(VALUE_CLOSE);
		
		buffer.append(ITEM_CLOSE);
	}
	
	/**
	 * Equality looks only at the value, and this value must be non-null.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FlowAjaxItem)) return false;
		
		FlowAjaxItem item = (FlowAjaxItem) obj;
		
		return getValue().equals(item.getValue());
	}

	/**
	 * Orders entries by value text, ignoring case. The comparison is textual, so an id "10" sorts
	 * before "9".
	 */
	public int compareTo(FlowAjaxItem item) {
		return this.getValue().compareToIgnoreCase(item.getValue());
	}
}
