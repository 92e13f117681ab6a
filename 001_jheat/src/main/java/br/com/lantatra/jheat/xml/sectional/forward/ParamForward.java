package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.sectional.action.ParamAction;

import org.dom4j.Element;

/**
 * Mapeia os elementos &lt;param-mapping&gt; e &lt;param-forward&gt;: o parametro (ou propriedade
 * de sessao) de origem, o parametro de destino e o escopo. No escopo "user" o valor literal do
 * atributo value e enviado.
 */
public class ParamForward extends ParamAction {

	private String targetName;
	private Scope scope;

	public ParamForward(Element element) {
		super(element);
		// Without target-name the target param has the source's name.
		this.targetName = element.attributeValue("target-name", getName());
		// Null when the attribute is absent or names no scope, so the value is resolved.
		this.scope = Scope.getScope(element.attributeValue("scope"));
	}

	public String getTargetName() {
		return targetName;
	}

	public Scope getScope() {
		return scope;
	}

	public String toString() {
		return getName();
	}
}
