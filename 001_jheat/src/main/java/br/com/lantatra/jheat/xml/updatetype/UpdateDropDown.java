/*
 * Reads a selected entity back from the request and writes the JSP markup for a dropdown whose
 * options are loaded by an ajax call driven by another field. get builds the request parameter
 * name, parses it as a Long id and loads the entity through ImplDAO. getHtml writes several pieces
 * in order: a hidden input with the current id, a select holding only the null option, a script
 * that empties the select, an ajax:select tag carrying the lookup parameters, and a script that
 * fires the source field's change handler.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.paramtype.DropDown;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateDropDown extends DropDown implements UpdateParamType<Selectable> {

	public UpdateDropDown(Element fieldMetadata) {
		super(fieldMetadata);
	}

	@Override
	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception {

		String propertyName = BuilderUtils.getPropertyName(type.getName());
		String countTable = (String) request.getAttribute("count");
		
		// A blank or missing "count" attribute adds nothing; otherwise it is added after an
		// underscore. Example: property "exame", count "2" and index 3 read "exame_2_3"; the same
		// with index 0 reads "exame_2".
		countTable = countTable != null && (!StringUtils.isBlank(countTable)) ? "_"+countTable : "";
		
		propertyName = propertyName+countTable; 
		if(index > 0){
			propertyName += "_" + index;
		}
		String idValueStr = request.getParameter(propertyName);
		// A missing or non-numeric parameter makes the Long constructor throw, and that case
		// yields null; a lookup failure is passed on to the caller.
		Long idValue;
		try{
			idValue = new Long(idValueStr);
		}catch (NumberFormatException e) {
			return null;
		}
		// A "-1" sent by the null option parses and is looked up like any other id.
		return ImplDAO.findById(idValue,type.getType());
	}

	@Override
	public String getHtml(Selectable type, ClassMapping mappingEntity, ParamCollection page, boolean isCollection, boolean isInsert, String variavelName, String fieldNameController) {

		StringBuilder htmlContent = new StringBuilder();
		// This cast runs before any check, so type must be an UpdateSelectProperty; pr supplies
		// the target type and the null-option flag used in the parameters below.
		UpdateSelectProperty pr = (UpdateSelectProperty) type;
		String fieldName = BuilderUtils.getPropertyName(type.getName());
		String propertyName = fieldName;
		String handleEmpty = "handleEmpty" + fieldName;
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
		
		
		// Row suffixes go only on the select's id and name; the hidden input and currentValue keep
		// the bare property name.
		if(isCollection){
			fieldName += "_${countList.count}";
		}
		
		if(isInsert){
			fieldName += "_${countListInsert.count}";
		}
		
		
		// Example: fieldNameController "itemComponentExame" gives ",paramName=Exame"; a non-null
		// page replaces this, not extends it, with ",updateCollection=" and the page name.
		String additionalParam = ",paramName="+StringUtils.removeStart(fieldNameController, "itemComponent");
		if(page != null){
			additionalParam = ",updateCollection=" + page.getName(); 
		}

		
		// EL that prefers a request value id<property> and falls back to the bean's id. Example:
		// property "paciente", variavelName "consulta" and id name "id" give "${idpaciente eq null
		// ? consulta.paciente.id : idpaciente}".
		String currentValue = "${id"+propertyName+" eq null ? "+variavelName+"."+dependencePropertyName+"."+mappingEntity.getIdName()+" : id"+propertyName+"}";

		
		htmlContent.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id"+propertyName+"\" id=\"id"+propertyName+"\" value=\""+currentValue+"\"/>");
		htmlContent.append("\n<select id=\"" + fieldName + "\" name=\"" + fieldName + "\">");
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		String selectNothingLabel = "Nenhum";
		// A non-empty null description replaces the message-key text; selectNothingLabel is reused
		// in the script and the ajax parameters.
		if(type.getClass().isAssignableFrom(UpdateSelectProperty.class)){
			UpdateSelectProperty pr2 = (UpdateSelectProperty) type;
			if(!StringUtils.isEmpty(pr2.getNullDescription())){
				selectNothingLabel = pr2.getNullDescription();
				nullOption = "\n\t\t" + selectNothingLabel + "</option>";
			}
			
		}
		String restrictionParams = "";

		if(Condition.class.isAssignableFrom(type.getClass())){
			Condition condition = (Condition) type;
			// Each restriction adds ",name={name}", using the property form of its request
			// parameter name.
			for (Restriction restriction : condition.getRestrictionsRequest()) {
				restrictionParams += ","+BuilderUtils.getPropertyName(restriction.getParamRequestName())+"={"+BuilderUtils.getPropertyName(restriction.getParamRequestName())+"}";
			}
		}
		// Only the null option is written here; the other options are left to the ajax:select tag
		// that targets this select.
		htmlContent.append("\n\t<option value=\"-1\" ${selected}>");
		htmlContent.append(nullOption);

		htmlContent.append("</select>");
		htmlContent.append("\n<script type=\"text/javascript\">");
		// Clears the list, leaves one null option with value -1, disables the select and fires its
		// onchange so handlers bound to it react; ajax:select names it as emptyFunction.
		htmlContent.append("\nfunction "+handleEmpty+"() {");
		htmlContent.append("\n\tdocument.getElementById(\"" + fieldName +"\").options.length = 0;");
		htmlContent.append("\n\tdocument.getElementById(\"" + fieldName +"\").options[0] = new Option(\""+selectNothingLabel+"\", \"-1\");");
		htmlContent.append("\n\tdocument.getElementById(\"" + fieldName +"\").disabled = true;");
		htmlContent.append("\n\tdocument.getElementById(\"" + fieldName +"\").onchange();");

		htmlContent.append("\n}");
		htmlContent.append("\n</script>");

		htmlContent.append("\n\n<ajax:select");
		htmlContent.append("\n\tsource=\"" + this.getDependsProperty().getName() +  "\"");
		htmlContent.append("\n\ttarget=\"" + fieldName + "\"");
		htmlContent.append("\n\tbaseUrl=\"${pageContext.request.contextPath}/dropdown\"");
		// methodName and serviceClass are added only when a service class is set.
		htmlContent.append("\n\tparameters=\"dependsName={" + this.getDependsProperty().getName() + "},dependsSearch=" 
				+ this.getDependsProperty().getSearchProperty() + ",dependsType=" + this.getDependsProperty().getType().getName() + 
				",target=" + this.getDisplayProperty() + ",targetType=" + pr.getType().getName() + ",currentValue=" + currentValue + 
				",flowName=${flowName},step=${step},selectparam=" + type.getName() + additionalParam + restrictionParams +
				",nullOption=" + (pr.isNullOption()?"true":"false") + ",nullDescription="+selectNothingLabel + 
				(this.getServiceClass() != null ? ",methodName=" + type.getName() : "") +
				(this.getServiceClass() != null ? ",serviceClass=" + this.getServiceClass().getName() : "")
				+"\"");
		htmlContent.append("\n\temptyFunction=\""+handleEmpty+"\"/>");
		htmlContent.append("\n<script type=\"text/javascript\">");
		// Firing the source field's onchange once at load runs its bound handler, so the list
		// matches the initial value without user action.
		htmlContent.append("\n\tdocument.getElementById(\"" + this.getDependsProperty().getName() + "\").onchange();");
		htmlContent.append("\n</script>");
		
		return htmlContent.toString();
	}
}
