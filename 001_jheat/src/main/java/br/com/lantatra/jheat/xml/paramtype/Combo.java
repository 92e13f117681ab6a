/*
 * Renders and fills a select-list form parameter whose options are entities loaded from the data
 * layer or taken from a session object. The constructor reads display settings from an XML
 * element, and getHtml emits JSP markup with JSTL tags. put must run on the request before that
 * page renders, because it stores the option collection, the empty-option flag and, after a
 * validation error, the previously chosen id under the attribute names the markup reads. get turns
 * a submitted id back into a value, resolving it against a session-held collection when the
 * parameter refers to one; other parameter kinds fall through to AbstractParamType.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.OrderBy;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Combo extends AbstractParamType<Selectable>{

	/**
	 * Suffix of the request attribute holding the flag that decides whether the page renders the
	 * "-1" empty option; put writes it and buildCombo's c:if reads it, both keyed by the property
	 * name.
	 */
	protected static final String IS_NULL = "isNull";
	public static final String COMBO = "combo";
	
	private String displayName;
	private String displayProperty;
	private String innerHtml;
	/**
	 * Chooses how each option's label is formatted in getValueDisplayProperty.
	 */
	private PropertyType propertyType;
	
	/**
	 * Attributes absent from the element leave displayProperty and displayName null; an empty
	 * display-name later falls back to the parameter's own display name in getHtml.
	 */
	public Combo(Element element) {
		this.displayProperty = element.attributeValue("display-property");
		this.displayName = element.attributeValue("display-name");
		this.propertyType = PropertyType.getPropertyType(element.attributeValue("type"));
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getDisplayProperty() {
		return displayProperty;
	}
	
	public void setInnerHtml(String innerHtml) {
		// Null or empty input is stored as "", but the field stays null until this setter is
		// called, which is why getHtml tests for null.
		this.innerHtml = StringUtils.isNotEmpty(innerHtml) ? innerHtml : "";
	}
	
	public String getInnerHtml() {
		return this.innerHtml;
	}
		
	public PropertyType getPropertyType() {
		return this.propertyType;
	}
	
	/**
	 * Only a SessionPropertyRef that actually names a session attribute takes the special path; it
	 * reads the field named after the parameter from that session object and, if that field is a
	 * collection, returns the element whose id matches the submitted id after passing it through
	 * the ref's operation.
	 */
	public Object get(Selectable type, HttpServletRequest request) throws Exception {
		if(!(type instanceof SessionPropertyRef)) {
			return super.get(type, request);
		}
		
		SessionPropertyRef sessionPropertyRef = (SessionPropertyRef)type;
		if(sessionPropertyRef.hasSessionPropertyRef()) {
			Object sessionProperty = request.getSession().getAttribute(sessionPropertyRef.getSessionPropertyRef());
			Object value = ReflectionHelper.getField(sessionProperty, type.getName());
			if(Collection.class.isInstance(value)) {
				Collection values = (Collection)value;
				// The submitted value is parsed as a Long, so a missing or non-numeric parameter
				// makes this constructor throw NumberFormatException.
				Object idValue = new Long(request.getParameter(type.getName()));
				ClassMapping classMapping = ((SelectParam)type).getParameterizable().getConfiguration().getClassMapping(type.getType().getName());
				Object item = null;
				for (Object object : values) {
					Object idIter = ReflectionHelper.getField(object, classMapping.getIdName());
					// equals on the item's id against a Long matches only ids held as a Long of
					// the same value, e.g. id 7L against parameter "7".
					if (idIter.equals(idValue)) {
						return sessionPropertyRef.getOperation().execute(object, (Long)idIter, classMapping.getKlass());
					}
				}
				// No element matched, so item is still null and get returns null.
				value = item;
			}
			// A field that is not a collection is returned unchanged.
			return value;
		}
		return super.get(type, request);
	}
	
	/**
	 * Besides the error-case id, SelectParam types get either a session-derived collection or a
	 * restricted query result; other types use the parent implementation.
	 */
	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		if(!(type instanceof SelectParam)) {
			super.put(type, request, target, happenedError);
			return;
		}
		
		String paramName = type.getName();
		Object object = request.getSession().getAttribute(paramName);
		
		if(happenedError) {
			// After a validation error the submitted id is echoed back as "id"+propertyName, the
			// variable buildCombo's selected test compares each option's id with, so the user's
			// choice stays selected.
			String idValueStr = request.getParameter(BuilderUtils.getPropertyName(type.getName()));
			request.setAttribute("id"+BuilderUtils.getPropertyName(paramName), idValueStr);
		}
		
		if(type instanceof SelectParam) {
			SelectParam selectParam = (SelectParam)type;
			if(type instanceof SessionPropertyRef) {
				SessionPropertyRef sessionPropertyRef = (SessionPropertyRef)type;
				if(sessionPropertyRef.hasSessionPropertyRef()) {
					// The collection comes from the target object's field of the same name, and
					// each element is mapped through the ref's operation with its id and mapped
					// class before being listed.
					Collection collection = (Collection)ReflectionHelper.getField(target, paramName);
					ClassMapping classMapping = selectParam.getParameterizable().getConfiguration().getClassMapping(type.getType().getName());
					Collection<Object> newCollection = new ArrayList<Object>();
					for (Object objectCollection : collection) {
						Object idIter = ReflectionHelper.getField(objectCollection, classMapping.getIdName());
						newCollection.add(sessionPropertyRef.getOperation().execute(objectCollection, (Long)idIter, classMapping.getKlass()));
					}
					// This branch stores the list under the raw parameter name and returns early,
					// skipping the property-name attribute set at the end of the method.
					request.setAttribute(paramName, newCollection);
					request.setAttribute(BuilderUtils.getPropertyName(paramName)+IS_NULL, selectParam.isNullOption());
					return;
				}
			}
			
			// If building the restricted option list throws for any reason, the options are loaded
			// by a plain query instead.
			try {
				object = selectParam.getParamsRestrictions(request, target);
			} catch (Exception e) {
				object = putCollectionByMolecular(type, request);
			}
			request.setAttribute(BuilderUtils.getPropertyName(paramName)+IS_NULL, selectParam.isNullOption());
		} else {
			object = putCollectionByMolecular(type, request);
		}
		// Stored under the property name, which is the items variable the generated c:forEach
		// iterates.
		request.setAttribute(BuilderUtils.getPropertyName(paramName), object);
	}
	
	@SuppressWarnings("unchecked")
	protected Object putCollectionByMolecular(Selectable type, HttpServletRequest request) throws Exception {
		Collection<ParameterInterface> parameterCollection = 
			new ArrayList<ParameterInterface>();
		
		if(Condition.class.isAssignableFrom(type.getClass())) {
			Condition select = (Condition)type;
			// Without an explicit order, options are sorted by the property shown as their label.
			if(select.getPropertiesOrder().isEmpty()) {
				parameterCollection.add(new OrderBy(getDisplayProperty()));
			}
			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(type.getType().getName());
			// Restrictions from the request are added when either the parameter or the class
			// mapping of its type declares any.
			if(select.hasRestrictions() || mapping.hasRestrictions()) {
				parameterCollection.addAll(select.getParametersRestrictions(request));
			}
		}
		
		Object object = ImplDAO.findByParam(parameterCollection, 
				type.getType());
		return object;
	}

	/**
	 * The label text is the combo's own display name when set, else the parameter's; the legend,
	 * label, hidden id field, select and optional inner HTML are appended in that order.
	 */
	public String getHtml(Selectable type, ClassMapping mapping, boolean propertyCollection) {
		
		String display = StringUtils.isEmpty(getDisplayName()) ? type.getDisplayName() : getDisplayName();
		String name = BuilderUtils.getPropertyName(type.getName());
		
		StringBuilder builder = new StringBuilder();
		boolean displayHead = true;
		SelectParam select = null;
		
		String lineSeparator = "<br/>";
		String styleInline = "";
		
		// isAssignableFrom matches only when the runtime class is SelectParam itself or a
		// supertype of it, so subclasses keep the default layout.
		if(type.getClass().isAssignableFrom(SelectParam.class)) {
			select = (SelectParam)type;
			displayHead = select.isDisplayLabelHead();
			// Last inline field ends with two breaks, a field followed by an inline one ends with
			// none, otherwise one break.
			lineSeparator = select.isLastInline() ? "<br/><br/>" : (select.isNextInline() ? "" : "<br/>");
			styleInline = (select.isNextInline() || select.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + select.getPaddingLeft() +"px;\""  : "";
		}
		else if(type.getClass().isAssignableFrom(ManyToMany.class)) {
			ManyToMany manytoMany = (ManyToMany)type;
			// A non-empty type name is appended to the element name, e.g. "produto" and "x" give
			// "produto_x", keeping several many-to-many lists on one form distinct.
			String detailField = !StringUtils.isEmpty(manytoMany.getTypeName()) ? "_"+manytoMany.getTypeName() : "";
			name += detailField;
			displayHead = manytoMany.isDisplayLabelHead();
		}
		
		// The legend uses the parameter's display name, not the combo's override.
		if(displayHead) {
			builder.append("\n<fieldset>");
			builder.append("\n<legend>"+type.getDisplayName()+"</legend>");
			builder.append("</fieldset>");
		}
		String requiredSign = "";
		if(AbstractType.class.isInstance(type)) {
			AbstractType abstractType = (AbstractType)type;
			if(abstractType.isRequired()) {
				requiredSign = "*";
			}
		}
		
		builder.append("\n<label id=\""+name+"_label\""+styleInline+" for=\""+name+"\">"+display+":&nbsp;"+requiredSign+"</label>");
		builder.append(buildCombo(type, mapping, name, propertyCollection));
		
		builder.append(lineSeparator);
		
		if (getInnerHtml() != null) {
			builder.append(getInnerHtml());
		}

		return builder.toString();
	}
	
	/**
	 * A missing class mapping is rejected first because the option value and selected test both
	 * need its id property name.
	 */
	private String buildCombo(Selectable type, ClassMapping mapping, String name, boolean propertyCollection) {
		if(mapping == null) throw new JHeatException("Class mapping not found for the type "+type.getType().getName()+". Create a new JHeat class mapping for this class.");
		String propertyCount = "";
		
		if(propertyCollection) {
			// Inside a JSP row loop this EL suffix gives each row its own names, e.g.
			// "idproduto_3" for the third row.
			propertyCount = "_${countList.count}";
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id" + name + 
				propertyCount +"\" id=\"id" + name + propertyCount + "\"/>");
		
		StringBuilder optionDefault = 
			new StringBuilder();
		
		String items = name;
		
		// Many-to-many lists get an extra hidden search field, an always-present empty "-1"
		// option, and iterate "<name>Objects" instead of "<name>".
		if(type.getClass().isAssignableFrom(ManyToMany.class)) {
			ManyToMany manyType = (ManyToMany)type; 
			String searchName = BuilderUtils.getPropertyName(manyType.getSearchProperty());
			builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\""+name+"_" + searchName + 
					"\" id=\""+name+"_"+searchName +"\"/>");
			optionDefault.append("\n\t<option value=\"-1\" selected>");
			optionDefault.append("\n\t\t</option>");
			items += "Objects";
		}
		
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		
		if(type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam select = (SelectParam)type; 
			if(!StringUtils.isEmpty(select.getNullDescription())) {
				nullOption = "\n\t\t"+select.getNullDescription()+"</option>";
			}
		}
		
		builder.append("\n<select id=\"" + name + propertyCount + "\" name=\"" + name + 
				propertyCount + "\">");		
		builder.append(optionDefault.toString());
		// The "-1" value is what a no-selection submission carries back to the server.
		builder.append("\n\t<c:if test=\"${"+name+IS_NULL+"}\">");
		builder.append("\n\t<option value=\"-1\" selected>");
		builder.append(nullOption);
		builder.append("\n\t</c:if>");
		
		builder.append("\n\t<c:forEach var=\"element\" items=\"${"+
				items + propertyCount + "}\">");
		
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// An option is marked selected when its id equals the "id"+name variable that put sets
		// after an error.
		builder.append("\n\t<c:if test=\"${element."+mapping.getIdName()+" eq id"+name+propertyCount+"}\">");
		builder.append("\n\t<c:set var=\"selected\" value=\"selected\"/>");
		builder.append("\n\t</c:if>");
		builder.append("\n\t<option value=\"${element."+mapping.getIdName()+"}\"  ${selected}>"+
				getValueDisplayProperty("element") +"</option>");
		
		builder.append("</c:forEach></select>");
		
		return builder.toString();
	}

	/**
	 * Returns an EL or fmt tag that prints the display property of the given loop variable, e.g.
	 * "element" and "nome" give "${element.nome}" in the default case.
	 */
	private String getValueDisplayProperty(String target) {
		
		String value = target + "." + getDisplayProperty();
		
		if (PropertyType.BOOLEAN.equals(getPropertyType())) {
			// Booleans print as the literal words Sim or Não.
			value = "${" + value + " eq true ? 'Sim' : 'Não'}";

		} else if (PropertyType.DATE.equals(getPropertyType()) || 
				PropertyType.TIMESTAMP.equals(getPropertyType()) ||
				PropertyType.SIMPLETIMESTAMP.equals(getPropertyType()) ||
				PropertyType.CALENDAR.equals(getPropertyType()) ||
				PropertyType.CALENDARDATE.equals(getPropertyType()) ||
				PropertyType.SIMPLECALENDAR.equals(getPropertyType()) ||
				PropertyType.MONTHYEAR.equals(getPropertyType()) ||
				PropertyType.TIME.equals(getPropertyType()) ||
				PropertyType.HOURMINUTE.equals(getPropertyType())) {

			// Calendar-based types append ".time" so formatDate receives the Date from
			// Calendar.getTime().
			if (PropertyType.CALENDAR.equals(getPropertyType()) || 
					PropertyType.CALENDARDATE.equals(getPropertyType()) ||
					PropertyType.SIMPLECALENDAR.equals(getPropertyType())) {
				value += ".time";
			}

			value = "<fmt:formatDate value=\"${" + value + "}\""
					+ " pattern=\"" + getPropertyType().getFormat() + "\"/>";

		} else if (PropertyType.MONEY.equals(getPropertyType())) {
			// Money is prefixed with "R$ " and shown with two decimals, e.g. 1234.5 as 1,234.50
			// with locale separators.
			value = "R$ <fmt:formatNumber value=\"${" + value + "}\""
					+ " pattern=\"###,##0.00\"/>";

		} else if (PropertyType.DECIMAL.equals(getPropertyType()) ||
				PropertyType.DOUBLE.equals(getPropertyType()) ||
				PropertyType.BIGDECIMAL.equals(getPropertyType())) {
			// Up to five fraction digits and no grouping, e.g. 2.5 prints as 2.5.
			value = "<fmt:formatNumber value=\"${" + value + "}\""
					+ " pattern=\"0.#####\"/>";
		} else if (PropertyType.PERCENTAGE.equals(getPropertyType())) {
			// The % in the pattern multiplies by 100, so 0.125 prints as 12.50 %.
			value = "<fmt:formatNumber value=\"${" + value + "}\""
					+ " pattern=\"###,##0.00 %\"/>";
		} else {
			value = "${" + value + "}";
		}
		return value;
	}
	
	/**
	 * The id parameter is the property-name form of the parameter name, matching the key put uses.
	 */
	public String getIdParam(Selectable type) {
		return BuilderUtils.getPropertyName(type.getName());
	}

}
