/*
 * Describes a parameter whose value is picked from a set of options. It is parsed from an XML
 * element into one ParamType (combo, radio group, autocomplete, constants group, enum combo or
 * dropdown) plus lists of restrictions and property orders. Reading, writing and rendering the
 * value are delegated to that ParamType, with this object passed back in. Restrictions become
 * either query parameters, merged with those of the type's ClassMapping, or arguments for a getter
 * on the target object that supplies the option collection.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteSelect;
import br.com.lantatra.jheat.xml.paramtype.Combo;
import br.com.lantatra.jheat.xml.paramtype.ConstantsGroup;
import br.com.lantatra.jheat.xml.paramtype.DropDown;
import br.com.lantatra.jheat.xml.paramtype.EnumCombo;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.paramtype.RadioGroup;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SelectParam extends AbstractType implements Displayable, Selectable, SessionPropertyRef, Condition{
	
	private static final String SESSION_PROPERTY_REF = "session-property-ref";
	private static final String RESTRICTIONS = "restrictions";
	public static final String PROPERTIES_ORDER = "properties-order";

	/**
	 * Set by the last selector child in initalize. It stays null if the element has none, and get,
	 * put, getHtml and getIdParam then fail.
	 */
	private ParamType<Selectable> paramType;
	/**
	 * Defaults to an empty string. constants-group and enum-combo set it to null, and
	 * hasSessionPropertyRef treats both values as absent.
	 */
	private String sessionPropertyRef;
	private Parameterizable parameterizable;
	private AbstractJHeatAction.Operation operation;
	private List<Restriction> restrictions;
	private List<PropertyOrder> propertiesOrder;
	private boolean nullOption;
	private boolean displayLabelHead;
	private String nullDescription;
	private boolean nextInline;
	private int paddingLeft;
	/**
	 * Not read from XML: only setLastInline changes it, and it starts false.
	 */
	private boolean lastInline;
	private final int order;
	

	/**
	 * The operation, null-option, next-field-inline and padding-left attributes must be present,
	 * since each is dereferenced or parsed with no default, so a missing one throws. The operation
	 * value is upper-cased before the enum lookup. A missing display-label-head gives false.
	 */
	public SelectParam(Element element, Parameterizable parameterizable, int order) {
		super(element);
		this.sessionPropertyRef = element.attributeValue(SESSION_PROPERTY_REF,"");
		this.displayLabelHead = new Boolean(element.attributeValue("display-label-head"));
		this.parameterizable = parameterizable;
		this.restrictions = new ArrayList<Restriction>();
		this.propertiesOrder = new ArrayList<PropertyOrder>();
		this.operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation").toUpperCase());
		this.nullOption = Boolean.valueOf(element.attributeValue("null-option").toUpperCase());
		this.nextInline = new Boolean(element.attribute("next-field-inline").getValue());
		this.paddingLeft = Integer.parseInt(element.attributeValue("padding-left"));
		this.nullDescription = element.attributeValue("null-description");
		this.order = order;
		// Runs last because the child parsers append to the restriction and order lists created
		// above.
		this.initalize(element);
	}

	public Parameterizable getParameterizable(){
		return parameterizable;
	}

	@SuppressWarnings("unchecked")
	private void initalize(Element element) {
		Iterator iterator = element.elementIterator();
		while(iterator.hasNext()){
			Element child = (Element) iterator.next();
			if(child.getName().equals("combo")){
				this.paramType = new Combo(child);
			}else if(child.getName().equals("radio-group")){
				this.paramType = new RadioGroup(child);
			}else if(child.getName().equals("autocomplete")){
				this.paramType = new AutoCompleteSelect(child);
			}else if (child.getName().equals("constants-group")) {
				this.paramType = new ConstantsGroup(child);
				// Clears a session reference set from the attribute. A later combo child does not
				// restore it.
				this.sessionPropertyRef = null;
			}else if (child.getName().equals("enum-combo")) {
				this.paramType = new EnumCombo(child);
				this.sessionPropertyRef = null;
			}else if(child.getName().equals(RESTRICTIONS)){
				parseRestrictions(child);
			}else if(child.getName().equals(PROPERTIES_ORDER)) {
				parseOrders(child);
			}else if(child.getName().equals("dropdown")){
				this.paramType = new DropDown(child);
			}
			else if(child.getName().equals("access-restriction")){
				// accepted here without setting a param type
			}
			else{
				throw new JHeatException("No defined paramType " + child.getName());
			}
		}
	}

	/**
	 * Only restriction children are read; others are ignored.
	 */
	private void parseRestrictions(Element element) {
		List elements = element.elements("restriction");
		for (Object object : elements) {
			Element restrictionElement = (Element) object;
			this.restrictions.add(new Restriction(restrictionElement));
		}
	}
	
	/**
	 * Only property-order children are read; others are ignored.
	 */
	private void parseOrders(Element element) {
		List elements = element.elements("property-order");
		for (Object object : elements) {
			Element propertyOrderElement = (Element) object;
			this.propertiesOrder.add(new PropertyOrder(propertyOrderElement));
		}
	}
	
	public boolean isNullOption() {
		return nullOption;
	}
	
	public boolean hasSessionPropertyRef(){
		return StringUtils.isNotEmpty(this.sessionPropertyRef);
	}
	
	public boolean isDisplayLabelHead(){
		return displayLabelHead;
	}
	
	public String getSessionPropertyRef() {
		return this.sessionPropertyRef;
	}

	public AbstractJHeatAction.Operation getOperation() {
		return operation;
	}

	public ParamType<Selectable> getParamType() {
		return paramType;
	}


	public int getOrder() {
		return order;
	}

	public List<Restriction> getRestrictions() {
		return this.restrictions;
	}

	@Override
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}

	
	public boolean hasRestrictions(){
		// True when either local list has entries. The ClassMapping entries that
		// getParametersRestrictions merges in are not checked.
		return this.restrictions.size() > 0 || this.propertiesOrder.size() > 0 ? true : false;
	}
	
	/**
	 * Works on copies, so merging never changes this object's lists. For each list, mapping
	 * entries equal to local ones replace them, and all mapping entries go to the end: local [A,B]
	 * with mapping [B,C] becomes [A,B,C], with B taken from the mapping. Restriction parameters
	 * come first in the result, then order parameters.
	 */
	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request){
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();

		List<Restriction> listRestrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> listPropertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			ClassMapping classMapping = configuration.getClassMapping(this.getType().getName());		
			if (!classMapping.getRestrictions().isEmpty()) {
				listRestrictions.removeAll(classMapping.getRestrictions());
				listRestrictions.addAll(classMapping.getRestrictions());
			}			
			if (!classMapping.getPropertiesOrder().isEmpty()) {
				listPropertiesOrder.removeAll(classMapping.getPropertiesOrder());
				listPropertiesOrder.addAll(classMapping.getPropertiesOrder());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		for (Restriction restriction : listRestrictions) {
			try {
				// A restriction that throws or parses to null adds nothing, and the loop moves on
				// without logging.
				ParameterInterface restrictionParam = restriction.parse(getType(), this.getParameterizable(), request);
				if (restrictionParam != null) {
					parameters.add(restrictionParam);
				}
			} catch (Exception e) {
				continue;
			}
		}
		
		for (PropertyOrder properties : listPropertiesOrder) {
			try {
				// A failing order entry is printed and skipped, unlike restrictions.
				parameters.add(properties.parse());
			} catch (Exception e2) {
				e2.printStackTrace();
				continue;
			}
		}
		
		return parameters;
		
	}

	/**
	 * A required parameter whose ParamType yields null fails with NullPropertyException naming the
	 * display name. Optional ones may return null.
	 */
	public Object get(HttpServletRequest request) throws Exception {
		Object paramValue = getParamType().get(this, request);
		if (this.isRequired() && paramValue == null){
			throw new NullPropertyException("Property not null is null: " + this.getDisplayName());
		}
		return paramValue;
	}
	
	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		getParamType().put(this, request, target, happenedError);
	}

	public String getHtml(ClassMapping classMapping) {
		return getParamType().getHtml(this, classMapping, false);
	}

	/**
	 * Only an autocomplete param type builds a search parameter from the given string and term.
	 * Every other type returns null.
	 */
	public ParameterInterface getAutocompleteRestriction(String string,
			Object termObject) {
		if(AutoCompleteSelect.class.isInstance(this.getParamType())){
			AutoCompleteSelect autocomplete = (AutoCompleteSelect) this.getParamType();
			return autocomplete.getSearchProperty().getParameter(string, termObject);
		}
		return null;
	}

	/**
	 * The id comes from the param type, unlike Param, which uses the property name directly.
	 */
	@Override
	public String getIdParam() {
		return this.getParamType().getIdParam(this);
	}

	public boolean isNextInline() {
		return nextInline;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public boolean isLastInline() {
		return lastInline;
	}

	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}

	public String getNullDescription() {
		return nullDescription;
	}
	
	@Override
	public List<Restriction> getRestrictionsRequest() {
		List<Restriction> restricoes = new ArrayList<Restriction>();
		for (Restriction restriction : this.restrictions) {
			if (restriction.getScope().isRequest()) {
				restricoes.add(restriction);
			}
		}
		return restricoes;
	}
	
	@Override
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception{
		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable = this.getParameterizable();
		for (Restriction parametro : restrictions) {
			Object[] paramsTypeValues = null;
			if((paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request)) == null){
				continue;
			}
			parametersClass.add((Class) paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);			
		}
		String fieldName = this.getName();
		Object parent = target;
		if(fieldName.contains(".")){
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			fieldName = fieldName.substring(lastPoint + 1);
		}
		Method method = ReflectionHelper.getMethodInvoke(
				parent, 
				"get" + StringUtils.capitalize(fieldName), 
				parametersClass.toArray(new Class[0]));
		if(Collection.class.isAssignableFrom(method.getReturnType())){
			return method.invoke(parent, parameterValues.toArray(new Object[0]));
		}
		throw new JHeatException("The return type of method can be Collection");
	}

	@Override
	public List<AccessType> getAccessPermissions() {
		List<AccessType> permissions = new ArrayList<AccessType>();
		permissions.add(AccessType.EDIT);
		return permissions;
	}

}
