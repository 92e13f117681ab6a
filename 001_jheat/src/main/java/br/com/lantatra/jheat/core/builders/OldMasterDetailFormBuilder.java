/*
 * Generates two JSP fragments for every collection flagged master/detail: a table of the
 * collection's items with an optional entry form, and a table of items not yet associated with the
 * owner. Both generators call resetBuilders and then append into the inherited formItens buffer,
 * returning its contents, so they must run one after the other. The add button and the row links
 * call JHeatMasterDetailAction through submitMasterDetailForm or JHeat.ajaxList. Each call targets
 * the div whose id is the collection name, or that name plus NotAssociated. fillPropertyFields
 * renders the shared column layout for both tables.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;

/**
 * Builds a master/detail form.
 *
 */
public class OldMasterDetailFormBuilder extends FormBuilder {

	public OldMasterDetailFormBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception {
		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {
			for (Collection collection : mapping.getCollections().values()) {
				if (!collection.isMasterDetail())
					continue;
				// Each master/detail collection gets two files named after it; for example, a
				// collection items produces itemsMasterDetailForm.jsp and
				// itemsNotAssociatedMasterDetailForm.jsp.
				String fileName = getFileNameFromTemplate("/view/jsp/forms/"+collection.getName()+"MasterDetailForm.jsp");
				createTemplate(fileName, getMasterDetailFields(collection, mapping));
				fileName = getFileNameFromTemplate("/view/jsp/forms/"+collection.getName()+"NotAssociatedMasterDetailForm.jsp");
				createTemplate(fileName, getNotAssociatedMasterDetailFields(collection, mapping));
			}
		}
	}

	/**
	 * Builds the associated-items fragment. It has optional entry inputs with an add button, a
	 * table of current items, and a delete link per row that identifies the item by its row index.
	 */
	private String getMasterDetailFields(Collection collection, ClassMapping mapping) {
		resetBuilders();
		String fields = "";
		ClassMapping collectionMapping = getConfiguration().getClassMapping(collection.getKlass().getName()); 
		
		// Entry inputs are rendered only for collections that are not many-to-many; many-to-many
		// items are added from the NotAssociated table instead.
		if (!collection.isManyToMany()){
			fillCollectionForm(collectionMapping, mapping);
		}
		
		// fields collects the input names that submitMasterDetailForm reads. It skips detail-only,
		// calculated and non-listing properties.
		for (MappingProperty property : collectionMapping.getProperties()) {
			if (property.getDisplay().isDetailOnly() || property.isCalculated() || !property.getDisplay().isListing())
				continue;
			fields += "'"+property.getName()+"MasterDetailField',";
		}
		// Skips many-to-ones the owner dependsOf, matching fillCollectionForm, which renders
		// combos only for the remaining ones.
		for (ManyToOne manyToOne : collectionMapping.getManyToOnes().values()) {
			if (mapping.dependsOf(manyToOne))
				continue;
			if (manyToOne.isDetailOnly())
				continue;
			fields += "'"+manyToOne.getName()+"MasterDetailField',";
		}
		// The trailing '' keeps the last comma valid. Properties name and price give
		// 'nameMasterDetailField','priceMasterDetailField','', and with no eligible fields the
		// list is just ''.
		fields += "''";
		
		//not a associationTable
		if (!collection.isManyToMany()){
			//Button add Register
			formItens.append("<br/>\n<span style=\"text-align: right; float: right; padding: 0 0 5px 1px\"><button name=\"buttonadd" + BuilderUtils.getPropertyName(collection.getName()) + "\" type=\"button\" ");
			// idOwner uses the form bean's idOwner when it is present; otherwise it uses the owner
			// object's id property.
			formItens.append("onclick=\"javascript:submitMasterDetailForm(new Array("+fields+"), " +
					"'"+collection.getName()+"', " +
					"'/JHeatMasterDetailAction.do?action=addAObject&sectionName=${sectionName}&className="+mapping.getKlass().getName()+"&collectionMapping="+collection.getName()+
					"&idOwner=${JHeatFormBean.map.idOwner eq null ? object."+mapping.getIdName()+" : param.idOwner}" +
					"');\">");
			formItens.append("<bean:message key=\"pageOptions.insert.masterDetailOption\"/></button></span><span class=\"spacer\"></span>");
		}
		
		// The div id equals the collection name, which is the target JHeat.ajaxList refreshes from
		// the delete link.
		formItens.append("\n<div id=\""+collection.getName()+"\" style=\"" +
							  "margin-top:0px;margin-bottom:0px;padding-bottom:0px;margin-bottom:0px;padding-top:0px;" +
							 "\">");
		
		// counter starts at 0 and is incremented once per row in the options column. The
		// ${counter} in each row's delete link is therefore that row's zero-based index.
		formItens.append("\n<c:set var=\"counter\" value=\"0\"/>");
		
		
		formItens.append("\n<span class=\"spacer\"></span><display:table name=\"${requestScope."+collection.getName()+"}\" id=\"item\" class=\"yellowTable\">");
		
		fillPropertyFields(collectionMapping, collection);
		
		formItens.append("\n<display:column titleKey=\"displaytag.options\" >");
		
		String editUrl = "JHeat.ajaxList('"+collection.getName()+"', " +
				"'/JHeatMasterDetailAction.do?action=deleteObject&sectionName=${sectionName}&className="+mapping.getKlass().getName()+
				"&collectionMapping="+collection.getName()+"&id=${counter}');";
		// For many-to-many collections, a delete also reloads the NotAssociated table, so both
		// tables are refreshed.
		if (collection.isManyToMany()){
			
			editUrl += "JHeat.ajaxList('"+collection.getName()+"NotAssociated', " +
				"'/JHeatMasterDetailAction.do?action=loadNotAssociatedCollections&sectionName=${sectionName}&className="+mapping.getKlass().getName()+
				"&collectionMapping="+collection.getName()+"&idOwner=${ownerIdForCollection}');";
		}
		formItens.append("\n<a style=\"cursor:pointer;\" onClick=\""+editUrl+"\"><bean:message key=\"pageOptions.delete\"/></a>");
		
		
		formItens.append("\n<c:set var=\"counter\" value=\"${counter + 1}\"/>");
		
		formItens.append("</display:column>");
		
		formItens.append("</display:table>");
		
		formItens.append("\n<span class=\"spacer\"></span>");
		
		formItens.append("</div>");
		
		return formItens.toString();
	}
	
	/**
	 * Uses the same column layout as the associated table, but reads
	 * requestScope.<name>NotAssociated and keeps its own counterNotAssociated row index. Each
	 * row's link adds the item by that index.
	 */
	private String getNotAssociatedMasterDetailFields(Collection collection, ClassMapping mapping) {
		resetBuilders();
		ClassMapping collectionMapping = getConfiguration().getClassMapping(collection.getKlass().getName()); 
		formItens.append("\n<div id=\""+collection.getName()+"NotAssociated\" style=\"" +
						  "margin-top:0px;margin-bottom:0px;padding-bottom:0px;margin-bottom:0px;padding-top:0px;" +
						 "\">");
		
		formItens.append("\n<c:set var=\"counterNotAssociated\" value=\"0\"/>");
		formItens.append("\n<display:table name=\"${requestScope."+collection.getName()+"NotAssociated}\" id=\"item\" class=\"yellowTable\">");
		
		fillPropertyFields(collectionMapping, collection);
		
		formItens.append("\n\t<display:column titleKey=\"displaytag.options\" >");
		
		String editUrl = "JHeat.ajaxList('"+collection.getName()+"', " +
						"'/JHeatMasterDetailAction.do?action=addObjecToExistentCollection&sectionName=${sectionName}&className="+mapping.getKlass().getName()+"&" +
								"collectionMapping="+collection.getName()+"" +
								"&id=${counterNotAssociated}" +
								"" +
						"');" +
						"";
		// After the add, the NotAssociated list itself is reloaded using the owner id.
		editUrl += "JHeat.ajaxList('"+collection.getName()+"NotAssociated', " +
				"'/JHeatMasterDetailAction.do?action=loadNotAssociatedCollections&sectionName=${sectionName}&className="+mapping.getKlass().getName()+
				"&collectionMapping="+collection.getName()+"&idOwner=${ownerIdForCollection}');";
		formItens.append("\n<a style=\"cursor:pointer;\" onClick=\""+editUrl+"\"><bean:message key=\"pageOptions.insert.masterDetailOption\"/></a>");
			
		formItens.append("\n<c:set var=\"counterNotAssociated\" value=\"${counterNotAssociated + 1}\"/>");
		
		formItens.append("</display:column>");

		formItens.append("</display:table>");
		
		formItens.append("\n<span class=\"spacer\"></span>");
		
		formItens.append("</div>");
		
		return formItens.toString();
	}
	
	/**
	 * Appends one display:column per property that is not detail-only, followed by one column per
	 * many-to-one that is not detail-only.
	 */
	private void fillPropertyFields(ClassMapping collectionMapping, Collection collection) {
		for (MappingProperty property : collectionMapping.getProperties()) {
			if (property.getDisplay().isDetailOnly())
				continue;
			// Many-to-many or calculated properties become read-only text with a hidden copy, and
			// only when listed. All others get an editable text input of size 20 whatever their
			// listing flag.
			if (collection.isManyToMany() || property.isCalculated()){
				if (property.getDisplay().isListing()){
					formItens.append("\n\t<display:column title=\""+property.getDisplay().getName()+"\" style= \"text-align: "+property.getDisplay().getAlign()+"\">");
					// Boolean values print as Sim or Não instead of true or false.
					if (PropertyType.BOOLEAN.equals(property.getPropertyType()))
						formItens.append("${item."+property.getName()+" eq true ? 'Sim' : 'Não'}");
					else
						formItens.append("${item."+property.getName()+"}");
					// The hidden input carries the value under the name <property>FromTable, the
					// same name the editable input uses.
					formItens.append("\n\t<input class=\"hidden\" type=\"hidden\" name=\""+property.getName()+"FromTable\" value=\"${item."+property.getName()+"}\"/>");
					formItens.append("</display:column>");
				}
			} else {
				formItens.append("\n\t<display:column title=\""+property.getDisplay().getName()+"\" >");
				formItens.append("\n\t<input class=\"text\" type=\"text\" name=\""+property.getName()+"FromTable\" value=\"${item."+property.getName()+"}\" size=\"20\"/>");
				formItens.append("</display:column>");
			}
				
		}
		
		// The column shows the referenced object's default property. The hidden input carries its
		// id, whose property name comes from the target class mapping.
		for (ManyToOne manyToOne : collectionMapping.getManyToOnes().values()) {
			if (manyToOne.isDetailOnly())
				continue;
			formItens.append("\n\t<display:column title=\""+manyToOne.getDisplayName()+"\" style= \"text-align: "+manyToOne.getDefaultProperty().getAlign()+"\">");
			formItens.append("${item." +manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+"}");

			ClassMapping manyToOneMapping = getConfiguration().getClassMapping(manyToOne.getKlass().getName());
			formItens.append("\n\t<input class=\"hidden\" type=\"hidden\" name=\""+manyToOne.getName()+"FromTable\" value=\"${item."+manyToOne.getName()+"."+manyToOneMapping.getIdName()+"}\"/>");
			formItens.append("</display:column>");
		}
		
	}

	/**
	 * Appends a label and a text input to formItens for each listed, non-calculated property, with
	 * an asterisk when the property is not null. The input id and name <property>MasterDetailField
	 * match the names gathered in getMasterDetailFields.
	 */
	private String fillCollectionForm(ClassMapping collectionMapping, ClassMapping ownerMapping) {
		String fields = "";
		for (MappingProperty property : collectionMapping.getProperties()) {
			if (property.isCalculated() || !property.getDisplay().isListing())
				continue;
			
			String obigatorio = "";
			
			if (property.isNotNull())
				obigatorio = "*";
			
			formItens.append("\n\t<label id=\""+property.getName()+"MasterDetailField_label\" for=\""+property.getName()+"\">"+property.getDisplay().getName()+"&nbsp;"+
							obigatorio+"</label>");
			
			formItens.append("\n\t<input class=\"text\" type=\"text\" id=\""+property.getName()+"MasterDetailField\"" +
					" name=\""+property.getName()+"MasterDetailField\" size=\""+property.getDisplay().getSize()+"\"/><br />");
		}
		
		// Combos are added only for many-to-ones the owner does not dependsOf.
		for (ManyToOne manyToOne : collectionMapping.getManyToOnes().values()) {
			if (!ownerMapping.dependsOf(manyToOne))
				formItens.append(getFormComboBoxHTML(manyToOne, ""));
		}
		
		return fields;
	}

	/**
	 * Returns a labelled select for a many-to-one, or an empty string when it is detail-only.
	 */
	public String getFormComboBoxHTML(ManyToOne manyToOne, String mainObject) {
		if (manyToOne.isDetailOnly())
			return "";
		// Adds a leading dot to a non-empty path: "" yields object.<name>.<id>, and x yields
		// object.x.<name>.<id>.
		if (!"".equals(mainObject))
			mainObject = "."+mainObject;
		StringBuilder comboHtml = new StringBuilder();
		String obigatorio = "";
		
		if (manyToOne.isNotNull())
			obigatorio = "*";
		comboHtml.append("\n\t<label id=\""+manyToOne.getName()+"MasterDetailField_label\" for=\""+manyToOne.getName()+"\">"
							+manyToOne.getDisplayName()+":&nbsp;"+obigatorio+"</label>");
		ClassMapping manyToOneMapping = getConfiguration().getClassMapping(manyToOne.getKlass().getName());
	
		comboHtml.append("\n<select name=\""+manyToOne.getName()+"MasterDetailField\" id=\""+manyToOne.getName()+"MasterDetailField\">");
		
		// Options come from the request attribute named <name>MasterDetailFieldObjects.
		comboHtml.append("\n<c:forEach var=\"element\" items=\"${"+manyToOne.getName()+"MasterDetailFieldObjects}\">");
		
		// selected is cleared on every iteration so that one match does not carry over to the
		// following options.
		comboHtml.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		
		// An option is selected when its id equals the object's current reference, the request
		// param named after the many-to-one, or param.idOwner.
		comboHtml.append("\n\t<c:if test=\"${element."+manyToOneMapping.getIdName()+" eq object"+mainObject+"."+manyToOne.getName()+"."+manyToOneMapping.getIdName()+" ||");
		comboHtml.append("element."+manyToOneMapping.getIdName()+" eq param."+manyToOne.getName()+" || element."+manyToOneMapping.getIdName()+" eq param.idOwner}\"> ");
		comboHtml.append("\n\t<c:set var=\"selected\" value=\"selected\"/> </c:if>");
		
		comboHtml.append("\n\t<option value=\"${element."+manyToOneMapping.getIdName()+"}\" ${selected}>${element."+
				manyToOne.getDefaultProperty().getName()+"}</option>");

		comboHtml.append("\n</c:forEach></select><br />");
		return comboHtml.toString();
	}
	
}
