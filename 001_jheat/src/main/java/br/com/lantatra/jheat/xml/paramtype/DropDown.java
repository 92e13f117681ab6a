/*
 * Describes a select parameter whose options are loaded by Ajax from the /dropdown URL whenever
 * another field, the depends property, changes. The constructor reads display settings and the
 * depends-property child element, and resolves the optional service class. getHtml writes a label,
 * a hidden id input, a select holding only the null option, an empty-handler script and an
 * ajax:select tag. It then fires the source field's onchange, so options load as soon as the page
 * shows. get() turns the posted value into the parameter's type or an entity, and put() keeps the
 * posted id after a validation error.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.ajax.DependsProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Representa uma combo populada através de uma classe service.
 */
public class DropDown implements ParamType<Selectable> {
	
	public static final String DROPDOWN = "dropdown";
	
	private String displayName;
	
	// Propriedade a ser apresentada no select
	private String displayProperty;
	
	// Propriedade da qual este combo depende na tela
	private DependsProperty dependsProperty;
	
	private Class serviceClass;
	
	/**
	 * False unless set through the setter; it picks whether get() builds the value from the string
	 * or looks up an entity.
	 */
	private boolean propertyMapping;
	
	public DropDown(Element element) {
		this.displayName = element.attributeValue("display-name");
		this.displayProperty = element.attributeValue("display-property");
		// getHtml reads the depends property's name, search property and type.
		this.dependsProperty = new DependsProperty(element.element("depends-property"));		
		this.initialize(element.attributeValue("service-class"));

	}

	/**
	 * Without a service-class attribute the field stays null, and getHtml leaves out the
	 * methodName and serviceClass Ajax parameters. An unknown class name makes construction fail
	 * with JHeatServiceException.
	 */
	private void initialize(String serviceName) {		
			try {
				if (serviceName != null)
					this.serviceClass = Class.forName(serviceName);
			} catch (ClassNotFoundException e) {
				throw new JHeatServiceException("Not found class " + serviceName,e);
			}
	}	
	
	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayProperty() {
		return displayProperty;
	}

	public DependsProperty getDependsProperty() {
		return dependsProperty;
	}

	public Class getServiceClass() {
		return serviceClass;
	}	
	
	public boolean isPropertyMapping() {
		return propertyMapping;
	}

	public void setPropertyMapping(boolean propertyMapping) {
		this.propertyMapping = propertyMapping;
	}

	public Object get(Selectable type, HttpServletRequest request) throws Exception {
        // The value is read under the property name from BuilderUtils, with no row-count suffix.
        String idValueStr = request.getParameter(BuilderUtils.getPropertyName(type.getName()));
		if (StringUtils.isEmpty(idValueStr)) return null;
		
		// In property mapping the string is converted directly: Character takes the first char,
		// and any other type uses its String constructor, so an Integer parameter turns "42" into
		// 42.
		if (isPropertyMapping())
			if (Character.class.equals(type.getType()))
				return idValueStr.charAt(0);
			else
				return type.getType().getConstructor(new Class[]{String.class}).newInstance(idValueStr);
		else {
			// A non-numeric id returns null. It then looks the same as no selection. A failure of
			// the lookup itself is passed on to the caller.
			Long idValue;
			try {
				idValue = new Long(idValueStr);
			} catch (NumberFormatException e) {
				return null;		
			}
			// The null option value "-1" parses as a Long, so it reaches findById as -1.
			return ImplDAO.findById(idValue, type.getType());
		}		
	}

	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		// Only runs after an error, so the re-rendered page can restore the choice.
		if (happenedError) {
			String countTable = (String) request.getAttribute("count");
			// A non-blank count becomes "_" plus the count. With count "3", parameter "city_3" is
			// read and stored as attribute "idcity_3", the name the hidden id input and
			// currentValue use.
			countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_" + countTable : "";
					
			String idValueStr = request.getParameter(type.getName() + countTable);
			request.setAttribute("id" + type.getName() + countTable, idValueStr);
		}
	}

	public String getHtml(Selectable type, ClassMapping classMapping, boolean isAjaxAction) {
		String suffix = "";
		if (isAjaxAction)
			suffix = "_${countList.count}";	
		// Any type that is not a SelectParam fails here with ClassCastException.
		SelectParam selectParam = (SelectParam)type;
		String propertyName = BuilderUtils.getPropertyName(selectParam.getName());
		// The dropdown's own display-name wins when non-empty; otherwise the parameter's display
		// name is used.
		String displayName = StringUtils.isEmpty(this.getDisplayName()) ? selectParam.getDisplayName():this.getDisplayName();
		
		String functionName = "handleEmpty" + propertyName + suffix;
		StringBuilder sb = new StringBuilder();
		// The legend gets its own empty fieldset and appears only when the display name is
		// non-empty and the label head is enabled.
		if (selectParam.getDisplayName()!=null&&!"".equals(selectParam.getDisplayName()) 
				&&selectParam.isDisplayLabelHead()) {
			sb.append("<fieldset>");
			sb.append("<legend>").append(selectParam.getDisplayName()).append("</legend>");
			sb.append("</fieldset>");
		}
		
		String required = "";
		if (selectParam.isRequired()){
			required = "*";
		}
		// Select
		sb.append("\n<label id=\"" + propertyName + "_label\" for=\"" +
				propertyName + "\">" + displayName + ":&nbsp;" + required + "</label>");
		sb.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id" + propertyName + suffix + "\" id=\"id" + propertyName + suffix + "\"/>");
		
		sb.append("\n<select id=\"" + propertyName + suffix + "\" name=\"" + 
				propertyName + suffix + "\" >");
		
		// nullDescr is the option markup. nullDescription is plain text that is reused by the
		// empty handler and sent as an Ajax parameter, and it defaults to "Nenhum".
		String nullDescr = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		String nullDescription = "Nenhum";
		
		if (type.getClass().isAssignableFrom(SelectParam.class)){
			SelectParam select = (SelectParam)type;
			if (!StringUtils.isEmpty(select.getNullDescription())) {
				nullDescription = select.getNullDescription();
				nullDescr = "\n\t\t" + nullDescription + "</option>";
			}
		}	
		// The select starts with only the null option; the Ajax tag fills in the rest.
		sb.append("\n\t<option value=\"-1\" ${selected}>");
		sb.append(nullDescr);
		
		sb.append("</select><br />");
		
		sb.append("\n<script type=\"text/javascript\">");
		// Used as the Ajax empty handler: it drops all options, restores the null option, disables
		// the select and fires its own onchange.
		sb.append("\nfunction " + functionName + "() {");
		sb.append("\n\tdocument.getElementById(\"" + propertyName + suffix + "\").options.length = 0;");
		sb.append("\n\tdocument.getElementById(\"" + propertyName + suffix + "\").options[0] = new Option(\"" + nullDescription + "\", \"-1\");");
		sb.append("\n\tdocument.getElementById(\"" + propertyName + suffix + "\").disabled = true;");
		sb.append("\n\tdocument.getElementById(\"" + propertyName + suffix + "\").onchange();");
		sb.append("\n}");
		sb.append("\n</script>");
		
		// Parâmetros que identificam o parameterizable do select
		String parameterizableParam = "";
		// Braced names are form fields whose current values the ajax:select tag puts in. A Method
		// owner instead sends fixed values for its name, discriminator, mapped class and
		// parameter.
		if (StepMethod.class.isInstance(selectParam.getParameterizable())){
			parameterizableParam = ",flowName={flowName},step={step}";
		} else if(Report.class.isInstance(selectParam.getParameterizable())){
			parameterizableParam = ",reportName={reportName}";
		}else if (Method.class.isInstance(selectParam.getParameterizable())) {
			Method method = (Method)selectParam.getParameterizable();
			parameterizableParam = ",methodName=" + method.getName() + method.getDiscriminator() + 
									",methodMapping=" + method.getClassMapping().getKlass().getName() + 
									",paramName=" + type.getName();
		}
		
		String restrictionsParams = "";
		// Each request restriction adds name={name}; a restriction "state" adds ",state={state}".
		if (Condition.class.isAssignableFrom(type.getClass())) {
			Condition condition = (Condition)type;
			for (Restriction restriction : condition.getRestrictionsRequest()){			
				restrictionsParams = restrictionsParams + "," + BuilderUtils.getPropertyName(restriction.getParamRequestName()) + "={" + BuilderUtils.getPropertyName(restriction.getParamRequestName()) + "}";
			}
		}
		
		sb.append("\n\n<ajax:select");
		sb.append("\n\tsource=\"" + this.getDependsProperty().getName() + "\"");
		sb.append("\n\ttarget=\"" + propertyName + "\"");		
		sb.append("\n\tbaseUrl=\"${pageContext.request.contextPath}/dropdown\"");
		// currentValue comes from the id<property> variable, which put() sets after an error, so
		// the request can carry the earlier choice.
		sb.append("\n\tparameters=\"dependsName={" + this.getDependsProperty().getName() + "}," +
				this.getDependsProperty().getName() + "={" + this.getDependsProperty().getName() + suffix + "}," +
				"dependsSearch=" + this.getDependsProperty().getSearchProperty() + "," +
				"dependsType=" + this.getDependsProperty().getType().getName() + "," +
				"target=" + this.getDisplayProperty() + "," +
				"count=${countList.count}," +
				"targetType=" + selectParam.getType().getName() + "," +
				"currentValue=${id" + propertyName + suffix + "}" +
				parameterizableParam +
				restrictionsParams +
				",selectparam=" + type.getName() + "," +
				"nullOption=" + (selectParam.isNullOption()?"true":"false") +
				",nullDescription=" + nullDescription +
				(this.getServiceClass() != null?",methodName=" + propertyName:"") +
				(this.getServiceClass() != null?",serviceClass=" + this.getServiceClass().getName():"") +
				"\"");
		sb.append("\n\temptyFunction=\"" + functionName + "\"/>");

		sb.append("\n<script type=\"text/javascript\">");
		// Fires the source field's onchange once on load, so the list is fetched for the source's
		// current value.
		sb.append("\n\tdocument.getElementById(\"" + this.getDependsProperty().getName() + suffix + "\").onchange();");
		sb.append("\n</script>");
		
		return sb.toString();
	}
	
	/**
	 * The id parameter is the property name from BuilderUtils, the same name get() reads from.
	 */
	public String getIdParam(Selectable type) {
		return BuilderUtils.getPropertyName(type.getName());
	}

}
