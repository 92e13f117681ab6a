package br.com.lantatra.jheat.security.waf;

import org.dom4j.Element;

/**
 * A rule of the firewall: content that matches its pattern is refused with its exception message.
 * Read from &lt;rule pattern="..." exception="..."/&gt;.
 */
public class Rule {

	private String pattern;

	private String exception;

	public Rule(Element element) {
		this.pattern = element.attributeValue("pattern");
		this.exception = element.attributeValue("exception");
	}

	public String getPattern() {
		return pattern;
	}

	public String getException() {
		return exception;
	}
}
