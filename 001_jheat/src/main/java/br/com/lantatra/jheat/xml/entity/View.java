package br.com.lantatra.jheat.xml.entity;

import org.dom4j.Element;

public class View {

	/**
	 * Refere-se ao nome da view onde o conteúdo html será renderizado no sistema.
	 */
	private String name;
	
	/**
	 * Conteúdo html da view.
	 */
	private String innerHTML;
	
	public View(Element elementView){
		this.name = elementView.attributeValue("name");
		// Text of the html child element, or null when there is none.
		this.innerHTML = elementView.elementText("html");
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getInnerHTML(){
		return this.innerHTML;
	}
}
