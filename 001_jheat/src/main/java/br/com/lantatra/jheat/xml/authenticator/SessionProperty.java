package br.com.lantatra.jheat.xml.authenticator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;session-property name="" display-name="" unique-context=""/&gt;. No
 * authenticator, apos o login o valor de get&lt;Name&gt;() da classe de login e guardado na sessao
 * com este nome; dentro de um many-to-one, o valor da sessao preenche a propriedade.
 */
public class SessionProperty {

	private String name;
	private String displayName;
	private boolean uniqueContext;

	public SessionProperty(Element element) {
		this.name = element.attributeValue("name");
		this.displayName = element.attributeValue("display-name", this.name);
		// With unique-context="true" a value may be logged in only once per application.
		this.uniqueContext = Boolean.valueOf(element.attributeValue("unique-context"));
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isUniqueContext() {
		return uniqueContext;
	}

	public Object get(HttpServletRequest request) {
		return request.getSession().getAttribute(this.name);
	}
}
