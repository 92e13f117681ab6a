/*
 * Reads, renders and repopulates a multi-select list parameter configured from a dom4j XML
 * element. The constructor captures the display, session, operation, group and type attributes.
 * get turns the ids the user submitted into a collection in one of two ways: it filters a
 * collection held on a session object and applies the configured operation to each match, or it
 * queries ImplDAO with an In restriction on the mapped id. put stores the candidate collection in
 * the request under the property name and, after an error, the submitted ids wrapped in '#' marks;
 * getHtml emits JSP that reads both to mark options selected. The "count" request attribute
 * suffixes parameter and attribute names, so each counted copy reads and writes its own names.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MultiList extends AbstractParamType<ParamCollection> implements ListParamType {

	private AbstractJHeatAction.Operation operation;
	private String displayProperty;
	private String sessionPropertyRef;
	private String groupProperty;
	private PropertyType propertyType;

	public MultiList(Element element) {
		displayProperty = element.attributeValue("display-property");
		// Defaults to an empty string, so hasSessionPropertyRef is false when the attribute is
		// absent.
		sessionPropertyRef = element.attributeValue("session-property-ref", "");
		// valueOf throws if the upper-cased attribute names no Operation constant, and a missing
		// attribute fails on toUpperCase.
		operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation").
				toUpperCase());
		// May be null when the attribute is absent; getHtml switches grouping on and off by a null
		// test.
		groupProperty = element.attributeValue("group-property");
		propertyType =
				PropertyType.getPropertyType(element.attributeValue("type"));
	}

	public String getDisplayProperty() {
		return displayProperty;
	}

	public AbstractJHeatAction.Operation getOperation() {
		return operation;
	}

	public boolean hasSessionPropertyRef() {
		return StringUtils.isNotEmpty(sessionPropertyRef);
	}

	public String getSessionPropertyRef() {
		return sessionPropertyRef;
	}

	public String getGroupProperty() {
		return groupProperty;
	}

	public boolean hasGroupProperty() {
		return !StringUtils.isEmpty(groupProperty);
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	/**
	 * With a session reference, picks the submitted ids out of a collection field of the session
	 * object; without one, loads the entities from the database through getObjects.
	 */
	public Object get(ParamCollection type,
			HttpServletRequest request) throws Exception {

		if(hasSessionPropertyRef()) {
			/* coletando os valores da propriedade da sessão */
			Object sessionProperty = request.getSession().getAttribute( getSessionPropertyRef() );
			// Reads the field named like the parameter from the session object, which must hold a
			// Collection for this cast to succeed.
			Collection collection = (Collection) ReflectionHelper.getField(sessionProperty, type.getName());

			ClassMapping classMapping =
					type.getParameterizable().getConfiguration().getClassMapping(type.getType().getName());

			String countTable = (String) request.getAttribute("count");
			// With count "2" the suffix is "_2", so parameter "items" is read from "items_2"; a
			// null or blank count adds nothing.
			countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_".concat(countTable) : "";

			/* coletando os elementos selecionados pelo usuário */
			String[] idValues = request.getParameterValues(type.getName() + countTable);
			Collection<Object> collectionRetorno = new ArrayList<Object>();

			if (idValues != null && idValues.length > 0) {

				Collection<String> ids = new ArrayList<String>();
				// Ids stay as strings and each element's id is compared through toString, so an id
				// of 15L matches a submitted "15".
				Collections.addAll(ids, idValues);

				for(Object object : collection) {
					Object currentId = ReflectionHelper.getField(object, classMapping.getIdName());

					if(ids.contains(currentId.toString()) ){
						// The cast requires the mapped id field to hold a Long; the collected
						// value is what the operation returns, not the element itself.
						collectionRetorno.add(getOperation().execute(object, (Long) currentId, classMapping.getKlass()));
					}
				}

				return collectionRetorno;
			}

			// No submitted ids yields an empty list rather than null.
			return collectionRetorno;

		}else{
			return getObjects(type, request);
		}

	}

	/**
	 * Parses every submitted id with new Long, so a non-numeric value throws
	 * NumberFormatException, then queries the parameter's type for rows whose mapped id is in that
	 * list.
	 */
	private Object getObjects(ParamCollection param, HttpServletRequest request) {

		String countTable = (String) request.getAttribute("count");
		countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_".concat(countTable) : "";

		/* coletando os elementos selecionados pelo usuário */
		String[] idValues = request.getParameterValues(param.getName() + countTable);
		if(idValues == null || idValues.length == 0) {
			return new ArrayList<Object>();
		}

		Collection<Long> collectionIds = new ArrayList<Long>();

		for (String string : idValues) {
			collectionIds.add(new Long(string));
		}

		ClassMapping mapping =
				param.getParameterizable().getConfiguration().getClassMapping(param.getType().getName());

		List<ParameterInterface> paremeters = new ArrayList<ParameterInterface>();
		paremeters.add(new In(mapping.getIdName(), collectionIds));

		return	ImplDAO.findByParam(paremeters, param.getType());
	}

	/**
	 * propertyCollection appends "_${countList.count}", which JSP evaluates per row at render
	 * time. The label's for attribute uses the bare name, while the hidden input and select carry
	 * the suffix.
	 */
	public String getHtml(ParamCollection type, ClassMapping mapping, boolean propertyCollection) {

		StringBuilder builder = new StringBuilder();
		builder.append("\n<fieldset>");
		builder.append("\n<legend>" + type.getDisplayName() + "</legend>");

		String requiredSign = "";
		if (type.isRequired()) {
			requiredSign = "*";
		}

		String propertyCount = "";
		if (propertyCollection) {
			propertyCount = "_${countList.count}";
		}

		String paramName = type.getName();

		boolean hasGroupProperty = false;

		builder.append("\n<label id=\"" + type.getName()
				+ "_label\" for=\"" + type.getName()
				+ "\">" + type.getDisplayName()
				+ ":&nbsp;" + requiredSign + "</label>");

		builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id"
				+ type.getName() + propertyCount
				+ "\" id=\"id" + type.getName()
				+ propertyCount + "\"/>");

		builder.append("\n<select id=\"" + type.getName()
				+ propertyCount + "\" name=\"" + type.getName()
				+ propertyCount + "\" multiple=\"multiple\">");

		hasGroupProperty = getGroupProperty() != null;

		if(hasGroupProperty){
			// The groupCollection EL function groups the list by the group property. Each map
			// entry becomes an optgroup labelled by its key, and paramName is switched to the
			// entry's value so the inner loop walks only that group.
			builder.append("\n<c:set var=\"map"+paramName+"\" value=\"${jheat:groupCollection(" + paramName + propertyCount + ",'" + getGroupProperty() + "')}\" />");
			builder.append("\n<c:forEach var=\"mapItem"+paramName+"\" items=\"${map"+paramName+"}\" >");
			builder.append("\n<optgroup label=\"${mapItem"+paramName+".key}\">");
			paramName = "mapItem"+paramName+".value";
		}else{
			paramName = paramName + propertyCount;
		}

		builder.append("\n\t<c:forEach var=\"element\" items=\"${" + paramName + "}\">");
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// The id is wrapped as "#id#" to match the strings put stores; fn:contains then cannot
		// match id 1 inside "#12#", since "#1#" is not a substring of it.
		builder.append("<c:set var=\"idelement\" value=\"#${element."+mapping.getIdName()+"}#\"/>");
		builder.append("\n\t<c:if test=\"${fn:contains(id"+type.getName() + propertyCount+",idelement)}\">");
		builder.append("\n\t<c:set var=\"selected\" value=\"selected\"/>");
		builder.append("\n\t</c:if>");
		builder.append("\n\t<option value=\"${element."+mapping.getIdName()+"}\" ${selected}>"+getValueDisplayProperty("element")+"</option>");
		builder.append("</c:forEach>");
		if(hasGroupProperty){
			builder.append("</optgroup>");
			builder.append("</c:forEach>");
		}
		builder.append("</select></fieldset>");

		return builder.toString();
	}

	/**
	 * Builds the EL or fmt tag that shows the display property of target. Booleans print Sim/Não,
	 * the date types use the type's own format, and calendar types get ".time" so formatDate
	 * receives a Date. Money is prefixed with R$, decimals keep up to five fraction digits, and
	 * percentages use a percent pattern.
	 */
	private String getValueDisplayProperty(String target) {

		String value = target+"."+getDisplayProperty();

		if (PropertyType.BOOLEAN.equals(getPropertyType())) {
			value = "${" + value + " eq true ? 'Sim' : 'Não'}";

		} else if (PropertyType.DATE.equals(getPropertyType())
				|| PropertyType.TIMESTAMP.equals(getPropertyType())
				|| PropertyType.SIMPLETIMESTAMP.equals(getPropertyType())
				|| PropertyType.CALENDAR.equals(getPropertyType())
				|| PropertyType.CALENDARDATE.equals(getPropertyType())
				|| PropertyType.SIMPLECALENDAR.equals(getPropertyType())
				|| PropertyType.MONTHYEAR.equals(getPropertyType())
				|| PropertyType.TIME.equals(getPropertyType())
				|| PropertyType.HOURMINUTE.equals(getPropertyType())) {

				if( PropertyType.CALENDAR.equals(getPropertyType()) ||
						PropertyType.CALENDARDATE.equals(getPropertyType()) ||
						PropertyType.SIMPLECALENDAR.equals(getPropertyType()) ) {
					value += ".time";
				}

			value = "<fmt:formatDate value=\"${" + value + "}" + "\" pattern=\""
					+ getPropertyType().getFormat() + "\"/>";

		} else if (PropertyType.MONEY.equals(getPropertyType())) {
			value = "R$ <fmt:formatNumber value=\"${" + value +
					"}\" pattern=\"###,##0.00\"/>";

		} else if (PropertyType.DECIMAL.equals(getPropertyType())
				|| PropertyType.DOUBLE.equals(getPropertyType())
				|| PropertyType.BIGDECIMAL.equals(getPropertyType())) {
			value = "<fmt:formatNumber value=\"${" + value +
					"}\" pattern=\"0.#####\"/>";

		} else if (PropertyType.PERCENTAGE.equals(getPropertyType())) {
			value = "<fmt:formatNumber value=\"${" + value +
					"}\" pattern=\"###,##0.00 %\"/>";

		} else {
			value = "${"+value+"}";
		}

		return value;
	}

	public String getDisplayName() {
		return null;
	}

	public void put(HttpServletRequest request, Object target, boolean happenedError)
	throws Exception {
	}

	/**
	 * The collection comes from the database when there is no session reference, otherwise from
	 * the target's field of the same name; either way it is stored under the suffixed property
	 * name.
	 */
	public void put(ParamCollection type, HttpServletRequest request, Object target, boolean happenedError)
	throws Exception {

		Object object = null;

		if( !type.hasSessionPropertyRef()) {
			object = putCollectionByMolecular(type, request);
		}else {
			object = ReflectionHelper.getField(target, type.getName());
		}

		String countTable = (String) request.getAttribute("count");
		countTable = (countTable != null && !StringUtils.isBlank(countTable))
		? "_".concat(countTable) : "";

		request.setAttribute(BuilderUtils.getPropertyName(type.getName() + countTable),
				object);

		// Only after an error, and only when this parameter's type is a MultiList, are the
		// submitted ids re-exposed so the rendered select re-marks the user's choices.
		if (MultiList.class.isInstance(type.getParamType()) && happenedError) {

			String[] idValues = request.getParameterValues(type.getName() + countTable);
			if(idValues == null) {
				return;
			}

			Collection<String> collectionIds = new ArrayList<String>();

			for (String string : idValues) {
				// A submitted "7" becomes "#7#", the form getHtml's fn:contains test looks for.
				collectionIds.add("#".concat(string).concat("#"));
			}

			request.setAttribute("id"+type.getName()+countTable, collectionIds);
		}

	}

	/**
	 * Restriction parameters are added only when the parameter is a Condition and either it or its
	 * class mapping declares restrictions; otherwise findByParam gets an empty parameter list.
	 */
	protected Object putCollectionByMolecular(ParamCollection type,
			HttpServletRequest request) throws Exception {

		Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();

		if (Condition.class.isAssignableFrom(type.getClass())) {
			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(type.getType().getName());

			if (type.hasRestrictions() || mapping.hasRestrictions()) {
				parameterCollection.addAll(type.getParametersRestrictions(request));
			}
		}

		Object object = ImplDAO.findByParam(parameterCollection, type.getType());
		return object;

	}

	public Object get(HttpServletRequest request) throws Exception {
		return null;
	}

	public String getIdParam() {
		return "";
	}

	/**
	 * The id parameter is the plain parameter name, without the count suffix.
	 */
	public String getIdParam(ParamCollection type) {
		return type.getName();
	}

}
