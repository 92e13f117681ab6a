/*
 * Describes one custom tag read from a tag file. The constructor takes the file's root element,
 * finds its jheat-tag child and sorts that child's attribute, message, html and include-tag
 * children into four lists. A single shared counter numbers the items in document order.
 * getDisplayables merges the four lists into one sorted list. The Parameterizable methods other
 * than getName all return null.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class JHeatTag implements Parameterizable {

	private static final String ATTRIBUTE = "attribute";

	private static final String MESSAGE = "message";

	public static final String HTML = "html";

	public static final String INCLUDE_TAG = "include-tag";

	private String name;

	private String description;

	private List<JHeatTagAttribute> tagAttributes;

	private List<TagMessage> tagMessages;

	private List<InnerHTML> innerHtmls;

	private List<IncludeTag> tags;

	public JHeatTag(Element element) {
		this.tagAttributes = new ArrayList<JHeatTagAttribute>();
		this.tagMessages = new ArrayList<TagMessage>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.tags = new ArrayList<IncludeTag>();
		// The tag definition is the jheat-tag child of the given root, not the root itself.
		Element jheatTagElement = element.element("jheat-tag");
		initialize(jheatTagElement);
	}

	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		this.name = element.attributeValue("name");

		Iterator<Element> iter = element.elementIterator();
		// One counter is shared by all four kinds, so item numbers follow document position.
		// Description and unrecognized children take no number: attribute, description, html get 0
		// and 1.
		int order = 0;
		// itera sobre os elementos filho desta tag
		while (iter.hasNext()) {
			Element child = iter.next();
			if (child.getName().equals(ATTRIBUTE)) {
				this.tagAttributes.add(new JHeatTagAttribute(child, order++));
			}
			else if (child.getName().equals(MESSAGE)) {
				this.tagMessages.add(new TagMessage(child, order++));
			}
			else if (child.getName().equals(HTML)) {
				this.innerHtmls.add(new InnerHTML(child, order++));
			}
			else if (child.getName().equals(INCLUDE_TAG)) {
				this.tags.add(new IncludeTag(child, order++));
			}
			else if (child.getName().equals("description")) {
				// If several description children exist, the last one wins.
				this.description = child.getText();
			}

		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<JHeatTagAttribute> getTagAttributes() {
		return this.tagAttributes;
	}

	public List<InnerHTML> getInnerHtmls() {
		return this.innerHtmls;
	}

	public List<TagMessage> getTagMessages() {
		return this.tagMessages;
	}

	public List<IncludeTag> getTags() {
		return this.tags;
	}

	/**
	 * Builds a new list on each call, so sorting it leaves the four source lists in their order.
	 */
	public List<Displayable> getDisplayables() {
		List<Displayable> displayables = new ArrayList<Displayable>();
		displayables.addAll(getTagAttributes());
		displayables.addAll(getTagMessages());
		displayables.addAll(getInnerHtmls());
		displayables.addAll(getTags());
		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}

	@Override
	public AutocompleteSettings getAutocompleteSettings() {
		// These Parameterizable methods return null, not empty values, so callers that treat a tag
		// as parameterizable must handle null.
		return null;
	}

	@Override
	public JHeatConfiguration getConfiguration() {
		return null;
	}

	@Override
	public AbstractType getParam(String paramName) {
		return null;
	}

	@Override
	public List<AbstractType> getParams() {
		return null;
	}

	@Override
	public Sectional getSectional() {
		return null;
	}

	@Override
	public SessionParam getSessionParam(String paramName) {
		return null;
	}

	@Override
	public List<SessionParam> getSessionParams() {
		return null;
	}
}
