package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.display.Displayable;

import org.dom4j.Element;

/**
 * Mapeia os elementos &lt;html&gt; do XML de configuração do JHeat.
 */
public class InnerHTML implements Displayable{

	/**
	 * Ordem do elemento no XML
	 */
	private final int order;
	
	/**
	 * Texto a ser exibido
	 */
	private final String content;
	
	/**
	 * Elements built this way all take order 0.
	 */
	public InnerHTML(Element element) {
		this(element, 0);
	}
	
	public InnerHTML(Element element, int order) {
		super();
		// Holds the element's text content, whitespace-trimmed.
		this.content = element.getTextTrim();
		this.order = order;
	}

	/**
	 * @return texto a ser renderizado 
	 */
	public String getContent() {
		return this.content;
	}
	
	/**
	 * @return Ordem do elemento na definição da ordem topológica dos elementos do XML
	 */
	public int getOrder() {
		return this.order;
	}	
	
	/**
	 * Every instance reports the same fixed name.
	 */
	public String getName() {
		return "innerHtml";
	}	
}
