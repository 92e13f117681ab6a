/*
 * Turns an update-insert XML element into an ordered list of column params and collection-display
 * blocks, then uses them to build JSP/HTML markup and to move collection data between the request,
 * the session and the edited object. The put method copies the target's collection field into a
 * session list whose key combines the update id, the collection property name, UPDATE_LIST_CONTROL
 * and an optional count suffix. The get method reads that list from the same key and writes each
 * editable request value back into its item by 1-based row index. The getHtml method either
 * renders the session list inline as a table, or, when the collection has include or listing
 * methods, renders an insert form with JavaScript and an empty view div, and hands the table
 * markup to FileUtils.putKeyValue for a separate AJAX page.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.builders.SimpleFormBuilder;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractCRUDJHeatAction;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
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
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.MethodCollection;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.service.UpdateComponentCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Generates a insertion area in update template
 */
public class UpdateInsert implements ParamType<ParamCollection>{

	/**
	 * Child element names matched in initialize; a child whose name matches none of these or
	 * "collection-display" is skipped.
	 */
	private static final String UPDATE_PROPERTY = "update-property";
	private static final String UPDATE_PROPERTY_BOOLEAN = "update-property-boolean";
	private static final String UPDATE_SELECT_PROPERTY = "update-select-property";
	/**
	 * Suffix shared by the session attribute key used in get and put and by the JSP variable names
	 * in buildMapControlTable, so the generated page and the Java side refer to one list.
	 */
	public static final String UPDATE_LIST_CONTROL = "update_list_control";
	/**
	 * Request attribute name that put fills with the count suffix; the generated markup reads it
	 * back as ${countList} or ${countList.count}.
	 */
	public static final String COUNT_LIST = "countList";
	/**
	 * Column params in document order; initialize adds only UpdateProperty, UpdateSelectProperty
	 * and UpdatePropertyBoolean instances here.
	 */
	private List<AbstractType> params = new ArrayList<AbstractType>();
	/**
	 * When true, the table gets a leading column holding the 1-based row number.
	 */
	private boolean indexed;
	/**
	 * When non-empty, the table has no header and each param is laid out as a label cell plus a
	 * value cell, with these blocks appended after every row.
	 */
	private List<CollectionDisplay> collectionDisplay = new ArrayList<CollectionDisplay>();
	
	
	public UpdateInsert(Element element, UpdateParam updateParam) {
		// Boolean.valueOf gives true only for the text "true" in any letter case, so a missing or
		// other attribute value leaves indexed false.
		this.indexed = Boolean.valueOf(element.attributeValue("indexed"));
		this.initialize(element, updateParam);
	}
	
	public boolean isIndexed() {
		return this.indexed;
	}
	
	protected void initialize(Element element, UpdateParam updateParam) {
		// One order counter is shared by every recognised child, including collection-display, so
		// sorting by order reproduces document position; unrecognised children do not consume a
		// number.
		Iterator iter = element.elementIterator();
		int order = 0;
	while (iter.hasNext()) {
		Element child = (Element) iter.next();
		
		// Example: children update-property, foo, update-select-property receive orders 0 and 1,
		// and foo is ignored.
		if (child.getName().equals(UPDATE_PROPERTY))
			this.getParams().add(new UpdateProperty(child, order++));
		else 
			if (child.getName().equals(UPDATE_SELECT_PROPERTY))
				this.getParams().add(new UpdateSelectProperty(child, updateParam, order++));
		else 
			if (child.getName().equals(UPDATE_PROPERTY_BOOLEAN))
				this.getParams().add(new UpdatePropertyBoolean(child, order++));
		else 
			if(child.getName().equals("collection-display")) {
				// "updateObject" is the loop variable name that buildMapControlTable declares in
				// its c:forEach, so the display block can read the current item.
				this.collectionDisplay.add(new CollectionDisplay(child, "updateObject", order++));
			}
		}
	}
	
	public List<AbstractType> getParams() {
		// Returns the live list, which initialize fills through this getter.
		return params;
	}
	
	/**
	 * Returns a UpdateParam identify by paramName
	 */
	public AbstractType getParam(String paramName){
		// Linear scan that returns the first param whose name equals paramName, or null when none
		// does; a param with a null name would throw here.
		for (AbstractType t : getParams()) {
			if (t.getName().equals(paramName)){
				return t;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public List<Displayable> getDisplayables() {
		// A new list is built and sorted with DisplayableComparator, leaving the order of params
		// itself unchanged; collection-display entries are not part of the result.
		List<Displayable> displayables = new ArrayList<Displayable>();
		// The double cast through raw Collection lets the AbstractType list be added as
		// Displayables; every element must implement Displayable or later use fails with
		// ClassCastException.
		displayables.addAll((Collection<? extends Displayable>) (Collection) this.getParams());
		
		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}
	
	public Object get(ParamCollection type, HttpServletRequest request) throws Exception {
		// Delegates to the three-argument form with a null target.
		return get(type, request, null);
	}

	@SuppressWarnings("unchecked")
	public Object get(ParamCollection type, HttpServletRequest request, Object target) throws Exception {
		// Callers must pass an UpdateCollection; any other ParamCollection fails this cast.
		UpdateCollection updateCollection = (UpdateCollection) type;
		UpdateParam update = updateCollection.getUpdate();
		String nameProperty = BuilderUtils.getPropertyName(type.getName());
		String countTable = (String) request.getAttribute("count");
		// Example: a request attribute "3" becomes "_3", while a null or blank attribute becomes
		// "", so the session key matches the one put used for the same count.
		countTable = (countTable == null || StringUtils.isBlank(countTable)) ? "" : "_" + countTable; 
		// The key is id param property name, "_", collection property name, "_update_list_control"
		// and the suffix, the same key put writes to.
		List mapControl = (List) request.getSession().getAttribute(BuilderUtils.getPropertyName(update.getIdParam()) + 
				"_" + nameProperty + "_" + 
				UpdateInsert.UPDATE_LIST_CONTROL + countTable);
		
		// Without a session list (put never ran for this key, or the collection uses include or
		// listing methods) the method returns null.
		if(mapControl != null){
			int index = 0;
			
			for (Object itemList : mapControl) {
				// Incremented before use, so the first item is row 1, matching the 1-based
				// varStatus count the generated rows and exclude links use.
				index++;
				for (AbstractType param : this.getParams()) {
					// Only params implementing Updatable take part, and of those only editable
					// ones overwrite the item's field with the value updatable.get reads for that
					// row.
					if(Updatable.class.isAssignableFrom(param.getClass())){
						Updatable updatable = (Updatable) param;
						
						if (updatable.isEditable()){
							Object paramValue = updatable.get(request, index);
							// Items are changed in place, so the returned list is the same object
							// held in the session.
							ReflectionHelper.setField(itemList, updatable.getFieldName(), paramValue);
						}
					}
				}
			}
			
			return mapControl;
		}
		
		return mapControl;
	}

	@SuppressWarnings("unchecked")
	public void put(ParamCollection type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		UpdateCollection updateCollection = (UpdateCollection) type;
		UpdateParam update = updateCollection.getUpdate();
		String nameProperty = BuilderUtils.getPropertyName(type.getName());
		String countTable = (String) request.getAttribute("count");
		countTable = (countTable == null || StringUtils.isBlank(countTable)) ? "" : "_" + countTable; 

		// Every select property gets its own put call first, whatever the collection's methods, so
		// its request data exists before the page is rendered.
		for(AbstractType insertParam : getParams()){
			if(UpdateSelectProperty.class.isInstance(insertParam)) {
				UpdateSelectProperty selectProperty = (UpdateSelectProperty) insertParam;
				selectProperty.put(request, target, happenedError);
			}
		}

		// The session list is rebuilt only in inline mode; with include or listing methods the
		// list is left as it is.
		if (!updateCollection.hasListingMethod() && !updateCollection.hasIncludeMethod()) {

			List mapControl = (List) request.getSession().getAttribute(
					BuilderUtils.getPropertyName(update.getIdParam()) + "_" + nameProperty + "_" + 
					UpdateInsert.UPDATE_LIST_CONTROL + countTable);

			// An existing list is cleared and refilled rather than replaced, and a fresh ArrayList
			// is used only when none is stored yet.
			if(mapControl == null) {
				mapControl = new ArrayList();
			}
			mapControl.clear();
					
			Object object = target;
			// When the update names a property, the collection field is read from that nested
			// object instead of the target itself.
			if(update.hasProperty()){
				object = ReflectionHelper.getField(object, update.getProperty());
			}
			
			Object fieldValue = ReflectionHelper.getField(object, updateCollection.getFieldName());
			// A null or non-Collection field leaves the list empty; otherwise all its elements are
			// copied in iteration order.
			if(fieldValue != null && Collection.class.isAssignableFrom(fieldValue.getClass())) {
				Collection collection = (Collection) fieldValue;
				mapControl.addAll(collection);
			}

			// Stored under the same key get reads, which is how values posted later are matched to
			// these items by row index.
			request.getSession().setAttribute(
					BuilderUtils.getPropertyName(update.getIdParam()) + "_" + nameProperty + "_" + 
					UpdateInsert.UPDATE_LIST_CONTROL + countTable, mapControl);

			request.setAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT, false);
			request.setAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT, true);
			// The suffix, "" or "_n", is exposed to the page as countList.
			request.setAttribute(COUNT_LIST, countTable);
		}
	}
	
	public String getHtml(ParamCollection type, ClassMapping mapping, boolean propertyCollection) {
		UpdateCollection updateCollection = (UpdateCollection) type;
		JHeatConfiguration configuration = updateCollection.getUpdate().getConfiguration();
		StringBuilder fBuilder = new StringBuilder( );
		
		// AJAX mode: a fieldset with a hidden class name input, an optional form and add button,
		// and an empty view div, plus a generated AJAX page; the else branch renders the table
		// inline instead.
		if (updateCollection.hasIncludeMethod() || updateCollection.hasListingMethod()) {
			String contentForm = "";
			String functionCollectionName = type.getName();
			if(propertyCollection){
				// Example: collection "items" with propertyCollection becomes
				// "items_${countList.count}", so each repeated block gets distinct JavaScript
				// function and element names.
				functionCollectionName += ("_"+ "${" + COUNT_LIST +".count}");
			}
			
			if (updateCollection.hasIncludeMethod()) {
				// Names the addXEnter function that javaScript generates, which the form builder
				// receives as its post function.
				String postFunction = "add" + functionCollectionName + "Enter";
				SimpleFormBuilder formBuilder = new SimpleFormBuilder(configuration, postFunction);
				// Runs before the form is built so the collection's restrictions are already
				// attached to the mapping's relations when appendClassMapping reads the mapping.
				processRestrictions(type, mapping);
				formBuilder.appendClassMapping(mapping, "", type.getName(), updateCollection.getUpdate().getName(), propertyCollection, true, false);
				fBuilder.append(this.javaScript(type, mapping, propertyCollection));
				contentForm = formBuilder.getContent();
			}
			
			//Montar o input dom form
			fBuilder.append("<fieldset><legend id=\"" + BuilderUtils.getPropertyName(type.getName()) + "_label\">");
			fBuilder.append(type.getDisplayName());
			fBuilder.append("</legend>");
			// This input's id, "className_" plus the collection name, is the first id
			// functionInsert puts in the JHeat.addObject array.
			fBuilder.append("<input class=\"hidden\" type=\"hidden\" name=\"className_" + type.getName() + "\"" +
					" id=\"className" + "_" + type.getName() + "\"" +
					" value=\"");
			fBuilder.append(mapping.getKlass().getName());
			fBuilder.append("\"/>");
			fBuilder.append(contentForm);
			
			if (updateCollection.hasIncludeMethod()) {
				fBuilder.append("&nbsp;&nbsp;<button name=\"buttonadd" + (BuilderUtils.getPropertyName(type.getName())) + "\" style=\"display:inline;\" type=\"button\" " +
						"class=\"ajax-button " + "actionButton" + "\" " +
						"onclick=\"" +  "add");
				fBuilder.append(functionCollectionName);
				fBuilder.append("();\"><bean:message key=\"pageOptions.insertAjaxItem\"/></button><br/>");
			}
			// Target div "view" plus the function name, e.g. "viewitems", in the generated page.
			fBuilder.append("<div id=\"view");
			fBuilder.append(functionCollectionName);
			fBuilder.append("\"></div>");
			fBuilder.append("</fieldset><span class=\"spacer\"></span>");
			
			// Called after the markup above is assembled; this also produces the separate AJAX
			// page through FileUtils.
			this.buildAjaxPage(configuration, type, mapping, propertyCollection);
		} else {
			// Inline mode: the table is returned directly, with the fieldset added by
			// buildMapControlTable itself.
			fBuilder.append(buildMapControlTable(type, configuration, propertyCollection));
		}
			
		return fBuilder.toString();
	}
	
	private void processRestrictions(ParamCollection type, ClassMapping mapping) {
		if (type.hasRestrictions()) {
			for (Restriction restriction : type.getRestrictionsRequest()) {
				// Only the first dot-separated segment is used, e.g. "customer.name" gives
				// "customer", so the restriction is matched to a relation of the mapping.
				String property = new StringTokenizer(restriction.getPropertyName(), ".").nextToken();
				
				ManyToOne manyToOne = mapping.getManyToOne(property);
				// A many-to-one match takes precedence; failing that a many-to-many is tried, and
				// a restriction matching neither is not attached anywhere.
				if (manyToOne != null) {
					manyToOne.getRestrictionsInsert().add(restriction);
				} else {
					ManyToMany manyToMany = mapping.getManyToMany(property);
					if (manyToMany != null) {
						manyToMany.getRestrictionsInsert().add(restriction);
						continue;
					}
				}
			}
		}
	} 
	
	
	/**
	 * JavaScript for adding a item in view
	 */
	private String javaScript(ParamCollection type, ClassMapping mapping, boolean propertyCollection){
		// Emits two client functions: addX(), which posts the item, clears the form and focuses
		// the first field, and addXEnter(), the form's post function.
		StringBuilder fBuilder = new StringBuilder("\n<script type=\"text/javascript\">");
		String functionCollectionName = type.getName();
		if(propertyCollection){
			functionCollectionName += ("_"+ "${" + COUNT_LIST +".count}");
		}
		fBuilder.append("\n\tfunction add");
		fBuilder.append(functionCollectionName);
		fBuilder.append("(){\n\t\t");
		fBuilder.append(this.functionInsert(type, mapping, propertyCollection));
		fBuilder.append("\n\t\t");
		fBuilder.append(this.functionClear(type, mapping, propertyCollection));
		// Appends the focus call after the clear call inside addX().
		this.functionFocus(type, mapping, fBuilder, propertyCollection);//muda o foco para o primeiro elemento do form
		fBuilder.append("\n\t}\n");		
		
		
		fBuilder.append("\n\tfunction add");
		fBuilder.append(functionCollectionName);
		fBuilder.append("Enter() {");
		// addXEnter() calls addX() only when both the
		// isThereASubsequentAJAXButton(lastFocusedAutocompleteField) check and
		// lastKeyPressedWasEnter are true.
		fBuilder.append("\n\t\tif(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter)");
		fBuilder.append("\n\t\t\t add");
		fBuilder.append(functionCollectionName);
		fBuilder.append("();");
		fBuilder.append("\n\t\t}");
		
		
		fBuilder.append("</script>");
		return fBuilder.toString();
	}
	
	/**
	 * Muda o foco para o primeiro campo do formulário.
	 * @param type
	 * @param mapping
	 * @param fBuilder
	 * @param propertyCollection
	 */
	private void functionFocus(ParamCollection type, ClassMapping mapping, StringBuilder fBuilder,
			boolean propertyCollection) {
		// Scans the mapping's displayables in order, builds the element id for the first usable
		// one, appends one focus call for it and stops.
		for (Displayable displayable : mapping.getDisplayables()) {
			String elementForm = "";
			// Each isAssignableFrom test is true when the displayable's runtime class is the named
			// class or one of its supertypes.
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				MappingProperty property = (MappingProperty) displayable;
				
				// Detail-only and calculated properties have no input on the insert form, so they
				// are not focus targets.
				if (!property.getDisplay().isDetailOnly()	&& !property.isCalculated()) {
					elementForm = BuilderUtils.getPropertyName(property.getName()) + "_" + type.getName();
				}
			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
				ManyToOne manyToOne = (ManyToOne) displayable;
				
				// A many-to-one is skipped when detail-only or when the mapping depends on it.
				if (!manyToOne.isDetailOnly() && !mapping.dependsOf(manyToOne)) {
					if (manyToOne.isAutocomplete()) {
						// For an autocomplete the id is built from the raw relation name, a dot
						// and the default property name, without going through getPropertyName.
						elementForm = 	manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName() + 
						"_" + type.getName();
					} else {
						elementForm = BuilderUtils.getPropertyName(manyToOne.getName()) + "_" + type.getName();		
					}
				}
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {
				SelectProperty select = (SelectProperty) displayable;
				
				if (!select.isDetailOnly()) {
					elementForm = BuilderUtils.getPropertyName(select.getName()) + "_" + type.getName();
				}
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
				EnumProperty enumProperty = (EnumProperty) displayable;
						
				if (!enumProperty.isDetailOnly()) {
					elementForm = BuilderUtils.getPropertyName(enumProperty.getName()) + "_" + type.getName();
				}
			} else if(displayable.getClass().isAssignableFrom(ManyToMany.class)){
				ManyToMany manyProperty = (ManyToMany) displayable;
								
				// The many-to-many id also carries the search property name, e.g.
				// "<name>_<collection>_<search property>".
				elementForm = BuilderUtils.getPropertyName(manyProperty.getName()) + "_" + type.getName() + "_" +
				BuilderUtils.getPropertyName(manyProperty.getSearchProperty());
			}
			
			// An empty id means this displayable gave no target, so the next one is tried.
			if(StringUtils.isEmpty(elementForm)){
				continue;
			}
			if(propertyCollection){
				elementForm += ("_" + "${" + COUNT_LIST +".count}");
			}
			
			fBuilder.append("\n\tdocument.getElementById('"+ elementForm + "').focus();");
			
			// Only the first usable field receives focus.
			break;
		}
	}
	
		/**
		 * Renders the same table the inline mode would and hands it to FileUtils.putKeyValue under
		 * the key PAGE_CONTENT, with the BlankPage.jsp path and an output path named from the step
		 * name, the collection name and "AjaxPageFlow.jsp".
		 */
		private void buildAjaxPage(JHeatConfiguration configuration, ParamCollection type, ClassMapping mapping, boolean propertyCollection){
			UpdateCollection updateCollection = (UpdateCollection) type;
			
			try {
				FileUtils.putKeyValue("PAGE_CONTENT", 
						this.buildMapControlTable(type, configuration, propertyCollection),
						configuration.getApplicationContext().concat("/view/jsp/includes/BlankPage.jsp"), 
						configuration.getApplicationContext().concat("/view/jsp/flows/" +
								updateCollection.getUpdate().getStep().getName() + type.getName() + "AjaxPageFlow.jsp"));
			} catch (Exception e) {
				// Any failure is rethrown as JHeatException carrying only the original message.
				throw new JHeatException(e.getMessage());
			}
		
		}
	
	private String buildMapControlTable(ParamCollection collection, JHeatConfiguration configuration, 
			boolean propertyCollection) {
		StringBuilder lBuilder = new StringBuilder();
		UpdateCollection updateCollection = (UpdateCollection) collection;
		UpdateParam update = updateCollection.getUpdate();
		String nameProperty = BuilderUtils.getPropertyName(collection.getName());
		String countTable = "";
		// Sets count<name> in request scope from ${countList}; the next c:set records whether that
		// value is a String.
		lBuilder.append("\n\t<c:set var=\"" + "count" + nameProperty + "\" value=\"" +
				"${" + COUNT_LIST + "}" + "\" scope=\"request\"/>");
		lBuilder.append("\n\t<c:set var=\"" + "count" + nameProperty + "Instance" + "\" value=\"" +
					"<%=(request.getAttribute(\\\"count" + nameProperty + "\\\") instanceof String)%>" + "\" scope=\"request\"/>");
		// When count<name> is not a String it is replaced by its .count property, so later uses
		// get a plain count in either case.
		lBuilder.append("\n\t\t<c:if test=\"${!count"+ nameProperty + "Instance}\">");
		lBuilder.append("\n\t\t<c:set var=\"" + "count" + nameProperty + "\" value=\"" +
				"${" + "count" + nameProperty + ".count}" + "\" scope=\"request\"/>");
		lBuilder.append("\n\t</c:if>");
		
		if(propertyCollection){
			// When propertyCollection is true, the scriptlet appends "_" and count<name> to the
			// session key, matching the "_n" suffix put adds.
			countTable = " + \\\"_\\\" + request.getAttribute(\\\"count" + nameProperty + "\\\")";
		}
		
		// With U and N the property names of the update and the collection, this sets the JSP
		// variable U_N_update_list_control from the session attribute of that name.
		lBuilder.append("<c:set var=\"" + BuilderUtils.getPropertyName(update.getName()) + "_" + nameProperty 
				+ "_" + UpdateInsert.UPDATE_LIST_CONTROL + "\" value=\"" + "<%= session.getAttribute(\\\"" + BuilderUtils.getPropertyName(update.getName()) 
				+ "_" + nameProperty + "_" + UpdateInsert.UPDATE_LIST_CONTROL + "\\\"" + countTable + ")%>\"/>");
		
		// Size variable that writeHead's select-all inputs pass to updateSelectAllRadio and
		// updateSelectAllCheck.
		String paramSizeCollection = "sizeCollection" + BuilderUtils.getPropertyName(update.getName()) + "_" + nameProperty;
		
		lBuilder.append("<c:set var=\"" + paramSizeCollection 
				+ "\" value=\"${fn:length(" +BuilderUtils.getPropertyName(update.getName()) +
				"_" + nameProperty + "_" + UpdateInsert.UPDATE_LIST_CONTROL + ")}\"/>");
		
		// The whole table sits inside this test, so a missing or empty list renders nothing.
		lBuilder.append("<c:if test=\"${fn:length("+ BuilderUtils.getPropertyName(update.getName()) 
				+ "_" + nameProperty + "_" + UpdateInsert.UPDATE_LIST_CONTROL + ") > 0}\">");
		
		// The legend is written only in inline mode with a display name; the closing fieldset near
		// the end uses the same condition so the tags stay balanced.
		if (!updateCollection.hasIncludeMethod() && !updateCollection.hasListingMethod()) {
			if (!StringUtils.isEmpty(collection.getDisplayName())) {
				lBuilder.append("<fieldset><legend id=\"" + BuilderUtils.getPropertyName(collection.getName()) + "_label\">");
				lBuilder.append(collection.getDisplayName());
				lBuilder.append("</legend>");	
			}
		}
		
		lBuilder.append("<table class=\"yellowTable\">");
		
		// A header is written only for the plain column layout; with collection displays each row
		// carries its own labels.
		if (getCollectionDisplay().isEmpty()) {
			this.writeHead(lBuilder, collection, updateCollection.hasListingMethod(), paramSizeCollection, propertyCollection);
		}
		
		lBuilder.append("<tbody>");
		// "updateObject" is the loop variable the params' getHtml calls and the collection
		// displays read; varStatus countListInsert supplies the 1-based row number.
		lBuilder.append("<c:forEach var=\"updateObject\" items=\"${" + BuilderUtils.getPropertyName(update.getName())
				+ "_" + nameProperty + "_" + UpdateInsert.UPDATE_LIST_CONTROL + "}\" varStatus=\"countListInsert\">");
		lBuilder.append("<tr class=\"even\" style=\"text-align:center;\">");
		
		
				
		// Row number cell, matching the blank header cell writeHead adds when indexed.
		if (getCollectionDisplay().isEmpty() && isIndexed()) {
			
			lBuilder.append("<td style=\"text-align:center; width:2%\">");
			lBuilder.append("<span class=\"valuesColumn\" style=\"text-align:center;\">");
			lBuilder.append("${" + "countListInsert.count}");
			lBuilder.append("</span>");
			lBuilder.append("</td>");
			
		}
		
		for (AbstractType display : this.getParams()) {
			// Example: an Updatable with width "10" gives " width:10%;"; an empty width or a
			// non-Updatable param gives "".
			String width = Updatable.class.isAssignableFrom(display.getClass())
									? StringUtils.isEmpty(((Updatable) display).getWidth())? "" 
										: " width:" + ((Updatable) display).getWidth() + "%;"
									: "";
												
			// Collection-display layout: a label cell, then a value cell aligned by the param's
			// getAlign when it is Updatable, else left.
			if (!getCollectionDisplay().isEmpty()) {
				lBuilder.append("<td width=\"100\">");
				lBuilder.append("<label id=\""+ display.getName() +"_label\" for=\"" + display.getName() + "\">" + display.getDisplayName() + ":&nbsp;</label>");
				lBuilder.append("</td>");
				String align = "left";
				if(Updatable.class.isInstance(display)) {
					align = ((Updatable) display).getAlign();
				}
				lBuilder.append("<td style=\"text-align:"+ align + ";\"\">");
			} else {
				lBuilder.append("<td style=\"text-align:center;" + width + "\">");
			}
			// Any param that is not an UpdateProperty is treated as an UpdateSelectProperty from
			// here on.
			if (UpdateProperty.class.isInstance(display)) {				
				lBuilder.append(((UpdateProperty)display).getHtml(
							"updateObject", update.getName(),
							updateCollection.getName(), propertyCollection, true));
			} else {
				ClassMapping mapping = null;
				UpdateParamType<Selectable> paramType = ((UpdateSelectProperty)display).getParamType(); 			
				// Radio groups are never allowed here, and autocomplete or drop-down types are
				// refused in AJAX mode.
				if(UpdateRadioGroup.class.isInstance(paramType)){
					throw new JHeatException("It isn`t allowed use of update-radio-button in update-insert!");
				} else if((UpdateAutocomplete.class.isInstance(paramType)
						|| UpdateDropDown.class.isInstance(paramType))
						&& (updateCollection.hasIncludeMethod() || updateCollection.hasListingMethod())){
					throw new JHeatException("No implemented autocomplete or drop-down in update-insert using function inserted " +
							"or excluded in the step-method " + update.getStep().getName() +
							" flow " + update.getStep().getFlow().getName());
				} else if(!UpdateConstanstsGroup.class.isInstance(paramType) && !UpdateEnumCombo.class.isInstance(paramType)){
					mapping = configuration.getClassMapping(display.getType().getName());
					if(mapping == null){
						throw new JHeatException("Not found ClassMapping of '" +display.getType().getName() + "'");
					}
				}
				lBuilder.append(
						((UpdateSelectProperty)display).getHtml( mapping, 
								collection, propertyCollection, true, "updateObject", update.getName()));
		}
			
			lBuilder.append("</td>");
		}
		
				
		// The exclude column exists only with a listing method, matching the Options header
		// writeHead adds; it is 3% wide when indexed, else 5%.
		if (updateCollection.hasListingMethod()) {
			String widthExclude = isIndexed() ? " width:3%;" : " width:5%;" ; 
			lBuilder.append("<td style=\"text-align:center;" + widthExclude + "\">");
			lBuilder.append("<span class=\"valuesColumn\" style=\"text-align:center;\">");
			this.generateExcludeLink(lBuilder, updateCollection.getUpdate().getStep(), collection, propertyCollection);
			lBuilder.append("</span>");
			lBuilder.append("</td>");
		}
		
		lBuilder.append("</tr>");
		
		for (CollectionDisplay collectionDisplay : getCollectionDisplay()) {
			// Each display block gets twice the param count, the number of cells one row has in
			// this layout, e.g. 3 params give 6.
			collectionDisplay.appendHTML(lBuilder, "", this.getParams().size() * 2, null, false);
		}
		
		lBuilder.append("</c:forEach>");
		
		lBuilder.append("</tbody>");		
		lBuilder.append("</table>");
		if (!updateCollection.hasIncludeMethod() && !updateCollection.hasListingMethod()
				&& !StringUtils.isEmpty(collection.getDisplayName())) {
			lBuilder.append("</fieldset>");
		}
		lBuilder.append("</c:if>");
		return lBuilder.toString();
	}

	/**
	 * Escreve o cabeçalho
	 * @param fBuffer
	 * @param collection
	 * @param hasExcludeMethod
	 * @param paramSizeCollection
	 * @param propertyCollection
	 */
	private void writeHead(StringBuilder fBuffer, ParamCollection collection,
			boolean hasExcludeMethod, String paramSizeCollection, boolean propertyCollection) {
		fBuffer.append("<thead>");
		fBuffer.append("<tr>");
		
		
		if (isIndexed()) {
			fBuffer.append("<th style=\"text-align:center; width:2%;\">");
			fBuffer.append("<span style=\"text-align:center;\" class=\"valuesColumn\">");
			fBuffer.append("");
			fBuffer.append("</span>");
			fBuffer.append("</th>");
		}
		
		// Name of the request variable count<name> set in buildMapControlTable; with
		// propertyCollection it also suffixes the input names.
		String count = "count" + BuilderUtils.getPropertyName(collection.getName());
		String countTable = "";
		if(propertyCollection){
			countTable = "_" + "${"+ count + "}";
		}
		for (AbstractType display : this.getParams()) {
			String width =Updatable.class.isAssignableFrom(display.getClass())
						? StringUtils.isEmpty(((Updatable) display).getWidth())? "" 
							: " width:" + ((Updatable) display).getWidth() + "%;"
						: "";
			String checkAll = "";
			
			// The boolean type is tested first, so it gets the true/false radio pair even if it
			// would also pass the UpdateProperty test below.
			if(UpdatePropertyBoolean.class.isInstance(display)){
				UpdatePropertyBoolean updatePropertyBoolean = (UpdatePropertyBoolean)display;
				String propertyName = BuilderUtils.getPropertyName(updatePropertyBoolean.getName()) + countTable;
				// The JavaScript string is closed around this.checked, so the client sends the
				// radio's checked state at event time, with id=0 and the current count.
				String functionUpdateObjects = "JHeat.selectObject('/JHeatFlowAction.do" 
												+  "?action=ckeckAlltObjects"
												+ "&collection=" + BuilderUtils.getPropertyName(collection.getName())
												+ "&idUpdateParam=" + ((UpdateCollection)collection).getUpdate().getName()
												+ "&propertyName=" + updatePropertyBoolean.getFieldName() 
												+ "&value=' + this.checked + '&id=0"
												+ "&count=${" + count + "}" + "');";
				// Same request with value=null, sent on double click, which also unchecks the
				// radio through desmarcarRadio.
				String functionUpdateNullObjects = "JHeat.selectObject('/JHeatFlowAction.do" 
			    								   +  "?action=ckeckAlltObjects"
												   + "&collection=" +	BuilderUtils.getPropertyName(collection.getName())
												   + "&idUpdateParam=" + ((UpdateCollection)collection).getUpdate().getName()
												   + "&propertyName=" + updatePropertyBoolean.getFieldName() + "&value=null&id=0&count=${" + count + "}');";
				
				// Both radios share the name <property>checkAll, so only one can be chosen; the
				// false one differs in id by "_false".
				checkAll += "<input class=\"" + "radio"
                + "\" type=\"radio\" value=\"" 
                + true
                + "\" id=\"" + propertyName + "checkAll"
                + "\" name=\"" + propertyName + "checkAll"
                + "\" ondblclick=\"desmarcarRadio(this); updateSelectAllRadio(this, \'" + propertyName + "\', " + "${"+ paramSizeCollection + "}" +");"
                + functionUpdateNullObjects
                + "\" "     	                    
                + "onchange=\"updateSelectAllRadio(this, \'" + propertyName + "\', " + "${"+ paramSizeCollection + "}" + 
                ");"
                + functionUpdateObjects
                + "\"/>";
				checkAll += "<label id=\""+ propertyName +"_labelcheckAll" + "\" for=\"" + propertyName + "checkAll" + 
				"\" style=\"display:inline;float:none;\">" + updatePropertyBoolean.getTrueDescription() + "</label>";
				checkAll += "&nbsp;&nbsp;&nbsp;&nbsp;";
				checkAll += "<input class=\"" + "radio"
                + "\" type=\"radio\" value=\"" 
                + false
                + "\" id=\"" + propertyName + "checkAll_false"
                + "\" name=\"" + propertyName + "checkAll"
                + "\" ondblclick=\"desmarcarRadio(this); updateSelectAllRadio(this, \'" + propertyName + "\', " + "${"+ paramSizeCollection + "}" +");"
                + functionUpdateNullObjects
                + "\" "     	                    
                + "onchange=\"updateSelectAllRadio(this, \'" + propertyName + "\', " + "${"+ paramSizeCollection + "}" + 
                ");"
                + functionUpdateObjects
                + "\"/>";
				checkAll += "<label id=\""+ propertyName +"_labelcheckAll_false" + "\" for=\"" + propertyName + "checkAll_false" + 
				"\" style=\"display:inline;float:none;\">" + updatePropertyBoolean.getFalseDescription() + "</label>";
			} else if(UpdateProperty.class.isInstance(display)) {
				UpdateProperty updateProperty = (UpdateProperty)display;			
				String propertyName = BuilderUtils.getPropertyName(updateProperty.getName());
				String functionUpdateObjects = 
				"JHeat.selectObject('/JHeatFlowAction.do" 
								+  "?action=ckeckAlltObjects"
								+ "&collection=" + BuilderUtils.getPropertyName(collection.getName())
								+ "&idUpdateParam=" + ((UpdateCollection)collection).getUpdate().getName()
								+ "&propertyName=" + updateProperty.getFieldName() 
								+ "&value=' + this.checked + '&id=0&count=${"+ count + "}');";
			// Only editable properties of BOOLEAN type get a select-all checkbox; other columns
			// show just their title.
			if(updateProperty.isEditable() && PropertyType.BOOLEAN.equals(updateProperty.getPropertyType())){
			checkAll += "&nbsp; <input class=\"" + "checkbox"
			+ "\" type=\"checkbox\" value=\"" + "checkAll" 
			+ "\" id=\"" + propertyName + "checkAll"
			+ "\" name=\"" + propertyName + "checkAll"
			+ "\" "
			+ "style=\"border: none\" onchange=\"updateSelectAllCheck(this, \'" + propertyName + "\', " + "${"+ paramSizeCollection + "}" +");"
			+ functionUpdateObjects
			+ "\" />";
		}
			}
			fBuffer.append("<th style=\"text-align:center;" + width + "\">");
			fBuffer.append("<span style=\"text-align:center;\" class=\"valuesColumn\">");
			fBuffer.append(display.getDisplayName());							
			fBuffer.append("</span>");
			fBuffer.append(checkAll);
			fBuffer.append("</th>");
		}
				
		
				
		// Options header for the exclude links cell built by generateExcludeLink.
		if (hasExcludeMethod) {
			String widthExclude = isIndexed() ? " width:3%;" : " width:5%;" ; 
			fBuffer.append("<th style=\"text-align:center;" + widthExclude + "\">");
			fBuffer.append("<span style=\"text-align:center;\" class=\"valuesColumn\">");
			fBuffer.append("<bean:message key=\"displaytag.options\"/>");
			fBuffer.append("</span>");
			fBuffer.append("</th>");
		}
		
		fBuffer.append("</tr>");
		fBuffer.append("</thead>");
	}

	
	private void generateExcludeLink(StringBuilder fBuffer, StepMethod step, ParamCollection param, boolean propertyCollection){
		UpdateCollection updateCollection = (UpdateCollection) param;
		// LinkedHashMap keeps links in insertion order; two methods with the same display name
		// collapse into one link for the later method.
		Map<String, String> displayMethods = new LinkedHashMap<String, String>();
		
		// Without an exclude method every listing method becomes a link; with one, a description
		// makes it a link only when the collection has no method of that name, and no description
		// gives a delete label.
		if(StringUtils.isEmpty(updateCollection.getExcludeMethod())){
			for(MethodCollection method : updateCollection.getMethodsListing()){
				displayMethods.put(method.getDisplayName(), method.getName());
			}
		}else{
			if(!StringUtils.isEmpty(updateCollection.getExcludeDescription())){
				if(!updateCollection.hasMethod(updateCollection.getExcludeMethod())){
					displayMethods.put(updateCollection.getExcludeDescription(), updateCollection.getExcludeMethod());
				}
			}else{
				displayMethods.put("<bean:message key=\"pageOptions.delete\"/>", updateCollection.getExcludeMethod());
			}
		}
		
		int numMethods = displayMethods.size();
		int count = 0;
		for(String displayMethod : displayMethods.keySet()){
			count++;
			fBuffer.append("<a style=\"cursor:pointer;\" ");
			fBuffer.append( "onClick=\"JHeat.deleteObject('");
			
			String collectionName = param.getName();
			if(propertyCollection){
				// With propertyCollection the client collection name gets "_" and the count,
				// matching the view div of that block.
				collectionName += ("_" + "${"+"count"+ BuilderUtils.getPropertyName(updateCollection.getName()) + "}");
			}
			fBuffer.append(collectionName);
			fBuffer.append("', ");
			
			
			fBuffer.append("'', ");
			fBuffer.append("'/JHeatFlowAction.do?action=removeObjectCollection");
			fBuffer.append("&sectionName=${sectionName}");
			fBuffer.append("&flowName=");
			fBuffer.append(step.getFlow().getName());
			fBuffer.append("&step=");
			fBuffer.append(step.getName());
			fBuffer.append("&updateParam=");
			// replaceAll removes every occurrence of "itemComponent" from the update name before
			// it is sent.
			fBuffer.append(updateCollection.getUpdate().getName().replaceAll("itemComponent", ""));
			fBuffer.append("&collection=");
			fBuffer.append(param.getName());
			fBuffer.append("&methodName=");
			fBuffer.append(displayMethods.get(displayMethod));
			fBuffer.append("&id=");
			// The 1-based row count, the same numbering get uses to match request values to list
			// items.
			fBuffer.append("${" + "countListInsert.count}");
			fBuffer.append("&count=");
			fBuffer.append("${" + "count" + BuilderUtils.getPropertyName(updateCollection.getName())  + "}");
			fBuffer.append("');\">");
			fBuffer.append(displayMethod);
			fBuffer.append("</a>");
			
			// Separators go between links only: with 3 methods, after the first and second.
			if(numMethods > 1 && count < numMethods){
				fBuffer.append("&nbsp;|&nbsp; ");
			}
			
		}
	}
	
	/**
	 * JavaScript for inserting a item in collection
	 */
	private String functionInsert(ParamCollection collection, ClassMapping mapping, boolean propertyCollection) {
		// Builds a JHeat.addObject call whose array lists element ids: the class name input,
		// visible non-calculated properties, editors, selects, enums, many-to-ones, many-to-manies
		// and method params.
		UpdateCollection updateCollection = (UpdateCollection)collection;
		StringBuilder fBuilder = new StringBuilder(
				"JHeat.addObject(new Array(" + "'" + "className_" + collection.getName() + "',");
		for(MappingProperty property : mapping.getProperties()) {
			if (!property.getDisplay().isDetailOnly()
					&& !property.isCalculated()) {
				String idName = BuilderUtils.getPropertyName(property.getName());
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				fBuilder.append("'").append(idName + "_" + collection.getName()).append(("',"));
			}
		}
		for(PropertyEditor property : mapping.getPropertiesEditor().values()) {
			// Property editor ids are added without the detail-only filter and without the count
			// suffix.
			fBuilder.append("'").append(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName()).append(("',"));
		}
		for (SelectProperty property : mapping.getSelectProperties().values()) {
				
			if (!property.isDetailOnly()) {
				String idName = BuilderUtils.getPropertyName(property.getName());
						
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				fBuilder.append("'").append(idName + "_" + collection.getName()).append(("',"));
			}
		}
				
		for (EnumProperty property : mapping.getEnumProperties().values()) {
			if (!property.isDetailOnly()) {
				String idName = BuilderUtils.getPropertyName(property.getName());
						
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				fBuilder.append("'").append(idName + "_" + collection.getName()).append(("',"));
			}
		}
				
		for (ManyToOne property : mapping.getManyToOnes().values()){
			if(!property.isDetailOnly()){
				String idName = BuilderUtils.getPropertyName(property.getName());
						
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				fBuilder.append("'").append(idName + "_" + collection.getName()).append(("',"));
			}
		}
				
		for (ManyToMany property : mapping.getManyToManies().values()){
			// Each many-to-many adds two ids: "typeName_" plus the relation and the mapping name,
			// then the relation plus the collection name.
			fBuilder.append("'").append(("typeName_" + BuilderUtils.getPropertyName(property.getName())) + "_" + mapping.getName()).append(("',"));
			fBuilder.append("'").append(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName()).append(("',"));
		}

				
		List<AbstractType> params = new ArrayList<AbstractType>();
		if(updateCollection.getMethodInsert() != null) {
			params.addAll(updateCollection.getMethodInsert().getParams());
		}
		if (updateCollection.getInsertValidation() != null) {
			params.addAll(updateCollection.getInsertValidation().getParams());
		}
		for(AbstractType param : params){
			// Session params are left out, as their values are not read from page fields.
			if(Flow.SessionParamImpl.class.isInstance(param)){
				continue;
			}
			fBuilder.append("'").append(param.getIdParam()).append("',");
		}
		// Removes the trailing comma; the array always has at least the class name entry, so there
		// is always one to remove.
		fBuilder.deleteCharAt(fBuilder.length() - 1);
		fBuilder.append("), '");
		String collectionName = collection.getName();
		if(propertyCollection){
			collectionName += ("_" + "${" + COUNT_LIST + ".count}");
		}
		fBuilder.append(collectionName);
		fBuilder.append("', '/JHeatFlowAction.do?action=updateCollection&sectionName=${sectionName}&flowName=${flowName}&step=${step}&collection=");
		fBuilder.append(collection.getName());
		fBuilder.append("&updateParam=");
		fBuilder.append(updateCollection.getUpdate().getName().replaceAll("itemComponent", ""));
		// The count parameter is sent only when the update is an UpdateComponentCollection.
		if (UpdateComponentCollection.class.isInstance(updateCollection.getUpdate())) {
			fBuilder.append("&count=");
			fBuilder.append("${" + COUNT_LIST + ".count}");
		}
		fBuilder.append("');");
		return fBuilder.toString();
	}
	
	/**
	 * JavaScript for cleaning a insert form
	 */
	private String functionClear(ParamCollection collection, ClassMapping mapping,
			boolean propertyCollection){
		// Field ids are sorted into five groups that JHeat.clearFields receives as separate
		// arrays: text fields, booleans, combos, master-detail collections and many-to-manies.
		Collection<String> fields = new ArrayList<String>();
		Collection<String> booleans = new ArrayList<String>();
		Collection<String> combos = new ArrayList<String>();
		Collection<String> collections = new ArrayList<String>();
		Collection<String> manyToManies = new ArrayList<String>();
		
		for (MappingProperty property : mapping.getProperties()) {
				// Fixed fields are also skipped here, so the form keeps their values after an
				// insert.
				if(!property.getDisplay().isDetailOnly() && !property.isCalculated() && !property.getDisplay().isFixed()) {
					String idName = BuilderUtils.getPropertyName(property.getName());
					
					if(propertyCollection){
						idName += ("_" + "${" + COUNT_LIST + ".count}");
					}
					if(PropertyType.BOOLEAN.equals(property.getPropertyType())){
						booleans.add(idName + "_" + collection.getName());
					}else{
						fields.add(idName + "_" + collection.getName());
					}
				}
		}

		for(PropertyEditor property : mapping.getPropertiesEditor().values()) {
			fields.add(BuilderUtils.getPropertyName(property.getName()) + "_" + collection.getName());
		}
		for (SelectProperty property : mapping.getSelectProperties().values()) {			
			if (!property.isDetailOnly() && !property.isFixed()) {
				String idName = BuilderUtils.getPropertyName(property.getName());
				
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				combos.add(idName + "_" + collection.getName());
			}
		}

		for (EnumProperty property : mapping.getEnumProperties().values()) {
			if (!property.isDetailOnly() && !property.isFixed()) {
				String idName = BuilderUtils.getPropertyName(property.getName());
				
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				combos.add(idName + "_" + collection.getName());
			}
		}

		for (ManyToOne manyToOne : mapping.getManyToOnes().values()){
			if(!manyToOne.isDetailOnly() && !manyToOne.isFixed()){
				String idName = BuilderUtils.getPropertyName(manyToOne.getName());
				String sourceName = BuilderUtils.getPropertyName(manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName());
				
				if(propertyCollection){
					idName += ("_" + "${" + COUNT_LIST + ".count}");
					sourceName += ("_" + "${" + COUNT_LIST + ".count}");
				}
				
				// An autocomplete contributes both its id field and its default-property display
				// field as text fields; any other many-to-one is a combo.
				if (manyToOne.isAutocomplete()) {
					fields.add(idName + "_" + collection.getName());
					fields.add(sourceName + "_" + collection.getName());
					
				} else {
					combos.add(idName + "_" + collection.getName());
				}
			}
		}

		for (br.com.lantatra.jheat.xml.entity.Collection propertiesCollection : mapping.getCollections().values()) {
			if (!propertiesCollection.isMasterDetail()) {
				continue;
			}
			// Collection ids are the collection property name followed directly by the mapping
			// name, with no underscore and no count suffix.
			collections.add(BuilderUtils.getPropertyName(propertiesCollection.getName()) + mapping.getName());
		}
		
		for(ManyToMany property : mapping.getManyToManies().values()){
			manyToManies.add(BuilderUtils.getPropertyName(property.getName()) + "_"+ collection.getName());
		}
		StringBuilder fBuilder = new StringBuilder("JHeat.clearFields(");
		
		fBuilder.append(this.createJavaScriptArray(fields));
		fBuilder.append(",");
		fBuilder.append(this.createJavaScriptArray(booleans));
		fBuilder.append(",");
		fBuilder.append(this.createJavaScriptArray(combos));
		fBuilder.append(",");
		fBuilder.append(this.createJavaScriptArray(collections));
		fBuilder.append(",");
		fBuilder.append(this.createJavaScriptArray(manyToManies));
		
		fBuilder.append(");");
		
		return fBuilder.toString();
	}
	
	private String createJavaScriptArray(Collection<String> objects) {
		// Example: ["a","b"] gives new Array('a','b'); an empty input gives new Array().
		StringBuilder fBuilder = new StringBuilder("new Array(");
		for (String string : objects) {
			fBuilder.append("'").append(string).append(("',"));
		}
		// The comma test keeps the opening parenthesis when nothing was added.
		if (fBuilder.indexOf(",") > -1) {
			fBuilder.deleteCharAt(fBuilder.length() - 1);
		}
		fBuilder.append(")");
		
		return fBuilder.toString();
	}
	
	public String getIdParam(ParamCollection type) {
		// Same value used as nameProperty in the session keys and JSP names.
		return BuilderUtils.getPropertyName(type.getName());
	}


	public List<CollectionDisplay> getCollectionDisplay() {
		// Returns the live list filled by initialize.
		return collectionDisplay;
	}
}
