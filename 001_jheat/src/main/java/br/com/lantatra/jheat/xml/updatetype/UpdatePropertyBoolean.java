/*
 * Reads a boolean property from a form XML element and renders it as a pair of radio buttons. The
 * constructor takes the checked flag and the true/false labels from element attributes and marks
 * the property editable. get rebuilds the request parameter name from the property name, the
 * request's "count" attribute and the index, then parses the trimmed value. getHtml emits JSP
 * markup: two radios sharing one name, EL expressions that check the target's field, and extra
 * JSTL counters and JavaScript calls for insert rows.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.entity.PropertyType;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdatePropertyBoolean extends UpdateProperty {

	private  String trueDescription;
	private  String falseDescription;
	private boolean checked;

	public UpdatePropertyBoolean(Element element, int order){
		super(element, order);
		this.editable = true;
		// new Boolean(String) is true only for "true" in any case, so a missing or other value
		// gives false.
		this.checked = new Boolean(element.attributeValue("checked"));
		this.propertyType = PropertyType.BOOLEAN;
		this.trueDescription = element.attributeValue("true-description");
		this.falseDescription = element.attributeValue("false-description");
	}

	public String getTrueDescription() {
		return trueDescription;
	}

	public String getFalseDescription() {
		return falseDescription;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public String processAlign(PropertyType type, int tipo){
		// Whatever type is passed, alignment is always computed as BOOLEAN.
		return super.processAlign(PropertyType.BOOLEAN, tipo);
	}

	public Object get(HttpServletRequest request, int index) throws Exception {
		String propertyName = BuilderUtils.getPropertyName(getName());
		String countTable = (String)request.getAttribute("count");
		// A null or blank "count" adds nothing; for a resolved name p, count "2" and index 3, the
		// parameter read is p_2_3.
		countTable = (countTable != null && !StringUtils.isBlank(countTable))? "_" + countTable : "" ;
		propertyName += countTable;

		// An index of 0 or less adds no suffix.
		if(index > 0) {
			propertyName += new StringBuilder("_").append(index).toString();
		}
		String parameterValue = request.getParameter(propertyName);
		if(!StringUtils.isEmpty(parameterValue)){
			parameterValue = parameterValue.trim();
		}
		// A whitespace-only value trims to empty and so returns null, like an absent parameter.
		return ((parameterValue == null) || StringUtils.isEmpty(parameterValue)) ? null : getPropertyType().parse(parameterValue);
	}

	public String getHtml(String target, String updateParamName, String collectionName, boolean propertyCollection, boolean propertyInsert){
		String propertyName = BuilderUtils.getPropertyName(getName());

		// The suffixes are EL expressions resolved when the JSP renders; if both flags are set,
		// both are appended in this order.
		if (propertyCollection) {
			propertyName = propertyName + "_${countList.count}";
		}

		if (propertyInsert) {
			propertyName = propertyName + "_${countListInsert.count}";
		}
		
		StringBuilder formField = new StringBuilder();
		// Inside a collection a single break always follows; otherwise the last inline field gets
		// a double break and a field followed inline gets none.
		String lineSeparator = propertyCollection ? "<br />" : (isLastInline() ? "<br/><br/>" :(isNextInline() ? "" : "<br/>"));
		String valueCount = "";
		String functionUpdateObjectsTrue = "";
		String functionUpdateObjectsFalse = "";
		String functionUpdateObjectsNull = "";			

		// For insert rows, a request-scoped count variable is set from countList and replaced by
		// countList.count unless the request attribute is a String; each of the three JavaScript
		// calls then sends true, false or null with that counter.
		if (propertyInsert) {
			 valueCount = "\n\t<c:set var=\"count" + updateParamName + "\" value=\"${countList}\" scope=\"request\"/>";
			 valueCount += "\n\t<c:set var=\"count" + updateParamName + "Instance\" value=\"<%=(request.getAttribute(\\\"count" + updateParamName + "\\\") instanceof String)%>\" scope=\"request\"/>";
			 valueCount += "\n\t\t<c:if test=\"${!count" + updateParamName + "Instance}\">";
			 valueCount += "\n\t\t<c:set var=\"count" + updateParamName + "\" value=\"${count" + updateParamName + ".count}\" scope=\"request\"/>";
			 valueCount += "\n\t</c:if>";
			 valueCount += "\n";
			 functionUpdateObjectsTrue += "JHeat.selectObject('/JHeatFlowAction.do?action=ckeckAlltObjects&collection=" + collectionName + "&idUpdateParam=" + updateParamName + "&propertyName=" + getFieldName() + "&value=true&id=${countListInsert.count}&count=${count"+ updateParamName + "}');";	
			 functionUpdateObjectsFalse += "JHeat.selectObject('/JHeatFlowAction.do?action=ckeckAlltObjects&collection=" + collectionName + "&idUpdateParam=" + updateParamName + "&propertyName=" + getFieldName() + "&value=false&id=${countListInsert.count}&count=${count"+ updateParamName + "}');";
			 functionUpdateObjectsNull += "JHeat.selectObject('/JHeatFlowAction.do?action=ckeckAlltObjects&collection=" + collectionName + "&idUpdateParam=" + updateParamName + "&propertyName=" + getFieldName() + "&value=null&id=${countListInsert.count}&count=${count" + updateParamName + "}');";
		}
		
		formField.append(valueCount);
		// Double-clicking either radio clears it through desmarcarRadio and sends the null update;
		// the true radio keeps the bare name as its id.
		formField.append("<input class=\"radio\" type=\"radio\" value=\"true\" id=\"" + propertyName + "\" name=\"" + propertyName + "\" ondblclick=\"desmarcarRadio(this);"+ functionUpdateObjectsNull + "\" onchange=\"" + functionUpdateObjectsTrue + "\"");
		// A null field value matches neither test, so no radio starts checked.
		formField.append(" ${" + target + "." + getFieldName() + " eq true ? 'checked' : ''}/>");
		formField.append("<label id=\"" + propertyName + "_label\" for=\"" + propertyName +"\" style=\"display:inline;float:none;\">" + trueDescription + "</label>");
		formField.append("&nbsp;&nbsp;&nbsp;&nbsp;");
		formField.append("<input class=\"radio\" type=\"radio\" value=\"false\" id=\"" + propertyName + "_false\" name=\"" + propertyName + "\" ondblclick=\"desmarcarRadio(this);" + functionUpdateObjectsNull + "\" onchange=\"" + functionUpdateObjectsFalse + "\"");
		formField.append(" ${" + target + "." + getFieldName() + " eq false ? 'checked' : ''}/>");
		formField.append("<label id=\"" + propertyName + "_false_label\" for=\"" + propertyName +"_false\" style=\"display:inline;float:none;\">" + falseDescription + "</label>"+lineSeparator);
		return formField.toString();
	}
}
