/*
 * Builds one tag attribute from a dom4j element: its name, a type that must name a loadable class,
 * a display name, and the display children and access restrictions nested under it. The
 * constructor creates every list before calling initialize, because initialize adds to them.
 * initialize reads the attributes, checks the class, and walks the children with one shared order
 * counter. It then collects access restrictions. getDisplayables merges the four display lists and
 * sorts them, so the counter values from parsing decide the display sequence.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class JHeatTagAttribute implements Displayable, Accessable {
	
	private static final String COLLECTION_DISPLAY = "collection-display";
	private static final String DISPLAY_PROPERTY = "display-property";
	public static final String ACCESS_RESTRICTION = "access-restriction";
	private static final String INCLUDE_TAG = "include-tag";
	
	private String name;
	private String displayName;
	private String type;
	private List<InnerHTML> innerHtmls;
	private List<DisplayProperty> properties;
	private List<CollectionDisplay> collectionDisplay;
	private List<AccessRestriction> accessRestrictions;
	private List<IncludeTag> tags;
	/**
	 * Position given by the constructor's caller; it is separate from the per-child counter used
	 * inside initialize.
	 */
	private int order;

	public JHeatTagAttribute(Element element, int order) {
		this.order = order;
		this.properties = new ArrayList<DisplayProperty>();
		this.collectionDisplay = new ArrayList<CollectionDisplay>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		this.tags = new ArrayList<IncludeTag>();
		// Must run last, because it fills the lists created just above.
		initialize(element);
	}

	private void initialize(Element element) {
		this.name = element.attributeValue("name");
		this.type = element.attributeValue("type");
		displayName = element.attributeValue("display-name");
		// A missing display-name becomes the empty string, so getDisplayName does not return null
		// after construction.
		if(displayName == null){
			displayName = "";
		}
		try {
			// The loaded class is discarded and type stays a String. On failure, the message names
			// the parent element's name attribute.
			Class.forName(this.type);
		} catch (ClassNotFoundException e) {
			String elementName = element.getParent().attributeValue("name");
			throw new JHeatServiceException("Not found class "+this.type+" in "+elementName, e);
		}
		Iterator iter = element.elementIterator();
		// One counter is shared by all four child kinds. For display-property, html,
		// display-property the orders are 0, 1, 2, so sorting keeps document order across kinds.
		// Children with other names, including access-restriction, take no number.
		int order = 0;
		while(iter.hasNext()) {
			Element child = (Element) iter.next();
			if (child.getName().equals(DISPLAY_PROPERTY)) {
				properties.add(new DisplayProperty(child, order++));
			} else if (child.getName().equals(COLLECTION_DISPLAY)) {
				// Collection displays get the path "sessionScope." plus this attribute's name; a
				// name items gives sessionScope.items.
				collectionDisplay.add(new CollectionDisplay(child, "sessionScope." + getName(), order++));
			} else if (child.getName().equals(INCLUDE_TAG)) {
				tags.add(new IncludeTag(child,order++));
			}else if (child.getName().equals("html")) {
				innerHtmls.add(new InnerHTML(child,order++));
			}
		}
		try {
			// Any exception here is wrapped in a new JHeatException, including the JHeatException
			// thrown inside for INSERT or duplicate restrictions.
			this.processAccessRestriction(element);
		} catch (Exception e) {
			throw new JHeatException(e);
		}
	}
	
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException {
		List<Element> elementsAccess = element.elements();
		for (Element elementAccess : elementsAccess) {
			if (elementAccess.getName().equals(ACCESS_RESTRICTION)) {
				AccessRestriction restriction = new AccessRestriction(elementAccess);

				if (restriction.getType().equals(AccessType.INSERT))
					throw new JHeatException("You can not define restriction INSERT for the property "
							+ this.getName());

				// Checked against the restrictions accepted so far, so the first restriction of a
				// type is kept and a second one of that type aborts construction.
				if (getAccessRestriction(restriction.getType()) != null)
					throw new JHeatException("There is restriction " + restriction.getType() + " for the property "
							+ this.getName());

				accessRestrictions.add(restriction);
			}
		}
	}
	
	/**
	 * Linear search over the current list, including one replaced by setAccessRestrictions;
	 * returns null when no restriction has that type.
	 */
	public AccessRestriction getAccessRestriction(AccessType type) {
		for (AccessRestriction acccessRest : getAccessRestrictions()) {
			if (acccessRest.getType().equals(type)) {
				return acccessRest;
			}
		}
		return null;
	}
	
	public List<InnerHTML> getInnerHtmls() {
		return this.innerHtmls;
	}

	public List<DisplayProperty> getProperties() {
		return this.properties;
	}

	public List<CollectionDisplay> getCollectionDisplay() {
		return this.collectionDisplay;
	}
	/**
	 * Replaces the list wholesale, without the INSERT and duplicate checks applied during parsing.
	 */
	public void setAccessRestrictions(List<AccessRestriction> accessRestrictions) {
		this.accessRestrictions = accessRestrictions;
	}
	
	public List<IncludeTag> getTags() {
		return tags;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setName(String name){
		this.name = name;
	}

	@Override
	public int getOrder() {
		return this.order;
	}
	
	public String getType() {
		return this.type;
	}

	public List<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}
	
	/**
	 * A fresh list on each call, sorted with Displayable.DisplayableComparator; Collections.sort
	 * is stable, so equal keys keep insertion order.
	 */
	public List<Displayable> getDisplayables() {
		List<Displayable> displayables = new ArrayList<Displayable>();
		displayables.addAll(this.getProperties());
		displayables.addAll(this.getCollectionDisplay());
		displayables.addAll(this.getInnerHtmls());
		displayables.addAll(this.getTags());
		Collections.sort(displayables,new Displayable.DisplayableComparator());
		return displayables;
	}

	/**
	 * Only display properties and collection displays are included; html and include-tag children
	 * are left out.
	 */
	public List<Accessable> getAccessables() {
		List<Accessable> accessables = new ArrayList<Accessable>();
		accessables.addAll(this.getProperties());
		accessables.addAll(getCollectionDisplay());
		return accessables;
	}

	public String getDisplayName() {
		return this.displayName;
	}

}
