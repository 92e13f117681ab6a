/*
 * Generates one listing JSP per class mapping in the configuration and skips mappings whose type
 * mapping is "readonly". For each mapping, buildView clears the shared columns and searchOptions
 * builders. The four fill methods then append search-form fields and table columns for plain,
 * many-to-one, select and enum properties. The collected text goes into a placeholder map,
 * together with the title menu and the options column, which are built and returned as strings.
 * That map is handed to FileUtils.putStrings along with the SimpleList.jsp template path and a
 * per-mapping target path.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.action.MethodAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ListingsBuilder extends ViewGenerator {

	/**
	 * Keys of the placeholder map passed to FileUtils.putStrings; the other keys are written
	 * inline in buildView.
	 */
	private final String FILE_KEY_METHODS_OPTIONS = "METHODS_OPTIONS";
	private final String FILE_KEY_LIST_SEARCH_OPTIONS = "LIST_SEARCH_OPTIONS";
	private final String FILE_KEY_LIST_TITLE_MENU = "TITLE_MENU";

	/**
	 * Per-mapping accumulators shared by the fill methods; they are only valid between a
	 * resetBuilders call and the end of that mapping's iteration.
	 */
	private StringBuilder columns;
	private StringBuilder searchOptions;

	public ListingsBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception {
		for (ClassMapping mapping : this.getConfiguration().
				getClassMappings().values()) {
			
			// Read-only mappings get no listing page at all, not even an empty one.
			if("readonly".equals(mapping.getTypeMapping())){
				continue;
			}
			
			// Must come before the fill methods, otherwise the columns and search fields of the
			// previous mapping would be carried into this page.
			this.resetBuilders();
			// fill search properties and columns - simple properties
			this.fillPropertiesListing(mapping);

			// fill search properties and columns - manyToOne properties
			this.fillManyToOneListing(mapping);

			// fill search properties and columns - selectproperties
			this.fillSelectPropertyListing(mapping);
			
			this.fillEnumPropertyListing(mapping);

			// A mapping with at least one many-to-one posts to JHeatDependentAction, e.g. one with
			// a "company" many-to-one; a mapping with none posts to JHeatAction.
			String mappingAction = mapping.getManyToOnes().isEmpty() ? "JHeatAction" : "JHeatDependentAction";

			Map<String, String> strings = new HashMap<>();
			strings.put("PAGE_TITLE", mapping.getDisplayName());
			strings.put("CLASS_ID", mapping.getIdName());
			strings.put("CLASS_NAME", mapping.getKlass().getName());
			strings.put("ACTION_MAPPING", mappingAction);
			strings.put(FILE_KEY_LIST_TITLE_MENU, getTitleMenu(mapping, mappingAction));
			strings.put(FILE_KEY_LIST_SEARCH_OPTIONS, searchOptions.toString());
			strings.put("LIST_COLUMNS", columns.toString());
			strings.put(FILE_KEY_METHODS_OPTIONS, fillMethods(mapping));
			// The target path is derived from the mapping name, so a mapping named "Client"
			// produces /view/jsp/listings/ClientList.jsp.
			FileUtils.putStrings(strings, this.getFileNameFromTemplate("/view/jsp/listings/SimpleList.jsp"), 
					this.getFileNameFromTemplate(new StringBuilder("/view/jsp/listings/")
							.append(mapping.getName()).append("List.jsp").toString()));
		}

	}

	private String getTitleMenu(ClassMapping mapping, String mappingAction) {
		StringBuilder builder = new StringBuilder();
		// Only "simple" mappings get an insert button; every other type yields an empty menu
		// string. The button posts id=0 to the chosen action and sits inside an insert role check
		// on the class name.
		if("simple".equals(mapping.getTypeMapping())){
			builder.append(new StringBuilder("<jheat:rolePermission sectional=")
					.append("\"").append(mapping.getKlass().getName())
					.append("\" roleAction=\"insert\">").toString());
			builder.append("\n\t\t<button name=\"insert\" onclick=\"location.href='");
			builder.append(mappingAction);
			builder.append(".do?action=insertObject&sectionName=${sectionName}" +
					"&className=");
			builder.append(mapping.getKlass().getName());
			builder.append("&id=0&subMenuItem=loadFields'\">\n\t\t\t");
			builder.append("<bean:message key=\"pageOptions.insert\"/>\n\t\t</button>");
			builder.append("\n\t</jheat:rolePermission>");
		}
		return builder.toString();
	}

	/*******************************************************************************************
	 ****
	 ****
	 **** search fields
	 ****
	 ****
	 *******************************************************************************************/

	private void fillPropertiesListing(ClassMapping mapping) {
		// Search and listing flags are checked independently, so one property can add a search
		// field, a column, both or neither.
		for (MappingProperty property : mapping.getProperties()) {
			if (property.getDisplay().isSearch()) {
				this.searchOptions.append(BuilderUtils.getFormFieldHTML(mapping, property, "", 
						false, "", false, false, false));
			}
			if (property.getDisplay().isListing()) {
				this.columns.append(BuilderUtils.getListColumns(mapping, this.getConfiguration(), 
						property, "", "item", false));
			}
		}
	}

	private void fillManyToOneListing(ClassMapping mapping) {
		for (ManyToOne manyToOne : mapping.getManyToOnes().values()) {
			if (manyToOne.isSearch()) {
				// With a session property, the field is split in two branches. When the session
				// attribute is set, a label and the value of the many-to-one's default property
				// are shown as text. Otherwise the normal field below is rendered inside the c:if
				// opened at the end of this block.
				if(manyToOne.hasSessionProperty()){
					final String propertyName = BuilderUtils.getPropertyName(manyToOne.
							getName());

					searchOptions.append(new StringBuilder("\n<c:if test=\"${sessionScope.")
					.append(manyToOne.getSessionProperty().getName()).append(" != null }\">").toString());
					searchOptions.append(new StringBuilder("\n<label id=\"").
							append(propertyName).append("_label").
							append("\" for=\"").append(manyToOne.getName()).append("\">").
							append(manyToOne.getDisplayName()).append(":&nbsp;</label>").
							toString());
					searchOptions.append("\n<div style=\"margin-top:4px;\">");
					searchOptions.append(new StringBuilder("${sessionScope.").
							append(manyToOne.getSessionProperty().getName())
							.append(".").append(manyToOne.getDefaultProperty().
									getName()).append("}").toString());
					searchOptions.append("\n</div><br/>");
					searchOptions.append("\n</c:if>");
					searchOptions.append(new StringBuilder("\n<c:if test=\"${sessionScope.")
					.append(manyToOne.getSessionProperty().getName()).append(" == null }\">").toString());
				}
				
				// Plain many-to-ones get a combo box. Autocomplete ones first look up the mapping
				// of the referenced class by its class name and build the widget from it.
				if (!manyToOne.isAutocomplete()) {
					this.searchOptions.append(BuilderUtils.
							getFormComboBoxHTML(manyToOne, this.getConfiguration(), 
									"", false, "", false, false, false));
				} else{
					ClassMapping autocompleteMapping = this.getConfiguration().
							getClassMapping(manyToOne.getKlass().getName());
					this.searchOptions.append(BuilderUtils.getAutocomplete(autocompleteMapping, 
							manyToOne, mapping, "", "", false, "", 
							"", false, false, false));
				}
				
				// Closes the "== null" c:if opened above; it runs under the same condition, so the
				// tags stay balanced.
				if(manyToOne.hasSessionProperty()){
					searchOptions.append("\n</c:if>");
				}
			}
			// Columns for many-to-ones are added whether or not the property is searchable.
			if (manyToOne.isListing()) {
				this.columns.append(BuilderUtils.getListColumnsForManyToOne(
						mapping, this.getConfiguration(),
						manyToOne, "item", false, false));
			}
		}
	}

	private void fillSelectPropertyListing(ClassMapping mapping) {
		for (SelectProperty selectProperty : mapping.getSelectProperties().values()) {
			// Select properties follow the same search/listing pattern as plain properties, using
			// the combo box and select-column helpers.
			if (selectProperty.isSearch()) {
				this.searchOptions.append(BuilderUtils.
						getFormComboBoxHTML(selectProperty,
								"", this.getConfiguration(), false, 
								false, false, false));
			}
			if (selectProperty.isListing()) {
				this.columns.append(BuilderUtils
						.getListColumnsForSelectProperty(
								this.getConfiguration(), mapping,
								selectProperty, "item", false));
			}
		}
	}
	
	private void fillEnumPropertyListing(ClassMapping mapping) {
		for (EnumProperty enumProperty : mapping.getEnumProperties().values()) {
			// Enum properties are handled like select properties, using the enum overloads of the
			// same helpers.
			if (enumProperty.isSearch()) {
				this.searchOptions.append(BuilderUtils.
						getFormComboBoxHTML(enumProperty, "", 
								this.getConfiguration(), false, 
								false, false, false));
			}
			if (enumProperty.isListing()) {
				this.columns.append(BuilderUtils
						.getListColumnsForEnumProperty(
								this.getConfiguration(), mapping,
								enumProperty, "item", false));
			}
		}
	}

	/*******************************************************************************************
	 ****
	 ****
	 **** methods
	 ****
	 ****
	 *******************************************************************************************/
	
	private String fillMethods(ClassMapping mapping) {
		// Marks the first actionable, whose separator alone is wrapped in its own role check.
		boolean isFirst = true;
		
		StringBuilder methods = new StringBuilder();
		// The outer role check accepts update or exec, so users with neither right do not see the
		// options column at all.
		methods.append(new StringBuilder("\n\t<jheat:rolePermission sectional=")
				.append("\"").append(mapping.getKlass().getName()).append("\" ")
				.append("roleAction=\"update,exec\">").toString());
		methods.append("\n\t\t<display:column " +
				"titleKey=\"displaytag.options\" " +
				"media=\"html\" headerClass=\"options-column\" class=\"options-column\">");
		
		//Editar
		methods.append(new StringBuilder("\n\t\t<jheat:rolePermission sectional=")
		.append("\"").append(mapping.getKlass().getName())
		.append("\" roleAction=\"update\">").toString());
		
		// The edit link always targets JHeatAction, unlike the title menu, which uses the
		// mapping-dependent action.
		methods.append(new StringBuilder("\n\t\t\t<html:link href=\"JHeatAction.do" +
				"?action=updateObject&sectionName=${sectionName}&className=").
				append(mapping.getKlass().getName()).append("&id=${item.").
				append(mapping.getIdName()).append("}").toString());
		
		// Dependent mappings also pass their owner to the edit action. For depends "company" with
		// an owner id named "id", this appends
		// &ownerPropertyName=company&idOwner=${item.company.id}&ownerClass= followed by the owner
		// class name.
		if(mapping.isDependent() && mapping.hasDepends()){
			final ManyToOne manyToOne = mapping.getManyToOne(mapping.getDepends());
			
			// The depends name must match a many-to-one of this mapping; a missing match stops
			// generation with a JHeatException.
			if(manyToOne == null){
				throw new JHeatException(new StringBuilder("Didn't found many to one depends with name ")
					.append(mapping.getDepends()).append(" in class mapping ").append(mapping).toString());
			}
			
			final ClassMapping ownnerMapping = 
				this.getConfiguration().getClassMapping(manyToOne.getKlass().getName());
			
			methods.append(new StringBuilder("&ownerPropertyName=").append(mapping.
					getDepends()).append("&idOwner=${item.").append(mapping.
					getDepends()).append(".").append(ownnerMapping.getIdName()).
					append("}&ownerClass=").append(ownnerMapping.getKlass().getName()).toString());
			
		}
		
		methods.append("\">");
		methods.append("\n\t\t\t<bean:message key=\"pageOptions.update\"/>");
		methods.append("\n\t\t\t</html:link>");
		methods.append("\n\t\t</jheat:rolePermission>");
		
		// listar outros metodos
		methods.append(new StringBuilder("\n\t\t<jheat:rolePermission sectional=")
		.append("\"").append(mapping.getKlass().getName())
		.append("\" roleAction=\"exec\">").toString());
		
		for(Actionable actionable : mapping.getActionsList()){
			final AccessRestriction accessRestriction = actionable.
					getAccessRestriction(AccessType.EDIT);
			
			// The EDIT restriction becomes a JSP condition around the action. If getRestriction
			// returns "this.active", it is wrapped as "${this.active}" and rewritten to
			// "${item.active}". A " this" preceded by whitespace also becomes " item", so the row
			// variable of the table is tested.
			if(accessRestriction != null){
				String restriction = accessRestriction.getRestriction("item");
				
				restriction = new StringBuilder("${").append(restriction).append("}").toString();
				restriction = restriction.replaceAll("\\{this", "\\{item").
						replaceAll("\\sthis", " item");
				restriction = new StringBuilder("<c:if test=\"")
					.append(restriction).append("\">\n").toString();
				
				methods.append(restriction);
			}
			
			//starting column
			if(isFirst){
				if(MethodAction.class.isInstance(actionable)){
					methods.append(new StringBuilder("\n\t\t<jheat:rolePermission sectional=")
						.append("\"").append(mapping.getKlass().getName())
						.append("\" roleAction=\"update\">").toString());
				}
				else{
					methods.append(new StringBuilder("\n\t\t" +
							"<jheat:rolePermission sectional=\"")
						.append(actionable.getName())
						.append("\" roleAction=\"exec\">").toString());
				}	
			}
			// A bold bar precedes every action link, so the first action is also separated from
			// the edit link.
			methods.append("<b>|</b>&nbsp;");
			
			//ending column
			if(isFirst){
				methods.append("\n\t\t</jheat:rolePermission>");
			}
			
			methods.append(BuilderUtils.getListColumnsForMethod(mapping, actionable));
			
			// Closes the restriction c:if, matching the opening above only when a restriction
			// exists.
			if(accessRestriction != null){
				methods.append("</c:if>\n");
			}
			isFirst = false;
		}

		// Closing tags run in the reverse order of their openings: the exec role check, the
		// display column, then the outer update/exec role check.
		methods.append("\n\t\t</jheat:rolePermission>");
		methods.append("\n\t\t</display:column>");
		methods.append("\n\t</jheat:rolePermission>");

		String temp = methods.toString();
		if (StringUtils.isEmpty(temp)) { 
			return ""; 
		}
		else { 
			return methods.toString(); 
		}
	}
	
	/**
	 * Fresh instances rather than clearing, so nothing appended for a previous mapping can remain.
	 */
	private void resetBuilders(){
		this.columns = new StringBuilder();
		this.searchOptions = new StringBuilder();
	}

}
