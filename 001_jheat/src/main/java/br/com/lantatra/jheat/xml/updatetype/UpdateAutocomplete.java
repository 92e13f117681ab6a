/*
 * Implements the autocomplete parameter type for update forms, reading the chosen entity back from
 * a request and writing the JSP markup for the field. get rebuilds the request parameter name,
 * parses it as a Long and loads the entity through ImplDAO. The seven-argument getHtml writes a
 * hidden id input, a visible search input, an ajax:autocomplete tag and a script binding the Enter
 * key. Non-editable properties get only an EL expression showing the current value.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteSelect;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateAutocomplete extends AutoCompleteSelect implements UpdateParamType<Selectable>{
	
	public UpdateAutocomplete(Element paramType){
		super(paramType);
	}

	/**
	 * This three-argument overload writes no markup.
	 */
	public String getHtml(Selectable select, ClassMapping classMapping, boolean selectParamCollection) {
		return "";
	}
	
	public Object get(Selectable select, HttpServletRequest request, int count) throws Exception {
		String id = BuilderUtils.getPropertyName(select.getName());
		String countStep = (String) request.getAttribute("count");
		// The step suffix comes from the request attribute "count", not a parameter. With name
		// part p, attribute "2" and count 3, the id is p_2_3; a blank attribute and count 0 leave
		// just p.
		countStep = (countStep != null && !StringUtils.isBlank(countStep))? "_"+countStep: "";
		id += countStep;
		id += (count > 0)? "_"+count: "";
		String value = request.getParameter(id);
		
		// A missing or non-numeric parameter yields null instead of an exception; a failed lookup
		// is passed on to the caller.
		Long entityId;
		try{
			entityId = new Long(value);
		}catch(NumberFormatException e){
			return null;
		}
		
		// The entity class to load is the selectable's declared type.
		return ImplDAO.findById(entityId, select.getType());
	}
	
	/**
	 * 
	 * Método para gerar o html do autocomplete para UPDATE
	 * 
	 */
	public String getHtml(Selectable select, ClassMapping classMapping, ParamCollection paramCollection, boolean selectParamCollection, boolean selectParamCollectionAdd,
			String autocompleteSource, String updateParam){
		StringBuilder html = new StringBuilder();
		
		String targetName = BuilderUtils.getPropertyName(select.getName());
		String entidade = targetName;
		String displaySourceName = select.getName();
		// Only the first configured name property becomes the display property.
		String displayProperty = ((NameProperty)getNameProperties().iterator().next()).getName();
		if(UpdateSelectProperty.class.isInstance(select)){
			// For an UpdateSelectProperty, the EL path to the shown value uses its field name
			// instead of the selectable name.
			displaySourceName = ((UpdateSelectProperty)select).getFieldName();
		}
		
		String sourceName = getSearchProperty().getName();
		// Joins the property names of target and search property: t and s give t_s. The
		// step-suffixed copy names the visible input.
		String sourceID = targetName+"_"+BuilderUtils.getPropertyName(sourceName);
		String sourceIDComcatStep = sourceID;
		
		boolean collection = selectParamCollection;
		
		//Acrescenta ao id do campo o sufixo _${countList.count},
		//string usada para identificar o campo dentro da collection.
		if(collection){
			// ${countList.count} is emitted literally for JSP to resolve per row. If both
			// collection flags are true, both suffixes are appended in this order.
			targetName = targetName + "_" + "${countList.count}";
			sourceIDComcatStep= sourceIDComcatStep + "_" + "${countList.count}";
		}
		
		boolean collectionAdd = selectParamCollectionAdd;
		if(collectionAdd){
			targetName = targetName + "_" + "${countListInsert.count}";
			sourceIDComcatStep= sourceIDComcatStep + "_" + "${countListInsert.count}";
		}
		
		// Selectables that are not UpdateSelectProperty count as editable.
		boolean autoCompleteEditable= !UpdateSelectProperty.class.isInstance(select) || ((UpdateSelectProperty)select).isEditable();
		if(!autoCompleteEditable){
			return "${"+autocompleteSource+"."+displaySourceName+"."+sourceName+"}"; 
		}
		
		//Recuperar o flowName e step.
		String parameters = ",flowName={flowName},step={step},paramName="+StringUtils.removeStart(updateParam, "itemComponent");
		
		//Se for um collection passar essa informação como paramentro para tratar mais para frente na hora de montar
		//o script
		if(paramCollection != null){
			parameters +=",updateCollection="+paramCollection.getName();
		}
		
		String size = " size=\""+getSize()+"\"";
		
		//Conteudo do campo ajax.
		String idValue = "${"+entidade+" eq null ? "+autocompleteSource+"."+displaySourceName+"."+classMapping.getIdName()+" : "+entidade+"}";
		String nameValue ="${"+sourceID+" eq null ? "+autocompleteSource+"."+displaySourceName+"."+sourceName+" : "+sourceID+"}";
		
		//input para guardar o id
		html.append("\n<input class=\"hidden\" type=\"hidden\" name=\""+targetName+"\" id=\""+targetName+"\" value=\""+idValue+"\"/>");
		//input editavel para capturar o texto da busca.
		html.append("\n<input class=\"text\" type=\"text\" name=\""+sourceIDComcatStep+"\" id=\""+sourceIDComcatStep+"\" value=\""+nameValue+"\""+
					size+" onchange=\"onClear(this,'"+select.getName()+"')\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\" />");
		//componente do ajax.
		html.append("\n<ajax:autocomplete");
		
		html.append("\n\t"+"source=\""+sourceIDComcatStep+"\"");
		html.append("\n\t"+"target=\""+targetName+"\"");
		html.append("\n\t"+"baseUrl=\"${pageContext.request.contextPath}/autocomplete\"");
		html.append("\n\t"+"className=\""+getStyleClass()+"\"");
		String restrictions= "";
		
		if(Condition.class.isAssignableFrom(select.getClass())){
			Condition condition = (Condition) select;
			for(Restriction restriction: condition.getRestrictionsRequest()){
				// Each request restriction adds a name={name} pair built from its request
				// parameter name.
				restrictions +=","+BuilderUtils.getPropertyName(restriction.getParamRequestName())+"={"+BuilderUtils.getPropertyName(restriction.getParamRequestName())+"}";
			}
		}
		//parameters
		html.append("\n\t"+"parameters=\"selectparamsource={"+sourceIDComcatStep+"},sourcename=" + sourceName
				+ parameters + restrictions+",displayProperty="+displayProperty + ",paramUpdate="+ select.getName() + ",className="
				+ select.getType().getName() + (this.getServiceClass() != null ? ",target=" + select.getName() : "")
				+ (this.getServiceClass() != null ? ",serviceClass=" + this.getServiceClass().getName() : "")
				+ ",autocompleteto=selectparam\"");
		
		
		//progressStyle
		html.append("\n\t"+"progressStyle=\"throbbing\"");
		//minimun characters
		html.append("\n\t"+"minimumCharacters=\""+getMinimumCharacters()+"\"");
		
		//forceSelection
		html.append("\n\t"+"forceSelection=\""+isForceSelection()+"\"/>");
		
		// Binds the handler to the step-suffixed id of the visible input.
		html.append("\n<script type=\"text/javascript\">registerEvent('"+sourceIDComcatStep+"', 'keypress', handleEnter)</script>");
		return html.toString();
	}


}
