/*
 * Builds a tree of collection display settings from a dom4j element and writes it out as JSP
 * markup for report pages. The constructor reads the attributes and then walks the child elements
 * in document order, creating nested CollectionDisplay, ServiceDisplayProperty and Calendar
 * entries that share one running order counter, and finally collects the access-restriction
 * children. appendHTML picks either a paginated display:table or the default output. Both render
 * the children from getServiceDisplayables, wrapping each in a c:if when it has a READ
 * restriction. Each nested collection gets the parent "mapValue" plus its property name, which
 * matches the c:forEach variable that the default output declares. ServiceDisplayProperty checks
 * the enclosing instance's hasCollection to choose its markup.
 */
package br.com.lantatra.jheat.xml.display;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.paramtype.Calendar;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CollectionDisplay implements ServiceDisplayable {
	/**
	 * Only getOrientationOrder compares against this; any other value, null included, gives
	 * "descending".
	 */
	private static final String ASC = "asc";

	public static final String ACCESS_RESTRICTION = "access-restriction";

	private String name;

	private String displayName;
	
	/**
	 * Prefix of the EL expression built in appendHTMLDefault; appendCollectionDisplay overwrites
	 * it before rendering.
	 */
	private String parent;

	private List<ServiceDisplayProperty> displayProperties;

	private List<CollectionDisplay> collectionDisplays;

	private List<Calendar> calendars;

	private boolean indexed;

	/**
	 * Zero when the page-size attribute is absent; a positive value selects paginated output only
	 * when there are no nested collections.
	 */
	private int pagesize;

	/**
	 * Column index written as defaultsort; both renderers lower it from 1 to 0 when the table is
	 * indexed.
	 */
	private int defaultSort;

	/**
	 * Position among the parent's children, taken from the parent's shared counter.
	 */
	private final int order;

	private String defaultOrder;

	private List<AccessRestriction> accessRestrictions;

	private String groupProperty;

	private String fieldName;

	public CollectionDisplay(Element element, String parent, int order) {
		this.name = element.attributeValue("name");
		this.parent = parent;
		this.displayName =  element.attributeValue("display-name");
		// Boolean.valueOf gives false for a missing attribute, so an absent "indexed" means no
		// row-number column.
		this.indexed = Boolean.valueOf(element.attributeValue("indexed"));
		// A non-numeric page-size throws NumberFormatException out of the constructor.
		this.pagesize = Integer.valueOf(element.attributeValue("page-size", "0"));
		// default-sort is required: attribute() returns null when it is absent, so getValue would
		// throw.
		this.defaultSort = new Integer(element.attribute("default-sort").getValue());
		this.defaultOrder = element.attributeValue("order");
		this.groupProperty = element.attributeValue("group-property");
		this.fieldName = element.attributeValue("field-name", "");
		// An absent or empty field-name falls back to name, so nameProperty in appendHTMLDefault
		// still resolves.
		if(StringUtils.isEmpty(this.fieldName)) {
			this.fieldName = this.name;
		}
		this.order = order;
		
		this.displayProperties = new ArrayList<ServiceDisplayProperty>();
		this.collectionDisplays = new ArrayList<CollectionDisplay>();
		this.calendars = new ArrayList<Calendar>();

		Element child;
		// One counter for all three child kinds, so children display-property, calendar,
		// collection-display get orders 0, 1, 2. Other elements, such as access-restriction, do
		// not advance it.
		int iterOrder = 0;
		Iterator iter = element.elementIterator();
		while (iter.hasNext()) {
			child = (Element) iter.next();
			if (child.getName().equals("collection-display")) {
			    // The parent string "mapValue" + property name must equal the var of the c:forEach
			    // that appendHTMLDefault opens around nested collections.
			    this.collectionDisplays.add(new CollectionDisplay(child, "mapValue" + BuilderUtils.getPropertyName(getName()), iterOrder++));
			} else if (child.getName().equals("display-property")) {
				this.displayProperties.add(new ServiceDisplayProperty(child, iterOrder++));
			} else if (child.getName().equals("calendar")) {
				this.calendars.add(new Calendar(child, getName(), iterOrder++));
			}
		}
		// Any failure here, including the duplicate check, is rethrown as a JHeatException.
		try {
			this.processAccessRestriction(element);
		} catch (Exception e) {
			throw new JHeatException(e);
		}
	}
	
	/**
	 * The list is created before the loop because the duplicate check calls getAccessRestriction
	 * on it. A second restriction of the same AccessType throws.
	 */
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException{
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		List<Element> elementsAccess = element.elements();
		for (Element elementAccess : elementsAccess) {
			if(elementAccess.getName().equals(ACCESS_RESTRICTION)){
				AccessRestriction restriction = new AccessRestriction(elementAccess);
				if(this.getAccessRestriction(restriction.getType()) == null) accessRestrictions.add(restriction);
				else throw new JHeatException("There is restriction "+ restriction.getType()+" for the property "+ this.getName());
			}
		}
	}
	
	public List<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}
	
	/**
	 * Linear scan returning the first restriction of the given type, or null; the list must
	 * already be built by the constructor.
	 */
	public AccessRestriction getAccessRestriction(AccessType type) {
		for (AccessRestriction acccessRest : this.getAccessRestrictions()) {
			if(acccessRest.getType().equals(type)) return acccessRest;
		}
		return null;
	}
	
	public String getName() {
		return name;
	}

	public String getCollectionDisplayName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<ServiceDisplayProperty> getDisplayProperties() {
		return displayProperties;
	}

	public List<CollectionDisplay> getCollectionDisplays() {
		return collectionDisplays;
	}

	/**
	 * Depth-first search that checks each direct child and then that child's subtree before the
	 * next sibling. It never matches this instance itself and returns null when nothing matches.
	 */
	public CollectionDisplay getPropertyCollection(String collectionName) {
		for (CollectionDisplay collection : this.getCollectionDisplays()) {
			if(collection.getName().equals(collectionName)) {
				return collection;
			} else {
				 CollectionDisplay collectionDisplay = collection.getPropertyCollection(collectionName);
				 if(collectionDisplay != null) {
					 return collectionDisplay;
				 }
			}
		}
		return null;
	}

	
	public String getParent() {
		return parent;
	}
	
	/**
	 * Builds a new merged list on each call, so sorting it does not reorder the three underlying
	 * lists.
	 */
	public List<ServiceDisplayable> getServiceDisplayables() {
		List<ServiceDisplayable> displayables = new ArrayList<ServiceDisplayable>();
		displayables.addAll(getDisplayProperties());
		displayables.addAll(getCollectionDisplays());
		displayables.addAll(getCalendars());
		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}

	public int getOrder() {
		return order;
	}

	public String getDefaultOrder() {
		return defaultOrder;
	}

	public int getDefaultSort() {
		return defaultSort;
	}

	public int getPagesize() {
		return pagesize;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public String getOrientationOrder() {
		// For example, "asc" gives "ascending", while "desc", null or "ASC" all give "descending".
		return ASC.equals(this.defaultOrder) ? "ascending" : "descending";
	}

	public List<Calendar> getCalendars() {
		return calendars;
	}
	
	public Calendar getCalendar(String calendarName) {
		// A null or empty name returns null without scanning.
		if(StringUtils.isEmpty(calendarName)){
			return null;
		}
		
		for(Calendar calendar : getCalendars()){
			if(calendar.getName().equals(calendarName)){
				return calendar;
			}
		}
		return null;
	}


	public String getGroupProperty() {
		return groupProperty;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Also read by ServiceDisplayProperty through CollectionDisplay.this to choose between column
	 * and nested markup.
	 */
	private boolean hasCollection() {
		return !this.collectionDisplays.isEmpty();
	}

	public void appendHTML(StringBuilder sBuilder, String sessionParamName, int colspan, Parameterizable parameterizable, boolean isParam) {
		// Nested collection displays need the mapValue loop of the default output.
		if(pagesize > 0 && !hasCollection()){
			this.appendHTMLPaginated(sBuilder, sessionParamName, colspan, parameterizable, isParam);
		} else {
			this.appendHTMLDefault(sBuilder, sessionParamName, colspan, parameterizable, isParam);
		}
	}
	
	/**
	 * The generated table reads sessionScope.<name>ReportPaginatedResult and pages through the
	 * request URI with paginatedCollection set to this name.
	 */
	public void appendHTMLPaginated(StringBuilder builder, String sessionParamName, int colspan, Parameterizable parameterizable, boolean isParam) {
		int defaultSort = this.getDefaultSort();
		
		if(isIndexed() && this.getDefaultSort() == 1){
			defaultSort = 0;	
		}
		if(!StringUtils.isEmpty(this.getDisplayName())) {
			builder.append("<tr class=\"separator\">");
			builder.append("<td colspan=\"" + colspan + "\"><strong>" + this.getDisplayName() + "</strong></td>");
			builder.append("</tr>");
		}
		
		builder.append("<tr><td colspan=\"" + colspan + "\">\n");
		
		String id = "id=\"item\"";
		String name = "name=\"sessionScope." + this.getName() + "ReportPaginatedResult\"";
		String requestURI = "requestURI=\"/JHeatReportAction.do?paginatedCollection="+this.getName()+"\"";
		String defSort = "defaultsort=\""+ defaultSort +"\"";
		String defOrder = "defaultorder=\""+ this.getOrientationOrder() + "\"";
		String export = "export=\"false\"";
		String className = "class=\"yellowTable\"";
		String pagination = "";
		
		// Called through appendHTML, pagesize is always positive here; a direct call with zero
		// leaves the pagesize attribute out.
		if(pagesize > 0) {
			pagination = "pagesize=\"" + pagesize + "\"";
		}
		
		
		builder.append(String.format("<display:table %s %s %s %s %s %s %s %s>\n", id, name, export, className, defSort, defOrder, requestURI, pagination));

		if(isIndexed()){
			builder.append("	<display:column>${item_rowNum}</display:column>\n");
		}
		
		boolean hasRestriction = false;
		for (ServiceDisplayable displayable : getServiceDisplayables()) {
			// Reset for each child, so a c:if is closed only after the child that opened it.
			hasRestriction = false;
			AccessRestriction accessRestriction = displayable.getAccessRestriction(AccessType.READ);
			if(accessRestriction != null) {
				// The restriction's expression for "object" is placed inside ${...} as the c:if
				// test.
				String restriction = accessRestriction.getRestriction("object");
				restriction = "	<c:if test=\"${" + restriction + "}\">\n";
				builder.append(restriction);
				hasRestriction = true;
			} 
			displayable.appendHTML(builder, sessionParamName, colspan, parameterizable, isParam);
			if(hasRestriction) {
				builder.append("	</c:if>\n");
			}
		}

		builder.append("	<display:setProperty name=\"basic.empty.showtable\" value=\"true\" />\n");
		builder.append("</display:table></td></tr>\n");
	}
	/**
	 * Emits one of four layouts, depending on whether groupProperty is set and whether nested
	 * collections exist. With no nested collections, hasOnlyCalendar drops the display:table
	 * wrapper. Example: parent "report" and fieldName "items" give nameProperty "report.items".
	 */
	public void appendHTMLDefault(StringBuilder builder, String sessionParamName, int colspan, Parameterizable parameterizable, boolean isParam) {
		String nameProperty = this.getParent() + '.' + this.getFieldName();
		boolean hasGroupProperty = this.getGroupProperty() != null;
		boolean hasOnlyCalendar = this.getCollectionDisplays().isEmpty() && this.getDisplayProperties().isEmpty() && !this.getCalendars().isEmpty();

		if (hasGroupProperty) {
			// Groups the collection by the group property through jheat:groupCollection. The loop
			// below then iterates the map's entries and prints each key as a separator.
			builder.append("\n<c:set var=\"map" + BuilderUtils.getPropertyName(getName()) + "\" value=\"${jheat:groupCollection(" + nameProperty + ",'" + this.getGroupProperty() + "')}\" />");
		}

		int defaultSort = this.getDefaultSort();

		if (isIndexed() && this.getDefaultSort() == 1) {
			defaultSort = 0;
		}

		if (hasGroupProperty) {
			builder.append("\n<c:forEach var=\"mapItem" + BuilderUtils.getPropertyName(getName()) + "\" items=\"${map" + BuilderUtils.getPropertyName(getName()) + "}\" >");
			builder.append("\n<infoway:tableSeparator titulo=\"${mapItem" + BuilderUtils.getPropertyName(getName()) + ".key}\" colspan=\"" + colspan + "\" />");

			if (!hasCollection()) {
			
				if(!hasOnlyCalendar) {
					
					builder.append("\n<tr><td colspan=\"" + colspan + "\">");
					builder.append("<display:table id=\"item\" name=\"${mapItem" + BuilderUtils.getPropertyName(getName()) + ".value}\" requestURI=\"/JHeatReportAction.do\" ");
					builder.append("defaultsort=\"" + defaultSort + "\" " + "defaultorder=\"" + getOrientationOrder());
					builder.append("\" export=\"false\" ");
					builder.append("class=\"yellowTable\">");
				}
			} else {
				// With nested collections, each grouped value is iterated under var
				// mapValue<Name>, the prefix the children's parent was given.
				builder.append("\n<c:forEach var=\"mapValue" + BuilderUtils.getPropertyName(getName()) + "\" items=\"${mapItem" + BuilderUtils.getPropertyName(getName()) + ".value}\" >");
				builder.append("<tr><td colspan=\"" + colspan + "\">");
				builder.append("<table id=\"item" + BuilderUtils.getPropertyName(getName()) + "\" class=\"yellowTable\">");
			}
		} else {
			if(!StringUtils.isEmpty(this.getDisplayName())) {
				builder.append("<tr class=\"separator\">");
				builder.append("<td colspan=\"" + colspan + "\"><strong>" + this.getDisplayName() + "</strong></td>");
				builder.append("</tr>");
			}
			if (!hasCollection()) {
				
				if(!hasOnlyCalendar) {
				
					builder.append("\n<tr><td colspan=\"" + colspan + "\">");
	                builder.append("<display:table id=\"item\" name=\"${" + nameProperty + "}\" requestURI=\"/JHeatReportAction.do\" ");
					builder.append("defaultsort=\"" + defaultSort + "\" " + "defaultorder=\"" + getOrientationOrder());
					builder.append("\" export=\"false\" ");
					builder.append("class=\"yellowTable\">");
				}
			} else {
				builder.append("\n<c:forEach var=\"mapValue" + BuilderUtils.getPropertyName(getName()) + "\" items=\"${" + nameProperty + "}\" >");
				builder.append("<tr class=\"separator\"><td colspan=\""+ colspan + "\"></td></tr>");
				builder.append("<tr><td colspan=\"" + colspan + "\">");
				builder.append("<table id=\"item" + BuilderUtils.getPropertyName(getName()) + "\" class=\"yellowTable\">");
			}
		}
		// The row-number column exists only inside a display:table, so it is skipped for nested or
		// calendar-only layouts.
		if (isIndexed() && !hasCollection() && !hasOnlyCalendar) {
			builder.append("\n<display:column>${item_rowNum}</display:column>");
		}

		boolean hasRestriction = false;
		for (ServiceDisplayable displayable : getServiceDisplayables()) {
			hasRestriction = false;
			AccessRestriction accessRestriction = displayable.getAccessRestriction(AccessType.READ);
			if (accessRestriction != null) {
				String restriction = accessRestriction.getRestriction("object");
				restriction = "<c:if test=\"${" + restriction + "}\">\n";
				builder.append(restriction);
				hasRestriction = true;
			}
			displayable.appendHTML(builder, sessionParamName, colspan, parameterizable, isParam);
			if (hasRestriction) {
				builder.append("</c:if>\n");
            	}
        }

		// The closing tags mirror the opening branches above; changing one side without the other
		// produces unbalanced markup.
		if (!hasCollection()) {
			
			if(!hasOnlyCalendar) {
			
				builder.append("\n<display:setProperty name=\"basic.empty.showtable\" value=\"true\" />");
				builder.append("\n</display:table>");
				builder.append("\n</td></tr>");
			}
		} else {
			builder.append("</table>");
			builder.append("</td></tr>");
			builder.append("\n</c:forEach>");
		}

		// Closes the outer group loop opened at the top.
		if (hasGroupProperty) {
			builder.append("\n</c:forEach>");
		}

	}

	/**
	 * Replaces parent before rendering, and the new value stays for later calls.
	 */
	public void appendCollectionDisplay(StringBuilder builder, String attributeName, String sessionParamName, int colspan, Parameterizable parameterizable, boolean isParam) {
		parent = attributeName;
		appendHTML(builder, sessionParamName, colspan, parameterizable, isParam);
	}

	/**
	 * A non-static inner class, so each instance is tied to the CollectionDisplay that created it
	 * in the constructor.
	 */
	public class ServiceDisplayProperty extends DisplayProperty implements ServiceDisplayable {

		public ServiceDisplayProperty(Element element, int order) {
			super(element, order);
		}

		public void appendHTML(StringBuilder builder, String sessionParamName, int colspan, Parameterizable parameterizable, boolean isParam) {
			if(!CollectionDisplay.this.hasCollection()) {
				// Boolean properties print a fixed text for true and for false instead of a
				// property column with a decorator.
				if (PropertyType.BOOLEAN.equals(this.getPropertyType())) {
					builder.append("	<display:column headerClass=\"sortable\" title=\""+ this.getDisplayName() + "\" sortable=\"" + this.isSortable() + "\" style= \"text-align: " + this.getAlignTable() + "\">");
					builder.append("${item." + this.getName() + " eq true ? 'Sim' : 'N\u00e3o'}");
					builder.append("</display:column>\n");
				} else {
					builder.append("	<display:column property=\"" + this.getName() + "\" style= \"text-align: " + this.getAlignTable() + "\"");
					builder.append(" decorator=\"" + BuilderUtils.getDecorator(this) + "\" ");
					builder.append(" title=\"" + this.getDisplayName() + "\" sortable=\"" + this.isSortable() + "\" />\n");
				}
			} else {
				// Inside the nested layout, the enclosing collection's loop variable
				// mapValue<Name> is passed to DisplayProperty.appendHtml as the value prefix.
				super.appendHtml(builder, "mapValue" +  BuilderUtils.getPropertyName(CollectionDisplay.this.getCollectionDisplayName()));
			}
		}

	}

}
