package br.com.lantatra.jheat.xml.authenticator;

import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;authenticator class="" include-rtt="" tries-rtt=""&gt; de &lt;roles&gt;:
 * a classe de login, o teste de Turing (jcaptcha) mostrado apos tries-rtt tentativas falhas e as
 * propriedades de sessao (&lt;session-property/&gt;) lidas da classe apos o login. O metodo de
 * login (&lt;authenticator-method&gt;) e lido pela configuracao.
 */
public class Authenticator {

	private Class klass;
	private boolean includeRtt;
	private int triesRtt;
	private AuthenticatorMethod method;
	private Map<String, SessionProperty> sessionProperties;

	public Authenticator(Element element, JHeatConfiguration configuration) {
		String className = element.attributeValue("class");
		try {
			this.klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
		this.includeRtt = Boolean.valueOf(element.attributeValue("include-rtt"));
		this.triesRtt = Integer.parseInt(element.attributeValue("tries-rtt", "3"));
		this.sessionProperties = new HashMap<String, SessionProperty>();
		for (Object object : element.elements("session-property")) {
			SessionProperty property = new SessionProperty((Element) object);
			this.sessionProperties.put(property.getName(), property);
		}
	}

	public Class getKlass() {
		return klass;
	}

	public boolean includeRtt() {
		return includeRtt;
	}

	public int getTriesRtt() {
		return triesRtt;
	}

	public AuthenticatorMethod getMethod() {
		return method;
	}

	public void setMethod(AuthenticatorMethod method) {
		this.method = method;
	}

	public Map<String, SessionProperty> getSessionProperties() {
		return sessionProperties;
	}

	/**
	 * Null when the authenticator has no property of that name.
	 */
	public SessionProperty getSessionProperty(String name) {
		return sessionProperties.get(name);
	}
}
