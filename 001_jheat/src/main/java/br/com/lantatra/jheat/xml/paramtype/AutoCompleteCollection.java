/*
 * Handles a collection-valued parameter that is filled through an autocomplete field, one item at
 * a time. put seeds a session list of AjaxItem entries from the collection the edited object
 * already holds. get reads that list back, turns each item's value into a Long id and loads the
 * matching entities with one In query on the mapped id property. Both use the session key made of
 * the property name, "collection" and an optional "_count" suffix, so the chosen items carry over
 * between requests. getHtml emits the add-item scripts, the fieldset with search input and add
 * button, the item list tag and an ajax:autocomplete tag configured by the parameterizable's
 * autocomplete settings.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Essa classe provê uma maneira de gerenciar os parâmetros autocomplete de tipo Collection.
 */
public class AutoCompleteCollection extends AutoComplete implements ParamType<ParamCollection> {

	public AutoCompleteCollection(Element n) {
		super(n);
	}

	/**
	 * The request attribute "count" picks the suffix: "2" gives "_2", so the key becomes the
	 * property name plus "collection_2", while a null or blank count adds nothing.
	 */
	public Object get(ParamCollection param, HttpServletRequest request) throws Exception {
		String nameCollection = BuilderUtils.getPropertyName(param.getName());
		String count = (String) request.getAttribute("count");
		count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;		
		Object objects = request.getSession().getAttribute(nameCollection + "collection" + count );
		// With no session list, the empty ArrayList itself is returned and no query is run,
		// because setIds stays empty.
		objects = (objects == null ? new ArrayList<Object>() : objects);
		Collection<Long> setIds = new ArrayList<Long>();
		for(Object object : (Collection<Object>) objects) {
			// Each session element must be an AjaxItem whose value parses as a long; otherwise the
			// cast or the Long constructor throws to the caller.
			setIds.add(new Long(((AjaxItem)object).getValue()));
		}
		if(!setIds.isEmpty()) {
			// The id property name comes from the configuration's class mapping for the
			// parameter's entity type, so the In restriction matches that entity's ids.
			ClassMapping classMapping = param.getParameterizable().getConfiguration().getClassMapping(param.getType().getName());
			List<ParameterInterface> paremeters = new ArrayList<ParameterInterface>();
			paremeters.add(new In(classMapping.getIdName(), setIds));
			objects = ImplDAO.findByParam(paremeters, param.getType());
		}		
		return objects;
	}

	/**
	 * Only an UpdateCollection changes the session; for any other ParamCollection this method does
	 * nothing.
	 */
	public void put(ParamCollection paramCollectionType, HttpServletRequest request, Object object, boolean errorFlag) throws Exception {
		if(UpdateCollection.class.isAssignableFrom(paramCollectionType.getClass())) {
			UpdateCollection updateCollection = (UpdateCollection) paramCollectionType;
			UpdateParam updateParam = updateCollection.getUpdate();
			String nameCollection = BuilderUtils.getPropertyName(updateCollection.getName());
			String count = (String) request.getAttribute("count");
			count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;
			List<Object> mapControl = (List<Object>) request.getSession().getAttribute(nameCollection + "collection" + count );
			// A non-empty list already in session is kept as it stands, so items added or removed
			// in earlier requests are not replaced by the stored collection; only a missing or
			// empty list is rebuilt.
			if (mapControl == null || mapControl.isEmpty()) {
				mapControl = new ArrayList<Object>();
				Object value = request.getSession().getAttribute(updateParam.getName());
				// With a property set, the value is read from that property of the session
				// attribute.
				if (updateParam.hasProperty()) {
					value = ReflectionHelper.getField(value, updateParam.getProperty());
				}

				// The collection is read from the field named by fieldName, on the session object
				// or on its property.
				value = ReflectionHelper.getField(value, updateCollection.getFieldName());
				// A null or non-Collection value leaves the list empty, and the empty list is
				// still stored below.
				if (value != null && Collection.class.isAssignableFrom(value.getClass())) {
					Collection<Object> collection = (Collection<Object>) value;
					String typeName = updateCollection.getType().getName();
					ClassMapping classMapping = updateCollection.getUpdate().getConfiguration().getClassMapping(typeName);
					String parameterValue, parameterText;
					AjaxItem ajaxVoUpdate;
					for (Object object2 : collection) {
						// Each element's id must be a Long, and its text comes from the first name
						// property of this parameter's AutoCompleteCollection.
						parameterValue = ((Long) ReflectionHelper.getField(object2, classMapping.getIdName())).toString();
						parameterText = (String) ReflectionHelper.getField(object2, ((NameProperty) ((AutoCompleteCollection) updateCollection.getParamType()).getNameProperties().get(0)).getName());
						ajaxVoUpdate = new AjaxItem(parameterText, parameterValue, true);
						// Items that AjaxItem's equals reports as already present are added only
						// once.
						if (!mapControl.contains(ajaxVoUpdate))
							mapControl.add(ajaxVoUpdate);
					}
				}
			}
			request.getSession().setAttribute(nameCollection + "collection" + count, mapControl);
		}
	}

	/**
	 * When rows are merged in a list, the JSP expression "_${countList.count}" makes ids unique
	 * per row. For example, with property name "tags" and search property "name", source is
	 * "tags_name" and the add function is "addtags" or "addtags_${countList.count}".
	 */
	public String getHtml(ParamCollection param, ClassMapping classMapping, boolean hasMergePropertyCollection) {
		String nameCollection = BuilderUtils.getPropertyName(param.getName());
		String source = nameCollection + "_" + this.getSearchProperty().getName();
		String count = StringUtils.EMPTY;
		if(hasMergePropertyCollection) {
			count = "_${countList.count}";
		}

		String idAddItem = "add" + nameCollection + count;
		
		Parameterizable.AutocompleteSettings autocompleteSettings = param.getParameterizable().getAutocompleteSettings();
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("\n<script type=\"text/javascript\">");
			buffer.append("\nfunction " + idAddItem + "() {");
			// The add script gets the source and target ids without the row suffix, plus the
			// add-item URL from the autocomplete settings.
			buffer.append("\n\tJHeat.addAjaxItem(new Array('" + source + "','" + nameCollection + "'),'" + autocompleteSettings.getAddItemUrl(param) + "');");
			buffer.append("\n\t$('" + source + "').value = ''");
			buffer.append("\n\t$('" + source + "').focus();");
			buffer.append("\n}");
			
			buffer.append("\nfunction " + idAddItem + "Enter() {");
			// The Enter handler adds the item only when the last focused autocomplete field is
			// followed by an AJAX button and the last key was Enter; it is wired as the
			// postFunction further down.
			buffer.append("\n\t if(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter)");
			buffer.append("\n\t\t" + idAddItem + "();");
			buffer.append("\n}");
		buffer.append("\n</script>");
		
		// Componentização do componente autocomplete para o ajax - listAutocomplete
		buffer.append("\n<fieldset>");
			buffer.append("\n<legend>" + param.getDisplayName() + "</legend>");
			
			String sharp = "";
			// Required parameters get a "*" after the label text.
			if (param.isRequired())
				sharp = "*";
	
			buffer.append("\n<label id=\"" + source + count + "_label\" for=\"" + source + count +"\">" + this.getSearchProperty().getDisplayName() + ":&nbsp;"+ sharp +"</label>");
			buffer.append("\n<input class=\"hidden\" type=\"hidden\" name=\"" + nameCollection + count + "\" id=\"" + nameCollection + count+ "\"/>");
			buffer.append("\n<input class=\"text\" type=\"text\" name=\"" + source + count + "\" id=\"" + source + count + "\" size=\"" + this.getSize() + "\" onchange=\"onClear(this,'" + nameCollection + count + "')\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\" class=\"autocomplete-field\"/>");
			String maskDetail = this.getMaskDetail();	
			
			if (!StringUtils.isEmpty(maskDetail)) {
				maskDetail = "\n<span id=\"mask-description\">(" + maskDetail + ")</span>";
			}
			
			buffer.append(maskDetail);
			buffer.append("\n&nbsp;<button name=\"button" + idAddItem + "\" type=\"button\" class=\"actionButton\" onclick=\"" + idAddItem + "();\">");
			buffer.append("<bean:message key=\"pageOptions.insertAjaxItem\"/></button>");
			
			buffer.append("<br />");
			// The item list container and the ajaxItems tag use the plain collection name, without
			// the row suffix.
			buffer.append("\n<div id=\"" + nameCollection + "collection" + "\">");
			buffer.append("<jheat:ajaxItems collection=\"" + param.getName() + "\" onDelete=\"" + autocompleteSettings.getOnDelete(param) + "\"/>");
			buffer.append("</div>");
		buffer.append("</fieldset>");
			
		buffer.append("\n<ajax:autocomplete");
		buffer.append("\n\tsource=\"" + source + "\"");
		buffer.append("\n\ttarget=\"" + nameCollection + "\"");
		buffer.append("\n\tbaseUrl=\"${pageContext.request.contextPath}/" + autocompleteSettings.getAutocompleteServletName() + "\"");
		buffer.append("\n\tclassName=\"" + this.getStyleClass() + "\"");		
		String restrictionsRequest = "";		
		// Each request restriction adds ",name={name}" to the parameters, so the tag sends the
		// current value of that form field with the search.
		for (Restriction restriction : param.getRestrictionsRequest()) {
			restrictionsRequest += ","
					+ BuilderUtils.getPropertyName(restriction.getParamRequestName())
					+ "={" + BuilderUtils.getPropertyName(restriction.getParamRequestName()) + "}";
		}
		
		int count1 = 0;
		if (hasMergePropertyCollection)
			count1 = 1;
		
		// count is reused here for the autocomplete parameter form: ",count=${countList.count}"
		// when merging, otherwise empty.
		if (count1 == 0)
			count = "";
		else
			count = ",count=${countList.count}";	
		
		// Target and service class are sent only when a service class is configured.
		buffer.append("\n\tparameters=\"" 
				+ autocompleteSettings.getAutocompleteParameters(this, param)
				+ restrictionsRequest
				+ (this.getServiceClass()!=null?",target="+param.getName():"")
				+ (this.getServiceClass()!=null?",serviceClass="+this.getServiceClass().getName():"")
				+ count
				+"\"");		
		buffer.append("\n\tprogressStyle=\"throbbing\"");
		buffer.append("\n\tminimumCharacters=\"" + this.getMinimumCharacters() + "\"");		
		buffer.append("\n\tpostFunction=\""+idAddItem+"Enter\"");
		buffer.append("\n\tforceSelection=\"" + this.isForceSelection() + "\"/>");		
		// The Enter key handler is bound to the source id without the row suffix.
		buffer.append("\n<script type=\"text/javascript\">registerEvent('" + source + "', 'keypress', handleEnter)</script>");

		buffer.append("<span class=\"spacer\"></span>");	
		return buffer.toString();
	}
	
	/**
	 * Retorna a função de exclusão de itens da collection, conforme as configurações de autocomplete
	 * do parametrizável.
	 * 
	 * @return Função de deleção para ser usada dentro de uma instância autocomplete, para exclusão de itens dentro do input de multicompleção.  
	 */
	public static String getOnDelete(ParamCollection param) {
		// Same delete function as the one passed to the ajaxItems tag in getHtml.
		return param.getParameterizable().getAutocompleteSettings().getOnDelete(param);
	}

	/**
	 * Uses the raw parameter name, not the property name form, joined to the search property name
	 * by "_".
	 */
	public String getIdParam(ParamCollection type) {
		return type.getName() + "_"+this.getSearchProperty().getName();
	}
}
