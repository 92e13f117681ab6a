/*
 * Handles a parameter that selects a single entity through an autocomplete field: a visible text
 * input searches by the search property, and a hidden input carries the chosen id. get reads that
 * id from the request and loads the entity. put acts only after a validation error: it copies the
 * submitted id and label back as HTML-escaped request attributes, which the ${...} value
 * expressions in the generated inputs read when the form is redisplayed. getHtml builds the label,
 * both inputs and an ajax:autocomplete tag aimed at the "autocomplete" path. Its extra parameters
 * depend on whether the parameter is a SelectParam, and which kind of parameterizable owns it, or
 * a ManyToMany.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Essa classe provê uma maneira de gerenciar os parâmetros autocomplete de tipo select.
 * Generalizando, este parâmetro permite que o usuário não precise saber os ids relacionados aos nomes do
 * objetos selecionados, ficando transparente, como se o parâmetro fosse do tipo select só que com várias
 * opções de escolha.
 */
public class AutoCompleteSelect extends AutoComplete implements ParamType<Selectable> {

	/**
	 * Path segment after the context path in the autocomplete tag's baseUrl.
	 */
	public static final String AUTOCOMPLETE = "autocomplete";
		
    private boolean mergeName;

    /**
     * HTML adicional exibido após o campo de busca do autocomplete.
     */
    private String innerHtml;

    /**
     * Delegates with mergeName set to false.
     */
    public AutoCompleteSelect(Element n) {
		this(n, false);
	}

	public AutoCompleteSelect(Element n, boolean mergeName) {
		super(n);
		this.mergeName = mergeName;
	}

	/**
	 * The parameter name is used raw plus the count suffix, without BuilderUtils.getPropertyName.
	 * A missing or non-numeric id yields null; a lookup failure is passed on to the caller.
	 */
	public Object get(Selectable type, HttpServletRequest request) throws Exception {
		String count = (String) request.getAttribute("count");
		count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;
		String id = request.getParameter(type.getName() + count);
		
		Long longId;
		try {
			longId = new Long(id);
		} catch (NumberFormatException e) {
			return null;
		}
		return ImplDAO.findById(longId, type.getType());
	}

	public void put(Selectable selectType, HttpServletRequest request, Object object, boolean errorFlag) throws Exception {
		// Without a validation error, no attributes are set.
		if(!errorFlag) return;
			
		String count = (String) request.getAttribute("count");
		count = count != null && !StringUtils.isBlank(count) ? "_" + count : StringUtils.EMPTY;
		String id = request.getParameter(BuilderUtils.getPropertyName(selectType.getName()) + count);	
		// The id is escaped because it is written into a value attribute of the markup; a null id
		// stays null.
		request.setAttribute(BuilderUtils.getPropertyName(selectType.getName()) + count, StringEscapeUtils.escapeHtml(id));
		
		String localNameFieldAjax = selectType.getName() + "_" + this.getSearchProperty().getName();
		// Dots become underscores: name "a.b" with search property "name" gives "a_b_name", and
		// count "2" then makes it "a_b_name_2".
		localNameFieldAjax = StringUtils.replace(localNameFieldAjax, ".", "_");
		
		localNameFieldAjax += count;
		String label = request.getParameter(localNameFieldAjax);
		
		// A blank id clears the label, so the text field is not refilled when no entity was
		// chosen.
		if (isStringVazia(id))
			label = null;
			
		request.setAttribute(localNameFieldAjax, StringEscapeUtils.escapeHtml(label));
	}
	
	/**
	 * True for null, empty or whitespace-only input.
	 */
	private boolean isStringVazia(String id) {
		return (id == null || id.trim().length() == 0);
	}

    public void setInnerHtml(String innerHtml) {
        // Null or empty input is stored as "", while a field that was never set stays null and is
        // skipped in getHtml.
        this.innerHtml = StringUtils.isNotEmpty(innerHtml) ? innerHtml : "";
    }

    public String getInnerHtml() {
        return innerHtml;
    }
	
	public String getHtml(Selectable type, ClassMapping classMapping, boolean hasMergePropertyCollection) {
		String nameBean = BuilderUtils.getPropertyName(type.getName());
		String searchPropertyName = this.getSearchProperty().getName();
		// The display property is the first name property; iterator().next() throws
		// NoSuchElementException if there are none.
		String displayPropertyName = ((NameProperty) this.getNameProperties().iterator().next()).getName();
		
		String source = nameBean + "_" + BuilderUtils.getPropertyName(searchPropertyName);
		String count = StringUtils.EMPTY;
			
		String where = "";		
		// SelectParam owners add identifying parameters: flow and step placeholders for a
		// StepMethod, the report name for a Report, and the method name with discriminator and
		// mapped class for a Method; other owners add nothing.
		if (SelectParam.class.isInstance(type)) {
			SelectParam paramType = (SelectParam) type;
			if (StepMethod.class.isInstance(paramType.getParameterizable())) {
				where += ",flowName={flowName},step={step},paramName="+ type.getName();
			} else if (Report.class.isInstance(paramType.getParameterizable())) {
				where += ",reportName={reportName},paramName=" + type.getName();
			} else if (Method.class.isInstance(paramType.getParameterizable())) {
				Method method = (Method) paramType.getParameterizable();
				where += ",methodName=" + method.getName() + method.getDiscriminator() + ",methodMapping="+ method.getClassMapping().getKlass().getName() + ",paramName="+ type.getName();
			}
		} else if (ManyToMany.class.isInstance(type)) {
			ManyToMany manyToMany = (ManyToMany) type;

			String restrictionsRequest = "";
			for (Restriction restriction : manyToMany.getRestrictionsInsert()) {
				restrictionsRequest += "," + BuilderUtils.getPropertyName(restriction.getParamRequestName())  
					 + "={" + BuilderUtils.getPropertyName(restriction.getParamRequestName()) + "}";
			}
			// The insert restrictions are cleared once copied into the string, so a later call
			// finds none to add.
			manyToMany.getRestrictionsInsert().clear();
			
			where += ",ownerClass="+ classMapping.getKlass().getName() + ",manyToMany=" + manyToMany.getName()
					+ ",typeName=" + manyToMany.getTypeName() + ",collection="
					+ manyToMany.getTypeName() + manyToMany.getParametersAutocomplete() 
					+ restrictionsRequest;
		
		}
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("<span class=\"spacer\"></span>");
		
		boolean showLabel = true;
		String br = "<br />";
		String styleIn = "";
		String nameAux = "";
		// This branch runs only when the runtime class is SelectParam or one of its supertypes,
		// not for subclasses of SelectParam.
		if(type.getClass().isAssignableFrom(SelectParam.class)){
			SelectParam select = (SelectParam) type;
			showLabel = select.isDisplayLabelHead();
			// lastInline gives two breaks, nextInline gives none, and otherwise one break is
			// added.
			br = select.isLastInline()? "<br/><br/>" : (select.isNextInline()?"":"<br/>");
			// The inline style is applied only when either inline flag is set.
			styleIn = (!select.isNextInline()&&!select.isLastInline())? "": " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:"+select.getPaddingLeft()+"px;\"";
		} else if(type.getClass().isAssignableFrom(ManyToMany.class)){
			ManyToMany manytoMany = (ManyToMany) type;
			// A ManyToMany with a type name gets "_" plus that name in source and nameBean, e.g.
			// "roles" with "Admin" gives "roles_Admin"; the same suffix is added to restriction
			// names below.
			nameAux = (!StringUtils.isEmpty(manytoMany.getTypeName())? "_"+manytoMany.getTypeName() : "");
			source = nameBean + nameAux + "_" + BuilderUtils.getPropertyName(searchPropertyName);
			nameBean= nameBean + nameAux;					
			showLabel = manytoMany.isDisplayLabelHead();
		}
			
		if(showLabel){
			buffer.append("<fieldset>");
			buffer.append("\n<legend>" + type.getDisplayName() + "</legend>");
			buffer.append("</fieldset>");
		}
		String sharp = "";
		if (AbstractType.class.isInstance(type)) {
			if (((AbstractType) type).isRequired()) {
				sharp = "*";
			}
		}
		
		// With merging, ids get the per-row suffix "_${countList.count}", matching the "count"
		// attribute that get and put read.
		int count1 = 0;
		if (hasMergePropertyCollection)
			count1 = 1;
		
		if (count1 == 0)
			count = "";
		else
			count = "_${countList.count}";
	
		buffer.append("\n<label id=\"" + source + "_label\"" + styleIn + " for=\"" + nameBean + "\">" + this.getSearchProperty().getDisplayName() + ":&nbsp;" + sharp + "</label>");
		buffer.append("\n<input class=\"hidden\" type=\"hidden\" name=\"" + nameBean + count + "\" id=\"" + nameBean + count + "\" value=\"${" + nameBean + count + "}\"/>");
		// onClear is given the raw parameter name, not nameBean.
		buffer.append("\n<input class=\"text\" type=\"text\" name=\"" + source + count + "\" id=\"" + source + "" + count + "\" value=\"${" + source + count + "}\" size=\"" + this.getSize() + "\" onchange=\"onClear(this,'" + type.getName() + "')\" onfocus=\"highlightField(this)\" " +
			"onblur=\"unhighlightField(this)\" />");
		
		String maskDetail = this.getMaskDetail();
		if (!StringUtils.isEmpty(maskDetail)) {
			maskDetail = "\n<span id=\"mask-description\">(" + maskDetail + ")</span>";
		}
		
		buffer.append(maskDetail);
		
		// Null is skipped; after setInnerHtml the value is at least "".
		if (this.getInnerHtml() != null)
			buffer.append(getInnerHtml());
	
		buffer.append(br);
		buffer.append("\n<ajax:autocomplete");
		buffer.append("\n\tsource=\"" + source + "\"");
		buffer.append("\n\ttarget=\"" + nameBean + "\"");
		buffer.append("\n\tbaseUrl=\"${pageContext.request.contextPath}/"+AUTOCOMPLETE+"\"");
		buffer.append("\n\tclassName=\"" + this.getStyleClass() + "\"");
			
		String restrictionsRequest = "";	
		// Request restrictions are added only for Condition types, using the ",name={name}" form
		// with the ManyToMany suffix.
		if (Condition.class.isAssignableFrom(type.getClass())) {
			Condition conditionType = (Condition) type;
			for (Restriction restriction : conditionType.getRestrictionsRequest()) {
				restrictionsRequest += ","
					+ BuilderUtils.getPropertyName(restriction.getParamRequestName()) + nameAux
					+ "={" + BuilderUtils.getPropertyName(restriction.getParamRequestName()) + nameAux + "}";
			}
		}
		
		if (count1 == 0)
			count = "";
		else
			count = ",count=${countList.count}";
			
		// The parameters carry the source field's value, the search and display properties and the
		// entity class name, plus target and service class when one is configured.
		buffer.append("\n\tparameters=\"" + "selectparamsource={" + source + "},sourcename=" + searchPropertyName +
		where +
		restrictionsRequest + 
		",displayProperty=" + displayPropertyName	+
		",className=" + type.getType().getName() + (this.getServiceClass()!=null?",target="+type.getName():"")
		+ (this.getServiceClass()!=null?",serviceClass="+this.getServiceClass().getName():"") 
		+ count +
		",autocompleteto=selectparam" +
		"\"");
		
		buffer.append("\n\tprogressStyle=\"throbbing\"");
		buffer.append("\n\tminimumCharacters=\"" + this.getMinimumCharacters() + "\"");
		buffer.append("\n\tforceSelection=\"" + this.isForceSelection() + "\"/>");
		buffer.append("\n<script type=\"text/javascript\">registerEvent('" + source + "', 'keypress', handleEnter)</script>");
		buffer.append("\n<span class=\"spacer\"></span>");
		return buffer.toString();
	}
	
	/**
	 * Unlike AutoCompleteCollection, this returns only the property name form, with no
	 * search-property part.
	 */
	public String getIdParam(Selectable type) {
		return BuilderUtils.getPropertyName(type.getName());
	}	
}
