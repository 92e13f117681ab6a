package br.com.lantatra.jheat.xml.biometry;

import org.dom4j.Element;

/**
 * Holds the optional pre- and post-condition methods of a bio-auth element. Either one stays null
 * when its child element is absent.
 */
public class AuthConditions {
	
	private BioConditionMethod preCondition;
	private BioConditionMethod postCondition;
	
	public AuthConditions(Element element, BioAuth bioAuth) {
		//pré-condição (condição que deve satisfazer a assinatura para permitir executar o passo) opcional. 
		//Se configurar lembrar de informar o método para verificação na classe indicada (class-condition)
		Element elementPreCondition = element.element("pre-condition");
		// Each condition is built with the owning BioAuth, so that BioAuth's finger-param and
		// parameterizable must already be set.
		if (elementPreCondition != null) {
			this.preCondition = new BioConditionMethod(elementPreCondition, bioAuth);
		}
		
		//pós-condição (condição que deve satisfazer a assinatura para permitir a execução do método externo) opcional. 
		//Se configurar lembrar de informar o método para verificação na classe indicada (class-condition)
		Element elementPostCondition = element.element("post-condition");
		if (elementPostCondition != null) {
			this.postCondition = new BioConditionMethod(elementPostCondition, bioAuth);
		}
	}
	
	public BioConditionMethod getPreCondition() {
		return preCondition;
	}
	public BioConditionMethod getPostCondition() {
		return postCondition;
	}
}
