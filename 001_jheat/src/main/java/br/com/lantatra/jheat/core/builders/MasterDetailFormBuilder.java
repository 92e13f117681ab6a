/*
 * Generates, for each collection flagged as master-detail, a JSP that lists that collection's
 * detail objects in a table. buildView walks every class mapping and its master-detail
 * collections, calls resetBuilders, and writes a file whose body is the Messages.jsp include
 * followed by the markup getMasterDetailFields returns. That markup builds up in the inherited
 * formItens buffer, which buildList appends to and getMasterDetailFields returns whole.
 * appendClassMapping uses the same path when a master-detail collection appears among a mapping's
 * displayables, leaving the table in formItens for the form being built.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;

import org.apache.commons.lang.StringUtils;

public class MasterDetailFormBuilder extends SimpleFormBuilder{

	public MasterDetailFormBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception{
		// Collections whose isMasterDetail is false get no file, so a mapping without such
		// collections produces nothing here.
		for(ClassMapping mapping: this.getConfiguration().getClassMappings().values()){
			for(Collection collection : mapping.getCollections().values()){
				if(!collection.isMasterDetail()) continue;
				
				// resetBuilders is called before each file because getMasterDetailFields returns
				// the entire formItens buffer, not only what buildList adds. E.g. collection items
				// on mapping Order is written to /view/jsp/forms/itemsOrderMasterDetailForm.jsp.
				this.resetBuilders();
				this.createTemplate(getFileNameFromTemplate("/view/jsp/forms/" + 
															collection.getName() + mapping.getName() + "MasterDetailForm.jsp"), 
															"<%@ include file=\"/view/jsp/includes/Messages.jsp\" %>\n" + getMasterDetailFields(collection, mapping));
			}
		}
	}
	
	private String getMasterDetailFields(Collection collection, ClassMapping mapping){
		// The collection's element class must itself be mapped; an unmapped class stops generation
		// with a JHeatException.
		ClassMapping collectionType = this.getConfiguration().getClassMapping(collection.getKlass().getName());
		
		if(collectionType == null)
			throw new JHeatException("");
		
		// buildList appends into formItens; the returned string also includes anything appended to
		// the buffer before this call.
		this.buildList(collection, mapping);
		
		return formItens.toString();
	}

	/**
	 * Emits a table that renders only when the collection attribute is non-empty. The header row
	 * and the per-item body go into separate buffers during one pass over the element mapping's
	 * displayables, so each listed column adds a th and a matching td in the same order.
	 */
	private void buildList(Collection collection, ClassMapping mapping) {
		ClassMapping collectionType = this.getConfiguration().getClassMapping(collection.getKlass().getName());
		
		if(collectionType == null)
			throw new JHeatException("Not found ClassMapping for class: " + collection.getKlass().getName());
		
		formItens.append("\n<c:if test=\"${!empty " + BuilderUtils.getPropertyName(collection.getName()) + "}\">");
		formItens.append("<table style=\"margin-left:7px; margin-bottom:7px; width: 98%; border:thin solid\" class=\"yellowTable\" id=\"itemTable\" cellpadding=\"1\" cellspacing=\"2\">");
		StringBuffer head = new StringBuffer();
		head.append("<thead>");
		head.append("<tr>");
		StringBuffer body = new StringBuffer();
		body.append("<tbody>");
		// Cells read item.value and the delete link uses item.key, so the attribute is iterated as
		// a map: keys identify detail objects and values are the objects shown.
		body.append("<c:forEach var=\"item\" items=\"${" + BuilderUtils.getPropertyName(collection.getName()) + "}\">");
			
			body.append("<tr class=\"odd\">");
			
			// Columns follow the order of getDisplayables; a displayable that none of the four
			// checks below matches adds no column.
			for(Displayable displayable : collectionType.getDisplayables()) {
				// isAssignableFrom is called on the displayable's runtime class, so this passes
				// when that class is MappingProperty itself or one of its supertypes, but not for
				// a subclass. The four checks are not chained with else.
				if(displayable.getClass().isAssignableFrom(MappingProperty.class)){
					MappingProperty property = (MappingProperty)displayable;
					
					// Only properties whose display is marked for listing get a column; continue
					// moves on before any th is written, which keeps head and body aligned.
					if(!property.getDisplay().isListing()) continue;
					
					head.append("<th class=\"sortable\">");
					head.append(property.getDisplay().getName());
					head.append("</th>");
					body.append("<td>");	
					
					if(PropertyType.BOOLEAN.equals(property.getPropertyType())) {
						body.append("${item.value." + property.getName() + " eq true ? 'Sim' : 'Não'}");
					} else if(PropertyType.MONEY.equals(property.getPropertyType())){
						// The pattern always shows two decimals, e.g. 1234.5 renders as R$
						// 1,234.50 under a locale that groups with commas.
						body.append("R$ <fmt:formatNumber value=\"${item.value." + property.getName() + "}\" pattern=\"###,##0.00\"/>");
					} else if(PropertyType.DECIMAL.equals(property.getPropertyType()) ||
							  PropertyType.DOUBLE.equals(property.getPropertyType()) ||
							  PropertyType.BIGDECIMAL.equals(property.getPropertyType())) {
						// Pattern 0.##### keeps up to five fraction digits and drops trailing
						// zeros: 2.500 shows as 2.5 and 3.0 as 3.
						body.append("<fmt:formatNumber value=\"${item.value." + property.getName() + "}\" pattern=\"0.#####\"/>");
					}  else if(PropertyType.EMAIL.equals(property.getPropertyType())) {
						body.append("<a href=\"mailto:<c:out value=\"${item.value." + property.getName() + "}\"/>" + "\">" + 
									"<c:out value=\"${item.value." + property.getName() + "}\"/></a>");
						
					} else if(PropertyType.PASSWORD.equals(property.getPropertyType())) {
						// Password values are never written to the page; the cell shows a dash.
						body.append("-");
					} else if(PropertyType.PERCENTAGE.equals(property.getPropertyType())) {
						// The stored value is shown as is, not multiplied by 100: 12.5 renders as
						// 12.50 %.
						body.append("<fmt:formatNumber value=\"${item.value." + property.getName() + "}\" pattern=\"###,##0.00\"/> %");
					} else if(PropertyType.DATE.equals(property.getPropertyType())
							  || PropertyType.TIMESTAMP.equals(property.getPropertyType())
							  || PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType())
							  || PropertyType.CALENDAR.equals(property.getPropertyType())
							  || PropertyType.CALENDARDATE.equals(property.getPropertyType())
							  || PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())
							  || PropertyType.MONTHYEAR.equals(property.getPropertyType())
							  || PropertyType.TIME.equals(property.getPropertyType())
							  || PropertyType.HOURMINUTE.equals(property.getPropertyType())){
						String propertyName = property.getName();
						// Calendar-based types hold a Calendar, which fmt:formatDate cannot format
						// directly; the .time suffix makes EL call getTime() to obtain a Date,
						// e.g. item.value.birth.time.
						if(PropertyType.CALENDAR.equals(property.getPropertyType()) || PropertyType.CALENDARDATE.equals(property.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(property.getPropertyType()))
							propertyName += ".time";
						
						// The pattern comes from the property type, so every date-like type shares
						// this one branch.
						body.append("<fmt:formatDate value=\"${item.value." + propertyName + "}\"" + 
									" pattern=\"" + property.getPropertyType().getFormat() + "\"" + "/>");
					} else if(PropertyType.FILE.equals(property.getPropertyType())){
						// The link identifies the file by element class, the item's id property
						// value, property name, configured file name and the file type's enum name
						// in lower case.
						body.append("<html:link href=\"JHeatAction.do?action=download&sectionName=${sectionName}" +
									"&className=" + collectionType.getKlass().getName() +
									"&id=${item.value." + collectionType.getIdName() + "}" +
									"&propertyName=" + property.getName() +
									"&nameFile=" + property.getNameFile() +
									"&fileType=" + property.getFileType().name().toLowerCase() +
									"\">" + "<bean:message key=\"pageOptions.file.download\"/>" + "</html:link>");
					} else {
						// Any other type falls back to c:out, which escapes XML characters.
						body.append("<c:out value=\"${item.value." + property.getName() + "}\"/>");
					}
					
					body.append("</td>");
				}
				if(displayable.getClass().isAssignableFrom(SelectProperty.class)){
					SelectProperty property = (SelectProperty)displayable;
					
					if(!property.isListing()) continue;
					head.append("<th class=\"sortable\">");
					head.append(property.getDisplayName());
					head.append("</th>");
					body.append("<td>");
					
					// Select values are looked up in a page attribute named after the property
					// plus Entries; the entry whose value equals the item's value prints its
					// displayName, so an unmatched value leaves the cell empty.
					body.append("\n\t<c:forEach var=\"element\" items=\"${" + BuilderUtils.getPropertyName(property.getName()) + "Entries}\">");
					body.append("\n\t<c:if test=\"${element.value eq item.value." + property.getName() + "}\"> ");
					body.append("\n\t\t<c:out value=\"${element.displayName}\"/>");
					body.append("\n" + "</c:if>");
					body.append("</c:forEach>");
						
					body.append("</td>");
				}
				if(displayable.getClass().isAssignableFrom(EnumProperty.class)){
					EnumProperty property = (EnumProperty)displayable;
					
					if(!property.isListing()) continue;
					head.append("<th class=\"sortable\">");
					head.append(property.getDisplayName());
					head.append("</th>");
					body.append("<td>");
					
					body.append("\n\t<c:forEach var=\"element\" items=\"${" + BuilderUtils.getPropertyName(property.getName()) + "Entries}\">");
					// Enum cells match on the entry's valuePast and print its name; as with
					// selects, no match leaves the cell empty.
					body.append("\n\t<c:if test=\"${element.valuePast eq item.value." + property.getName() + "}\"> ");
					body.append("\n\t\t<c:out value=\"${element.name}\"/>");
					body.append("\n" + "</c:if>");
					body.append("</c:forEach>");
						
					body.append("</td>");
				}
				if(displayable.getClass().isAssignableFrom(ManyToOne.class)){
					ManyToOne property = (ManyToOne)displayable;
					
					if(!property.isListing()) continue;
					head.append("<th class=\"sortable\">");
					head.append(property.getDisplayName());
					head.append("</th>");
					// Shows the referenced object's default property, e.g.
					// item.value.customer.name, with td and its closing tag in a single append.
					body.append("<td><c:out value=\"${item.value." + property.getName() + "." + property.getDefaultProperty().getName() + 
															 "}\"/></td>");
				}
			}
			
			// The options header is added once after all columns, matching the delete cell that
			// every row gets below.
			head.append("<th>Opções</th>");
			head.append("</tr>" + "</thead>");
		
			
			// Dots become underscores before the owner class name goes into the URL: a.b.Order
			// becomes a_b_Order.
			String ownerClassName = StringUtils.replace(mapping.getKlass().getName(), ".", "_");
			body.append("<td>");
			body.append("<a style=\"cursor:pointer;\" ");
			body.append("onClick=\"JHeat.deleteObject(\'");
			body.append(BuilderUtils.getPropertyName(collection.getName()) + mapping.getName());
			body.append("\', '\', \'" + "/JHeatMasterDetailAction.do?action=removeObject&sectionName=${sectionName}");
			body.append("&className=" + ownerClassName);
			body.append("&collectionMapping=" + BuilderUtils.getPropertyName(collection.getName()));
			// The removal request identifies the row by its map key, not by the object's id
			// property.
			body.append("&id=${item.key}');\">");
			body.append("Excluir");
			body.append("</a>");
			body.append("</td>");
		body.append("</tr>");
		body.append("</c:forEach>");
		body.append("</tbody>");
		
		// Head goes in before body, even though both were filled in the same loop.
		formItens.append(head.toString());
		formItens.append(body.toString());
		formItens.append("</table>");
		formItens.append("\n</c:if>");
	}
	
	@SuppressWarnings("unused")
	private String function(Collection collection,ClassMapping collectionType){
		// Builds a JavaScript call from the element fields' names, the collection property name
		// and an addObject URL. E.g. fields name and price in collection items give
		// JHeat.addObject(new Array('name','price'), 'items',
		// '/JHeatMasterDetailAction.do?action=addObject...items');
		StringBuilder fBuilder = new StringBuilder("JHeat.addObject" + "(new Array(");
		// Plain properties are skipped when they are detail-only or calculated; the other three
		// kinds are skipped only when detail-only.
		for(MappingProperty property : collectionType.getProperties())
			if(!property.getDisplay().isDetailOnly() && !property.isCalculated())
				fBuilder.append("\'" + property.getName() + "\',");
		
		for(SelectProperty property : collectionType.getSelectProperties().values())
			if(!property.isDetailOnly())
				fBuilder.append("\'" + property.getName() + "\',");
		
		for(EnumProperty property : collectionType.getEnumProperties().values())
			if(!property.isDetailOnly())
				fBuilder.append("\'" + property.getName() + "\',");
		
		for(ManyToOne property : collectionType.getManyToOnes().values())
			if(!property.isDetailOnly())
				fBuilder.append("\'" + property.getName() + "\',");
		
		// drop the trailing comma
		String sBuffer = fBuilder.toString();
		sBuffer = sBuffer.substring(0, sBuffer.length()-1);
		
		// The owner class name is filled in by EL from JHeatFormBean.map.className when the page
		// runs, whereas buildList writes it in at generation time.
		sBuffer += "), \'"
				+ BuilderUtils.getPropertyName(collection.getName()) + "\', " 
				+ "'" + "/JHeatMasterDetailAction.do?action=addObject&sectionName=${sectionName}" +
				"&className=${JHeatFormBean.map.className}" +
				"&collectionMapping=" + BuilderUtils.getPropertyName(collection.getName()) +
				"'" + ");";
		return sBuffer;
	}
	
	@Override
	public void appendClassMapping(ClassMapping mapping, String separator, String typeName, String updateParam,  boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		// The superclass runs first. Then each displayable is dispatched, in display order, by its
		// runtime class to the matching append method.
		super.appendClassMapping(mapping, separator, typeName, updateParam,isFormCollection,isFormInsert,isMasTerDetail);
		
		for(Displayable displayable : mapping.getDisplayables()) {
			if(displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				this.appendProperty(mapping, (MappingProperty)displayable, typeName,isFormCollection,isFormInsert,isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(EnumProperty.class)) {
				this.appendEnumProperty((EnumProperty)displayable, typeName,isFormCollection,isFormInsert,isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(SelectProperty.class)) {
				this.appendSelectProperty((SelectProperty)displayable, typeName,isFormCollection,isFormInsert,isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(InnerHTML.class)) {
				this.appendInnerHTML((InnerHTML)displayable);
			} else if(displayable.getClass().isAssignableFrom(ManyToOne.class)) {
				this.appendManyToOne(mapping, (ManyToOne)displayable, separator, typeName, updateParam,isFormCollection,isFormInsert,isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(ManyToMany.class)) {
				this.appendManyToMany(mapping, (ManyToMany)displayable, typeName,isFormInsert,isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(Collection.class)) {
				Collection collection = (Collection)displayable;
				// Master-detail collections leave their listing table in formItens, and the
				// returned string is dropped. Other collections add nothing.
				if(collection.isMasterDetail())
					getMasterDetailFields(collection,mapping);
			}
		}
	}
	
}
