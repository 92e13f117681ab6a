/*
 * One XML element whose tag is the node string and whose text is the name, always inside CDATA.
 * FlowAjaxItem writes a list of these before its value. NodeType lists the tag names;
 * FlowAjaxXmlBuilder uses its name constant.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

public class XmlItem {
	
	private String name;
	
	private String node;
	
	public static enum NodeType {
		search, name, list
	}
	
	public XmlItem() {
		super();
	}
	
	public XmlItem(String name, String node) {
		this.name = name;
		this.node = node;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}
	
	/**
	 * The content is never escaped, because it always sits inside CDATA; the markers come from
	 * FlowAjaxItem.
	 */
	private void wrapp(StringBuffer buffer, String conteudo) {
		buffer.append(FlowAjaxItem.CDATA_OPEN);
		
		buffer.append(conteudo);
		
		buffer.append(FlowAjaxItem.CDATA_CLOSE);
	}
	
	/**
	 * Convertendo o item para XMl.
	 * 
	 * @param buffer buffer onde o item será adicionado.
	 */
	public final void addTo(StringBuffer buffer) {
		// For example, node "name" and name "01 Alagoas" give <name><![CDATA[01 Alagoas]]></name>.
		buffer.append("<");
		buffer.append(getNode());
		buffer.append(">");
		
		wrapp(buffer, getName());
		
		buffer.append("</");
		buffer.append(getNode());
		buffer.append(">");
	}
}
