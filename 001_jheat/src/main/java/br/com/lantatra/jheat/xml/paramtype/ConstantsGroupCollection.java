/*
 * Wraps a ConstantsGroup read from an XML element and uses it as a parameter type that holds a
 * collection of values. Both reading and rendering branch on isCombo(). In combo mode, get() reads
 * a list of AjaxItem kept in the session, and the markup is a select with Ajax add and remove
 * calls. Otherwise, get() reads the repeated request parameter posted by a group of checkboxes,
 * and the markup is one checkbox per entry. getIdParam, put, getEntries and getName pass straight
 * through to the wrapped group.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Entry;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Representa um grupo de constantes para ser utilizado através de um método de
 *  um serviço.
 */
public class ConstantsGroupCollection implements ParamType<ParamCollection>{

	/**
	 * Appended to the parameter name to form the JSP variable that holds the selectable entries;
	 * for a parameter named "colors", the loops read ${colorsEntries}.
	 */
	protected static final String SUFFIX = "Entries";	
	/**
	 * Appended to the property name to form the JSP flag that decides whether buildCombo renders
	 * the null option.
	 */
	protected static final String IS_NULL = "isNull";
	
	/**
	 * Name, entries, combo mode, id parameter and put behaviour all come from this group.
	 */
	private ConstantsGroup constantsGroup;
	
	public ConstantsGroupCollection(Element element) {		
		this.constantsGroup = new ConstantsGroup(element);
	}

	
	@SuppressWarnings("unchecked")
	public Object get(ParamCollection type, HttpServletRequest request) throws Exception {		
		// Stays raw because element types follow type.getType() at runtime; an empty list, never
		// null, is returned when nothing was chosen.
		Collection collectionValue = new ArrayList();	
		if (this.isCombo()){			
			// The session key is the parameter name plus "collection", so a parameter "colors"
			// reads attribute "colorscollection".
			Collection<AjaxItem> collection = (Collection<AjaxItem>) request.getSession().getAttribute(
					type.getName() + "collection");
			
			if (collection == null || collection.isEmpty()) {
				return collectionValue;
			}
			Object value = null;
			for (AjaxItem ajaxItem : collection) {
				// Character has no String constructor, so the first character is taken. Every
				// other type needs a public one-String constructor, or the reflective lookup
				// throws and the exception propagates.
				if (Character.class.equals(type.getType()))
					value = ajaxItem.getValue().charAt(0);
				else
					value = type.getType().getConstructor(new Class[]{String.class}).newInstance(ajaxItem.getValue());
				// contains() uses equals, so two items both valued "5" for an Integer parameter
				// add a single 5.
				if (value != null && !collectionValue.contains(value))
					collectionValue.add(value);
			}			
		} else {
			// Every checked box posts under the same name. None checked gives null here, and the
			// method returns the empty list.
			String[] parameterValues = request.getParameterValues(type.getName());
			if (parameterValues != null && parameterValues.length > 0) {
				Object value = null;
				for ( int i = 0; i < parameterValues.length; i++) {
					if (Character.class.equals(type.getType()))
						value = parameterValues[i].charAt(0);
					else
						value = type.getType().getConstructor(new Class[]{String.class}).newInstance(parameterValues[i]);					
					if (value != null && !collectionValue.contains(value))
						collectionValue.add(value);
				}				
			}
		}
		return collectionValue;
	}
	
	public String getIdParam(ParamCollection type) {
		return this.constantsGroup.getIdParam(type);
	}


	public void put(ParamCollection type, HttpServletRequest request, Object target, boolean happenedError) throws Exception{
		this.constantsGroup.put(type, request, target, happenedError);
		
	}

	public List<Entry> getEntries() {
		return this.constantsGroup.getEntries();
	}

	public String getName() {
		return this.constantsGroup.getName();
	}
	
	public boolean isCombo(){
		return this.constantsGroup.isCombo();
	}

	/**
	 * Without a class mapping, the sectional comes from the parameterizable that owns the
	 * parameter.
	 */
	public String getHtml(ParamCollection type, ClassMapping classMapping, boolean isAjaxAction) {
		if (classMapping != null)
			return this.getHtml(type, (Sectional)classMapping, isAjaxAction);
		else
			return this.getHtml(type, type.getParameterizable().getSectional(), isAjaxAction);
	}

	
	public String getHtml(ParamCollection type, Sectional sectional, boolean isAjaxAction) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n<fieldset>");
		boolean displayLabelHead = true;
		// isAssignableFrom is true only when the runtime class is SelectParam itself or one of its
		// supertypes. The legend is shown by default and is hidden only when a SelectParam turns
		// it off.
		if (type.getClass().isAssignableFrom(SelectParam.class)){
			SelectParam select = (SelectParam)type;
			displayLabelHead = select.isDisplayLabelHead();
		}
		if(displayLabelHead)
			sb.append("\n<legend>").append(type.getDisplayName()).append("</legend>");
		// An asterisk after the label marks an AbstractType parameter that is required.
		String required = "";
		if (AbstractType.class.isInstance(type)){
			if (((AbstractType)type).isRequired()){
				required = "*";
			}
		}
		// Inside an Ajax-repeated row the ids gain the row count, so row 2 of "colors" yields
		// "idcolors_2" and rows do not clash.
		String isAjaxAction_ = "";
		if (isAjaxAction)
			isAjaxAction_ = "_${countList.count}";				
		sb.append("\n<label id=\"" + type.getName() + "_label\" for=\"" + type.getName() + "\">" + this.getName() + ":&nbsp;" + required + "</label>");
		sb.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id" + type.getName() + isAjaxAction_ + "\" id=\"id" + type.getName() + isAjaxAction_ + "\"/>");
		if (this.isCombo()){
			this.buildCombo(type, sb, sectional, isAjaxAction);		
		} else {			
			this.buildCheck(type, sb, isAjaxAction);			
		}
		sb.append("</fieldset>");
		return sb.toString();
	}

	/**
	 * Emits the script function add<name><suffix>. It copies the selected option's text into a
	 * hidden display-name field, ignores the -1 null option, sends both fields through
	 * JHeat.addAjaxItem to the addSimpleItem action, then clears the field and resets the select
	 * to index 0. It also emits a companion function for adding on Enter.
	 */
	private void buildCombo(ParamCollection type, StringBuilder sb,Sectional sectional, boolean isAjaxAction) {
		String suffix = "";
		if (isAjaxAction)
			suffix = "_${countList.count}";
		String propertyName = BuilderUtils.getPropertyName(type.getName());
		String methodName = "add" + type.getName() + suffix;
		sb.append("\n<input class=\"hidden\" type=\"hidden\" name=\"" + type.getName() + "_displayName" + suffix + "\" id=\"" + type.getName() + "_displayName" + suffix + "\"/>");
		sb.append("\n<script type=\"text/javascript\">");
		sb.append("\nfunction " + methodName + "() {");
		sb.append("\n\t var element = $('" + type.getName() + suffix + "').options[$('" + type.getName() + suffix + "').selectedIndex];");
		sb.append("\n\t var elementValue = element.innerHTML;");
		sb.append("\n\t $('" + type.getName() + "_displayName" + suffix + "').value = elementValue;");
		sb.append("\n\t if (element.value == '-1')");
		sb.append("\n\t\treturn;");
		String resetValue = "$('" + type.getName() + suffix + "').selectedIndex = 0;";		
		String sectionalParam = "";
		// The sectional's kind picks the query parameter that identifies it. Any other kind leaves
		// it empty, and the URL then reads "&&collection=".
		if (ClassMapping.class.isInstance(sectional)){
			sectionalParam = "className=" + sectional.getId();
		}else if (Flow.class.isInstance(sectional)){
			sectionalParam = "flowName=" + sectional.getId();
		}else if (Report.class.isInstance(sectional)){
			sectionalParam = "reportName=" + sectional.getId();
		}
		sb.append("\n\tJHeat.addAjaxItem(new Array('" + type.getName() +"_displayName"+ suffix +"','" + type.getName() + suffix+"'),'/JHeatAction.do?action=addSimpleItem&sectionName=${sectionName}&"+sectionalParam+"&collection=" + type.getName() + "&count=${countList.count}');");		
		sb.append("\n\t$('" + type.getName() + "_displayName" + suffix + "').value ='';");
		sb.append("\n\t" + resetValue);
		sb.append("\n}");
		sb.append("\nfunction " + methodName + "Enter() {");
		sb.append("\n\tif(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter) " + methodName + "();");
		sb.append("\n}");
		sb.append("\n</script>");
		sb.append("\n<select id=\"" + type.getName() + suffix + "\" name=\"" + type.getName() + suffix + "\">");
		// The text closes the option tag opened below. A non-empty nullDescription on a
		// SelectParam replaces the default message key.
		String nullDescription = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		if (type.getClass().isAssignableFrom(SelectParam.class)){
			SelectParam select = (SelectParam)type;
			if (!StringUtils.isEmpty(select.getNullDescription()))
				nullDescription = "\n\t\t" + select.getNullDescription() + "</option>";
		}
		sb.append("\n\t<c:if test=\"${" + propertyName + IS_NULL + "}\">");
		sb.append("\n\t<option value=\"-1\" selected>");
		sb.append(nullDescription);		
		sb.append("\n\t</c:if>");
		sb.append("\n<c:forEach var=\"element\" items=\"${" + type.getName() + SUFFIX +suffix+ "}\">");
		sb.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// An option is marked selected when its value equals the id<name><suffix> variable.
		sb.append("\n\t<c:if test=\"${element.value eq id" + type.getName() + suffix + "}\">");
		sb.append("\n\t\t<c:set var=\"selected\" value=\"selected\"/>");
		sb.append("\n\t</c:if>");
		sb.append("\n\t<option value=\"${element.value}\" ${selected}>${element.displayName}</option>");
		sb.append("</c:forEach></select>\n");
		sb.append("&nbsp;&nbsp;<button name=\"button" + methodName +
				"\" type=\"button\" class=\"ajax-button actionButton\" onclick=\"" + methodName + "();\">" +
				"<bean:message key=\"pageOptions.insertAjaxItem\"/></button>");
		// Added items are listed by the jheat:ajaxItems tag, whose delete handler calls
		// removeSimpleItem with the collection name followed by "onDelete".
		sb.append("\n<div id=\"" + type.getName() + suffix + "collection" + "\">");
		sb.append("<jheat:ajaxItems collection=\"" + type.getName() + "\" onDelete=\"");		
		sb.append("JHeat.removeAjaxItem(");
		sb.append("'" + type.getName()+suffix + "',");
		sb.append("'/JHeatAction.do?action=removeSimpleItem&sectionName=${sectionName}");
		sb.append("&collection=" + type.getName() + "onDelete" + "&count=${countList.count}');");
		sb.append("\"/>");
		sb.append("</div><span class=\"spacer\"></span>");

	}

	/**
	 * All boxes share one name so that get() receives the checked values through
	 * getParameterValues. A box is pre-checked when its value matches any value posted under that
	 * name.
	 */
	private void buildCheck(ParamCollection type, StringBuilder sb, boolean isAjaxAction) {		
		String suffix = "";
		if (isAjaxAction)
			suffix = "_${countList.count}";			
		sb.append("\n<c:forEach var=\"element\" items=\"${" + type.getName() + SUFFIX + suffix + "}\" varStatus=\"status" + BuilderUtils.getPropertyName(type.getName()) + "\">");
		sb.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
		// ParamValues é usado no caso de um erro de validação na mesma página que foi selecionada
		sb.append("\n<c:forEach var=\"element" + type.getName() + "\" items=\"${paramValues." + type.getName() + suffix + "}\">");
		sb.append("\n\t<c:if test=\"${element.value eq element" + type.getName() + "}\">");
		sb.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
		sb.append("\n\t</c:if>");
		sb.append("\n\t</c:forEach>");
		sb.append("<input class=\"checkbox\" type=\"checkbox\" name=\""+type.getName() + suffix + "\" id=\""+type.getName() + suffix + "\"" +
				" value=\"${element.value}\" ${checked} />");		
		sb.append("<label id=\"" + type.getName() + "_label\" for=\"" + type.getName() + "\" style=\"display:inline;float:none;\">${element.displayName}</label>");
		// The varStatus named status<property> lets the spacing go between boxes but not after the
		// last one.
		sb.append("\n\t<c:if test=\"${!status" + BuilderUtils.getPropertyName(type.getName()) + ".last}\" >");	    
		sb.append("\n\t\t&nbsp;&nbsp;");
		sb.append("\n\t</c:if>");		
		sb.append("\n</c:forEach>\n");		
	}	
	
}
