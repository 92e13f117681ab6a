/*
 * Keeps a message's text and type from an XML element, and turns its {param} placeholders into JSP
 * EL expressions such as ${param}.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.display.Displayable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class TagMessage implements Displayable {

	private int order;
	private String textMessage;
	private String type;
	
	public TagMessage(Element element, int order){
		this.order = order;
		this.initialize(element);
	}

	protected void initialize(Element element) {
		this.textMessage = element.attributeValue("text");
		this.type = element.attributeValue("message-type");
	}

	public String getName() {
		return "";
	}

	public int getOrder(){
		return order;
	}	
	
	public String getType(){
		return type;
	}
	
	public List<String> getParams() {
		// "Hello {user}" yields ["user"]. Text with no braces makes substringsBetween return null,
		// which gives an empty list.
		String[] params = StringUtils.substringsBetween(this.textMessage, "{", "}");
		List<String> listParams = new ArrayList<String>();
		if (params == null) {
			return listParams;
		}
		for(int i=0;i < params.length;i++){
			listParams.add(params[i]);
		}
		return listParams;
	}


	public String getBuildedMessage(){
		String builded = textMessage;
		for(String param:getParams()){
			// Each placeholder gets a dollar sign in front, so "Hello {user}" becomes "Hello
			// ${user}".
			builded = builded.replace("{"+param+"}", "${"+param+"}");
		}
		return builded;
	}

}
