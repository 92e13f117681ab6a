package br.com.lantatra.jheat.xml.ajax;

import br.com.lantatra.jheat.xml.restrictions.RestrictionFactory;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;search-property name="" display-name="" search-type=""/&gt; de um
 * autocomplete: a propriedade da entidade comparada com o texto digitado. search-type e o nome de
 * uma RestrictionFactory (likefull, equals...); sem ele, ou com "default", texto usa likefull e os
 * demais tipos equals, como no many-to-one.
 */
public class SearchProperty {

	private String name;
	private String displayName;
	private RestrictionFactory rFactory;

	public SearchProperty(Element element) {
		this.name = element.attributeValue("name");
		this.displayName = element.attributeValue("display-name", this.name);
		String searchType = element.attributeValue("search-type", "default").trim();
		if (!searchType.equals("default")) {
			this.rFactory = RestrictionFactory.valueOf(searchType.toUpperCase());
		}
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The restriction on property name for the typed value.
	 */
	public ParameterInterface getParameter(String name, Object value) {
		RestrictionFactory factory = this.rFactory;
		if (factory == null) {
			factory = String.class.isInstance(value) ? RestrictionFactory.LIKEFULL : RestrictionFactory.EQUALS;
		}
		return factory.getParameter(name, value);
	}
}
