/*
 * Builds the XML of an Ajax response from AjaxItem name/value pairs, an optional empty item
 * written first, and a trailing currentValue element. Items come from explicit pairs, from bean
 * properties read through BeanUtils, or from Object[] rows. The variants that take a fragment wrap
 * the first match of that fragment in the name with <strong> tags. Items are written in insertion
 * order, with no sorting. The add methods return this so calls can be chained before toString.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

public class JHeatAjaxXmlBuilder {
	
	protected static final String CURRENT_VALUE_OPEN = "<currentValue>";
	
	protected static final String CURRENT_VALUE_CLOSE = "</currentValue>";
	
	/**
	 * Encoding que a ser usado no XML.
	 */
	private String encoding;
	
	/**
	 * Lista dos itens que serão serializados para XML.
	 */
	private List<AjaxItem> items;
	
	/**
	 * Always written inside CDATA in the currentValue element; null is written as an empty
	 * section.
	 */
	private String currentValue;
	
	/**
	 * Construtor padrão.
	 */
	public JHeatAjaxXmlBuilder() {
		super();
		
		this.encoding = "UTF-8";
		this.items = new ArrayList<AjaxItem>();
	}
	
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Setando o enconding, o padrão é utf-8.
	 * 
	 * @param encoding o enconding para o XML.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public JHeatAjaxXmlBuilder addItem(String name, String value, boolean asCData) {
		this.items.add(new AjaxItem(name, value, asCData));
		
		return this;
	}
	
	public JHeatAjaxXmlBuilder addItems(Collection models, String aname, String avalue, boolean asCData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {		
		for (Object model : models) {
			// A null name property becomes "", while a null value property stays null.
			String name = StringUtils.defaultString(BeanUtils.getProperty(model, aname));
			String value = BeanUtils.getProperty(model, avalue);
			
			addItem(name, value, asCData);
		}
		
		return this;
	}
	
	/**
	 * Same as the previous overload, except that the fragment is highlighted in each name through
	 * transformedValue.
	 */
	public JHeatAjaxXmlBuilder addItems(Collection models, String aname, String avalue, String fragment, boolean asCData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {		
		for (Object model : models) {
			String name = StringUtils.defaultString(BeanUtils.getProperty(model, aname));
			String value = BeanUtils.getProperty(model, avalue);
			
			addItem(transformedValue(fragment, name), value, asCData);
		}
		
		return this;
	}
	
	public JHeatAjaxXmlBuilder addItems(Collection<Object[]> results, boolean asCData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		for (Object[] result : results) {
			// Each row needs at least two elements: row[0] must be non-null and becomes the name,
			// and row[1] becomes the value or null.
			String name  = result[0].toString();
			String value = result[1]  != null ? result[1].toString() : null;
			
			addItem(name, value, asCData);
		}
		
		return this;
	}
	
	/**
	 * Same row layout as the previous overload, with the fragment highlighted in each name.
	 */
	public JHeatAjaxXmlBuilder addItems(Collection<Object[]> results, String fragment, boolean asCData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		for (Object[] result : results) {
			String name = result[0].toString();
			String value = result[1]  != null ? result[1].toString() : null;
			
			addItem(transformedValue(fragment, name), value, asCData);
		}
		
		return this;
	}
	
	/**
	 * Returns the label unchanged when the fragment is empty or absent. Otherwise only the first
	 * case-sensitive match is wrapped. For example, label "Sao Paulo" and fragment "Pau" give "Sao
	 * <strong>Pau</strong>lo". Unless the item uses CDATA, AjaxItem escapes these tags as text.
	 */
	protected String transformedValue(String fragment, String label) {
		if (StringUtils.isEmpty(fragment)) {
			return label;
		}
		
		int labelIndex = label.indexOf(fragment);
		
		if (labelIndex < 0) {
			return label;
		}
		
		String start 	   = label.substring(0, labelIndex);
		String bolder 	   = label.substring(labelIndex, labelIndex + fragment.length());
		String finishLabel = label.substring(labelIndex + fragment.length());
		
		return start + "<strong>" + bolder + "</strong>" + finishLabel;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer().append("<?xml version=\"1.0\"");
		
		if (this.encoding != null) {
			buffer.append(" encoding=\"");
			buffer.append(this.encoding);
			buffer.append("\"");
		}
		
		buffer.append(" ?>");
		
		buffer.append("<ajax-response>");
			
		buffer.append("<response>");
		
		// Adicionando item em branco para ser utilizado quando não existir ou null
		if (this.getItemVazio() != null) {
			this.getItemVazio().addTo(buffer);
		}
		
		for (AjaxItem item : this.items) {
			item.addTo(buffer);
		}		
		
		// currentValue is wrapped in CDATA whatever asCData the items use, reusing AjaxItem's
		// markers.
		buffer.append(CURRENT_VALUE_OPEN);
		buffer.append(AjaxItem.CDATA_OPEN);
		buffer.append(currentValue != null ? currentValue : "");
		buffer.append(AjaxItem.CDATA_CLOSE);
		buffer.append(CURRENT_VALUE_CLOSE);
		
		buffer.append("</response>");
		
		buffer.append("</ajax-response>");
		
		return buffer.toString();
	}

	public AjaxItem getItemVazio() {
		return itemVazio;
	}

	/**
	 * Replaces any empty item set earlier.
	 */
	public void setItemVazio(String name, String value, boolean asCData) {
		this.itemVazio = new AjaxItem(name, value, asCData);
	}
	private AjaxItem itemVazio = null;
	
}
