/*
 * Reads a fixed-option value from the request and writes JSP markup that shows it as a select, a
 * group of radio buttons, or plain text. get builds the parameter name from the property name, the
 * request attribute "count" and the row index, maps "-1" to null and passes anything else to
 * getValor. getHtml reads the options from a page variable named after the property plus "Enums".
 * The editable flag and isCombo choose the form, and isInsert chooses the radio layout.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.paramtype.EnumCombo;
import br.com.lantatra.jheat.xml.service.Selectable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * <p>Title: UpdateEnumCombo</p>
 * <p>Description: Classe responsável pela representação em html do dropdown com opções estáticas</p>
 * <p>Tipo: Update</p>
 *
 */
public class UpdateEnumCombo extends EnumCombo implements UpdateParamType<Selectable> {

	public UpdateEnumCombo(Element fieldMetadata) {
		super(fieldMetadata);
	}

	/**
	 * Yields no markup; markup comes only from the seven-argument overload below.
	 */
	@Override
	public String getHtml(Selectable type, ClassMapping mappingEntity, boolean isCollection) {
		return "";
	}

	@Override
	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception {

		String fieldName = type.getName();
		String propertyName = BuilderUtils.getPropertyName(fieldName);
		String countTable = (String) request.getAttribute("count");
		
		// Example: property "sexo", count "1" and index 2 read "sexo_1_2"; a blank count and index
		// 0 read just "sexo".
		countTable = countTable != null && (!StringUtils.isBlank(countTable)) ? "_"+countTable : "";
		
		propertyName = propertyName+countTable; 
		if(index > 0){
			propertyName += "_" + index;
		}
		String value = request.getParameter(propertyName);

		// "-1" is the value of the null option that getHtml writes, so picking it stores null.
		if("-1".equals(value)){
			return null;
		}
		
		return getValor(value);
	}

	@Override
	public String getHtml(Selectable type, ClassMapping mappingEntity, ParamCollection page, boolean isCollection, boolean isInsert, String variavelName, String fieldNameController) {
		StringBuilder htmlContent = new StringBuilder();
		String fieldName = BuilderUtils.getPropertyName(type.getName());
		String propertyName = fieldName;
		String dependencePropertyName = type.getName();
		
		if(UpdateSelectProperty.class.isInstance(type)){
			UpdateSelectProperty optType = (UpdateSelectProperty)type;
			/**
			 * caso o parametro de exibição no dropdown esteja mapeado (exemplo: paciente.nasc.ano)
			 * o que fica na na <form:select/> é o nome mapeado sem o "." (exemplo: pacienteNascAno)
			 * Ja o dependsProperty flica como esta(pacienteNascAno)
			 */
			dependencePropertyName = optType.getFieldName();
		}

		if(isCollection){
			fieldName += "_${countList.count}";
		}
		if(isInsert){
			fieldName += "_${countListInsert.count}";
		}
		
		// Prefers a request value id<property> over the bean property; unlike the dropdown, it
		// compares the property itself with no id name appended.
		String currentValue = "${id"+propertyName+" eq null ? "+variavelName+"."+dependencePropertyName+" : id"+propertyName+"}";

		
		htmlContent.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id"+propertyName+"\" id=\"id"+propertyName+"\" value=\""+currentValue+"\"/>");
		
		// Example: property "sexo" reads its options from ${sexoEnums}; each element is used
		// through name, value and valuePast.
		String collectionName = BuilderUtils.getPropertyName(type.getName()) + "Enums";
		
		StringBuilder resultadoFianl = new StringBuilder();
		// The cast is unchecked, so type must be an UpdateSelectProperty. The read-only form
		// prints the name of each element whose valuePast equals the bean value, with no input.
		if(!((UpdateSelectProperty) type).isEditable()){
			resultadoFianl.append("\n\t<c:forEach var=\"element\" items=\"${"+collectionName+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
			resultadoFianl.append("\n\t<c:if test=\"${element.valuePast eq "+variavelName+"."+dependencePropertyName+"}\">");
			resultadoFianl.append("\n\t${element.name}");
			resultadoFianl.append("\n\t</c:if>");
			resultadoFianl.append("</c:forEach>");
			
		}else{
			if(this.isCombo()){
				// The opening select goes into htmlContent, while its options and closing tag go
				// into resultadoFianl; the two are joined at the end, after the hidden input.
				htmlContent.append("\n<select id=\"" + fieldName + "\" name=\"" + fieldName + "\">");				

				// The null option is written, already selected, only when the page variable
				// <property>isNull is true.
				resultadoFianl.append("\n\t<c:if test=\"${"+BuilderUtils.getPropertyName(type.getName())+"isNull"+"}\">");
				resultadoFianl.append("\n\t<option value=\"-1\" selected>");
				String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
				if(type.getClass().isAssignableFrom(UpdateSelectProperty.class)){
					UpdateSelectProperty pr2 = (UpdateSelectProperty) type;
					if(!StringUtils.isEmpty(pr2.getNullDescription())){
						nullOption = "\n\t\t" + pr2.getNullDescription() + "</option>";
					}
				}
				resultadoFianl.append(nullOption);
				resultadoFianl.append("\n\t</c:if>");
				resultadoFianl.append("\n\t<c:forEach var=\"element\" items=\"${"+collectionName+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
				resultadoFianl.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
				// Matches on valuePast but submits value; the request id wins over the bean value,
				// as in currentValue.
				resultadoFianl.append("\n\t<c:if test=\"${element.valuePast eq (id"+propertyName+" eq null ? "+variavelName+"."+dependencePropertyName+" : id"+propertyName+")}\">");
				resultadoFianl.append("\n\t<c:set var=\"selected\" value=\"selected\"/>");
				resultadoFianl.append("\n\t</c:if>");
				resultadoFianl.append("\n\t<option value=\"${element.value}\"  ${selected}>${element.name}</option>");
				resultadoFianl.append("</c:forEach>");
				resultadoFianl.append("</select>");
			}else{
				resultadoFianl.append("\n\t<c:forEach var=\"element\" items=\"${"+collectionName+"}\" varStatus=\"status"+BuilderUtils.getPropertyName(type.getName())+"\">");
				resultadoFianl.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
				resultadoFianl.append("\n\t<c:if test=\"${element.valuePast eq (id"+propertyName+" eq null ? "+variavelName+"."+dependencePropertyName+" : id"+propertyName+")}\">");
				resultadoFianl.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
				resultadoFianl.append("\n\t</c:if>");
				resultadoFianl.append("<input class=\"radio\" type=\"radio\" name=\""+fieldName+"\" id=\""+fieldName+"_${element.value}\"" + " value=\"${element.value}\" ondblclick=\"desmarcarRadio(this)\" ${checked} />");
				resultadoFianl.append("<label id=\""+fieldName+"_label\" for=\""+fieldName+"_${element.value}\" style=\"display:inline;float:none;\">${element.name}</label>");
				
				// Edit form puts two spaces between radios and none after the last.
				if(!isInsert){
					resultadoFianl.append("\n\t<c:if test=\"${!status"+BuilderUtils.getPropertyName(type.getName())+".last}\" >");
					resultadoFianl.append("\n\t\t&nbsp;&nbsp;");
					resultadoFianl.append("\n\t</c:if>");
				}else{
					// Insert form lays radios two per line: odd counts (1, 3, ...) get spaces and
					// even counts get a line break.
					resultadoFianl.append("\n\t<c:choose>");
					resultadoFianl.append("\n\t\t<c:when test=\"${status"+BuilderUtils.getPropertyName(type.getName())+".count % 2 != 0}\" >");
					resultadoFianl.append("\n\t\t\t\t&nbsp;&nbsp;");
					resultadoFianl.append("\n\t\t</c:when>");
					resultadoFianl.append("\n\t\t<c:otherwise>");
					resultadoFianl.append("\n\t\t\t\t<br />");
					resultadoFianl.append("\n\t\t</c:otherwise>");
					resultadoFianl.append("\n\t</c:choose>");
				}
				resultadoFianl.append("\n</c:forEach>\n");				
			}
			
		}
		
		// The read-only text is returned alone, so the hidden input built above is dropped in that
		// case.
		if(!((UpdateSelectProperty) type).isEditable()){
			return resultadoFianl.toString();
		}
		htmlContent.append(resultadoFianl.toString());
		return htmlContent.toString();
	}
}
