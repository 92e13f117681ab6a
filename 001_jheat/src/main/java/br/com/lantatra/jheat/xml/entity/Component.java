/*
 * Maps a deprecated <component> element into a nested class mapping: initialize walks the
 * element's direct children and turns each recognized tag into its mapping object, numbered in
 * document order.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.display.Displayable;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Mapeia os elementos &lt;component&gt; do XML de configuração do JHeat.
 */
@Deprecated
public class Component extends AbstractClassMapping implements Displayable{

	/**
	 * Ordem do elemento no XML
	 */
	private final int order;
	

	public Component(Element element,int order) {
		super(element, null);
		this.order = order;
	}
	
	protected void initialize(Element element){
		@SuppressWarnings("unchecked")
		Iterator<Element> iter = element.elementIterator();
		// This local counter shadows the order field, so positions restart at 0 in each component
		// and advance only on recognized tags; for children property, foo, html, the property gets
		// 0 and the html gets 1.
		int order = 0;
		while (iter.hasNext()) {
			Element child = iter.next();
			
			if (child.getName().equals("property")) {
				getProperties().add(new MappingProperty(child, null, order++));
			}
			else if (child.getName().equals("component")) {
				// Nested components recurse through this same constructor.
				getComponents().add(new Component(child, order++));
			}
			else if (child.getName().equals("select-property")) {
				putSelectProperty(new SelectProperty(child, order++, null));
			}
			else if (child.getName().equals("enum-property")) {
				putEnumProperty(new EnumProperty(child, order++));
			}
			else if (child.getName().equals("html")) {
				getInnerHtmls().add(new InnerHTML(child, order++));
			}
			else if (child.getName().equals("many-to-one")) {
				putManyToOne(new ManyToOne(child, order++, null));
			}
		}
	}


	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.xml.display.Displayable#getOrder()
	 */
	public int getOrder() {
		return this.order;
	}
}
