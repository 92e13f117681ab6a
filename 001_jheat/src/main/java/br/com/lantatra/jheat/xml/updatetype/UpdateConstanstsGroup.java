/*
 * Handles a field whose choices are a fixed group of constants on an update page. put resolves
 * each entry's value from a static field and stores the entries under "<name>UpdateEntries", along
 * with a null-option flag and, after a failed submit, the submitted value. getHtml emits JSP that
 * iterates those entries as a select, as radio buttons or, when not editable, as plain text. get
 * converts the submitted string back to the field's type.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Entry;
import br.com.lantatra.jheat.xml.paramtype.ConstantsGroup;
import br.com.lantatra.jheat.xml.service.Selectable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateConstanstsGroup extends ConstantsGroup implements UpdateParamType<Selectable>{
	
	/**
	 * The request-attribute suffix under which put stores the entries for the generated forEach.
	 */
	private static final String SUFFIX = "UpdateEntries";
	/**
	 * The suffix of the flag attribute that makes the markup show the "-1" null option.
	 */
	protected static final String IS_NULL = "isNull";
	
	public UpdateConstanstsGroup(Element element) {
		super(element);
	}

	@Override
	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception {
		String propertyName = BuilderUtils.getPropertyName(type.getName());
		String countTable = (String) request.getAttribute("count");
		countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_"+countTable : "";
		propertyName += countTable;
		if(index > 0) propertyName+="_"+index;
		String value = request.getParameter(propertyName);
		// Character fields take the first character of the submitted text. Other types need a
		// public constructor taking a String, e.g. Integer "7" becomes 7. An empty value gives
		// null.
		if(Character.class.equals(type.getType()) && !StringUtils.isEmpty(value)) return value.charAt(0);
		if(StringUtils.isEmpty(value)) return null;
		return type.getType().getConstructor(String.class).newInstance(value);
	}

	@Override
	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		String nameProperty = BuilderUtils.getPropertyName(type.getName());
		// Each entry's key names a static field read from the repository class when one is
		// configured, otherwise from the target's class. The entry objects returned by getEntries
		// are updated in place.
		Class source = hasRepository() ? getRepository() : target.getClass();
		for (Entry entry : getEntries()) {
			Object value = ReflectionHelper.staticField(source, entry.getKeyValue());
			// Character constants are stored as Strings.
			if(Character.class.isInstance(value)) value = String.valueOf(value);
			entry.setValue(value);
		}
		if(type instanceof UpdateSelectProperty){
			UpdateSelectProperty updateSelect = (UpdateSelectProperty)type;
			request.setAttribute(BuilderUtils.getPropertyName(type.getName())+IS_NULL, updateSelect.isNullOption());
		}
		if(happenedError){
			String countTable = (String) request.getAttribute("count");
			countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_"+countTable : "";
			// The echoed value uses the count suffix but no index. The attribute name
			// "id"+name+count must match what the markup tests.
			String idValue = request.getParameter(nameProperty+countTable);
			request.setAttribute("id"+nameProperty+countTable, idValue);
		}
		request.setAttribute(nameProperty+SUFFIX, getEntries());
	}
	
	@Override
	public String getHtml(Selectable type, ClassMapping mapping, ParamCollection collection, boolean propertyCollection, boolean propertyInsert, String mainObject, String updateParam) {
		StringBuilder builder = new StringBuilder();
		String name = BuilderUtils.getPropertyName(type.getName());
		String idName = name;
		String fieldName = name;
		if(UpdateSelectProperty.class.isInstance(type)){
			UpdateSelectProperty select = (UpdateSelectProperty) type;
			fieldName = select.getFieldName();
		}
		
		if(propertyCollection)
			name += "_${countList.count}";
		if(propertyInsert)
			name += "_${countListInsert.count}";
		
		// Unlike an entity select, the field is compared directly to each entry's value rather
		// than through an id property. An echoed id from a failed submit takes priority.
		String fieldValue = "${id"+idName+" eq null ? "+mainObject+"."+fieldName +" : id"+idName+"}";
		
		builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id"+idName+"\" id=\"id"+idName+"\" value=\"<c:out value=\""+fieldValue+"\"/>\"/>");
		
		String items = BuilderUtils.getPropertyName(type.getName())+SUFFIX;
		StringBuilder itemSelected = new StringBuilder();
		if(!((UpdateSelectProperty)type).isEditable()){
			itemSelected.append("\n\t<c:forEach var=\"element\" items=\"${"+items+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
			itemSelected.append("\n\t<c:if test=\"${element.value eq "+mainObject+"."+fieldName+"}\">");
			itemSelected.append("\n\t${element.displayName}");
			itemSelected.append("\n\t</c:if>");
			itemSelected.append("</c:forEach>");
		}else{			
			if(isCombo()){
				builder.append("\n<select id=\""+name+"\" name=\""+name +"\">");
				itemSelected.append("\n\t<c:if test=\"${"+BuilderUtils.getPropertyName(type.getName())+IS_NULL+"}\">");
				itemSelected.append("\n\t<option value=\"-1\" selected>");
				String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
				
				// The null option's text is replaced by the select's null description only when
				// the runtime class test passes and that description is non-empty.
				if(type.getClass().isAssignableFrom(UpdateSelectProperty.class)){
					UpdateSelectProperty select = (UpdateSelectProperty) type;
					if(!StringUtils.isEmpty(select.getNullDescription()))
						nullOption = "\n\t\t"+select.getNullDescription() +"</option>";	
				}
				
				itemSelected.append(nullOption);
				itemSelected.append("\n\t</c:if>");
				
				itemSelected.append("\n\t<c:forEach var=\"element\" items=\"${"+items+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
				itemSelected.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
				itemSelected.append("\n\t<c:if test=\"${element.value eq (id"+idName+" eq null ? "+mainObject+"."+fieldName+" : id"+idName+")}\">");
				itemSelected.append("\n\t<c:set var=\"selected\" value=\"selected\"/>");
				itemSelected.append("\n\t</c:if>");
				itemSelected.append("\n\t<option value=\"${element.value}\"  ${selected}>${element.displayName}</option>");
				itemSelected.append("</c:forEach></select>");
			}else{
				itemSelected.append("\n\t<c:forEach var=\"element\" items=\"${"+items+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
				itemSelected.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
				itemSelected.append("\n\t<c:if test=\"${element.value eq (id"+idName+" eq null ? "+mainObject+"."+fieldName+" : id"+idName+")}\">");
				itemSelected.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				itemSelected.append("\n\t</c:if>");
				itemSelected.append("<input class=\"radio\" type=\"radio\" name=\"" +name+"\" id=\""+name 
						+ "\" value=\"${element.value}\" ondblclick=\"desmarcarRadio(this)\" ${checked} />");
				itemSelected.append("<label id=\""+name+"_label\" for=\""+type.getName()+ "\" style=\"display:inline;float:none;\">${element.displayName}</label>");
				// Outside a list, spaces separate the radios and the last is followed by nothing.
				// Inside a list, odd positions get spaces and even ones a line break, e.g. items 1
				// and 2 share a line and item 3 starts a new one.
				if(!propertyCollection){
					itemSelected.append("\n\t<c:if test=\"${!status"+ BuilderUtils.getPropertyName(type.getName()) +".last}\" >");
					itemSelected.append("\n\t\t&nbsp;&nbsp;");
					itemSelected.append("\n\t</c:if>");
				}else {
					itemSelected.append("\n\t<c:choose>");
					itemSelected.append("\n\t\t<c:when test=\"${status"+ BuilderUtils.getPropertyName(type.getName()) +".count % 2 != 0}\" >");
					itemSelected.append("\n\t\t\t\t&nbsp;&nbsp;");
					itemSelected.append("\n\t\t</c:when>");
					itemSelected.append("\n\t\t<c:otherwise>");
					itemSelected.append("\n\t\t\t\t<br />");
					itemSelected.append("\n\t\t</c:otherwise>");
					itemSelected.append("\n\t</c:choose>");
				}				
				itemSelected.append("\n</c:forEach>\n");
			}			
		}		
		builder.append(itemSelected.toString());		
		return builder.toString();
	}
	
}
