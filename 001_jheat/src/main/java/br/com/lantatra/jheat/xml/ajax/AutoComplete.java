package br.com.lantatra.jheat.xml.ajax;

import br.com.lantatra.jheat.exception.JHeatServiceException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;autocomplete size="" mask-detail="" style-class="" service-class=""
 * minimum-characters="" force-selection=""&gt; com um &lt;search-property/&gt; (o campo digitado)
 * e um ou mais &lt;name-property/&gt; (o texto das sugestoes; o primeiro e o mostrado no campo).
 * Sem service-class a busca e feita no banco; com ele, pelo metodo da classe de servico.
 */
public abstract class AutoComplete {

	private String size;
	private String maskDetail;
	private String styleClass;
	private Class serviceClass;
	private int minimumCharacters;
	private boolean forceSelection;
	private SearchProperty searchProperty;
	private List<NameProperty> nameProperties;

	public AutoComplete(Element element) {
		this.size = element.attributeValue("size", "20");
		this.maskDetail = element.attributeValue("mask-detail", "");
		this.styleClass = element.attributeValue("style-class", "autocomplete");
		this.minimumCharacters = Integer.parseInt(element.attributeValue("minimum-characters", "1"));
		this.forceSelection = Boolean.valueOf(element.attributeValue("force-selection", "true"));
		String serviceClassName = element.attributeValue("service-class");
		try {
			if (serviceClassName != null) {
				this.serviceClass = Class.forName(serviceClassName);
			}
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + serviceClassName, e);
		}
		this.searchProperty = new SearchProperty(element.element("search-property"));
		this.nameProperties = new ArrayList<NameProperty>();
		for (Object object : element.elements("name-property")) {
			this.nameProperties.add(new NameProperty((Element) object));
		}
	}

	public String getSize() {
		return size;
	}

	public String getMaskDetail() {
		return maskDetail;
	}

	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * Null when the suggestions come from the database.
	 */
	public Class getServiceClass() {
		return serviceClass;
	}

	public int getMinimumCharacters() {
		return minimumCharacters;
	}

	public boolean isForceSelection() {
		return forceSelection;
	}

	public SearchProperty getSearchProperty() {
		return searchProperty;
	}

	public List<NameProperty> getNameProperties() {
		return nameProperties;
	}
}
