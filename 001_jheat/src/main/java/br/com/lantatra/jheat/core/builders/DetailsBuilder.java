/*
 * Builds JSP markup as strings for the detail page of a mapped class: label and value cells for
 * plain, select, enum and many-to-one fields, listings for dependent collections and many-to-many
 * displayables, and blocks that show service method results. The per-field methods share the
 * mutable fields css and manyToOneDetais. A many-to-one field that sits inline and is not last in
 * its row parks its hidden detail row in manyToOneDetais, and whichever field method next closes
 * the row emits and clears that text, so the field methods for one row must be called in display
 * order. The listing builders fill the DependentList.jsp template once per collection and wrap the
 * result in a c:if when a READ access restriction exists.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyEditor;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.Return;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class DetailsBuilder extends ViewGenerator {

	/**
	 * Keys of the substitution map that FileUtils.replaceAll applies to a template; the protected
	 * ones are open to subclasses, while the private ones below are only used by the two listing
	 * builders here.
	 */
	protected final String FILE_KEY_SERVICE_DETAILS = "SERVICE_DETAILS";
	protected final String FILE_KEY_CLASS_DETAILS = "CLASS_DETAILS";
	protected final String FILE_KEY_INSERT_BUTTON = "INSERT_BUTTON";
	protected final String FILE_KEY_DEPENDENT_LISTING = "DEPENDENT_LISTING";
	protected final String FILE_KEY_PROPERTY_ID = "PROPERTY_ID";
	protected final String FILE_KEY_PROPERTY_NAME = "PROPERTY_NAME" ;
	protected final String FILE_KEY_CLASS_NAME = "CLASS_NAME";
	protected final String FILE_KEY_PAGE_HEADER = "PAGE_HEADER";
	protected final String FILE_KEY_MANY_TO_MANY_LISTING = "MANY_TO_MANY_LISTING";
	private final String FILE_KEY_ID_TABLE = "ID_TABLE";
	private final String FILE_KEY_DEFAULT_SORT = "DEFAULT_SORT";
	private final String FILE_KEY_PAGE_SIZE = "PAGE_SIZE";
	private final String FILE_KEY_DEFAULT_ORDER = "DEFAULT_ORDER";
	
	/**
	 * Row class written into every opening tr by the field methods; nothing in this class changes
	 * it.
	 */
	String css = "even";
	/**
	 * Pending hidden detail rows from inline many-to-one fields whose row is still open; it is
	 * appended after the next closing tr and then reset to empty.
	 */
	private String manyToOneDetais = StringUtils.EMPTY;
	
	public DetailsBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Concatenates the cells of every plain property in mapping order with an empty owner prefix
	 * and position 0.
	 */
	@Deprecated
	protected String createPropertiesDetails(ClassMapping mapping) {

		String detailItems = StringUtils.EMPTY;

		for (MappingProperty property : mapping.getProperties()) {
			detailItems += getPropertiesDetails(StringUtils.EMPTY, mapping, property, 0);
		}

		return detailItems;
	}

	/**
	 * Concatenates the cells of every select property with maximum 0 and position 0, so each gets
	 * colspan 1.
	 */
	@Deprecated
	protected String createSelectPropertyDetails(JHeatConfiguration configuration, ClassMapping mapping) throws ClassNotFoundException {

		String detailItems = StringUtils.EMPTY;

		for (SelectProperty selectProperty : mapping.getSelectProperties().values()) {
			detailItems += getSelectPropertyDetails(selectProperty, 0, 0);
		}

		return detailItems;
	}
	
	/**
	 * Concatenates the cells of every enum property with maximum 0 and position 0, so each gets
	 * colspan 1.
	 */
	@Deprecated
	protected String createEnumPropertyDetails(JHeatConfiguration configuration, ClassMapping mapping) throws ClassNotFoundException {

		String detailItems = StringUtils.EMPTY;

		for (EnumProperty enumProperty : mapping.getEnumProperties().values()) {
			detailItems += getEnumPropertyDetails(enumProperty, 0, 0);
		}

		return detailItems;
	}

	/**
	 * Concatenates the cells of every many-to-one whose isNone flag is false, skipping the others
	 * entirely.
	 */
	@Deprecated
	protected String createManyToOneDetails(JHeatConfiguration configuration, ClassMapping mapping) {
		
		String detailItems = StringUtils.EMPTY;

		for (ManyToOne manyToOne : mapping.getManyToOnes().values()) {
			if(!manyToOne.isNone())
				detailItems += getManyToOneDetails(configuration, mapping, manyToOne, 0);
		}

		return detailItems;
	}

	/**
	 * Emits the label cell and value cell for one plain property; owner is a path prefix placed
	 * after "object.", so an owner of "address." turns property "street" into
	 * ${object.address.street}.
	 */
	protected String getPropertiesDetails(String owner, ClassMapping mapping, MappingProperty property, int numberElementsInline) {

		String componentContents = StringUtils.EMPTY;

		// Position 1 is the first field of a row, so only that call opens the tr; later inline
		// fields append cells to the same row.
		if(numberElementsInline == 1)
			componentContents += "\n<tr class=\"" + css + "\">";
		componentContents += "\n\t<td class=\"nomeDasPropriedades\">" + property.getDisplay().getName() + ":</td>";
		
		int colspan = 1;
		
		// A field that ends its row widens its value cell so the row fills
		// maximumNumberElementsInline label/value pairs. Example: maximum 3, position 1, field
		// closes the row, colspan = (3 - 1) * 2 + 1 = 5, giving 1 label plus 5 = 6 columns. At
		// position 3 of 3 the colspan stays 1.
		if ((property.isLastInline() || !property.isNextInline()) && numberElementsInline < mapping.getMaximumNumberElementsInline()) {
			colspan = (mapping.getMaximumNumberElementsInline() - numberElementsInline) * 2 + 1;
		}
		
		componentContents += "\n\t<td class=\"valuesColumn\" colspan=\"" + colspan + "\">";

		// The value rendering is chosen by property type; any type not listed falls through to a
		// plain c:out at the end.
		if (PropertyType.BOOLEAN.equals(property.getPropertyType())) {
			componentContents += "${object." + owner + property.getName() + " eq true ? 'Sim' : 'Não'}";
		} else if (PropertyType.MONEY.equals(property.getPropertyType())) {
			componentContents += "R$ <fmt:formatNumber value=\"${object." + owner + property.getName() + "}\" pattern=\"###,##0.00\"/>";
		} else if (PropertyType.DECIMAL.equals(property.getPropertyType())
				|| PropertyType.DOUBLE.equals(property.getPropertyType())
				|| PropertyType.BIGDECIMAL.equals(property.getPropertyType())) {
			componentContents += "<fmt:formatNumber value=\"${object." + owner + property.getName() + "}\" pattern=\"0.#####\"/>";
		} else if (PropertyType.EMAIL.equals(property.getPropertyType())) {
			componentContents += "<a href=\"mailto:<c:out value='${object." + owner + property.getName() + "}'/>" + "\">"
					+ "<c:out value=\"${object." + owner + property.getName() + "}\"/></a>";
		} else if (PropertyType.PASSWORD.equals(property.getPropertyType())) {
			// Password values are never written into the page; a dash is shown in their place.
			componentContents += "-";
		} else if (PropertyType.PERCENTAGE.equals(property.getPropertyType())) {
			componentContents += "<fmt:formatNumber value=\"${object." + owner + property.getName() + "}\" pattern=\"###,##0.00\"/>";
			componentContents += "<c:out value=\"${" + property.getName() + "}\"/> %";
		} else if (PropertyType.DATE.equals(property.getPropertyType())
				|| PropertyType.TIMESTAMP.equals(property.getPropertyType())
				|| PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType())
				|| PropertyType.CALENDAR.equals(property.getPropertyType())
				|| PropertyType.CALENDARDATE.equals(property.getPropertyType())
				|| PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())
				|| PropertyType.MONTHYEAR.equals(property.getPropertyType())
				|| PropertyType.TIME.equals(property.getPropertyType())
				|| PropertyType.HOURMINUTE.equals(property.getPropertyType())) 
		{
			// For Calendar based types EL ".time" calls Calendar.getTime, because fmt:formatDate
			// needs a Date; the other date types are passed as they are, and each type supplies
			// its own pattern.
			String propertyName = owner + property.getName();
			if (PropertyType.CALENDAR.equals(property.getPropertyType())
							|| PropertyType.CALENDARDATE.equals(property.getPropertyType())
							|| PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())) {
				propertyName += ".time";
			}
			componentContents += "<fmt:formatDate value=\"${object." + propertyName + "}\" "
					+ "pattern=\"" + property.getPropertyType().getFormat() + "\"/>";
		}else if(PropertyType.FILE.equals(property.getPropertyType())){
			// File properties become a download link built from the owner class name, the object
			// id read through the mapping's id name, the property name, the stored file name and
			// the lowercased file type.
			componentContents += "<html:link " +
					"href=\"JHeatAction.do?action=download&sectionName=${sectionName}" +
					"&className=" + mapping.getKlass().getName() + "&id=${object." + mapping.getIdName() + "}" +
					"&propertyName=" + property.getName() + "&nameFile=" + property.getNameFile() +
					"&fileType=" + property.getFileType().name().toLowerCase() + "\">" +
					"<bean:message key=\"pageOptions.file.download\"/>" +
					"</html:link>";
		} else {
			componentContents += "<c:out value=\"${object." + owner + property.getName() + "}\"/>";
		}

		componentContents += "</td>";
		
		// Closing the row here also flushes hidden detail rows that earlier inline many-to-one
		// fields left pending, so they appear directly below the row they belong to.
		if(!property.isNextInline() || property.isLastInline()){
			componentContents += "</tr>";
			componentContents += manyToOneDetais;
			manyToOneDetais = "";
		}
		
		return componentContents;
	}

	/**
	 * Emits a complete row of its own for an editor property, with no colspan and no flush of
	 * pending many-to-one rows; the value is written as raw EL, not through c:out.
	 */
	protected String getPropertiesEditorDetails(String owner, PropertyEditor property) {

		String componentContents = StringUtils.EMPTY;

		componentContents += "\n<tr class=\"" + css + "\">";
		componentContents += "\n	<td class=\"nomeDasPropriedades\">"
			+ property.getDisplayName() + ":</td>";
		
		componentContents += "\n	<td class=\"valuesColumn\">";
		
		componentContents += "${object."+ owner + property.getName() +"}";
		
		componentContents += "</td></tr>";

		return componentContents;
	}


	/**
	 * Renders a select property by looping over the request collection named after the property
	 * plus "Entries" and printing displayName of the entry whose value equals the object's
	 * property; maximumElements drives colspan the way the mapping maximum does in
	 * getPropertiesDetails.
	 */
	protected String getSelectPropertyDetails(SelectProperty selectProperty, int maximumElements, int numberElementsInline) {
		
		String selectName = BuilderUtils.getPropertyName(selectProperty.getName());

		StringBuilder columns = new StringBuilder();

		if(numberElementsInline == 1)
			columns.append("\n<tr class=\"" + css + "\">");
		
		columns.append("\n	<td class=\"nomeDasPropriedades\">"
				+ selectProperty.getDisplayName() + ":</td>");

		int colspan = 1;
		
		if ((selectProperty.isLastInline() || !selectProperty.isNextInline()) && numberElementsInline < maximumElements) {
			colspan = (maximumElements - numberElementsInline) * 2 + 1;
		}
		
		columns.append("\n	<td class=\"valuesColumn\" colspan=\"" + colspan + "\">");
		columns.append("\n	<c:forEach var=\"element\" items=\"${"+ selectName + "Entries}\">");
		columns.append("\n		<c:if test=\"${element.value eq object." 
				+ selectProperty.getName() + "}\"> ");
		columns.append("\n			<c:out value=\"${element.displayName}\"/>");
		columns.append("\n		</c:if>\n	</c:forEach></td>");
		
		if(!selectProperty.isNextInline() || selectProperty.isLastInline()){
			columns.append("</tr>");
			columns.append(manyToOneDetais);
			manyToOneDetais = "";
		}

		return columns.toString();
	}
	
	/**
	 * Same layout as the select variant, except that entries are matched on valuePast and the
	 * entry's name is printed.
	 */
	protected String getEnumPropertyDetails(EnumProperty enumProperty, int maximumElements, int numberElementsInline) {
		
		String enumName = BuilderUtils.getPropertyName(enumProperty.getName());

		StringBuilder columns = new StringBuilder();

		if(numberElementsInline == 1)
			columns.append("\n<tr class=\"" + css + "\">");
		
		columns.append("\n	<td class=\"nomeDasPropriedades\">"
				+ enumProperty.getDisplayName() + ":</td>");
		
		int colspan = 1;
		
		if ((enumProperty.isLastInline() || !enumProperty.isNextInline()) && numberElementsInline < maximumElements) {
			colspan = (maximumElements - numberElementsInline) * 2 + 1;
		}

		columns.append("\n	<td class=\"valuesColumn\" colspan=\"" + colspan + "\">");
		columns.append("\n	<c:forEach var=\"element\" items=\"${"+ enumName + "Entries}\">");
		columns.append("\n		<c:if test=\"${element.valuePast eq object." 
				+ enumProperty.getName() + "}\"> ");
		columns.append("\n			<c:out value=\"${element.name}\"/>");
		columns.append("\n		</c:if>\n	</c:forEach></td>");
		
		// Closing the row flushes and clears pending many-to-one detail rows, as in the other
		// field methods.
		if(!enumProperty.isNextInline() || enumProperty.isLastInline()){
			columns.append("</tr>");
			columns.append(manyToOneDetais);
			manyToOneDetais = "";
		}

		return columns.toString();
	}

	/**
	 * Renders a many-to-one field as a link showing the target's default property; clicking it
	 * loads the target's details by AJAX into a hidden row below. Throws JHeatException when the
	 * target class has no mapping in the configuration.
	 */
	protected String getManyToOneDetails(JHeatConfiguration configuration, ClassMapping mapping, ManyToOne manyToOne, int numberElementsInline) {

		ClassMapping manyToOneMapping = configuration.getClassMapping(manyToOne.getKlass().getName());

		if(manyToOneMapping == null) 
			throw new JHeatException("Class not found: " + manyToOne.getKlass().getName());

		String ownerDetails = "<c:out value=\"${object." + manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName() + "}\"/>";
		
		// Unique element id per field and owner mapping, e.g. field "owner" in mapping "Order"
		// gives "id_owner_Order"; the hidden row id adds "table" and the div id prefixes "view".
		String idOwner = "id_"+ manyToOne.getName() + "_" + mapping.getName();
		
		// The hidden row spans every column of the table, twice the maximum inline count, since
		// each field takes a label and a value cell.
		String divOwner = "<tr id=\""+ idOwner +"table"+"\" style=\"display:none; margin-top:-10px;margin:0px;padding:0px;\"><td colspan=\""+(mapping.getMaximumNumberElementsInline()*2)+"\"><div id=\"view"+idOwner+"\" style=\"display:none;margin:0px;padding:0px;\"></div></td></tr>";
		
		String columns = "";

		if(numberElementsInline == 1)
			columns = "\n<tr class=\"" + css + "\">";
		
		columns += "\n	<td class=\"nomeDasPropriedades\">"
				+ manyToOne.getDisplayName() + ":</td>";

		int colspan = 1;
	
		if ((manyToOne.isLastInline() || !manyToOne.isNextInline()) && numberElementsInline < mapping.getMaximumNumberElementsInline()) {
			colspan = (mapping.getMaximumNumberElementsInline() - numberElementsInline) * 2 + 1;
		}
		

		columns +="\n	<td class=\"valuesColumn\" colspan=\"" + colspan + "\">";

		// The link is only rendered when the default property of the related object is not null,
		// so an empty relation leaves the value cell blank.
		columns += "\n<c:if test=\"${object." + manyToOne.getName() + "."
		+ manyToOne.getDefaultProperty().getName()
		+ "!= null }\">";


		// The AJAX URL reads the related object's id through the target mapping's own id name, not
		// the owner's.
		columns += "<a style=\"cursor:pointer;\" " + "onClick=\"JHeat.ajaxReadPlus('"+ idOwner +"', " + "'/JHeatAction.do?action=ajaxDetails&sectionName=${sectionName}" 
		+ "&className="+ manyToOne.getKlass().getName()
		+ "&id=${object." + manyToOne.getName() + "."	+ manyToOneMapping.getIdName() + "}')\">" + ownerDetails + "</a>"
		+ "</c:if></td>";
		
		// Inline elements defer the detail row until the line is closed
		if(manyToOne.isNextInline() && !manyToOne.isLastInline()){
			manyToOneDetais += divOwner;
		} else {
			// When this field closes the row, its own hidden row comes first and rows left pending
			// by earlier inline fields follow it.
			columns += "</tr>";
			columns += divOwner;
			columns += manyToOneDetais;
			manyToOneDetais = "";
		}

		return columns;
	}

	/**
	 * Builds one DependentList.jsp listing per displayable whose runtime class is exactly
	 * ManyToMany; subclasses do not pass the isAssignableFrom test. The insert button is left
	 * empty, and the options column is built without a collection, so it never has a delete link.
	 */
	protected String buildManyToManyListings(JHeatConfiguration configuration, ClassMapping mapping) throws Exception {

		String details = "";
		String columns = StringUtils.EMPTY;
		StringBuffer buffer = new StringBuffer();
		
		for (Displayable displayable : mapping.getDisplayables()) {
		if (displayable.getClass().isAssignableFrom(ManyToMany.class)) {

			ManyToMany displayableCollection = (ManyToMany) displayable;
			
			ClassMapping currentClassMapping = configuration.getClassMapping(displayableCollection.getKlass().getName());
	
			String idObjectList = BuilderUtils.getPropertyName(displayableCollection.getName());
	
			int defaultSort = displayableCollection.getDefaultSort();
	
			// An indexed listing with default sort 1 is switched to 0; indexed listings also get a
			// row-number column prepended just below. Example: indexed with default sort 1 writes
			// "0" to DEFAULT_SORT, default sort 2 stays 2.
			if (displayableCollection.isIndexed() && displayableCollection.getDefaultSort() == 1) {
				defaultSort = 0;
			}
			
			if(displayableCollection.isIndexed()){
				columns += "\n<display:column>${"+ idObjectList + "_rowNum}</display:column>";
			}
			
			for (MappingProperty property : currentClassMapping.getProperties()) {
					columns += BuilderUtils.getListColumns(currentClassMapping, configuration, property, StringUtils.EMPTY, idObjectList, true);
			}
	
			for (ManyToOne manyToOne : currentClassMapping.getManyToOnes().values()) {
				// True when the relation points at the owner class or one of its supertypes;
				// BuilderUtils receives this so it can treat the back reference to the owner
				// differently.
				boolean isParentMaping = manyToOne.getKlass().isAssignableFrom(mapping.getKlass());
				columns += BuilderUtils.getListColumnsForManyToOne(currentClassMapping,	getConfiguration(), manyToOne, idObjectList, isParentMaping, true);
			}
	
			for (SelectProperty selectProperty : currentClassMapping.getSelectProperties().values()) {
				columns += BuilderUtils.getListColumnsForSelectProperty(getConfiguration(), currentClassMapping, selectProperty, idObjectList, true);
			}
			
			for (EnumProperty enumProperty : currentClassMapping.getEnumProperties().values()) {
				columns += BuilderUtils.getListColumnsForEnumProperty(getConfiguration(), currentClassMapping, enumProperty, idObjectList, true);
			}
	
			if (!currentClassMapping.isReadOnly()) {
				columns += getOptionsColumn(null, mapping, currentClassMapping,	idObjectList);
			}
	
			Map<String, String> strings = new HashMap<String, String>();
			strings.put("PAGE_TITLE", displayableCollection.getDisplayName());
			strings.put("LIST_COLUMNS", columns);
			strings.put(FILE_KEY_PROPERTY_NAME, displayableCollection.getName());
			strings.put(FILE_KEY_CLASS_NAME, currentClassMapping.getKlass().getName());
			strings.put(FILE_KEY_INSERT_BUTTON, "");
			strings.put(FILE_KEY_ID_TABLE, idObjectList);
			strings.put(FILE_KEY_PAGE_SIZE, String.valueOf(displayableCollection.getPagesize()));
			strings.put(FILE_KEY_DEFAULT_SORT, String.valueOf(defaultSort));
			strings.put(FILE_KEY_DEFAULT_ORDER, displayableCollection.getOrientationOrder());
			strings.put(FILE_KEY_PROPERTY_ID,currentClassMapping.getIdName());
			details += FileUtils.replaceAll(strings,getFileNameFromTemplate("/view/jsp/listings/DependentList.jsp"));
			// columns is declared outside the loop, so it must be cleared here or the next listing
			// would repeat these columns.
			columns = StringUtils.EMPTY;

			boolean hasRestriction = false;
			// A READ restriction becomes the test of a c:if around the listing, evaluated against
			// the page's "object" variable; without one the listing is appended unconditionally.
			if (Accessable.class.isInstance(displayable)) {
				AccessRestriction accessRestriction = ((Accessable)displayable).getAccessRestriction(AccessType.READ);
				if (accessRestriction != null) {
					String restriction = accessRestriction.getRestriction("object");
					restriction = "<c:if test=\"${" + restriction + "}\">\n";
					buffer.append(restriction);
					buffer.append(details);
					hasRestriction = true;
					buffer.append("</c:if>\n");
				}
			}
			if (!hasRestriction)
					buffer.append(details);
			// details is also shared across iterations and is reset so each listing is written to
			// the buffer once.
			details = StringUtils.EMPTY;
		}
		}
		return buffer.toString();
	}
	
	/**
	 * Constrói a listagem para este objeto de acordo com a lista de Collection do mapeamento, cada uma vira um bloco <listagem>
	 */
	protected String buildDependentListings(JHeatConfiguration configuration, ClassMapping mapping) throws Exception {
		// details is reset after each collection so each listing is appended to buffer only once.
		String details = StringUtils.EMPTY;
		
		StringBuffer buffer = new StringBuffer();
		
		List<Collection> displayables = new ArrayList<Collection>(mapping.getCollections().values());
		
		// Listings follow the collections' natural ordering rather than map iteration order.
		Collections.sort(displayables);
		
		for (Collection collection : displayables) {
			
			ClassMapping currentClassMapping = configuration.getClassMapping(collection.getKlass().getName());

			String idObjectList = BuilderUtils.getPropertyName(collection.getName());

			String insertButton = StringUtils.EMPTY;

			// The insert button is only offered when the collection allows insertion and the item
			// class is writable; it links to the dependent insert action with the owner's class,
			// id and collection name so the new item can be attached to the owner.
			if (collection.isInsertOption() && !currentClassMapping.isReadOnly()) {

				String permission = "\n	<jheat:rolePermission sectional=\""
						+ currentClassMapping.getKlass().getName() + "\" roleAction=\"insert\">\n"; 
				insertButton = permission + "<span style=\"text-align: right; float: right; padding: 0 0 5px 1px\">"					
					+ "<button name=\"buttonadd" + idObjectList + "\" onClick='location.href=\""
					+ "JHeatDependentAction.do?action=insertObject"
					+ "&sectionName=${sectionName}" 
					+ "&className=" + currentClassMapping.getKlass().getName()
					+ "&ownerPropertyName=" + currentClassMapping.getDepends()
					+ "&idOwner=${object." + mapping.getIdName() + "}"
					+ "&ownerClass=" + mapping.getKlass().getName()
					+ "&ownerCollectionName=" + collection.getName() + "\"'>" 
					+ "<bean:message key=\"pageOptions.insert\"/></button></span>"
					+ "\n	</jheat:rolePermission>";
			}

			int defaultSort = collection.getDefaultSort();

			// Same default-sort adjustment as for many-to-many listings: an indexed collection
			// with default sort 1 gets 0.
			if (collection.isIndexed() && collection.getDefaultSort() == 1) {
				defaultSort = 0;
			}
			
			String columns = StringUtils.EMPTY;
			
			if(collection.isIndexed()){
				columns += "\n<display:column>${"+ idObjectList + "_rowNum}</display:column>";
			}
			
			for (Displayable displayable : currentClassMapping.getDisplayables()) {

				// Each displayable is matched on its exact runtime class and rendered with the
				// matching BuilderUtils column helper; a displayable of any other class adds no
				// column.
				if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {

					columns += BuilderUtils.getListColumns(currentClassMapping, configuration, (MappingProperty) displayable, StringUtils.EMPTY, idObjectList, true);

				} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {

					columns += BuilderUtils.getListColumnsForEnumProperty(getConfiguration(), currentClassMapping, (EnumProperty) displayable, idObjectList, true);

				} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {

					columns += BuilderUtils.getListColumnsForSelectProperty(getConfiguration(), currentClassMapping, (SelectProperty) displayable, idObjectList, true);

				} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
					
					ManyToOne manyToOne = (ManyToOne)displayable;
					boolean isParentMaping = manyToOne.getKlass().isAssignableFrom(mapping.getKlass());
					columns += BuilderUtils.getListColumnsForManyToOne(currentClassMapping, getConfiguration(), manyToOne, idObjectList, isParentMaping, true);

				}
			}

			if (!currentClassMapping.isReadOnly()) {
				columns += getOptionsColumn(collection, mapping, currentClassMapping, idObjectList);
			}

			Map<String, String> strings = new HashMap<String, String>();
			strings.put("PAGE_TITLE", collection.getDisplayName());
			strings.put("LIST_COLUMNS", columns);
			strings.put(FILE_KEY_PROPERTY_NAME, collection.getName());
			strings.put(FILE_KEY_CLASS_NAME, currentClassMapping.getKlass().getName());
			// The insert button, already inside an insert role check, is additionally wrapped by
			// includeRolePermission with the WRITE role.
			strings.put(FILE_KEY_INSERT_BUTTON, includeRolePermission(insertButton, RoleProcessor.WRITE));
			strings.put(FILE_KEY_ID_TABLE, idObjectList);
			strings.put(FILE_KEY_PAGE_SIZE, String.valueOf(collection.getPagesize()));
			strings.put(FILE_KEY_DEFAULT_SORT, String.valueOf(defaultSort));
			strings.put(FILE_KEY_DEFAULT_ORDER, collection.getOrientationOrder());
			strings.put(FILE_KEY_PROPERTY_ID,currentClassMapping.getIdName());
			details += FileUtils.replaceAll(strings,getFileNameFromTemplate("/view/jsp/listings/DependentList.jsp"));
			
			boolean hasRestriction = false;
			// As in the many-to-many listings, a READ restriction puts the listing inside a c:if
			// evaluated on "object".
			AccessRestriction accessRestriction = collection.getAccessRestriction(AccessType.READ);
			if (accessRestriction != null) {
				String restriction = accessRestriction.getRestriction("object");
				restriction = "<c:if test=\"${" + restriction + "}\">\n";
				buffer.append(restriction);
				buffer.append(details);
				hasRestriction = true;
				buffer.append("</c:if>\n");
			}
			if (!hasRestriction)
				buffer.append(details);
			details = StringUtils.EMPTY;
		}
		
		return buffer.toString();
	}

	/**
	 * Builds the options column of a listing: the whole column needs the write role, the update
	 * link needs the update role as well, and the delete link sits only inside the write check. A
	 * null collection yields an update link alone.
	 */
	private StringBuilder getOptionsColumn(Collection collection, ClassMapping mapping, ClassMapping currentClassMapping, String idObjectList) {
		StringBuilder updateColumn = new StringBuilder();
		
		updateColumn.append("<jheat:rolePermission sectional=\"" + currentClassMapping.getKlass().getName() + "\" roleAction=\"write\">");
		
		updateColumn.append("<display:column " + 
				"titleKey=\"displaytag.options\" " + 
				"media=\"html\" " + 
				"headerClass=\"options-column\" " + 
				"class=\"options-column\">");
		
		updateColumn.append("<jheat:rolePermission sectional=\"" + currentClassMapping.getKlass().getName() + "\" roleAction=\"update\">");
		
		String url = "JHeatAction.do?action=updateObject"
			+ "&sectionName=${sectionName}" 
			+ "&className=" + currentClassMapping.getKlass().getName()
			+ "&id=${" + idObjectList + "." + currentClassMapping.getIdName() + "}";
		
		// Dependent item classes that declare their owner property get the owner's property name,
		// id and class added to the update URL.
		if(currentClassMapping.isDependent() && currentClassMapping.hasDepends()){
			url += "&ownerPropertyName=" + currentClassMapping.getDepends()
			+ "&idOwner=${object." + mapping.getIdName() + "}"
			+ "&ownerClass=" + mapping.getKlass().getName();
		}
		
		updateColumn.append("<html:link href=\"" + url + "\">");
		updateColumn.append("<bean:message key=\"pageOptions.update\"/>");
		updateColumn.append("</html:link>");
		
		updateColumn.append("</jheat:rolePermission>");

		if(collection != null && collection.isDeleteOption()){
			
			// Deletion targets the owner object and names the collection plus the item's class and
			// id, so the item is removed through its owner rather than by its own id alone.
			url = "JHeatAction.do?action=delete&className=" + mapping.getKlass().getName() 
				+ "&sectionName=${sectionName}" 
				+ "&id=${object." + mapping.getIdName() + "}" 
				+ "&collection=" + collection.getName()
				+ "&itemClass=" + currentClassMapping.getKlass().getName()
				+ "&itemId=${" + idObjectList  + "." + currentClassMapping.getIdName() + "}";
			
			updateColumn.append("&nbsp;|&nbsp;<html:link href=\"" + url + "\">");
			updateColumn.append("<bean:message key=\"pageOptions.delete\"/>");
			updateColumn.append("</html:link>");
		}

		updateColumn.append("</display:column>");

		updateColumn.append("</jheat:rolePermission>");
		
		return updateColumn;
	}

	/**
	 * Builds a result block for each method of the mapping that does not return VOID. Each block
	 * is guarded by the request attribute named method name + discriminator + "return", e.g.
	 * method "total" with discriminator "1" reads requestScope['total1return'], so it only shows
	 * after the method has run.
	 */
	protected String buildServiceResult(ClassMapping mapping) throws ClassNotFoundException {
		
		StringBuilder builder = new StringBuilder();
		for(Method method : mapping.getMethods().values()) {
			
			Return returm = method.getReturn();
			if (returm.equals(Return.VOID))
				continue;
			
			builder.append("\n<c:if test=\"${requestScope['" + method.getName() + method.getDiscriminator() + "return'] ne null}\">");
			
			// Primitive results are a single labeled row; continue skips the remaining branches
			// once the block is closed.
			if(returm.isPrimitive()) {

				builder.append("\n<table class=\"yellowTable\" align=\"center\">");
				this.buildRow(builder,returm.getDisplayName(),method.getName() + method.getDiscriminator(),true);
				builder.append("\n</table>\n</c:if>");
				continue;

			} else if(returm.isCollection()) {

				if(StringUtils.isNotEmpty(method.getReturn().getDisplayName())) {
					builder.append("<center><h2>" + method.getReturn().getDisplayName() + "</h2></center>");
				}

				// Collection results are shown in an exportable display table of 10 rows per page,
				// sorted by the first column, with one column per configured display property.
				builder.append("\n<display:table name=\"" + method.getName() + method.getDiscriminator() + "return\" id=\"return\"" +
				" pagesize=\"10\" defaultsort=\"1\" export=\"true\" class=\"yellowTable\">");
				
				for (DisplayProperty displayProperty : method.getReturn().getDisplayProperties()) {
					builder.append("\n	<display:column " +
					"property=\"" + displayProperty.getName() + "\" " +
					"title=\"" + displayProperty.getName() + "\" style= \"text-align: "+displayProperty.getAlign()+"\"/>");
				}
				builder.append("\n<display:setProperty name=\"basic.empty.showtable\" value=\"true\" />");
				builder.append("\n</display:table>\n</c:if>");
				
			} else { // Objetos
				builder.append("\n<table class=\"yellowTable\" align=\"center\">");
				
				// Object results are shown field by field; the return type must have a class
				// mapping so each display property can be resolved to a mapped property and its
				// label.
				ClassMapping classMapping = getConfiguration().getClassMapping(returm.getType().getName());
				
				builder.append("<tr><td colspan=\"2\" align=\"center\"><strong>" + method.getDisplayName() + "</strong></td></tr>");

				boolean odd = false;
				for(DisplayProperty displayProperty : method.getReturn().getDisplayProperties()) {
					
					MappingProperty property = classMapping.getProperty(displayProperty.getName());
					// A display property absent from the return type's mapping stops generation
					// with JHeatException instead of emitting a broken row.
					if (property == null)
						throw new JHeatException("MappingProperty not found: " + displayProperty.getName());
					
					buildRow(builder, property.getDisplay().getName(), method.getName() + method.getDiscriminator(), property.getName(), odd);
					// Row styles alternate starting with "even": first row even, second odd, third
					// even.
					odd = !odd;
				}
				
				builder.append("\n</table>\n</c:if>");
			}
			
		}
		return builder.toString();
	}
	
	
	
	/**
	 * Row for a primitive result: no field, so the cell shows the request attribute itself.
	 */
	private void buildRow(StringBuilder builder, String label, String attribute, boolean odd) {
		this.buildRow(builder, label, attribute, null, odd);
	}
	
	/**
	 * Writes one label/value row reading requestScope[attribute + "return"]; a non-empty field
	 * appends ".field", e.g. attribute "total1" and field "amount" give
	 * ${requestScope['total1return'].amount}, while a null or empty field reads the attribute
	 * itself.
	 */
	private void buildRow(StringBuilder builder, String label, String attribute, String field, boolean odd) {
		String style = odd ? "odd" : "even";
		String concretField = field != null && !"".equals(field) ? "." + field : "";
		builder.append("<tr class=\""+style+"\"><td width=\"20%\">" + label + "</td>");
		builder.append("<td><span class=\"valuesColumn\"><c:out value=\"${requestScope['"+ attribute + "return']" + concretField+ "}\"/></span></td></tr>");
	}

}
