/*
 * Builds the in-memory description of a session-param XML element (dom4j) for display and access
 * checks. The main constructor reads the attributes first, then calls initialize to collect the
 * display children, then calls processAccessRestriction to collect the access restrictions.
 * initialize numbers display-property, collection-display, html and include-tag children with one
 * running counter. getDisplayables merges those four lists into a new list sorted by
 * DisplayableComparator. A second constructor builds an empty instance from plain strings.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SessionParam implements Displayable, Accessable{
	private static final String HTML = "html";
	public static final String COLLECTION_DISPLAY = "collection-display";
	private static final String DISPLAY_PROPERTY = "display-property";
	public static final String ACCESS_RESTRICTION = "access-restriction";
	private static final String INCLUDE_TAG = "include-tag";
	private String  name, type, displayName,
					styleClass;
	private AbstractJHeatAction.Operation operation;
	
	private String parent;
	private String property;
	private Class propertyType;
	
	private List<InnerHTML> innerHtmls;
	private List<DisplayProperty> properties;
	private List<CollectionDisplay> collectionDisplay;
	/**
	 * Final, so each constructor assigns it exactly once; the position-based numbers of the
	 * children live on the children themselves, not here.
	 */
	private final int order;
	private List<AccessRestriction> accessRestrictions;
	private List<IncludeTag> includeTags;
	
	public SessionParam(Element element, String parent){
		// Delegates with order 0.
		this(element, parent, 0);	
	}
	
	@SuppressWarnings("unchecked")
	public SessionParam(Element element, String parent, int order) {
		// The name attribute must be present, because its value is read without a null check.
		this.name = element.attribute("name").getValue();
		this.displayName = element.attributeValue("display-name", "");
		this.styleClass = element.attributeValue("style-class", "");
		// A missing operation attribute becomes "lock", and upper-casing maps it to LOCK. A value
		// with no matching constant makes Enum.valueOf throw IllegalArgumentException.
		this.operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation", "lock").toUpperCase());
		this.parent = parent;
		
		this.property = element.attributeValue("property");
		
		// property-type is required only when property is non-empty. The value must be a fully
		// qualified class name for Class.forName; a missing class is rethrown wrapped in
		// JHeatException.
		if(!StringUtils.isEmpty(this.property)) {
			String tipoPropriedade = element.attributeValue("property-type");
			if(StringUtils.isEmpty(tipoPropriedade)){
				throw new JHeatException("The element 'property-type' must be informed to the element 'session-param' "+name);
			}
			try {
				this.propertyType = Class.forName(tipoPropriedade);
			} catch (ClassNotFoundException e) {
				throw new JHeatException(e);
			}
		}
		
		
		// An absent type becomes "" rather than null, so hasType reports false instead of failing.
		if (element.attribute("type") != null)
			this.type = element.attribute("type").getValue();
		else
			this.type = "";
	
		// Must run before processAccessRestriction.
		initialize(element);
		this.order = order;
		// The catch also wraps the unchecked JHeatException raised for an INSERT or duplicate
		// restriction, so those errors arrive wrapped a second time.
		try{
			processAccessRestriction(element);
		}catch (Exception e) {
			throw new JHeatException(e);
		}
	}
	
	/**
	 * Builds an instance with no element. All five lists are created empty, while parent,
	 * property, propertyType and styleClass stay null. A null operation becomes NONE; any other
	 * value goes through valueOf after upper-casing.
	 */
	public SessionParam(String name, String displayName, String operation) {
		this.name = name;
		this.displayName = displayName;
		this.type = "";
		this.order = 0;
		this.properties = new ArrayList<DisplayProperty>();
		this.collectionDisplay = new ArrayList<CollectionDisplay>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.includeTags = new ArrayList<IncludeTag>();
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		if (operation != null)
			this.operation = AbstractJHeatAction.Operation.valueOf(operation.toUpperCase());
		else
			this.operation = AbstractJHeatAction.Operation.NONE;
		
	}

	
	public AbstractJHeatAction.Operation getOperation() {
		return operation;
	}

	public String getParent() {
		return parent;
	}
	
	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		this.properties = new ArrayList<DisplayProperty>();
		this.collectionDisplay = new ArrayList<CollectionDisplay>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.includeTags = new ArrayList<IncludeTag>();

		Iterator iter = element.elementIterator();
		int order =0;
		while (iter.hasNext()) {
			Element child = (Element)iter.next();

			if (child.getName().equals(DISPLAY_PROPERTY))
				this.properties.add(new DisplayProperty(child, order++));
			
			else if (child.getName().equals(COLLECTION_DISPLAY))
				this.collectionDisplay.add(new CollectionDisplay(child, this.getParent() + this.getName(),order++));
			
			else if(child.getName().equals(HTML))
				this.innerHtmls.add(new InnerHTML(child, order++));
			else if(child.getName().equals(INCLUDE_TAG)){
				this.includeTags.add(new IncludeTag(child,order++));
			}
		}
	}
	
	
	
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException {
		// Created here, not in initialize, because getAccessRestriction below iterates this list
		// while it is being filled.
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		
		List<Element> elementsAccess = element.elements();
		for (Element elementAccess : elementsAccess) {
			if(elementAccess.getName().equals(ACCESS_RESTRICTION)){
				AccessRestriction restriction = new AccessRestriction(elementAccess);
				// INSERT is rejected outright. A second restriction of an already-seen type is
				// also rejected, so the list holds at most one restriction per type.
				if(restriction.getType().equals(AccessType.INSERT))
					throw new JHeatException("You can not define restriction INSERT for the property "+ this.getName()+ " in flow");
				if(this.getAccessRestriction(restriction.getType()) != null)
					throw new JHeatException("There is restriction "+restriction.getType()+" for the property "+this.getName());
				this.accessRestrictions.add(restriction);
			}
		}
	}
	
	public List<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}

	@Override
	public AccessRestriction getAccessRestriction(AccessType type) {
		for (AccessRestriction accessRestriction : this.getAccessRestrictions()) {
			if(accessRestriction.getType().equals(type))
				return accessRestriction;
		}
		return null;
	}
	
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type){	
		this.type = type;
	}
	
	public boolean hasType(){
		return StringUtils.isNotEmpty(getType());
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getStyleClass() {
		return this.styleClass;
	}

	public List<DisplayProperty> getProperties() {
		return this.properties;
	}

	public List<CollectionDisplay> getCollectionDisplay() {
		return this.collectionDisplay;
	}

	public CollectionDisplay getCollectionDisplay(String collectionName) {
		// A collection matching by its own name wins. Otherwise each collection is asked for a
		// nested match through getPropertyCollection, and the first hit in list order is returned.
		// The result is null if nothing matches.
		for (CollectionDisplay collection : this.getCollectionDisplay()) {
			if (collection.getName().equals(collectionName))
				return collection;
			else {
				CollectionDisplay propertyCollection = collection.getPropertyCollection(collectionName);
				if (propertyCollection != null) return propertyCollection;
			}
		}
		return null;
	}

	public DisplayProperty getDisplayProperty(String propertyName) {
		// First display property with an equal name, else null.
		for (DisplayProperty display : this.getProperties()) 
			if (display.getName().equals(propertyName)) return display;
		return null;
	}

	public List<InnerHTML> getInnerHtmls() {
		return this.innerHtmls;
	}

	public int getOrder(){
		return this.order;
	}

	public List<Displayable> getDisplayables() {
		// Returns a fresh list on each call, so sorting or changing it leaves the stored child
		// lists untouched; DisplayableComparator decides the order.
		List<Displayable> displayables = new ArrayList<Displayable>();
		displayables.addAll(this.getProperties());
		displayables.addAll(this.getCollectionDisplay());
		displayables.addAll(this.getInnerHtmls());
		displayables.addAll(this.getIncludeTags());
		Collections.sort(displayables, new DisplayableComparator());
		return displayables;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}
	public Class getPropertyType() {
		return propertyType;
	}

	public List<IncludeTag> getIncludeTags() {
		return includeTags;
	}

	public boolean hasProperty() {
		// Uses the same emptiness test as the constructor that made property-type mandatory.
		return !StringUtils.isEmpty(this.property);
	}

}
