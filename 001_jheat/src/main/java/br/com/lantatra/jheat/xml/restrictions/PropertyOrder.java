package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.molecular.parameter.ParameterInterface;

import org.dom4j.Element;

/**
 * Propriedade pela qual o resultado de uma pesquisa será ordenado, com o modo de ordenação (ASC ou DESC).
 * Pode ser lida a partir de um elemento do arquivo XML.
 */
public class PropertyOrder {
	
	private OrderType orderMode;
	private String propertyName;
	
	public PropertyOrder(String name, String orderType) {
		this.orderMode = OrderType.valueOf(orderType.trim().toUpperCase());
		this.propertyName = name;
	}
	
	public PropertyOrder(Element field){
		this(field.attributeValue("name"), field.attributeValue("mode",OrderType.ASC.name()));
	}
	
	public OrderType getOrderMode() {
		return orderMode;
	}
	public String getPropertyName() {
		return propertyName;
	}
	
	public final ParameterInterface parse() throws Exception {
		return this.orderMode.getOrder(this.getPropertyName());
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof PropertyOrder)) {
			return false; 
		}
		PropertyOrder property = (PropertyOrder) obj;
		return property.getPropertyName().equals(this.getPropertyName());
	}

	public int hashCode() {
		return this.getPropertyName().hashCode();
	} 
}
