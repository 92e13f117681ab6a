package br.com.lantatra.jheat.xml.authenticator;

import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;authenticator-method name="" display-name=""&gt;: o metodo de login da
 * classe do authenticator. Seus &lt;param/&gt; sao os campos do formulario de login (password="true"
 * num param o mostra como senha); um &lt;bio-auth&gt; opcional pede a biometria. O metodo devolve
 * os nomes das roles do usuario (String[]), ou null quando o acesso e negado.
 */
public class AuthenticatorMethod extends AbstractMethod implements Parameterizable {

	private JHeatConfiguration configuration;
	private List<String> passwords;
	private BioAuth bioAuth;

	/**
	 * The authenticator must already be in the configuration: the bio-auth conditions look up its
	 * session properties.
	 */
	public AuthenticatorMethod(Element element, JHeatConfiguration configuration) {
		super(element);
		this.configuration = configuration;
		this.passwords = new ArrayList<String>();
		for (Object object : element.elements("param")) {
			Element param = (Element) object;
			if (Boolean.valueOf(param.attributeValue("password"))) {
				this.passwords.add(param.attributeValue("name"));
			}
		}
		Element bioElement = element.element("bio-auth");
		if (bioElement != null) {
			this.bioAuth = new BioAuth(bioElement, this);
		}
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.STRING_ARRAY;
	}

	public boolean isPassword(AbstractType param) {
		return this.passwords.contains(param.getName());
	}

	public BioAuth getBioAuth() {
		return bioAuth;
	}

	public JHeatConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The login runs before there is a session, so it takes no session params.
	 */
	public List<SessionParam> getSessionParams() {
		return new ArrayList<SessionParam>();
	}

	public AutocompleteSettings getAutocompleteSettings() {
		return null;
	}

	public Sectional getSectional() {
		return null;
	}
}
