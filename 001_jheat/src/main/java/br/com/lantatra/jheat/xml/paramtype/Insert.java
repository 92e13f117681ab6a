/*
 * Renders and backs an in-page insert form for a step's collection parameter. getHtml pushes
 * request restrictions onto the mapping's relations and builds the form from the element's class
 * mapping. It then prefixes generated JavaScript that posts the fields by AJAX, clears them and
 * refocuses the first editable one, and writes a JSP fragment holding a mapControl tag for the
 * collection. get and put read the session map stored under the collection name plus MAP_CONTROL:
 * get returns its values as the parameter value, and put exposes them to the request and switches
 * the page to edit mode.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.builders.SimpleFormBuilder;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractCRUDJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatFlowAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatServiceAction;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyEditor;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The ParamCollection passed to each method supplies the name that keys every generated element
 * id, session attribute, request attribute and JavaScript function name.
 */
public class Insert implements ParamType<ParamCollection> {

	/**
	 * Filled once in the constructor from the configuring element and only handed out by
	 * getDisplayProperties.
	 */
	private Collection<DisplayProperty> displayProperties = new ArrayList<DisplayProperty>();
	
	public Insert(Element element) {
		// Each display-property child element becomes one DisplayProperty, in document order; an
		// element without such children leaves the collection empty.
		List listProperties = element.elements("display-property");
		for(Object object: listProperties){
			DisplayProperty property = new DisplayProperty((Element) object, 0);
			this.displayProperties.add(property);
		}
	}

	public Collection<DisplayProperty> getDisplayProperties() {
		return this.displayProperties;
	}

	/**
	 * Returns the values of the session map stored under the collection name plus
	 * JHeatFlowAction.MAP_CONTROL, or a new empty list when no such map is in the session, so
	 * callers never receive null.
	 */
	public Object get(ParamCollection type, HttpServletRequest request)  throws Exception{
		Map mapControl = (Map)request.getSession().getAttribute(type.getName() + 
										  JHeatFlowAction.MAP_CONTROL);
		if(mapControl == null){
			return new ArrayList();
		}
		return mapControl.values();
	}

	/**
	 * Does nothing when the session holds no map under the collection name plus
	 * JHeatServiceAction.MAP_CONTROL; otherwise publishes its values as "<name>collection" and
	 * sets the insert flag off and the edit flag on.
	 */
	public void put(ParamCollection type, HttpServletRequest request, Object target, boolean happenedError) throws Exception{
		Map mapControl = (Map)request.getSession().getAttribute(type.getName()+
										  JHeatServiceAction.MAP_CONTROL);
		if(mapControl == null){
			return;
		}
		request.setAttribute(type.getName() + "collection", mapControl.values());
		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT, false);
		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT, true);
	}

	/**
	 * Builds the whole fieldset markup and, as a side effect, writes the collection's AJAX page
	 * file through buildAjaxPage, so each call also touches the file system.
	 */
	public String getHtml(ParamCollection type, ClassMapping mapping, boolean propertyCollection){
		JHeatConfiguration configuration = type.getParameterizable().getConfiguration();
		// The builder gets add<Name>Enter as its post function, so submitting the form runs the
		// Enter handler generated by javaScript rather than a normal post.
		String postFunction = "add" + type.getName() + "Enter";
		SimpleFormBuilder formBuilder = new SimpleFormBuilder(configuration ,postFunction);
		// Must run before appendClassMapping so that the restrictions added to many-to-one and
		// many-to-many relations are already in place when their inputs are built.
		processRestrictions(type, mapping);
		formBuilder.appendClassMapping(mapping, "", type.getName(), "", false, true, false);
		StringBuilder fBuilder = new StringBuilder();
		fBuilder.append(javaScript(type, mapping));
		fBuilder.append("<fieldset><legend id=\"" + type.getName() + "_label\">");
		fBuilder.append(type.getDisplayName());
		fBuilder.append("</legend>");
		fBuilder.append("<input class=\"hidden\" type=\"hidden\" name=\"className_" + type.getName() + 
						"\" id=\"className" + "_" + type.getName() + "\" value=\"");
		// The hidden className_<name> field carries the element type's class name and is the first
		// id that functionInsert sends with each added object.
		fBuilder.append(type.getType().getName()); 
		fBuilder.append("\"/>");
		fBuilder.append(formBuilder.getContent());
		// The button's onclick calls the add<Name>() function emitted by javaScript, so both use
		// the same collection name.
		fBuilder.append("&nbsp;&nbsp;<button name=\"buttonadd" + BuilderUtils.getPropertyName(type.getName()) + 
			   "\" style=\"display:inline;\" type=\"button\" class=\"ajax-button actionButton\"" +
			   " onclick=\"add");
		fBuilder.append(type.getName());
		fBuilder.append("();\"><bean:message key=\"pageOptions.insertAjaxItem\"/></button><br/>");
		fBuilder.append("<div id=\"view");
		fBuilder.append(type.getName());
		fBuilder.append("\"></div>");
		fBuilder.append("</fieldset><span class=\"spacer\"></span>");
		buildAjaxPage(configuration, type, mapping);
		return fBuilder.toString();
	}
	
	/**
	 * Attaches each request restriction to the relation named by the part of its property path
	 * before the first dot. For example, "customer.address.city" goes to the many-to-one
	 * "customer" if one exists, otherwise to a many-to-many "customer", and is dropped when
	 * neither matches.
	 */
	private void processRestrictions(ParamCollection type, ClassMapping mapping) {
		if(type.hasRestrictions()){
			for (Restriction restriction : type.getRestrictionsRequest()) {
				String property = new StringTokenizer(restriction.getPropertyName(), ".").nextToken();
				ManyToOne manyToOne = mapping.getManyToOne(property);
				if(manyToOne != null){ 
					manyToOne.getRestrictionsInsert().add(restriction);
				}else{
					ManyToMany manyToMany = mapping.getManyToMany(property);
					if(manyToMany != null){
						manyToMany.getRestrictionsInsert().add(restriction);
					}
				}
			}
		}
	}

	/**
	 * Emits add<Name>(), which posts the fields, clears them and focuses the first field in that
	 * order, plus add<Name>Enter(), which calls add<Name>() only after Enter was pressed in an
	 * autocomplete field followed by an AJAX button.
	 */
	private String javaScript(ParamCollection type, ClassMapping mapping) {
		StringBuilder fBuilder = new StringBuilder("\n<script type=\"text/javascript\">");
		fBuilder.append("\n\tfunction add");
		fBuilder.append(type.getName());
		fBuilder.append("(){\n\t\t");
		fBuilder.append(functionInsert(type, mapping));
		fBuilder.append("\n\t\t");
		fBuilder.append(functionClear(type, mapping));
		functionFocus(type, mapping, fBuilder);
		fBuilder.append("\n\t}\n");
		fBuilder.append("\n\tfunction add" + type.getName() + "Enter() {");
		fBuilder.append("\n\t\tif(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter)");
		fBuilder.append("\n\t\t\t add" + type.getName() + "();");
		fBuilder.append("\n\t\t}");
		fBuilder.append("</script>");
		return fBuilder.toString();
	}

	/**
	 * Appends a focus call for the first displayable that yields an element id and stops there. A
	 * many-to-many always yields one, while the other kinds are skipped when detail-only. Nothing
	 * is appended if no displayable qualifies.
	 */
	private void functionFocus(ParamCollection type, ClassMapping mapping, StringBuilder fBuilder) {
		for (Displayable displayable : mapping.getDisplayables()) {
			String elementForm = "";
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)){
				MappingProperty property = (MappingProperty) displayable; 
				if (!property.getDisplay().isDetailOnly() && !property.isCalculated())
					elementForm = BuilderUtils.getPropertyName(property.getName())+"_"+type.getName();
			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)){
				ManyToOne manyToOne = (ManyToOne) displayable;
				if (!manyToOne.isDetailOnly() && !mapping.dependsOf(manyToOne))
					if (manyToOne.isAutocomplete())
						elementForm = manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+"_"+type.getName();
					else
						elementForm = BuilderUtils.getPropertyName(manyToOne.getName())+"_"+type.getName();
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)){
				SelectProperty select = (SelectProperty) displayable;
				if (!select.isDetailOnly())
					elementForm = BuilderUtils.getPropertyName(select.getName())+"_"+type.getName();
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)){
				EnumProperty enumProperty = (EnumProperty) displayable;	
				if (!enumProperty.isDetailOnly())
					elementForm = BuilderUtils.getPropertyName(enumProperty.getName())+"_"+type.getName();
			} else if (displayable.getClass().isAssignableFrom(ManyToMany.class)){
				ManyToMany manyProperty = (ManyToMany) displayable;
				elementForm= BuilderUtils.getPropertyName(manyProperty.getName())+"_"+type.getName()+"_"+BuilderUtils.getPropertyName(manyProperty.getSearchProperty());
			}
			// The early return means at most one focus statement is emitted, for the first
			// qualifying displayable in getDisplayables order.
			if (!StringUtils.isEmpty(elementForm)){
				fBuilder.append("\n\tdocument.getElementById('"+elementForm+"').focus();");
				return;
			}
		}
	}

	private void buildAjaxPage(JHeatConfiguration configuration, ParamCollection type,
							   ClassMapping mapping) {
		try{
			// The target file is <context>/view/jsp/flows/<parameterizable name><collection
			// name>AjaxPageFlow.jsp, with no separator between the two names; for step "review"
			// and collection "items" that gives reviewitemsAjaxPageFlow.jsp.
			FileUtils.putKeyValue("PAGE_CONTENT", buildMapControl(type),
				configuration.getApplicationContext()
				.concat("/view/jsp/includes/BlankPage.jsp"),
				configuration.getApplicationContext()
				.concat("/view/jsp/flows/")
				.concat(type.getParameterizable().getName())
				.concat(type.getName() + "AjaxPageFlow.jsp"));
		} catch(Exception e){
			// buildMapControl runs inside this try, so a failed cast there also surfaces as
			// JHeatException.
			throw new JHeatException();
		}
	}

	private String buildMapControl(ParamCollection collection) {
		StringBuilder lBuilder = new StringBuilder();
		// Precondition: the collection's parameterizable must be a StepMethod. For flow "order",
		// step "review" and collection "items", the result is <jheat:mapControl flowName="order"
		// stepName="review" collection="items"/>.
		StepMethod step = (StepMethod) collection.getParameterizable();
		lBuilder.append("<jheat:mapControl ");
		lBuilder.append("flowName=\"");
		lBuilder.append(step.getFlow().getName());
		lBuilder.append("\" stepName=\"");
		lBuilder.append(step.getName());
		lBuilder.append("\" collection=\"");
		lBuilder.append(collection.getName());
		lBuilder.append("\"/>");
		return lBuilder.toString();
	}

	/**
	 * Builds a JHeat.addObject call listing the ids of every field that is submitted, followed by
	 * the collection name and the action URL.
	 */
	private String functionInsert(ParamCollection collection, ClassMapping mapping) {
		StringBuilder fBuilder = new StringBuilder("JHeat.addObject(new Array('className_" + collection.getName() + "',");
		for(MappingProperty property : mapping.getProperties()){
			if(!property.getDisplay().isDetailOnly() && !property.isCalculated())
				fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
		}
		// Property editors are listed unconditionally, with no detail-only check.
		for(PropertyEditor property : mapping.getPropertiesEditor().values()){
			fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
		}
		for(SelectProperty property : mapping.getSelectProperties().values()){
			if(!property.isDetailOnly()) {
				fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
			}
		}
		for(EnumProperty property : mapping.getEnumProperties().values()) {
			if(!property.isDetailOnly()) {
				fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
			}
		}
		for(ManyToOne property : mapping.getManyToOnes().values()){
			if(!property.isDetailOnly()) {
				if (property.isAutocomplete()){
					fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
				} else {
					fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
				}
			}
		}
		for(ManyToMany property : mapping.getManyToManies().values()){
			// Each many-to-many contributes a typeName_ id suffixed with the mapping name, plus
			// its own field id suffixed with the collection name.
			fBuilder.append("'" + "typeName_" + BuilderUtils.getPropertyName(property.getName()) + "_" + mapping.getName() + "',");
			fBuilder.append("'" + BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName() + "',");
		}
		// Removes the trailing comma; the className entry guarantees that one is always present.
		fBuilder.deleteCharAt(fBuilder.length() -1);
		fBuilder.append("), '");
		fBuilder.append(collection.getName());
		// The ${sectionName}, ${flowName} and ${step} expressions are emitted literally, to be
		// filled in by the page that renders this script.
		fBuilder.append("', '/JHeatFlowAction.do?action=addObject&sectionName=${sectionName}&flowName=${flowName}&step=${step}&collection=");
		fBuilder.append(collection.getName());
		fBuilder.append("');");
		return fBuilder.toString();
	}
	
	/**
	 * Sorts field ids into five groups that JHeat.clearFields takes as separate arrays. Fixed
	 * properties, selects, enums and many-to-ones are left out, so their values survive clearing.
	 * An autocomplete many-to-one adds two ids: its own and the one for its default property.
	 */
	private String functionClear(ParamCollection collection, ClassMapping mapping){
		Collection<String> fields = new ArrayList<String>();
		Collection<String> booleans = new ArrayList<String>();
		Collection<String> combos = new ArrayList<String>();
		Collection<String> collections = new ArrayList<String>();
		Collection<String> manyToManies = new ArrayList<String>();
		for (MappingProperty property : mapping.getProperties()) {
			if(!property.getDisplay().isDetailOnly() && !property.isCalculated())
				if(!property.getDisplay().isFixed()){
					if(PropertyType.BOOLEAN.equals(property.getPropertyType()))
						booleans.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
					else
						fields.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
				}
		}
		for (PropertyEditor property : mapping.getPropertiesEditor().values()) {
			fields.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
		}
		for(SelectProperty property : mapping.getSelectProperties().values()){
			if(!property.isDetailOnly() && !property.isFixed()) {
				combos.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
			}
		}
		for(EnumProperty property : mapping.getEnumProperties().values()){
			if(!property.isDetailOnly() && !property.isFixed()) {
				combos.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
			}
		}
		for(ManyToOne manyToOne : mapping.getManyToOnes().values()){
			if(!manyToOne.isDetailOnly() && !manyToOne.isFixed()) {
				if (manyToOne.isAutocomplete()){
					fields.add(BuilderUtils.getPropertyName(manyToOne.getName()) + "_" + collection.getName());
					fields.add(BuilderUtils.getPropertyName(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()) + "_" + collection.getName());
				} else {
					combos.add(BuilderUtils.getPropertyName(manyToOne.getName()) + "_" + collection.getName());
				}
			}
		}
		// Master-detail collections are keyed by name plus mapping name without an underscore,
		// unlike the other groups.
		for(br.com.lantatra.jheat.xml.entity.Collection propertiesCollection : mapping.getCollections().values()){
			if(!propertiesCollection.isMasterDetail())
				continue;
			collections.add(BuilderUtils.getPropertyName(propertiesCollection.getName()) + mapping.getName());
		}
		for(ManyToMany property : mapping.getManyToManies().values()){
			manyToManies.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
		}
		StringBuilder fBuilder = new StringBuilder("JHeat.clearFields(");
		fBuilder.append(createJavaScriptArray(fields));
		fBuilder.append(",");
		fBuilder.append(createJavaScriptArray(booleans));
		fBuilder.append(",");
		fBuilder.append(createJavaScriptArray(combos));
		fBuilder.append(",");
		fBuilder.append(createJavaScriptArray(collections));
		fBuilder.append(",");
		fBuilder.append(createJavaScriptArray(manyToManies));
		fBuilder.append(");");
		return fBuilder.toString();
	}

	@SuppressWarnings("unused")
	private String functionFieldsError(ParamCollection collection) {
		StringBuilder lBuilder = new StringBuilder();
		lBuilder.append("if(document.getElementById('fieldsError_" + collection.getName() + "')" +
												 ".value.replace('[','').replace(']','').replace(' ','').length > 0){");
		lBuilder.append("\n\t\t\tvar fields = document.getElementById('fieldsError_" +
												   collection.getName() + "').value.replace('[','').replace(']','');");
		lBuilder.append("\n\t\t\twhile(fields.indexOf(' ') > -1)");
		lBuilder.append("\n\t\t\t\tfields = fields.replace(' ','');");
		lBuilder.append("\n\t\t\tvar camposInvalidos = fields.split(',');");
		lBuilder.append("\n\t\t\tsetInvalidFields(camposInvalidos);");
		lBuilder.append("\n\t\t}");
		return lBuilder.toString();
	}

	/**
	 * Quotes each string into a JavaScript array literal; for example ["a","b"] gives new
	 * Array('a','b'), and an empty collection gives new Array().
	 */
	private String createJavaScriptArray(Collection<String> objects) {
		StringBuilder fBuilder = new StringBuilder("new Array(");
		for(String string : objects){
			fBuilder.append("'" + string + "',");
		}
		// A comma exists only after at least one element has been appended, so an empty input
		// keeps the opening parenthesis intact.
		if(fBuilder.indexOf(",") > -1)
			fBuilder.deleteCharAt(fBuilder.length() -1);
		fBuilder.append(")");
		return fBuilder.toString();
	}

	/**
	 * The collection name doubles as the parameter id, matching the prefix of the session and
	 * request attributes.
	 */
	public String getIdParam(ParamCollection type) {
		return type.getName();
	}

}
