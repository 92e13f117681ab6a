/*
 * Collects FlowAjaxItem entries from entities or from query-result rows and serializes them as an
 * ajax-response XML document. The add methods append to one list and return this for chaining.
 * toString sorts that list in place and then writes every entry, so entries may be added in any
 * order before it is called.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

public class FlowAjaxXmlBuilder {
	
	private String encoding = "UTF-8";
	
	private List<FlowAjaxItem> items;
	
	public FlowAjaxXmlBuilder() {
		this.items = new ArrayList<FlowAjaxItem>();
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
	
	public FlowAjaxXmlBuilder addItem(List<XmlItem> names, String value, boolean asCData) {
		this.items.add(new FlowAjaxItem(names, value, asCData));
		
		return this;
	}
	
	public FlowAjaxXmlBuilder addItems(AutoComplete autoComplete, ClassMapping classMapping, Collection entities, boolean asCData) throws Exception {
		for (Object entity : entities) {
			List<XmlItem> names = new ArrayList<XmlItem>();
			// Each non-null property value is appended with a leading space, and trim later drops
			// the first one. For example, "01", null and "Alagoas" give "01 Alagoas".
			String label = "";
			
			for (NameProperty p : autoComplete.getNameProperties()) {
				String value = BeanUtils.getProperty(entity, p.getName());
				label += value == null ? "" : " " + value;
			}
			
			// Each entity gets exactly one name node holding the joined label.
			names.add(new XmlItem(label.trim(), XmlItem.NodeType.name.name()));
			// The entry value is the entity's id property, taken from the class mapping.
			addItem(names, BeanUtils.getProperty(entity, classMapping.getIdName()), asCData);
		}
		
		return this;
	}
	
	public FlowAjaxXmlBuilder addItems(Collection<Object[]> results, boolean asCData) throws Exception {
		for (Object[] result : results) {
			List<XmlItem> names = new ArrayList<XmlItem>();
			
			// i counts the elements added. The loop stops once i exceeds length - 2, so in a row
			// of 3 elements, elements 0 and 1 become name nodes and element 2 is the value. In a
			// row of 1 or 2 elements, only element 0 becomes a name.
			int i = 1;
			for (Object o : result) {
				String label = o.toString();
				names.add(new XmlItem(label, XmlItem.NodeType.name.name()));
				
				//Não vai até o último elemento, senão ele é usado como value
				if ((i++) > result.length - 2) {
					break;
				}
			}
			
			addItem(names, result[result.length - 1].toString(), asCData);
		}
		
		return this;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer().append("<?xml version=\"1.0\"");
		
		// A null encoding omits the encoding attribute from the declaration.
		if (this.encoding != null) {
			buffer.append(" encoding=\"");
			buffer.append(this.encoding);
			buffer.append("\"");
		}
		
		buffer.append(" ?>");
		
		buffer.append("<ajax-response>");
		
		buffer.append("<response>");
		
		// Sorting reorders the builder's own list by value, ignoring case, so the order stays
		// changed after this call.
		Collections.sort(this.items);
		for (FlowAjaxItem item : this.items) {
			item.addTo(buffer);
		}
		
		buffer.append("</response>");
		
		buffer.append("</ajax-response>");
		
		return buffer.toString();
	}
}
