package br.com.lantatra.jheat.xml.ajax;

import br.com.lantatra.jheat.exception.JHeatServiceException;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;depends-property name="" search-property="" type=""/&gt; de um many-to-one
 * ou dropdown: o campo do formulario do qual a lista depende, a propriedade das opcoes comparada
 * (equals) com o objeto escolhido nele e a classe desse objeto.
 */
public class DependsProperty {

	private String name;
	private String searchProperty;
	private Class type;

	public DependsProperty(Element element) {
		this.name = element.attributeValue("name");
		this.searchProperty = element.attributeValue("search-property");
		String className = element.attributeValue("type");
		try {
			this.type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
	}

	public String getName() {
		return name;
	}

	public String getSearchProperty() {
		return searchProperty;
	}

	public Class getType() {
		return type;
	}
}
