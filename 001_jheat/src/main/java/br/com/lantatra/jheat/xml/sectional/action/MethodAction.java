/*
 * Action variant whose URL is always empty and whose validateMapping accepts any configuration;
 * its discriminator is never read from XML and is only set through the setter.
 */
package br.com.lantatra.jheat.xml.sectional.action;

import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import org.dom4j.Element;

public class MethodAction extends Actionable{
	private String discrimininator;
	public MethodAction(Element element) {
		super(element);
	}

	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public void validateMapping(JHeatConfiguration configuration) {
		
	}

	public String getDiscrimininator() {
		return discrimininator;
	}

	public void setDiscrimininator(String discrimininator) {
		this.discrimininator = discrimininator;
	}
	
	
}
