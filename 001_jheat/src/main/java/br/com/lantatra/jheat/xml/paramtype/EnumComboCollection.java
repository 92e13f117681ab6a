/*
 * Renders and reads a multi-valued enum field, reusing an EnumCombo built from the same XML
 * element for value conversion, the option list and request setup. In combo mode the page gets a
 * select box plus an add button whose script posts each pick to an AJAX action, and get reads the
 * field's values from a session collection of AjaxItem objects. In any other mode the page gets
 * one checkbox per constant, and get reads every submitted checkbox value. In both modes values
 * pass through EnumCombo.getValor, and nulls and duplicates are dropped. put must still run before
 * rendering, since the markup reads the request attributes it sets.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class EnumComboCollection implements ParamType<ParamCollection> {
	
	/**
	 * Must equal EnumCombo's constant, because EnumCombo.put sets the attribute that the markup
	 * built here reads.
	 */
	protected static final String IS_NULL = "isNull";
	
	/**
	 * Must match EnumCombo.SUFFIX for the same reason: EnumCombo.put stores the option list under
	 * that suffix.
	 */
	public static final String SUFFIX = "Enums";
	
	/**
	 * Holds the enum class, the input kind and the accessors; every conversion and every isCombo
	 * answer comes from it.
	 */
	private EnumCombo enumCombo;
	
	public EnumComboCollection(Element element){
		enumCombo = new EnumCombo(element);
	}

	public Object get(ParamCollection type, HttpServletRequest request) throws Exception {
		Collection collectionValue = new ArrayList();
		if(isCombo()){
			// The session attribute is the field name followed by collection, for example
			// colorscollection; each item's value is passed to getValor as a constant name.
			Collection<AjaxItem> collection = (Collection) request.getSession().getAttribute(new StringBuilder(String.valueOf(type.getName())).append("collection").toString())	;
			if(collection != null && !collection.isEmpty()){
				for (AjaxItem item : collection){
					Object value = enumCombo.getValor(item.getValue());
					// Duplicates are detected with equals on the converted values, so picks A, A
					// and -1 with no value attribute yield just [A].
					if(value != null && !collectionValue.contains(value))
						collectionValue.add(value);
				}
				return collectionValue;
			}	
		}else{
			// Checkbox values are read under the plain field name, with no row count suffix.
			String[] ids = request.getParameterValues(type.getName());
			if(ids != null && ids.length > 0){
				for (int i = 0; i < ids.length; i++) {
					Object value = enumCombo.getValor(ids[i]);
					if(value != null && !collectionValue.contains(value))
						collectionValue.add(value);
				}
				return collectionValue;
			}	
		}
		// With no items or parameters, an empty list is returned, never null.
		return collectionValue;
	}

	/**
	 * A given classMapping serves as the sectional for the AJAX URL; otherwise the sectional comes
	 * from the owning parameterizable.
	 */
	public String getHtml(ParamCollection type, ClassMapping classMapping, boolean collection) {
		if (classMapping != null)
			return getHtml(type, (Sectional) classMapping,collection);
		return getHtml(type, type.getParameterizable().getSectional(), collection);
	}
	
	public String getHtml(ParamCollection type, Sectional sectional, boolean collection) {
		StringBuilder builder = new StringBuilder();
		// The fieldset opens here and closes at the end, wrapping the legend, label, hidden field
		// and control.
		builder.append("\n<fieldset>");
		boolean displayLabelHead = true;
		String lineWrap = "";
		String inlineStyle = "";
		if (type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam selectParameter = ((SelectParam) type);
			displayLabelHead = selectParameter.isDisplayLabelHead();
			lineWrap = selectParameter.isLastInline() ? "<br/><br/>" : selectParameter.isNextInline() ? "" : "<br/>";
			inlineStyle = selectParameter.isNextInline() ||	selectParameter.isLastInline() ? new StringBuilder(
					" style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:").append(selectParameter.getPaddingLeft())
					.append("px;\"").toString() : "";
		}
		
		if (displayLabelHead) {
			builder.append(new StringBuilder("\n<legend>").append(type.getDisplayName()).append("</legend>").toString());
		}
		String obrigatorio = "";
		if (AbstractType.class.isInstance(type)) {
			AbstractType abstractType = (AbstractType) type;
			if (abstractType.isRequired())
				obrigatorio = "*";
		}
		String count = "";
		if(collection)
			count = "_${countList.count}";
		builder.append(new StringBuilder("\n<label id=\"").append(type.getName()).append("_label\"").append(inlineStyle).append(" id=\"")
				.append(type.getName()).append("_label\" for=\"").append(type.getName()).append("\">").append(type.getDisplayName())
				.append(":&nbsp;").append(obrigatorio).append("</label>").toString());

		builder.append(new StringBuilder("\n<input class=\"hidden\" type=\"hidden\" name=\"id").append(type.getName()).append(count).append("\" id=\"id").
				append(type.getName()).append(count).append("\"/>").toString());
		if(isCombo())
			buildCombo(type, builder, sectional, collection);
		else
			buildCheck(type, builder, collection);			
		
		builder.append("</fieldset>");
		return builder.toString();
	}

	private void buildCombo(ParamCollection type, StringBuilder builder, Sectional sectional, boolean collection) {
		String count = "";
		if(collection)
			count = "_${countList.count}";
		String bean = BuilderUtils.getPropertyName(type.getName());
		// call is the generated function name, for example addcolors_${countList.count} in a
		// collection row; both the button and the Enter handler invoke it.
		String call = new StringBuilder("add").append(type.getName()).append(count).toString();
		
		// Hidden field that receives the chosen option's label text and is posted together with
		// the select when an item is added.
		builder.append(new StringBuilder("\n<input class=\"hidden\" type=\"hidden\" name=\"").append(type.getName()).append("_displayName").append(count).append("\" ")
			.append("id=\"").append(type.getName()).append("_displayName").append(count).
			append("\"/>").toString());
		
		builder.append("\n<script type=\"text/javascript\">");
		builder.append(new StringBuilder("\nfunction ").append(call).append("() {").toString());
		builder.append(new StringBuilder("\n\t var element = $('").append(type.getName()).append(count)
				.append("').options[$('").append(type.getName()).append(count).append("').selectedIndex];").toString());
		builder.append("\n\t var elementValue = element.innerHTML;");
		builder.append(new StringBuilder("\n\t $('").append(type.getName())	.append("_displayName").append(count).append("').value = elementValue;").toString());
		// Choosing the -1 option stops after the label is copied, so nothing is posted.
		builder.append("\n\t if (element.value == '-1')");
		builder.append("\n\t\treturn;");
		
		String functionCall = new StringBuilder("$('").append(type.getName()).append(count).append("').selectedIndex = 0;").toString();
		String addiction = "";

		// The query parameter names the kind of section that owns the field (className, flowName
		// or reportName) together with the section id; a sectional of any other kind leaves it
		// empty.
		if (ClassMapping.class.isInstance(sectional))
			addiction = new StringBuilder("className=").append(sectional.getId()).toString();
		else if (Flow.class.isInstance(sectional))
			addiction = new StringBuilder("flowName=").append(sectional.getId()).toString();
		else if (Report.class.isInstance(sectional))
			addiction = new StringBuilder("reportName=").append(sectional.getId()).toString();


		// Posts the label field and the select to the addSimpleItem action, passing the field name
		// as collection along with the row count.
		builder.append(new StringBuilder("\n\tJHeat.addAjaxItem(new Array('").append(type.getName()).append("_displayName").append(count).
				append("','").append(type.getName()).append(count).
				append("'),'/JHeatAction.do?action=addSimpleItem&sectionName=${sectionName}&")
				.append(addiction).append("&collection=").append(type.getName()).append("&count=${countList.count}');")
				.toString());
		// After posting, the label field is cleared and the select is reset to its first option,
		// ready for the next pick.
		builder.append(new StringBuilder("\n\t$('").append(type.getName()).append("_displayName').value ='';").toString());
		builder.append(new StringBuilder("\n\t").append(functionCall).toString());
		builder.append("\n}");
		builder.append(new StringBuilder("\nfunction ").append(call).append("Enter() {").toString());
		// The Enter variant adds an item only when the page's helper reports an AJAX button after
		// the last focused field and the last key pressed was Enter.
		builder.append(new StringBuilder("\n\tif(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter) ").append(call).append("();").toString());
		builder.append("\n}");
		builder.append("\n</script>");

		builder.append(new StringBuilder("\n<select id=\"").append(type.getName()).append(count).append("\" name=\"").append(type.getName()).append(count).append("\">").toString());
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		if (type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam selectParam = ((SelectParam) type);
			if (!StringUtils.isEmpty(selectParam.getNullDescription()))
				nullOption = new StringBuilder("\n\t\t").append(selectParam.getNullDescription()).append("</option>").toString();
		}
		builder.append(new StringBuilder("\n\t<c:if test=\"${").append(bean).append(IS_NULL).append("}\">").toString());
		builder.append("\n\t<option value=\"-1\" selected>");
		builder.append(nullOption);
		builder.append("\n\t</c:if>");					
		builder.append(new StringBuilder("\n<c:forEach var=\"element\" items=\"${").append(type.getName()).append(SUFFIX).append(count).append("}\">").toString());
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// Unlike the single-value combo, selection here compares element.value, the constant name,
		// with the id attribute.
		builder.append(new StringBuilder("\n\t<c:if test=\"${element.value eq id").append(type.getName()).append(count).append("}\">").toString());
		builder.append("\n\t\t<c:set var=\"selected\" value=\"selected\"/>");
		builder.append("\n\t</c:if>");
		builder.append("\n\t<option value=\"${element.value}\" ${selected}>${element.name}</option>");
		builder.append("</c:forEach></select>\n");


		// The button runs the same generated add function.
		builder.append(new StringBuilder("&nbsp;&nbsp;<button name=\"button").append(call).append("\" type=\"button\" class=\"ajax-button actionButton\" onclick=\"")
				.append(call).append("();\">").append("<bean:message key=\"pageOptions.insertAjaxItem\"/></button>").toString());

		//collection
		builder.append(new StringBuilder("\n<div id=\"").append(type.getName()).append(count).append("collection\">").toString());
		// The ajaxItems tag lists the items already added under the field name. Its delete handler
		// posts to removeSimpleItem, with the collection parameter formed as the field name plus
		// onDelete.
		builder.append(new StringBuilder("<jheat:ajaxItems collection=\"").append(type.getName()).append("\" onDelete=\"").toString());
		builder.append("JHeat.removeAjaxItem(");
		builder.append(new StringBuilder("'").append(type.getName()).append("',").toString());		
		builder.append("'/JHeatAction.do?action=removeSimpleItem&sectionName=${sectionName}");
		builder.append(new StringBuilder("&collection=").append(type.getName()).append("onDelete").append("&count=${countList.count}');").toString());
		builder.append("\"/>");
		builder.append("</div><span class=\"spacer\"></span>");
	}
	
	private void buildCheck(Selectable type, StringBuilder builder, boolean collection){
		String count = "";
		if(collection)
			count = "_${countList.count}";
		builder.append(new StringBuilder("\n<c:forEach var=\"element\" items=\"${").append(type.getName()).append(SUFFIX).append(count).append("}\" varStatus=\"status")
		.append(BuilderUtils.getPropertyName(type.getName()))
		.append("\">").toString());				
		builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
		// The inner loop scans every value submitted for this parameter in the current request, so
		// boxes that were ticked come back checked on re-render. Its loop variable includes the
		// field name so it stays distinct from the outer element.
		builder.append(new StringBuilder("\n<c:forEach var=\"element").append(type.getName()).append("\" items=\"${paramValues.").append(type.getName()).append(count).append("}\">").toString());
		builder.append(new StringBuilder("\n\t<c:if test=\"${element.value eq element").append(type.getName()).append("}\">").toString());
		builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");	
		builder.append("\n\t</c:if>");
		builder.append("\n\t</c:forEach>");
		
		builder.append(new StringBuilder("<input class=\"checkbox\" type=\"checkbox\" name=\"")
				.append(type.getName()).append(count).append("\"").append(" id=\"")
				.append(type.getName()).append(count).append("\" value=\"${element.value}\" ${checked} />").toString());
		builder.append(new StringBuilder("<label id=\"").append(type.getName()).append("_label\" for=\"")
				.append(type.getName()).append("\" style=\"display:inline;float:none;\">${element.name}</label>").toString());
		// The per-property loop status adds spacing between checkboxes but not after the last one.
		builder.append(new StringBuilder("\n\t<c:if test=\"${!status").append(BuilderUtils.getPropertyName(type.getName())).append(".last}\" >").toString());
		builder.append("\n\t\t&nbsp;&nbsp;");
		builder.append("\n\t</c:if>");
		builder.append("\n</c:forEach>\n");		
	}

	/**
	 * As in EnumCombo, the id parameter is simply the field name.
	 */
	public String getIdParam(ParamCollection type) {
		return enumCombo.getIdParam(type);
	}

	/**
	 * Delegates fully, so the option list, the isNull flag and, after an error, the id attribute
	 * are set exactly as for a single enum field, using the request attribute count for the
	 * suffix.
	 */
	public void put(ParamCollection type, HttpServletRequest request,Object instance, boolean error) throws Exception {
		enumCombo.put(type, request, instance, error);		
	}	
	
	public boolean isCombo(){
		return enumCombo.isCombo();
	}
}
