package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.display.Displayable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;include-tag name=""&gt;: inclui uma jheat-tag declarada na configuracao,
 * com os argumentos dos filhos &lt;argument name="" value="" param-request=""/&gt;.
 */
public class IncludeTag implements Displayable {

	private String name;
	private int order;
	private List<Argument> args;

	public IncludeTag(String name) {
		this.name = name;
		this.args = new ArrayList<Argument>();
	}

	public IncludeTag(Element element, int order) {
		this(element.attributeValue("name"));
		this.order = order;
		for (Object object : element.elements("argument")) {
			this.args.add(new Argument((Element) object));
		}
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public List<Argument> getArgs() {
		return args;
	}
}
