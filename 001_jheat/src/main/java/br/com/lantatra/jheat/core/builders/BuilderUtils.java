/*
 * Builds JSP markup as Java strings from entity mapping metadata. It produces display:column cells
 * for listing tables, labelled form inputs, combo boxes, radio and checkbox groups, dependent AJAX
 * drop-downs and autocomplete fields. Each generator takes a property description plus boolean
 * flags that select search, edit, insert-flow, collection-row or master-detail mode, and assembles
 * the markup. It then wraps the result in c:if blocks built from the property's AccessRestriction
 * for READ, INSERT or EDIT. Dotted property paths go through getPropertyName to become underscore
 * ids, and the optional typeName suffix plus "_${countList.count}" keep ids distinct across
 * collection rows.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.webcontent.utils.DecimalWrapper;
import br.com.lantatra.jheat.webcontent.utils.MoneyWrapper;
import br.com.lantatra.jheat.webcontent.utils.MonthYearWrapper;
import br.com.lantatra.jheat.webcontent.utils.PercentageWrapper;
import br.com.lantatra.jheat.webcontent.utils.ShortDateWrapper;
import br.com.lantatra.jheat.webcontent.utils.ShortTimeStampWrapper;
import br.com.lantatra.jheat.webcontent.utils.SimpleTimeWrapper;
import br.com.lantatra.jheat.webcontent.utils.TimeStampWrapper;
import br.com.lantatra.jheat.webcontent.utils.TimeWrapper;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Component;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.restrictions.SearchBetween;
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.action.MethodAction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SelectParam;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and the class keeps no fields; the only outside state changed is the
 * ManyToOne passed to getDropDown or getAutocomplete, whose insert restrictions are cleared.
 */
public class BuilderUtils {


	/**
	 * Returns one listing column for a scalar property, or "" when it is not listed. idObjectList
	 * is the EL name of the current row and mainObject an optional path under it. The cases are
	 * tried in order: file download link, boolean text, AJAX detail anchor, and finally a plain
	 * display:column that formats through a decorator.
	 */
	public static String getListColumns(ClassMapping mapping, JHeatConfiguration configuration, MappingProperty property, String mainObject, String idObjectList, boolean ajaxDetails) {
		
		// Returning "" here lets callers concatenate the results for every property without
		// checking the listing flag themselves.
		if(!property.getDisplay().isListing())
			return "";
		
		// A trailing dot is appended so the prefix sits directly before the property name:
		// "address" becomes "address.", and the row expression becomes "${item.address.street}".
		// An empty prefix stays empty.
		if(mainObject!=null && !"".equals(mainObject)){
			mainObject = mainObject+".";
		}
		
		String detailsLink = "";

		// When this property is the mapping's configured detail link, detailsLink receives
		// href/paramId/paramProperty attributes. It is also the signal that the AJAX branch below
		// checks.
		if( property.getName().equals(mapping.getLinkForDetail()) ){
			detailsLink = getDetailsLink(mapping , mainObject);

		
		}
		
		String restrictionBegin = "";
		boolean hasRestriction = false;
		// getRestriction(idObjectList) returns an EL boolean expression over the row variable, and
		// the column is emitted inside a c:if on it. restrictionEnd is set only when the c:if was
		// opened, so the tags stay balanced.
		AccessRestriction accessRestriction = property.getAccessRestriction(AccessType.READ);
		if(accessRestriction!=null){
			String containRestriction  = accessRestriction.getRestriction(idObjectList);
			containRestriction = "\n"+"<c:if test=\"${"+containRestriction+"}\">\n";
			restrictionBegin =  restrictionBegin + containRestriction;
			hasRestriction = true;
		}
		String restrictionEnd = "";
		if(hasRestriction){
			restrictionEnd = "\n"+"</c:if>\n";
		}
		// File columns show a download link only when the row value is non-null. The URL carries
		// the class name, the row id, the property name, the configured file name and the
		// lower-cased name of the file type enum.
		if(PropertyType.FILE.equals(property.getPropertyType())){
			return  restrictionBegin+ "\n"+"<display:column title=\""+property.getDisplay().getName()+"\" headerClass=\"sortable\" >"+
					"<c:if test=\"${"+idObjectList+"."+mainObject+ property.getName()+ "!= null }\">" +
							"<html:link href=\"JHeatAction.do?action=download&sectionName=${sectionName}&" +
									"className=" + mapping.getKlass().getName() + "&" +
									"id=${"+idObjectList + "."+mapping.getIdName()+"}" +
									"&propertyName=" + property.getName() +
									"&nameFile=" + property.getNameFile() +
									"&fileType=" + property.getFileType().name().toLowerCase()+
									"\">"+
									"<bean:message key=\"pageOptions.file.download\"/>" +
									"</html:link></c:if></display:column>"+
					   restrictionEnd;
		}
		// Booleans are printed by an EL ternary as the literal words 'Sim' or 'Não' instead of
		// through a decorator, and the column is not sortable.
		if(PropertyType.BOOLEAN.equals(property.getPropertyType())){
			return  restrictionBegin+ "\n"+"<display:column title=\""+property.getDisplay().getName()+"\" sortable=\"false\" headerClass=\"sortable\" >" +
					"${" + idObjectList+"."+mainObject+ property.getName() +" eq true ? 'Sim' : 'Não'}" +
					"</display:column>"+
					   restrictionEnd;
		}
		// Taken only when AJAX details are on and this property is the detail link. The
		// display:column property attribute is not used here, so the cell body is formatted inline
		// by getPropertyFormatted. The anchor passes the row's simple class name, the row id and
		// the getLinkReportMapping URL with the row id appended to JHeat.ajaxReadDetails.
		if(ajaxDetails && !"".equals(detailsLink)){
			return restrictionBegin+
				   "\n" + "<display:column title=\""+property.getDisplay().getName()+"\""+
					" headerClass=\"sortable\" sortable=\"false\" style= \"text-align: "+property.getDisplay().getAlign()+"\">"+
					"\n"+"<c:if test=\"${"+idObjectList+"."+mainObject+ property.getName() +"!= null }\">"+
					"\n"+"<a href=\"javascript:JHeat.ajaxReadDetails(\'"+"${" + idObjectList+"['class'].simpleName}\'"+","+"${" + idObjectList+"."+mapping.getIdName() + "}," + "\'" + getLinkReportMapping(mapping, configuration, mapping.getKlass()) + "${" + idObjectList + "." + mapping.getIdName()+ "}');\">" + 
					 getPropertyFormatted(idObjectList+"."+mainObject, property) +
					"</a></c:if>\n"+
					"</display:column>"+
					   restrictionEnd;
		}
		
		// Default column: the display tag reads mainObject+name from the row itself, and
		// formatting comes from the class that getDecorator returns, which is "" for types it does
		// not map. Any detail-link attributes are inserted just before the tag closes.
		return  restrictionBegin+ "\n"+"<display:column property=\""+mainObject+property.getName()+"\""+
				" title=\""+property.getDisplay().getName()+"\" sortable=\"false\""+
				" style= \"text-align: "+property.getDisplay().getAlign()+"\""+
				" headerClass=\"sortable\""+
				" decorator=\"" + getDecorator(property) + "\" " +
				detailsLink+"/>"+
				   restrictionEnd;
	}

	/**
	 * Builds EL/fmt markup that prints a property value inside a cell body. owner must end with a
	 * dot: "item.address." plus "street" gives "${item.address.street}" in the fallback case.
	 */
	private static String getPropertyFormatted(String owner,
			MappingProperty property) {
		String propertyName = owner + property.getName();
		// Money is prefixed with "R$ " and shown with grouping and exactly two decimals.
		if(PropertyType.MONEY.equals(property.getPropertyType())){
			return "R$ <fmt:formatNumber value=\"${" + propertyName + "}\" pattern=\"###,##0.00\"/>";
		}
		if(PropertyType.DECIMAL.equals(property.getPropertyType()) ||
				PropertyType.DOUBLE.equals(property.getPropertyType()) ||
				PropertyType.BIGDECIMAL.equals(property.getPropertyType())){
			// Decimal, double and BigDecimal values show up to five fraction digits without
			// grouping.
			return "<fmt:formatNumber value=\"${" + propertyName + "}\" pattern=\"0.#####\"/>";
		}
		if(PropertyType.PASSWORD.equals(property.getPropertyType())){
			// Passwords are never printed; the cell shows a dash.
			return "-";
		}
		if(PropertyType.PERCENTAGE.equals(property.getPropertyType())){
			// The formatted number is stored in a page variable named after the plain property
			// name and then printed followed by " %".
			return "<fmt:formatNumber var=\"" + property.getName() + "\" value=\"${" + propertyName + "}\" pattern=\"###,##0.00\"/>${" + property.getName() + "} %";
		}
		if(PropertyType.DATE.equals(property.getPropertyType()) ||
				PropertyType.TIMESTAMP.equals(property.getPropertyType()) ||
				PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType()) ||
				PropertyType.CALENDAR.equals(property.getPropertyType()) ||
				PropertyType.CALENDARDATE.equals(property.getPropertyType()) ||
				PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())
				|| PropertyType.MONTHYEAR.equals(property.getPropertyType())
				|| PropertyType.TIME.equals(property.getPropertyType())
				|| PropertyType.HOURMINUTE.equals(property.getPropertyType())){
			// Calendar types hold a Calendar, so ".time" reaches its Date, which is what
			// fmt:formatDate accepts.
			if(PropertyType.CALENDAR.equals(property.getPropertyType()) ||
					PropertyType.CALENDARDATE.equals(property.getPropertyType()) ||
					PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())){
				propertyName = propertyName+".time";
			}
			// The date pattern comes from the PropertyType itself, so each date and time type
			// carries its own format.
			return "<fmt:formatDate value=\"${" + propertyName + "}\" pattern=\""+property.getPropertyType().getFormat()+"\"/>";
		}
		// Any other type is printed as its raw EL value.
		return "${" + owner + property.getName() + "}";
	}

	
	
	/**
	 * Component overload: emits one column per component property with the path
	 * "componentName.property" relative to the row. Unlike the single-property overload it checks
	 * neither the listing flag nor access restrictions. The detail link uses an empty prefix, so
	 * paramProperty is the mapping's own id name.
	 */
	public static String getListColumns(ClassMapping mapping, Component component) {
		StringBuilder formField = new StringBuilder();
		
		for(MappingProperty property: component.getProperties()){
			
			String detailsLink = "";
			if( property.getName().equals(mapping.getLinkForDetail()) ){
				detailsLink = getDetailsLink(mapping , "");
			}
			
			formField.append("\n"+"<display:column property=\""+component.getName()+"."+property.getName()+"\""+
					" title=\""+property.getDisplay().getName()+"\" sortable=\"false\""+
					" style= \"text-align: "+property.getDisplay().getAlign()+"\""+
					" headerClass=\"sortable\""+
					" decorator=\"" + getDecorator(property) + "\" " +
					detailsLink+"/>");
		}
		
		return formField.toString();
	}
	
	/**
	 * Builds a column showing the default property of a many-to-one related entity. The related
	 * ClassMapping is looked up in the configuration by the related class name and supplies the id
	 * name used in links.
	 */
	public static String getListColumnsForManyToOne(ClassMapping mapping,JHeatConfiguration configuration, ManyToOne manyToOne, String idObjectList,boolean isParentMapping, boolean ajaxDetais){
		if(!manyToOne.isListing())
			return "";
		
		ClassMapping manyToOneMapping = configuration.getClassMapping(manyToOne.getKlass().getName());
		
		String columns = "";
		
		String restrictionBegin = "";
		boolean hasRestriction = false;
		AccessRestriction accessRestriction = manyToOne.getAccessRestriction(AccessType.READ);
		if(accessRestriction!=null){
			String containRestriction  = accessRestriction.getRestriction(idObjectList);
			containRestriction = "\n"+"<c:if test=\"${"+containRestriction+"}\">\n";
			restrictionBegin =  restrictionBegin + containRestriction;
			hasRestriction = true;
		}
		String restrictionEnd = "";
		if(hasRestriction){
			restrictionEnd = "\n"+"</c:if>\n";
		}
		
		// There are three layouts. With AJAX details outside a parent mapping, the cell is an
		// anchor that passes the related id inside the URL built for the related class. With AJAX
		// inside a parent mapping, it is a plain column with no link. Without AJAX, it is a plain
		// column linking to the related entity's details page.
		if(ajaxDetais){
			if(!isParentMapping)
				columns =	"\n"+"<display:column title=\""+manyToOne.getDisplayName()+"\""+
							" style= \"text-align: "+manyToOne.getDefaultProperty().getAlign()+"\""+
							" headerClass=\"sortable\" sortable=\"false\">"+
							
							"\n"+"<c:if test=\"${" + idObjectList + "." + manyToOne.getName() + "." + manyToOneMapping.getIdName()+ "!= null }\">"+
							
							"\n"+"<a href=\"javascript:JHeat.ajaxReadDetails(\'"+"${" + idObjectList+"['class'].simpleName}\'"+","+"${" + idObjectList+"."+mapping.getIdName() + "}," + "\'" + getLinkReportMapping(mapping, configuration, manyToOne.getKlass()) + "${" + idObjectList + "." + manyToOne.getName() + "." + manyToOneMapping.getIdName() + "}');\">" +
							"${" + idObjectList + "." + manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName() + "}" +
							"</a></c:if>"+"\n"+
							"</display:column>";
			else
				columns =	"\n"+"<display:column property=\""+manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+"\""+
						" title=\""+manyToOne.getDisplayName()+"\" sortable=\"false\""+
						" style= \"text-align: "+manyToOne.getDefaultProperty().getAlign()+"\""+
						" headerClass=\"sortable\""+
						"/>";
			
		}else{
			
			// The "name." prefix makes paramProperty resolve to the related entity's id, for
			// example "customer.id", so the link opens the related record, not the row's own
			// record.
			columns = "\n"+"<display:column property=\""+manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+"\""+
						" title=\""+manyToOne.getDisplayName()+"\" sortable=\"false\""+
						" style= \"text-align: "+manyToOne.getDefaultProperty().getAlign()+"\""+
						" headerClass=\"sortable\"" +
						" "+ getDetailsLink(manyToOneMapping, manyToOne.getName()+"."  )+
						"/>";
		}
		
		// The READ restriction wrapper is applied the same way to all three layouts.
		columns = restrictionBegin + columns + restrictionEnd;
		return columns;
	}

	/**
	 * Shows the label of a fixed-choice property. It loops over the page collection
	 * "<name>Entries", with dots in the name turned to underscores, and prints displayName only
	 * for the entry whose value equals the row's value.
	 */
	public static String getListColumnsForSelectProperty(JHeatConfiguration configuration, ClassMapping mapping, SelectProperty selectProperty, String idObjectList,boolean ajaxDetais){
		if(!selectProperty.isListing())
			return "";
		
		StringBuilder columns = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessRestriction = selectProperty.getAccessRestriction(AccessType.READ);
		if(accessRestriction!=null){
			String containRestriction  = accessRestriction.getRestriction(idObjectList);
			columns.append("\n"+"<c:if test=\"${"+containRestriction+"}\">\n");
			hasRestriction = true;
		}
		
		columns.append("\n"+"<display:column sortable=\"false\" headerClass=\"sortable\" title=\""+selectProperty.getDisplayName()+"\"> ");
		
		columns.append("\n\t"+"<c:forEach var=\"element\" items=\"${"+getPropertyName(selectProperty.getName())+"Entries}\">");
		// Only the matching entry passes this test, so each cell prints at most one label.
		columns.append("\n\t<c:if test=\"${element.value eq "+idObjectList+"."+selectProperty.getName()+"}\"> ");
		// When the select property is the detail link, the label becomes either an AJAX anchor or
		// an html:link to the details action with the row id, and only when the row value is
		// non-null.
		if(mapping.getLinkForDetail().equals(selectProperty.getName())){
			columns.append("\n"+"<c:if test=\"${"+ idObjectList+"."+selectProperty.getName()+"!= null }\">");
			if(ajaxDetais)
				columns.append("\n"+"<a href=\"javascript:JHeat.ajaxReadDetails(\'"+"${" + idObjectList+"['class'].simpleName}\'"+","+"${" + idObjectList+"."+mapping.getIdName() + "}," + "\'" + getLinkReportMapping(mapping, configuration, mapping.getKlass()) + "${" + idObjectList + "." + mapping.getIdName()+ "}');\">" +
								 "${element.displayName}" +
								"</a>");
			else
				columns.append("\n\t\t<html:link href=\"JHeatAction.do?action=details&sectionName=${sectionName}&className="+mapping.getKlass().getName()+"&id=${"+idObjectList+"."+mapping.getIdName()+"}\">"+"${element.displayName}"+"</html:link>");
			
			columns.append("\n"+"</c:if>");
		}else{
		   columns.append("\n\t\t<c:out value=\"${element.displayName}\"/>");
		}
		// Closes the matching c:if, the forEach and the column in that order; the READ restriction
		// c:if, opened first, is closed last.
		columns.append("\n"+"</c:if></c:forEach></display:column>");
		if(hasRestriction){
			columns.append("\n"+"</c:if>\n");
		}
		return columns.toString();
	}
	
	/**
	 * Enum counterpart of the select column. It compares the entry's valuePast with the row value
	 * and prints the entry's name instead of a displayName.
	 */
	public static String getListColumnsForEnumProperty(JHeatConfiguration configuration, ClassMapping mapping, EnumProperty enumProperty, String idObjectList,boolean ajaxDetais){
		if(!enumProperty.isListing())
			return "";
		
		StringBuilder columns = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessRestriction = enumProperty.getAccessRestriction(AccessType.READ);
		if(accessRestriction!=null){
			String containRestriction  = accessRestriction.getRestriction(idObjectList);
			columns.append("\n"+"<c:if test=\"${"+containRestriction+"}\">\n");
			hasRestriction = true;
		}
		
		columns.append("\n"+"<display:column sortable=\"false\" headerClass=\"sortable\" title=\""+enumProperty.getDisplayName()+"\"> ");
		
		columns.append("\n\t"+"<c:forEach var=\"element\" items=\"${"+getPropertyName(enumProperty.getName())+"Entries}\">");
		// valuePast is what is compared against the stored property. The form builders below
		// submit element.value instead, so the two fields play different roles.
		columns.append("\n\t<c:if test=\"${element.valuePast eq "+idObjectList+"."+enumProperty.getName()+"}\"> ");
		if(mapping.getLinkForDetail().equals(enumProperty.getName())){
			columns.append("\n"+"<c:if test=\"${"+idObjectList+"."+enumProperty.getName()+"!= null }\">");
			if(ajaxDetais)
				columns.append("\n"+"<a href=\"javascript:JHeat.ajaxReadDetails(\'"+"${" + idObjectList+"['class'].simpleName}\'"+","+"${" + idObjectList+"."+mapping.getIdName() + "}," + "\'" + getLinkReportMapping(mapping, configuration, mapping.getKlass()) + "${" + idObjectList + "." + mapping.getIdName()+ "}');\">" +
								 "${element.name}" +
								"</a>");
			else
				columns.append("\n\t\t<html:link href=\"JHeatAction.do?action=details&sectionName=${sectionName}&className="+mapping.getKlass().getName()+"&id=${"+idObjectList+"."+mapping.getIdName()+"}\">"+"${element.name}"+"</html:link>");
			
			columns.append("</c:if>");
		}else{
		   columns.append("\n\t\t<c:out value=\"${element.name}\"/>");
		}
		columns.append("\n</c:if></c:forEach></display:column>");
		if(hasRestriction){
			columns.append("\n"+"</c:if>\n");
		}
		return columns.toString();
	}
	
	
	
	/**
	 * Builds one row action link. For a MethodAction the matching Method is resolved on the
	 * mapping by name and discriminator, and the link posts to the method action with the row id.
	 * The row variable is assumed to be named "item".
	 */
	public static String getListColumnsForMethod(ClassMapping mapping, Actionable actionable){
		StringBuilder builder = new StringBuilder();
		if(MethodAction.class.isInstance(actionable)){
			MethodAction methodAction = (MethodAction) actionable;
			Method method = mapping.getMethod(methodAction.getName(), methodAction.getDiscrimininator());
			
			builder.append(
					"<html:link href=\"JHeatMethodAction.do?action=method&" +
					"sectionName=${sectionName}&" +
					"className=" + mapping.getKlass().getName() + "&" +
					"method="+actionable.getName()+ "&" +
					"discriminator="+method.getDiscriminator()+ "&" +
					"id=${item." + mapping.getIdName() + "}" +
					"\">" +
					method.getDisplayName() +
					"</html:link>" + "\n"

			);
		} else {
			// Other actionables use their configured URL with "{this" rewritten to "{item" and any
			// whitespace followed by "this" rewritten to " item". For example,
			// "x.do?id=${this.id}" becomes "x.do?id=${item.id}", which makes the URL refer to the
			// row variable.
			String url = actionable.getUrl().replaceAll("\\{this", "\\{item").replaceAll("\\sthis", " item");
			builder.append(
					"<html:link href=\"" + url + "\">" +
					actionable.getDisplayName() +
					"</html:link>" + "\n"
			);
		}
		return builder.toString();
	}
	
	/**
	 * Returns display:column attributes, not a tag. The display tag appends a request parameter
	 * named "id" taken from the row property mainObject+idName. mainObject must be "" or end with
	 * a dot.
	 */
	private static String getDetailsLink(ClassMapping mapping, String mainObject){
		return "href=\"JHeatAction.do?action=details&sectionName=${sectionName}&className=" + mapping.getKlass().getName()+ "\" " +
				"paramId=\"id\" " +
				"paramProperty=\"" + mainObject + mapping.getIdName() + "\"";
	}

	

	/**
	 * Maps a property type to the decorator class name used by listing columns. Calendar variants
	 * share the decorator of their Date counterparts. Any type not named here, such as text or
	 * boolean, gets "", which is emitted as decorator="".
	 */
	public static String getDecorator(MappingProperty property) {
		String decorator = "";
		if(PropertyType.DATE.equals(property.getPropertyType()) || PropertyType.CALENDARDATE.equals(property.getPropertyType())){
			decorator = ShortDateWrapper.class.getName();
		} else if(PropertyType.TIMESTAMP.equals(property.getPropertyType()) || PropertyType.CALENDAR.equals(property.getPropertyType())){
			decorator = TimeStampWrapper.class.getName();
		} else if(PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())){
			decorator = ShortTimeStampWrapper.class.getName();
		} else if(PropertyType.MONTHYEAR.equals(property.getPropertyType())){
			decorator = MonthYearWrapper.class.getName();
		} else if(PropertyType.TIME.equals(property.getPropertyType())){
			decorator = TimeWrapper.class.getName();
		} else if(PropertyType.HOURMINUTE.equals(property.getPropertyType())){
			decorator = SimpleTimeWrapper.class.getName();
		} else if(PropertyType.MONEY.equals(property.getPropertyType())){
			decorator = MoneyWrapper.class.getName();
		} else if(PropertyType.PERCENTAGE.equals(property.getPropertyType())){
			decorator = PercentageWrapper.class.getName();
		}else if(PropertyType.DECIMAL.equals(property.getPropertyType()) ||
				PropertyType.DOUBLE.equals(property.getPropertyType()) ||
				PropertyType.BIGDECIMAL.equals(property.getPropertyType())){
			decorator = DecimalWrapper.class.getName();
		} 
		return decorator;
	}
	
	/**
	 * Same mapping for DisplayProperty; the two overloads must be changed together or list
	 * decorators will differ between the two kinds of property.
	 */
	public static String getDecorator(DisplayProperty property) {
		String decorator = "";
		if(PropertyType.DATE.equals(property.getPropertyType()) || PropertyType.CALENDARDATE.equals(property.getPropertyType())){
			decorator = ShortDateWrapper.class.getName();
		} else if(PropertyType.TIMESTAMP.equals(property.getPropertyType()) || PropertyType.CALENDAR.equals(property.getPropertyType())){
			decorator = TimeStampWrapper.class.getName();
		} else if(PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())){
			decorator = ShortTimeStampWrapper.class.getName();
		} else if(PropertyType.MONTHYEAR.equals(property.getPropertyType())){
			decorator = MonthYearWrapper.class.getName();
		} else if(PropertyType.TIME.equals(property.getPropertyType())){
			decorator = TimeWrapper.class.getName();
		} else if(PropertyType.HOURMINUTE.equals(property.getPropertyType())){
			decorator = SimpleTimeWrapper.class.getName();
		} else if(PropertyType.MONEY.equals(property.getPropertyType())){
			decorator = MoneyWrapper.class.getName();
		} else if(PropertyType.PERCENTAGE.equals(property.getPropertyType())){
			decorator = PercentageWrapper.class.getName();
		}else if(PropertyType.DECIMAL.equals(property.getPropertyType()) ||
				PropertyType.DOUBLE.equals(property.getPropertyType()) ||
				PropertyType.BIGDECIMAL.equals(property.getPropertyType())){
			decorator = DecimalWrapper.class.getName();
		} 
		return decorator;
	}
	
	/**
	 * Builds the label and input for one scalar property. isForm is false for the filter layout,
	 * isFormInsert marks the insert flow, isFormCollection a row inside a collection and
	 * isMasTerDetail a master-detail child. In the plain form, values come from the "object" bean
	 * and fall back to the request parameter; in collection and master-detail mode, from the
	 * parameter alone. The result is wrapped by the INSERT and EDIT restrictions.
	 */
	public static String getFormFieldHTML(ClassMapping mapping,MappingProperty property, String mainObject, boolean isForm, String typeName,boolean isFormCollection,boolean isFormInsert, boolean isMasTerDetail){		
		// typeName becomes an id suffix: "items" turns field "price" into "price_items". An empty
		// typeName adds nothing.
		String detailField = (!typeName.equals("")? "_"+typeName: "");
		// Here the path gets a leading dot, unlike getListColumns, so "object"+mainObject+"."+name
		// gives "object.address.street", or "object.street" when mainObject is empty.
		if(!"".equals(mainObject)){
			mainObject = "."+mainObject;
		}
		String requiredSign = "";
		
		if(isForm && property.isNotNull())
			requiredSign = "*";
		
		String mask = "";
		// The display mask is used only when it is set and the type name does not end with "both".
		// It becomes an onkeypress call to txtBoxFormat.
		if(!"".equals(property.getDisplay().getMask()) && !property.getPropertyType().getName().endsWith("both"))
			mask = "onkeypress=\"return txtBoxFormat(this, '"+property.getDisplay().getMask()+"',event);\"";
		
		String maskDetail = "";
		if(!"".equals(property.getDisplay().getMaskDetail()))
			maskDetail = "<span id=\"mask-description\">(" + property.getDisplay().getMaskDetail() + ")</span>";
		
		// propertyName is the dot-free id of the input. idName keeps the bare name for reading
		// request parameters. In insert collections the input id gains the row counter
		// ("price_${countList.count}", for example "price_3"), while values are still read from
		// param.price plus the suffix.
		String propertyName = getPropertyName(property.getName());
		String idName = propertyName;
		if(isFormInsert && isFormCollection){
			propertyName = propertyName + "_${countList.count}";
		}

		StringBuilder formField = new StringBuilder();
		
		String styleInline = "";
		
		// The line break after the field is left out only for the last field of an insert form.
		if( !isFormInsert ||  (isFormInsert && !property.isLastFieldForm()) ){
				
		// Outside forms the break is always "<br />". In forms, a last inline field gets a double
		// break, a field followed by an inline one gets none so both share a line, and any other
		// field gets a single break.
		styleInline = (!isForm ? "<br />" : (property.isLastInline() ? "<br/><br/>" : (property.isNextInline() ? "" : "<br/>")));
		
		// In the insert flow the break sits inside a c:if on "is<Name><suffix>_access", so the
		// break is shown or hidden under the same page flag as the field's access.
		if(!StringUtils.isEmpty(styleInline) && isFormInsert){
			StringBuilder lineBuilder = new StringBuilder();
			lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(property.getName())+detailField+"_access}\">");
			lineBuilder.append("\n" + styleInline);
			lineBuilder.append("\n" + "</c:if>\n" );
			styleInline = lineBuilder.toString();
		}
		}
		
		
		StringBuilder urlValidateProperty = new StringBuilder();
		// When a validation property is configured, a hidden "old<name>" input holds the current
		// value of object.<name>, and the blur handler calls JHeat.validateProperty with the old
		// and new ids and the invokeValidateProperty URL. Otherwise urlValidateProperty stays
		// empty and blur only unhighlights the field.
		if(property.getValidateProperty() != null && (isForm || isFormInsert || isMasTerDetail || isFormCollection)){
			formField.append("<input class=\"hidden\" type=\"hidden\" name=\"old"+propertyName+detailField+"\" id=\"old"+propertyName+detailField+"\" ");
				formField.append("value=\"${fn:escapeXml("+ "object."+property.getName() +
									" ne null ? object."+property.getName() +" : \"\")}\" />");
			urlValidateProperty.append("JHeat.validateProperty(");
			urlValidateProperty.append("'old"+propertyName +detailField+"',"); 
			urlValidateProperty.append("'"+ propertyName +detailField+"',"); 
			urlValidateProperty.append("'/JHeatAction.do?action=invokeValidateProperty&sectionName=${sectionName}");
			urlValidateProperty.append("&className="+mapping.getKlass().getName()); 
			urlValidateProperty.append("&paramName=" + property.getName()+"')"); 
		}
		
		// Inline label styling applies only in forms to fields flagged next or last inline, using
		// the configured left padding in pixels.
		String style = (isForm && (property.isNextInline() || property.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + property.getPaddingLeft() + "px;\"" : "");
		
		// The label's id carries the suffix, while its for attribute uses the raw property name.
		formField.append("\n"+"<label id=\""+propertyName+detailField+"_label\""+style+"  for=\""+property.getName()+"\">"+
				property.getDisplay().getName() + ":&nbsp;"+requiredSign+"</label>");	
		
		// Checkbox case. In the normal form the checked state and value come from the object
		// property when it is non-null and from the request parameter otherwise. In master-detail
		// the checked state comes from the parameter and value stays empty. In collection rows
		// both come from the parameter.
		if(PropertyType.BOOLEAN.equals(property.getPropertyType())){	
			String isSelected = "";
			String value = "";
			if(!isFormCollection){
				if(isMasTerDetail){
					isSelected ="${param."+idName+detailField+" eq true ? 'checked' : ''}";
				}else{
					isSelected ="${object"+mainObject+"."+property.getName()+" eq null ? "+"param."+idName+detailField+" eq true ? 'checked' : ''" 
							+ " : object"+mainObject+"."+property.getName()+" eq true ? 'checked' : ''}";
				}
				if(!isMasTerDetail){
					value =	 "${object"+mainObject+"."+property.getName()+" eq null ? " +  "param."+idName+detailField+" eq true ? 'true' : 'false'"				
					+" : object"+mainObject+"."+property.getName()+" eq true ? 'true' : 'false'}";
				}
			}else{
					isSelected = "${param."+idName+detailField+" eq true ? 'checked' : ''}";
					value = "${param."+idName+detailField+" eq true ? 'true' : 'false'}";
			}
			formField.append("\n"+"<input class=\"checkbox\" type=\"checkbox\" value=\""+value+"\" id=\""+propertyName+detailField+"\" name=\""+
					propertyName+detailField+"\""+isSelected +
					" style=\"border: none; margin-top:4px;padding-top:2px;margin-left:0px;padding-left:0px;\"" +
					" onchange=\"onChange(this)\"" +
					" />"+ maskDetail +styleInline);
		}
		else if(PropertyType.TEXT.equals(property.getPropertyType())){
			// The textarea body is the escaped value, read from the object and falling back to the
			// parameter, or from the parameter alone in collection and master-detail mode.
			formField.append("\n"+"<textarea class=\"textarea\" style=\"margin-bottom:8px;\" cols=\"50\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this);"+urlValidateProperty.toString()+"\" rows=\"5\" id=\""+propertyName+detailField+"\" "+
					"name=\""+ propertyName+detailField+"\">");
			String value ="";
			if(!isFormCollection && !isMasTerDetail){
				value = "${fn:escapeXml(object"+mainObject+"."+property.getName()+" eq null ? "+
						"param."+idName+detailField+" : "+
						"object"+mainObject+"."+property.getName()+")}";
			}else{
				value = "${fn:escapeXml(param."+idName+detailField+")}"; 
			}
			formField.append("" +value+"");		
			formField.append("</textarea>"+maskDetail+styleInline);
		}
		else{
			// Password, file and text inputs are opened here; size, maxlength, mask, value and
			// handlers are appended to whichever was opened.
			if(PropertyType.PASSWORD.equals(property.getPropertyType())){
				formField.append("\n"+"<input class=\"password\" type=\"password\" id=\""+propertyName+detailField+"\" "+
						"name=\""+ propertyName +"\"");		
			}
			else if(PropertyType.FILE.equals(property.getPropertyType())){
				// File fields use the Struts html:file tag bound to JHeatFormBean under the
				// property "<mappingName>_<propertyName>".
				formField.append("<html:file name=\"JHeatFormBean\" property=\"");
				formField.append(mapping.getName()+"_"+property.getName()+"\" ");
			}
			else{
				// Date fields get the extra CSS class "format-d-m-y".
				String cssDate = PropertyType.DATE.equals(property.getPropertyType()) ? " format-d-m-y" : "";
				formField.append("\n"+"<input class=\"text" + cssDate + "\" type=\"text\" id=\""+propertyName+detailField+"\" "+ "name=\""+propertyName+detailField+"\"");		
			}
			
			formField.append(" size=\""+property.getDisplay().getSize() + "\"");
			formField.append(" maxlength=\""+property.getDisplay().getMaxlength() + "\"");
			String fieldValue = "";
			// fieldValue starts as a bare EL expression without ${}. Each type branch below either
			// reformats it or wraps it in ${fn:escapeXml(...)}.
			if(!isFormCollection && !isMasTerDetail){
				fieldValue +=  "object"+mainObject+"."+property.getName()+" eq null ? "+
						"param."+idName+detailField+" : "+
						"object"+mainObject+"."+property.getName();
			}else{
				fieldValue = "param."+idName+detailField;
			}
				
			

			// In the normal form, date and time fields show the object value formatted with the
			// type's own pattern inside c:choose, falling back to the escaped request parameter.
			if(PropertyType.DATE.equals(property.getPropertyType()) ||
					PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType()) ||
					PropertyType.TIMESTAMP.equals(property.getPropertyType()) ||
					PropertyType.CALENDAR.equals(property.getPropertyType()) ||
					PropertyType.CALENDARDATE.equals(property.getPropertyType()) ||
					PropertyType.SIMPLECALENDAR.equals(property.getPropertyType()) ||
					PropertyType.MONTHYEAR.equals(property.getPropertyType()) ||
					PropertyType.TIME.equals(property.getPropertyType()) ||
					PropertyType.HOURMINUTE.equals(property.getPropertyType())){
				String format = property.getPropertyType().getFormat();
				String fieldName = property.getName();
				if(PropertyType.CALENDAR.equals(property.getPropertyType()) ||
						PropertyType.CALENDARDATE.equals(property.getPropertyType()) ||
						PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())){
					fieldName += ".time";
				}
				if(!isFormCollection && !isMasTerDetail){
					fieldValue =  "\n<c:choose>\n"
											+ "<c:when test=\"${object"+mainObject+"."+fieldName+" != null}\">"
											+ "<fmt:formatDate value=\"${object"+mainObject+"."+fieldName+"}\" pattern=\""+format+"\"/>"
											+ "</c:when>"
											+ "<c:otherwise>${fn:escapeXml(param."+idName+detailField+")}</c:otherwise>"
									+"</c:choose>";
				}
				
				// Picks a default input mask for each date or time type, for example "99/99/9999"
				// for DATE and "99:99" for HOURMINUTE. It is used only when the display
				// configuration set no mask.
				String maskProperty = "";
				
				if(PropertyType.DATE.equals(property.getPropertyType()) ||
					PropertyType.CALENDARDATE.equals(property.getPropertyType()) ){
					maskProperty = "99/99/9999"; 
				} else if( PropertyType.TIMESTAMP.equals(property.getPropertyType()) ||
					PropertyType.CALENDAR.equals(property.getPropertyType()) ){
						maskProperty = "99/99/9999 99:99:99";
				} else if(PropertyType.SIMPLETIMESTAMP.equals(property.getPropertyType()) ||
					PropertyType.SIMPLECALENDAR.equals(property.getPropertyType())){
					maskProperty = "99/99/9999 99:99";
				}else if(PropertyType.MONTHYEAR.equals(property.getPropertyType())){
					maskProperty = "99/9999";
				}else if(PropertyType.TIME.equals(property.getPropertyType())){
					maskProperty = "99:99:99";
				}else if(PropertyType.HOURMINUTE.equals(property.getPropertyType())){
					maskProperty = "99:99";
				}
				if(StringUtils.isEmpty(mask)){
					mask = "onkeypress=\"return txtBoxFormat(this, '"+maskProperty
						+"',event);\"";
				}

			}else if(PropertyType.MONEY.equals(property.getPropertyType())){
				if(!isFormCollection && !isMasTerDetail){
					fieldValue = "object"+mainObject+"."+property.getName()+" eq null ? "+
					"fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.') : "+
					"object"+mainObject+"."+property.getName();
				}else{
					fieldValue = "fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.')"; 
				} 
				
				fieldValue = formatNumber(fieldValue, idName+detailField, "pattern=\"###,##0.00\"");
				if(StringUtils.isEmpty(mask) && !property.getPropertyType().getName().endsWith("both"))
					mask = "onkeypress=\"return Format.money(this,event);\"";
			}
			else if(PropertyType.DECIMAL.equals(property.getPropertyType()) ||
					PropertyType.DOUBLE.equals(property.getPropertyType()) ||
					PropertyType.BIGDECIMAL.equals(property.getPropertyType())){
				if(!isFormCollection && !isMasTerDetail){
					fieldValue = "object"+mainObject+"."+property.getName()+" eq null ? "+
					"fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.') : "+
					"object"+mainObject+"."+property.getName();
				}else{
					fieldValue = "fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.')"; 
				} 
				
				fieldValue = formatNumber(fieldValue, idName+detailField, "pattern=\"0.#####\" maxFractionDigits=\"2\"");
			}else if(PropertyType.PERCENTAGE.equals(property.getPropertyType())){
				
				if(!isFormCollection && !isMasTerDetail) {
					fieldValue = "object"+mainObject+"."+property.getName()+" eq null ? "+
							"fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.') : "+
							"object"+mainObject+"."+property.getName();
				} else {
					fieldValue = "fn:replace(fn:replace(param."+idName+detailField+",'.',''),',','.')"; 
				} 
				
				fieldValue = formatNumber(fieldValue, idName+detailField, "pattern=\"###,##0.00\"");
				if(StringUtils.isEmpty(mask) && !property.getPropertyType().getName().endsWith("both"))
					mask = "onkeypress=\"return Format.money(this,event);\"";
				
			} else {				
				// All remaining types are printed as the escaped EL value.
				fieldValue = "${fn:escapeXml("+fieldValue+")}";
			}
			 
			
			// Closes the input tag. The mask handler, the value, the highlight handlers with the
			// optional validation call, and the mask description all go into this one tag.
			formField.append(mask+" value=\""+fieldValue+"\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this);"+urlValidateProperty.toString() +"\"/>"+maskDetail);
			
			// For a filter field whose search-between type is FIELDS_INFORMED, the label and input
			// built so far are copied to make the upper-bound field. The copy is made before
			// styleInline is appended, so both fields are followed by a single line break.
			if(!isForm && !isFormCollection && !isFormInsert && property.getSearchBetween() != null && property.getSearchBetween().getTypeSearchBetween().equals(SearchBetween.EnumTypeSearchBetween.FIELDS_INFORMED)){
				
				String formFieldFromBetween = formField.toString();	

				// The label text is swapped for the searchBetween message, and the inline style is
				// inserted into the label's opening tag, just before its closing ">".
				formFieldFromBetween = formFieldFromBetween.replace(">"+property.getDisplay().getName() + ":&nbsp;","" +
						" style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" +
						"20px;padding-right:20px;\"" +
						"><bean:message key=\"label.searchBetween\"/>");
				
				// Each id=, param., object., name= and for= prefix in the copy gains "second_".
				// For example, id="price" becomes id="second_price" and param.price becomes
				// param.second_price, so the second field reads and posts its own value.
				formFieldFromBetween = formFieldFromBetween.replace("id=\"","id=\"second_");
				
				formFieldFromBetween = formFieldFromBetween.replace("param.","param.second_");
				
				formFieldFromBetween = formFieldFromBetween.replace("object.","object.second_");

				formFieldFromBetween = formFieldFromBetween.replace("name=\"","name=\"second_");
				
				formFieldFromBetween = formFieldFromBetween.replace("for=\"","for=\"second_");
				
				formField.append(formFieldFromBetween);
			}
			
			
			formField.append(styleInline);
			
		}
		
		// The INSERT restriction is evaluated on "param" in form or collection mode outside the
		// insert flow; the EDIT restriction is evaluated on the object path in any form mode. When
		// both apply the field markup is emitted twice, once under each c:if, which also combines
		// the restriction with the page variable accessInsert or accessEdit.
		StringBuilder formBuilder = new StringBuilder();
		
		boolean hasRestriction = false;
		AccessRestriction accessInsert = property.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = property.getAccessRestriction(AccessType.EDIT);
		if(accessInsert!=null && (isForm || isFormCollection) && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(formField.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit!=null && (isForm || isFormCollection || isFormInsert) ){
			String containRestriction  = accessEdit.getRestriction("object"+mainObject);
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(formField.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(formField.toString());
		}
		
		return formBuilder.toString();
	}

	/**
	 * Concatenates the fields of every component property, passing the component name as
	 * mainObject so values are read from object.<component>.<property>, with no typeName suffix.
	 */
	public static String getFormFieldHTML(ClassMapping mapping, Component component, boolean isForm, boolean isFormCollection,boolean isFormInsert,boolean isMasterDetail) {
		StringBuilder formField = new StringBuilder();
		
		for(MappingProperty property: component.getProperties()){
			formField.append(getFormFieldHTML(mapping, property, component.getName(), isForm, "", isFormCollection, isFormInsert, isMasterDetail));
		}
		
		return formField.toString();
	}

	
	/**
	 * Builds a select listing related entities from the page collection
	 * "<idName><typeName>Objects". The raw typeName is used there, not the suffix: idName
	 * "customer" with typeName "items" reads "${customeritemsObjects}".
	 */
	public static String getFormComboBoxHTML(ManyToOne manyToOne, JHeatConfiguration configuration, String mainObject, boolean isForm, String typeName,boolean isFormCollection,boolean isFormInsert, boolean isMasTerDetail){
		String detailField = (!typeName.equals("")? "_"+typeName: "");
		if(!"".equals(mainObject)){
			mainObject = "."+mainObject;
		}
		String requiredSign = "";
		if(isForm && manyToOne.isNotNull()){
			requiredSign = "*";
		}
		StringBuilder builder = new StringBuilder();
		
		String propertyName = getPropertyName(manyToOne.getName());
		String idName = propertyName;
		if(isFormInsert && isFormCollection){
			propertyName = propertyName + "_${countList.count}";
		}
		
		String style = (isForm && (manyToOne.isNextInline() || manyToOne.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + manyToOne.getPaddingLeft() + "px;\"" : "");
		
		builder.append("\n"+"<label id=\""+propertyName+detailField+"_label\""+style+" for=\""+manyToOne.getName()+"\">"+
				manyToOne.getDisplayName() + ":&nbsp;"+requiredSign+"</label>");	
		
		ClassMapping manyToOneMapping = configuration.getClassMapping(manyToOne.getKlass().getName());
		
		builder.append("\n"+"<select id=\""+propertyName+detailField+"\" "+
						"name=\""+ propertyName+detailField +"\" class=\"autocomplete-field\">");
		

		// Filters start with a selected -1 "search all" option. Forms add a -1 null option only
		// when the page flag "<idName>isNull" is true, labelled with the configured
		// nullDescription or the label.nullOption message.
		if(!isForm){
			builder.append("\n\t<option value=\"-1\" selected> <bean:message key=\"pageOptions.searchAll\"/> </option>");
		}else{	
			builder.append("\n\t"+"<c:if test=\"${"+idName+"isNull}\">");
			builder.append("\n\t<option value=\"-1\" selected>");
			if(!StringUtils.isEmpty(manyToOne.getNullDescription())){
				builder.append(manyToOne.getNullDescription() + "</option>");
			}else{
				builder.append("\n\t\t<bean:message key=\"label.nullOption\"/></option>");
			}
			builder.append("\n\t" + "</c:if>");
		}
		
		builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+typeName+"Objects}\">");
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// An option is selected when its id equals the object's related id, the request parameter
		// or param.idOwner; collection and master-detail mode skip the object comparison. selected
		// is reset to "" on each pass, so only matching options carry the attribute.
		if(!isFormCollection && !isMasTerDetail){
			builder.append("\n\t" + "<c:if test=\"${element."+manyToOneMapping.getIdName()+" eq object"+mainObject+"."+manyToOne.getName()+"."+manyToOneMapping.getIdName()+" ||");
			builder.append("element."+manyToOneMapping.getIdName()+" eq param."+idName+detailField+" || " +
															"element."+manyToOneMapping.getIdName()+" eq param.idOwner}\"> ");
		}else{
			builder.append("\n\t" + "<c:if test=\"${element."+manyToOneMapping.getIdName()+" eq param."+idName+detailField+" || " +
					"element."+manyToOneMapping.getIdName()+" eq param.idOwner}\"> ");
		}
		
		builder.append("\n\t<c:set var=\"selected\" value=\"selected\"/> </c:if>");
		
		builder.append("\n\t<option value=\"${element."+manyToOneMapping.getIdName()+"}\" ${selected}>"+
						"${element."+manyToOne.getDefaultProperty().getName()+"}</option>");
		builder.append("\n</c:forEach>"); // Fecha forEach
		String styleInline = "";
		// Uses the same line-break rules as getFormFieldHTML, placed after the closing select tag.
		if( !isFormInsert ||  (isFormInsert && !manyToOne.isLastFieldForm()) ){
			styleInline = (!isForm ? "<br />" : (manyToOne.isLastInline() ? "<br/><br/>" : (manyToOne.isNextInline() ? "" : "<br/>")));
		
		
		
		if(!StringUtils.isEmpty(styleInline) && isFormInsert){
			StringBuilder lineBuilder = new StringBuilder();
			lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(manyToOne.getName())+detailField+"_access}\">");
			lineBuilder.append("\n" + styleInline);
			lineBuilder.append("\n" + "</c:if>\n" );
			styleInline = lineBuilder.toString();
		}
		}
		builder.append("\n"+"</select>"+styleInline);
		
		StringBuilder formBuilder = new StringBuilder();
		boolean hasRestriction = false;
		// Wraps the markup in restriction c:if blocks as getFormFieldHTML does, but the EDIT
		// restriction is evaluated on the related object path "object<main>.<name>".
		AccessRestriction accessInsert = manyToOne.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = manyToOne.getAccessRestriction(AccessType.EDIT);
		if(accessInsert!=null && (isForm || isFormCollection) && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit!=null && (isForm || isFormCollection || isFormInsert)){
			String containRestriction  = accessEdit.getRestriction("object"+mainObject+"."+manyToOne.getName());
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(builder.toString());
		}
		
		return formBuilder.toString();
	}
	
	
	/**
	 * Builds a dependent select that an ajax:select fills from the simpleDropdown URL whenever the
	 * source field named by dependsProperty changes. It starts with only a -1 null option. A
	 * generated JavaScript function "handleEmpty<propertyName>" clears the list, shows the disable
	 * message as the only option and disables the select, and its name is passed to ajax:select as
	 * emptyFunction.
	 */
	public static String getDropDown(ManyToOne manyToOne, ClassMapping mapping,
			String mainObject, boolean isForm, String typeName,
			String updateParam, boolean isFormInsert, boolean isMasTerDetail,boolean isFormCollection) {

		String detailField = (!typeName.equals("") ? "_"+ typeName : "");
		
		if (!"".equals(mainObject))
			mainObject = "." + mainObject;

		String requiredSign = "";
		if (isForm && manyToOne.isNotNull()) {
			requiredSign = "*";
		}
		
		String propertyName = getPropertyName(manyToOne.getName());
		String idName = propertyName;
		if(isFormInsert && isFormCollection){
			propertyName = propertyName + "_${countList.count}";
		}
		
		StringBuilder builder = new StringBuilder();
		
		// Unlike the other builders, the inline label style here does not depend on isForm; it
		// applies whenever an inline flag is set.
		String style = manyToOne.isNextInline() || manyToOne.isLastInline()  ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + manyToOne.getPaddingLeft() + "px;\"" : "";
		builder.append("\n"+"<label id=\"id"+propertyName+detailField+"_label\""+style+" for=\""+manyToOne.getName()+"\">"+
				manyToOne.getDisplayName() + ":&nbsp;"+requiredSign+"</label>");	
		
		String emptyFunction = "handleEmpty" + propertyName;
		
		builder.append("\n"+"<input class=\"hidden\" type=\"hidden\" name=\"id"+propertyName+detailField+"\" "+
				"id=\"id"+propertyName+detailField+"\"/>");
		
		builder.append("\n"+"<select id=\""+propertyName+detailField+"\" "+
							   "name=\""+ propertyName+detailField+"\" class=\"autocomplete-field\">");
		builder.append("\n\t"+"<option value=\"-1\" ${selected}>");
				builder.append("\n\t\t<bean:message key=\"label.nullOption\"/></option>");
		builder.append("</select>");
		builder.append("\n"+"<script type=\"text/javascript\">");
		
			builder.append("\n"+"function " + emptyFunction + "() {");
				   builder.append("\n\t"+"document.getElementById(\""+propertyName+detailField+"\").options.length = 0;");
				   builder.append("\n\t"+"document.getElementById(\""+propertyName+detailField+"\").options[0] = new Option(\""+manyToOne.getDisableMessage()+"\", \"-1\");");
				   builder.append("\n\t"+"document.getElementById(\""+propertyName+detailField+"\").disabled = true;");
			builder.append("\n"+"}");
		builder.append("\n"+"</script>");
		
		// updateParam is forwarded with "itemComponent" removed, and not at all in master-detail
		// mode.
		String update  = !StringUtils.isEmpty(updateParam) && !isMasTerDetail ? ",updateParam="+(
															   updateParam.replaceAll("itemComponent", ""))
																			 : "";
							
		// Flow parameters are sent only when a typeName is given. In the ajax tag's parameters,
		// {name} stands for the value of the page element with that id.
		String parametersFlow = !StringUtils.isEmpty(typeName) ? ",flowName={flowName},step={step},collection="+typeName+update : "";
		
		
		String restrictionParameters = "";
		// Each request restriction adds "name<suffix>={name<suffix>}" with dots in the name made
		// into underscores, so the value is read from the matching field of the same collection.
		// Insert restrictions add the bare name without the suffix.
		for(Restriction restriction : manyToOne.getRestrictionsRequest()){
			restrictionParameters += ","+getPropertyName(restriction.getParamRequestName())+detailField+"="+
					"{"+getPropertyName(restriction.getParamRequestName())+detailField+"}"; 
		}
		
		for(Restriction restriction : manyToOne.getRestrictionsInsert()){
			restrictionParameters += ","+getPropertyName(restriction.getParamRequestName())+"="+
					"{"+getPropertyName(restriction.getParamRequestName())+"}"; 
		} 
		// Clearing mutates the shared ManyToOne configuration, so any later builder call for the
		// same ManyToOne sees no insert restrictions.
		manyToOne.getRestrictionsInsert().clear();
		
		// The stored value of an edited object when the request has none.
		String currentValue = "param." + idName + detailField;
		// Outside collection and master-detail mode the current value reads "param.x eq null ?
		// object<main>.<name>.<id> : param.x"; the related id name is taken from the related
		// class's mapping.
		if(!isFormCollection && !isMasTerDetail)currentValue += " eq null ? object"+mainObject+"."+manyToOne.getName()+"."+
				mapping.getConfiguration().getClassMapping(manyToOne.getKlass().getName()).getIdName()+" : "+currentValue;
		
		String parametersMasterDetail = "";
		// Master-detail children also send the raw updateParam as collectionMaster and a
		// placeholder for the master class name.
		if(isMasTerDetail)parametersMasterDetail = ",collectionMaster="+updateParam+
												   ",classNameMaster={classNameMaster"+detailField+"}";
		
		String classNameInsert = "";
		// The className placeholder is added only when a typeName suffix exists.
		if(!StringUtils.isEmpty(detailField)) classNameInsert = ",className"+detailField+"={className"+detailField+"}";
		
		builder.append("\n\n"+"<ajax:select");
		builder.append("\n"+"\tsource=\""+manyToOne.getDependsProperty().getName()+detailField+"\"");
		builder.append("\n"+"\ttarget=\""+propertyName+detailField+"\"");
		builder.append("\n\tbaseUrl=\"${pageContext.request.contextPath}/simpleDropdown\"");
		
		// The request carries the source value and the depends property's search property and
		// type, the target's default property, the related and owner class names, the property
		// name, the current value, the mode flags, and the service method and class when a service
		// class is configured.
		builder.append("\n"+"\tparameters=\"dependsName={"+manyToOne.getDependsProperty().getName()+detailField+"}" +
											 ",dependsSearch="+manyToOne.getDependsProperty().getSearchProperty() +
										     ",dependsType="+manyToOne.getDependsProperty().getType().getName() +
										    ",target="+manyToOne.getDefaultProperty().getName() +
										    ",targetType="+manyToOne.getKlass().getName() +
										    ",ownerClass="+mapping.getKlass().getName() +
										    ",property="+manyToOne.getName() +
										    ",currentValue=${"+currentValue+"}"+
										    parametersFlow + 
										    restrictionParameters +
										    parametersMasterDetail +
										    classNameInsert +
										    ",isInsert="+isFormInsert +
										    ",isMasterDetail="+isMasTerDetail+
										    ",isCollection="+isFormCollection+
										    (manyToOne.getServiceClass()!=null ? ",methodName="+manyToOne.getTarget():"")+
										    (manyToOne.getServiceClass()!=null ? ",serviceClass="+manyToOne.getServiceClass().getName():"")+"\"");
		builder.append("\n"+"\temptyFunction=\""+emptyFunction+"\"/>");

		builder.append("\n"+"<script type=\"text/javascript\">");
		// Firing the source field's onchange at once loads the dependent list when the page
		// renders. The source element must already exist earlier in the page, because this script
		// runs as soon as it is parsed.
		builder.append("\n"+"\tdocument.getElementById(\""+manyToOne.getDependsProperty().getName()+detailField+"\").onchange();");
		
		String styleInline = "";
		if(! isFormInsert || (isFormInsert && !manyToOne.isLastFieldForm())){
			// Unlike the other builders, a filter field here does not get a forced "<br />"; the
			// break depends only on the inline flags, and the double break only applies in forms.
			styleInline = (isForm && manyToOne.isLastInline() ? "<br/><br/>" : (manyToOne.isNextInline() ? "" : "<br/>"));
			
			if(!StringUtils.isEmpty(styleInline) && isFormInsert){
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(manyToOne.getName())+detailField+"_access}\">");
				lineBuilder.append("\n" + styleInline);
				lineBuilder.append("\n" + "</c:if>\n" );
				styleInline = lineBuilder.toString();
			}
		}
		
		builder.append("\n"+"</script>"+styleInline);
		
		StringBuilder formBuilder = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = manyToOne.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = manyToOne.getAccessRestriction(AccessType.EDIT);
		// Here the INSERT restriction applies only in plain forms, and the EDIT restriction is
		// evaluated on "object.<name>" without the mainObject path.
		if(accessInsert!=null && isForm && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && " + containRestriction + "}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit !=null && (isForm || isFormInsert)){
			String containRestriction  = accessEdit.getRestriction("object."+manyToOne.getName());
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(builder.toString());
		}
		
		return formBuilder.toString();
	}
	
	/**
	 * Builds an autocomplete for a many-to-one. A hidden input named after the relation holds the
	 * chosen related id, and a visible text input named after "<relation>.<defaultProperty>" holds
	 * the search text. ajax:autocomplete sends the typed text to /autocomplete and fills the
	 * hidden target. For relation "customer" with default property "name", the names are
	 * "customer" and "customer_name".
	 */
	public static String getAutocomplete(ClassMapping autoCompleteMapping, ManyToOne manyToOne,
										ClassMapping mapping,
										String postFunction, 
										String separator, 
										boolean isForm,
										String typeName,
										String updateParam,
										boolean isFormInsert, boolean isMasTerDetail,boolean isFormCollection) {
		
		String detailField = (!typeName.equals("")? "_"+typeName: "");
		
		StringBuilder formField = new StringBuilder();
		String field = manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName();
		
		String requiredSign = "";
		if (isForm && manyToOne.isNotNull()) {
			requiredSign = "*";
		}
		
		String mainPropertyName = getPropertyName(manyToOne.getName());
		String searchPropertyName = getPropertyName(field);
		
		String idSource = searchPropertyName;
		String idMainProperty = mainPropertyName;
		if(isFormInsert && isFormCollection){
			mainPropertyName = mainPropertyName + "_${countList.count}";
			searchPropertyName = searchPropertyName + "_${countList.count}";
		}
		
		String maskDetail = manyToOne.getMaskDetail();
				
		// Master-detail children outside the insert flow get a hidden className input holding the
		// owner class name. The "{className<suffix>}" parameter below reads it.
		if(isMasTerDetail && !isFormInsert){
			formField.append("\n"+"<input type=\"hidden\" name=\"className"+detailField+"\" "+
					  	   "id=\"className"+detailField+"\" value=\""+mapping.getKlass().getName()+"\" />\n");
		}
		
		
		if (!StringUtils.isEmpty(maskDetail)) {
			maskDetail = "\n<span id=\"mask-description\">(" + maskDetail + ")</span>";
		}
		
		String styleInline = (isForm && (manyToOne.isNextInline() || manyToOne.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + manyToOne.getPaddingLeft() + "px;\"" : "");
			
		formField.append("\n"+"<label id=\""+searchPropertyName+detailField+"_label\""+styleInline+" for=\""+mainPropertyName+"\">"+manyToOne.getDisplayName()+":&nbsp;"+requiredSign+"</label>");
		
		// Both inputs are prefilled by getValueField except in master-detail mode; the hidden
		// input appends ".<idName>" so it receives the related id, not the object.
		formField.append("\n" + "<input class=\"hidden\" type=\"hidden\" name=\"" + mainPropertyName + detailField + "\" " +
							   "id=\"" + mainPropertyName + detailField + "\" " +
							   (!isMasTerDetail ? getValueField(idMainProperty,  manyToOne.getName(),"."+autoCompleteMapping.getIdName()) : "")+ "/>");
		
		formField.append("\n"+"<input class=\"text\" type=\"text\" name=\""+searchPropertyName+detailField+"\" "+
					   "id=\""+searchPropertyName+detailField+"\" "+
					   (!isMasTerDetail ? getValueField(idSource,  field) : "")+
					   " class=\"autocomplete-field\" size=\""+manyToOne.getDefaultProperty().getSize()+"\" onchange=\"onClear(this,'"+searchPropertyName+detailField+"')\" "+
					   "onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\"/>"+maskDetail+separator);
		
		
		
		// updateParam is forwarded with "itemComponent" removed, but not in master-detail mode.
		// The collection name is sent only when a typeName exists.
		String update  = !StringUtils.isEmpty(updateParam) && !isMasTerDetail ? ",updateParam="+(
																	   updateParam.replaceAll("itemComponent", ""))
																					 : "";
								    
		String parametersFlow = !StringUtils.isEmpty(typeName) ? ",collection="+typeName+update : "";
		
		// Unlike getDropDown, flow parameters depend on the insert flag, not on typeName.
		parametersFlow = isFormInsert ? parametersFlow + ",flowName={flowName},step={step}" : parametersFlow;
		
		String parametersMasterDetail = "";
		if(isMasTerDetail)parametersMasterDetail = ",collectionMaster="+updateParam+
												   ",classNameMaster={classNameMaster"+detailField+"}";
		
		String classNameMasterDetail = "";
		if(!StringUtils.isEmpty(detailField)) classNameMasterDetail = ",className"+detailField+"={className"+detailField+"}";  
		
		String restrictionParameters = "";
		for(Restriction restriction : manyToOne.getRestrictionsRequest()){
			restrictionParameters += ","+getPropertyName(restriction.getParamRequestName())+detailField+"="+"{"+getPropertyName(restriction.getParamRequestName())+detailField+"}"; 
		}
		for(Restriction restriction : manyToOne.getRestrictionsInsert()){
			restrictionParameters += ","+getPropertyName(restriction.getParamRequestName())+"="+"{"+getPropertyName(restriction.getParamRequestName())+"}"; 
		} 
		// Like getDropDown, this empties the shared ManyToOne's insert restrictions after reading
		// them.
		manyToOne.getRestrictionsInsert().clear();
		
		formField.append("\n" + "<ajax:autocomplete");
		formField.append("\n" + "\tsource=\"" + searchPropertyName + detailField + "\"");
		formField.append("\n" + "\ttarget=\"" + mainPropertyName + detailField + "\"");
		formField.append("\n" + "\tbaseUrl=\"${pageContext.request.contextPath}/autocomplete\"");
		formField.append("\n" + "\tclassName=\"autocomplete\"");
		// The typed text goes under the field path key, for example
		// "customer.name={customer_name}". When a service class is configured, its method goes
		// under the key "target", where getDropDown uses "methodName".
		formField.append("\n" + "\tparameters=\"" + field + "={" + searchPropertyName + detailField + "}," +
		              				"className={className"+detailField+"}"+
		              				parametersFlow +
		              				restrictionParameters +
		              				parametersMasterDetail +
		              				classNameMasterDetail+
		              				",isInsert="+ isFormInsert +
									",isMasterDetail="+isMasTerDetail+
									",isCollection="+isFormCollection+
		              				(manyToOne.getServiceClass()!=null ? ",target="+manyToOne.getTarget():"")+
		              				(manyToOne.getServiceClass()!=null ? ",serviceClass="+manyToOne.getServiceClass().getName():"")+ "\"");
		formField.append("\n"+"\tprogressStyle=\"throbbing\"");
		// The minimum number of characters comes from the configuration, and forceSelection is
		// always on.
		formField.append("\n"+"\tminimumCharacters=\""+manyToOne.getMinimumCharacters()+"\"");
		formField.append("\n"+"\tforceSelection=\"true\"");
		if (StringUtils.isNotEmpty(postFunction))
			formField.append("\n" + "\tpostFunction=\"" + postFunction + "\"");
		formField.append("\n\t/>");
		// Registers the handleEnter handler for keypress on the visible text input.
		formField.append("\n"+"<script type=\"text/javascript\">registerEvent('"+searchPropertyName+detailField+"', 'keypress', handleEnter)</script>");
		
		String lineSeparator = "";
		if(! isFormInsert || (isFormInsert && !manyToOne.isLastFieldForm())){
			lineSeparator = (!isForm ? "<br />" : (manyToOne.isLastInline() ? "<br/><br/>" : (manyToOne.isNextInline() ? "" : "<br/>")));
			
			if(!StringUtils.isEmpty(lineSeparator) && isFormInsert){
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(manyToOne.getName())+detailField+"_access}\">");
				lineBuilder.append("\n" + lineSeparator);
				lineBuilder.append("\n" + "</c:if>\n" );
				lineSeparator = lineBuilder.toString();
			}
		}
		
		formField.append(lineSeparator);
		
		StringBuilder formBuilder = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = manyToOne.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = manyToOne.getAccessRestriction(AccessType.EDIT);
		// The INSERT restriction applies only in plain forms outside the insert flow; the EDIT
		// restriction is evaluated on "object.<name>" and also covers collection rows.
		if(accessInsert!=null && isForm && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(formField.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit!=null && (isForm || isFormCollection || isFormInsert)){
			String containRestriction  = accessEdit.getRestriction("object."+manyToOne.getName());
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(formField.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(formField.toString());
		}
		return formBuilder.toString();
	}
	
	/**
	 * Wraps body in a script element exactly as given; a newline before the closing tag is added
	 * but none after the opening one.
	 */
	public static String getJavaScript(String body){
		
		StringBuilder formField = new StringBuilder();
		
		formField.append("\n"+"<script type=\"text/javascript\">");
		formField.append(body);
		formField.append("\n"+"</script>");
		
		return formField.toString();
	}
	
	/**
	 * Shorthand for the three-argument form with nothing appended to the object path.
	 */
	public static String getValueField(String fieldParam, String fieldObject){
		return getValueField(fieldParam, fieldObject, "");
		}
		
		/**
		 * Builds a value attribute that prefers the object property and falls back to the request
		 * parameter. For example, ("customer", "customer", ".id") gives
		 * value="${fn:escapeXml(object.customer eq null ? param.customer : object.customer.id)}".
		 * The null test is on the bare object path, and the path is always rooted at "object."
		 * with no mainObject.
		 */
		public static String getValueField(String fieldParam, String fieldObject,String additional) {
			StringBuilder builder = new StringBuilder(" value=\"${fn:escapeXml(object.");
			builder.append(fieldObject);
			builder.append(" eq null ? "); 
			builder.append("param."); 
			builder.append(fieldParam); 
			builder.append(" : object."); 
			builder.append(fieldObject); 
			builder.append(additional); 
			builder.append(")}\"");
			return builder.toString();		
		}
	

	
	/**
	 * Renders a fixed-choice property in one of three ways: a checkbox group for multi-valued
	 * filters, a select when isCombo is set, or a radio group otherwise. Entries are read from the
	 * page collection "<idName>Entries", and the result is wrapped by the INSERT and EDIT
	 * restrictions.
	 */
	public static String getFormComboBoxHTML(SelectProperty selectProperty, String typeName, JHeatConfiguration configuration,
			boolean isForm, boolean isFormCollection,boolean isFormInsert, boolean isMasTerDetail){
		String detailField = (!typeName.equals("")? "_"+typeName: "");		
		
		StringBuilder builder = new StringBuilder();
		
		String propertyName = getPropertyName(selectProperty.getName());
		String idName = propertyName;
		if(isFormInsert && isFormCollection){
			propertyName = propertyName + "_${countList.count}";
		}
		
		
		
		String requiredSign = "";
		if(isForm && selectProperty.isNotNull()){
			requiredSign = "*";
		}
		
		String style = (isForm && (selectProperty.isNextInline() || selectProperty.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + selectProperty.getPaddingLeft() + "px;\"" : "");
		
		builder.append("\n"+"<label id=\""+propertyName+detailField+"_label\""+style+" for=\""+propertyName+"\">"+
				selectProperty.getDisplayName() + ":&nbsp;"+requiredSign+"</label>");	
		
		String styleInline = "";
		if(! isFormInsert || (isFormInsert && !selectProperty.isLastFieldForm())){
			styleInline = (!isForm ? "<br />" : (selectProperty.isLastInline() ? "<br/><br/>" : (selectProperty.isNextInline() ? "" : "<br/>")));
			
			if(!StringUtils.isEmpty(styleInline) && isFormInsert){
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(selectProperty.getName())+detailField+"_access}\">");
				lineBuilder.append("\n" + styleInline);
				lineBuilder.append("\n" + "</c:if>\n" );
				styleInline = lineBuilder.toString();
			}
		}
		
		// Each entry's checkbox is checked when its strValue equals any of the submitted values in
		// paramValues.<name>. The loop status adds spacing between entries but not after the last
		// one.
		if(!isForm && selectProperty.isSearchCollection()){
			
			builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\" varStatus=\"status"+getPropertyName(idName)+"\">");
			builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
			builder.append("\n"+"<c:forEach var=\"element"+idName+detailField+"\" items=\"${paramValues."+idName+detailField+"}\">");
				builder.append("\n\t<c:if test=\"${element.strValue eq element"+idName+detailField+"}\">");
					builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				builder.append("\n\t</c:if>");
			builder.append("\n\t</c:forEach>");
			builder.append("<input class=\"checkbox\" type=\"checkbox\" name=\""+propertyName+detailField+"\" "+
								"id=\""+propertyName+detailField+"\""+
								"\" value=\"${element.value}\" ${checked} />");
			builder.append("<label id=\""+propertyName+"_label\" for=\""+propertyName+"\" style=\"display:inline;float:none;\">${element.displayName}</label>");
			builder.append("\n\t" +"<c:if test=\"${!status"+getPropertyName(idName)+".last}\" >");
			builder.append("\n\t\t&nbsp;&nbsp;");
			builder.append("\n\t" +"</c:if>");
			builder.append("\n"+"</c:forEach>"+"\n");
			
			builder.append(styleInline);
		}else{
			// The combo follows the same null and search-all option rules as the many-to-one
			// select.
			if(selectProperty.isCombo()){
				builder.append("\n"+"<select id=\""+propertyName+detailField+"\" "+
						"name=\""+ propertyName+detailField +"\" class=\"autocomplete-field\" onkeypress=\"\">");
				
				
				if(!isForm){
					builder.append("\n\t<option value=\"-1\" selected> <bean:message key=\"pageOptions.searchAll\"/> </option>");
				}
				else{
					builder.append("\n\t"+"<c:if test=\"${"+idName+"isNull}\">");
						builder.append("\n\t<option value=\"-1\" selected>");
						if(!StringUtils.isEmpty(selectProperty.getNullDescription())){
							builder.append(selectProperty.getNullDescription() + "</option>");
						}else{
							builder.append("\n\t\t<bean:message key=\"label.nullOption\"/></option>");
						}
					builder.append("\n\t" + "</c:if>");
				}
				builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\">");
				builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
				// An entry is selected when its value equals the object property or its strValue
				// equals the request parameter; collection and master-detail mode use only the
				// parameter.
				if(!isFormCollection && !isMasTerDetail){
					builder.append("\n\t"+ "<c:if test=\"${element.value eq object."+selectProperty.getName()+" || ");
					builder.append("\n\t\t" + "element.strValue eq param."+idName+detailField+"}\"> ");
				}else{
					builder.append("\n\t"+ "<c:if test=\"${element.strValue eq param."+idName+detailField+"}\"> ");
				}
				
				builder.append("\n\t<c:set var=\"selected\" value=\"selected\"/>"+"</c:if>");
				builder.append("\n\t<option value=\"${element.value}\" ${selected}>${element.displayName}</option>");
				builder.append("\n"+"</c:forEach>" + "</select>"+styleInline);
			}else{
				// Filters begin with a pre-checked -1 "search all" radio. Every radio calls
				// desmarcarRadio on double click.
				if(!isForm){
					builder.append("<input class=\"radio\" type=\"radio\" name=\"" + propertyName+detailField + "\" " + "id=\"" +
							propertyName+detailField + "\""  +
							"\" value=\""+"-1"+"\" ondblclick=\"desmarcarRadio(this)\" checked />");
					builder.append("<label id=\"" + propertyName+"_label\" for=\""
							+ propertyName
							+ "\" style=\"display:inline;float:none;\"><bean:message key=\"pageOptions.searchAll\"/></label>");
					builder.append("\n\t\t&nbsp;&nbsp;");
				}
				builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\" varStatus=\"status"+getPropertyName(idName)+"\">");
				builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
				// In the radio group only collection rows skip the object comparison;
				// master-detail still compares against the object, unlike the combo.
				if(!isFormCollection ){
					builder.append("\n\t"+ "<c:if test=\"${element.value eq object."+selectProperty.getName()+" || ");
					builder.append("\n\t\t" + "element.strValue eq param."+idName+detailField+"}\"> ");
				}else{
					builder.append("\n\t"+ "<c:if test=\"${element.strValue eq param."+idName+detailField+"}\"> ");
				}
					builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				builder.append("\n\t</c:if>");
				builder.append("<input class=\"radio\" type=\"radio\" name=\"" + propertyName + detailField + "\" "+
									"id=\"" + propertyName+detailField + "\""  +
									 "\" value=\"${element.value}\" ondblclick=\"desmarcarRadio(this)\" ${checked} />");
				builder.append("<label id=\"" + propertyName +"_label\" for=\""
						+ propertyName
						+ "\" style=\"display:inline;float:none;\">${element.displayName}</label>");
				builder.append("\n\t" +"<c:if test=\"${!status"+getPropertyName(idName)+".last}\" >");
					builder.append("\n\t\t&nbsp;&nbsp;");
				builder.append("\n\t" +"</c:if>");
				builder.append("\n"+"</c:forEach>"+"\n");
			
			
				builder.append(styleInline);
			}
		}
		
		// Both restrictions are evaluated on the roots "param" and "object" directly, since a
		// select property has no nested path here.
		StringBuilder formBuilder = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = selectProperty.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = selectProperty.getAccessRestriction(AccessType.EDIT);
		if(accessInsert!=null && (isForm || isFormCollection) && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit!=null && (isForm || isFormCollection || isFormInsert)){
			String containRestriction  = accessEdit.getRestriction("object");
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(builder.toString());
		}
		
		return formBuilder.toString();
	}
	
	/**
	 * Enum counterpart of the select renderer: it checks valuePast against the object, checks
	 * value against the request, submits value, and labels each entry with its name.
	 */
	public static String getFormComboBoxHTML(EnumProperty enumProperty, String typeName, JHeatConfiguration configuration,
			boolean isForm, boolean isFormCollection,boolean isFormInsert, boolean isMasTerDetail){
		String detailField = (!typeName.equals("") ? "_"+typeName: "");		
		
		
		StringBuilder builder = new StringBuilder();
		
		
		
		String propertyName = getPropertyName(enumProperty.getName());
		String idName = propertyName;
		if(isFormInsert && isFormCollection){
			propertyName = propertyName + "_${countList.count}";
		}
		
		String requiredSign = "";
		if(isForm && enumProperty.isNotNull()){
			requiredSign = "*";
		}
		
		String style = (isForm && (enumProperty.isNextInline() || enumProperty.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + enumProperty.getPaddingLeft() + "px;\"" : "");
		
		builder.append("\n"+"<label id=\""+propertyName+detailField+"_label\""+style+" for=\""+propertyName+"\">"+
				enumProperty.getDisplayName() + ":&nbsp;"+requiredSign+"</label>");	
		
		
		String styleInline = "";
		if(! isFormInsert || (isFormInsert && !enumProperty.isLastFieldForm())){
			styleInline = (!isForm ? "<br />" : (enumProperty.isLastInline() ? "<br/><br/>" : (enumProperty.isNextInline() ? "" : "<br/>")));
			
			if(!StringUtils.isEmpty(styleInline) && isFormInsert){
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append("\n"+ "<c:if test=\"${is"+getPropertyName(enumProperty.getName())+detailField+"_access}\">");
				lineBuilder.append("\n" + styleInline);
				lineBuilder.append("\n" + "</c:if>\n" );
				styleInline = lineBuilder.toString();
			}
		}
		
		if(!isForm && enumProperty.isSearchCollection()){
			
			builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\" varStatus=\"status"+getPropertyName(idName)+"\">");
			builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
			builder.append("\n"+"<c:forEach var=\"element"+idName+detailField+"\" items=\"${paramValues."+idName+detailField+"}\">");
				// Here the submitted values are compared with element.value, where the select
				// version compares strValue.
				builder.append("\n\t<c:if test=\"${element.value eq element"+idName+detailField+"}\">");
					builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				builder.append("\n\t</c:if>");
			builder.append("\n\t</c:forEach>");
			builder.append("<input class=\"checkbox\" type=\"checkbox\" name=\""+propertyName+detailField+"\" "+
								"id=\""+propertyName+detailField+"\""+
								"\" value=\"${element.value}\" ${checked} />");
			builder.append("<label id=\""+propertyName+"_label\" for=\""+propertyName+"\" style=\"display:inline;float:none;\">${element.name}</label>");
			builder.append("\n\t" +"<c:if test=\"${!status"+getPropertyName(idName)+".last}\" >");
			builder.append("\n\t\t&nbsp;&nbsp;");
			builder.append("\n\t" +"</c:if>");
			builder.append("\n"+"</c:forEach>"+"\n");
			
			builder.append(styleInline);
		}else{
			if(enumProperty.isCombo()){
				
				builder.append("\n"+"<select id=\""+propertyName+detailField+"\" "+
						"name=\""+ propertyName+detailField +"\" class=\"autocomplete-field\" onkeypress=\"\">");
				
				
				if(!isForm){
					builder.append("\n\t<option value=\"-1\" selected> <bean:message key=\"pageOptions.searchAll\"/> </option>");
				}
				else{
					builder.append("\n\t"+"<c:if test=\"${"+idName+"isNull}\">");
						builder.append("\n\t<option value=\"-1\" selected>");
						if(!StringUtils.isEmpty(enumProperty.getNullDescription())){
							builder.append(enumProperty.getNullDescription() + "</option>");
						}else{
							builder.append("\n\t\t<bean:message key=\"label.nullOption\"/></option>");
						}
					builder.append("\n\t" + "</c:if>");
				}
				builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\">");
				builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
				if(!isFormCollection && !isMasTerDetail){
					builder.append("\n\t"+ "<c:if test=\"${element.valuePast eq object."+enumProperty.getName()+" || ");
					builder.append("\n\t\t" + "element.value eq param."+idName+detailField+"}\"> ");
				}else{
					builder.append("\n\t"+ "<c:if test=\"${element.value eq param."+idName+detailField+"}\"> ");
				}
				
				builder.append("\n\t<c:set var=\"selected\" value=\"selected\"/>"+"</c:if>");
				builder.append("\n\t<option value=\"${element.value}\" ${selected}>${element.name}</option>");
				builder.append("\n"+"</c:forEach>" + "</select>"+styleInline);
			}else{
				if(!isForm){
					builder.append("<input class=\"radio\" type=\"radio\" name=\"" + propertyName+detailField + "\" " + "id=\"" +
							propertyName+detailField + "\""  +
							"\" value=\""+"-1"+"\" ondblclick=\"desmarcarRadio(this)\"  checked />");
					builder.append("<label id=\"" + propertyName+"_label\" for=\""
							+ propertyName
							+ "\" style=\"display:inline;float:none;\"><bean:message key=\"pageOptions.searchAll\"/></label>");
					builder.append("\n\t\t&nbsp;&nbsp;");
				}
				builder.append("\n"+"<c:forEach var=\"element\" items=\"${"+idName+"Entries}\" varStatus=\"status"+getPropertyName(idName)+"\">");
				builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
				if(!isFormCollection ){
					builder.append("\n\t"+ "<c:if test=\"${element.valuePast eq object."+enumProperty.getName()+" || ");
					builder.append("\n\t\t" + "element.value eq param."+idName+detailField+"}\"> ");
				}else{
					builder.append("\n\t"+ "<c:if test=\"${element.value eq param."+idName+detailField+"}\"> ");
				}
					builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				builder.append("\n\t</c:if>");
				builder.append("<input class=\"radio\" type=\"radio\" name=\"" + propertyName + detailField + "\" "+
									"id=\"" + propertyName+detailField + "\""  +
									 "\" value=\"${element.value}\" ondblclick=\"desmarcarRadio(this)\"  ${checked} />");
				builder.append("<label id=\"" + propertyName +"_label\" for=\""
						+ propertyName
						+ "\" style=\"display:inline;float:none;\">${element.name}</label>");
				builder.append("\n\t" +"<c:if test=\"${!status"+getPropertyName(idName)+".last}\" >");
					builder.append("\n\t\t&nbsp;&nbsp;");
				builder.append("\n\t" +"</c:if>");
				builder.append("\n"+"</c:forEach>"+"\n");
			
			
				builder.append(styleInline);
			}
		}
		
		
		
		
		
		StringBuilder formBuilder = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = enumProperty.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = enumProperty.getAccessRestriction(AccessType.EDIT);
		if(accessInsert!=null && (isForm || isFormCollection) && !isFormInsert){
			String containRestriction  = accessInsert.getRestriction("param");
			containRestriction = "<c:if test=\"${accessInsert && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit!=null && (isForm || isFormCollection || isFormInsert)){
			String containRestriction  = accessEdit.getRestriction("object");
			containRestriction = "<c:if test=\"${accessEdit && "+containRestriction+"}\">\n";
			formBuilder.append(containRestriction);
			formBuilder.append(builder.toString());
			formBuilder.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formBuilder.append(builder.toString());
		}
		return formBuilder.toString();
	}
	
	
	/**
	 * fmt:formatNumber of the value with the given attributes; text in the request param that is
	 * not a number, which it can't format, is shown as it was typed.
	 */
	public static String formatNumber(String value, String paramName, String attributes) {
		// c:catch stores an exception from fmt:formatNumber in notANumber. In that case nothing is
		// formatted and the escaped raw parameter is printed instead. With paramName
		// "price_items", text such as "abc" comes back as typed. Without an exception c:catch
		// removes notANumber, so a failure in an earlier field does not carry over.
		return "<c:catch var=\"notANumber\"><fmt:formatNumber value=\"${" + value + "}\" " + attributes
				+ "/></c:catch>${notANumber eq null ? '' : fn:escapeXml(param." + paramName + ")}";
	}

	/**
	 * Replaces every dot with an underscore so a path can be used as an HTML id or EL name:
	 * "customer.name" becomes "customer_name". Names without a dot, and null, are returned
	 * unchanged.
	 */
	public static String getPropertyName(String propertyName){
		if(StringUtils.contains(propertyName, '.')){
			propertyName = StringUtils.replace(propertyName,".", "_");
		}
		return propertyName;
	}
	
	/**
	 * Returns the URL prefix for AJAX details, ending in "=" so the caller appends an id. With a
	 * drill-down report configured, it targets that report and uses the name of a parameter whose
	 * runtime class is SelectParam or a supertype of it and whose type accepts classParameter. A
	 * later matching parameter overwrites an earlier one, and with no match the prefix ends in
	 * "&=". Otherwise it targets the ajaxDetails action for classParameter.
	 */
	private static String getLinkReportMapping(ClassMapping mapping, JHeatConfiguration configuration, Class<?> classParameter){
		String linkDetails = "";
		String drillDownReport = mapping.getDrillDownReport();
		if(drillDownReport!=null && !"".equals(drillDownReport)){
			Report report = configuration.getReport(drillDownReport);
			String objectDetail = "";
			for(AbstractType type : report.getParams()){
				if(type.getClass().isAssignableFrom(SelectParam.class)&&
				   type.getType().isAssignableFrom(classParameter)){
					objectDetail = type.getName();
				}
			}
			linkDetails = "/JHeatReportAction.do?action=process&sectionName=${sectionName}&reportName=" + report.getName() + "&" +
				      objectDetail+"=";
					return linkDetails;
		}
		linkDetails = "/JHeatAction.do?action=ajaxDetails&sectionName=${sectionName}&className=" + classParameter.getName()+ "&id=";
		return linkDetails;
	}

}
