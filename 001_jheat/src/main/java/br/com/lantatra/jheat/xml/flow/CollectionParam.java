/*
 * Builds a collection-valued parameter from a dom4j configuration element and then serves it at
 * request time. The constructor reads the element's children once: one child selects the
 * widget-specific ParamType that later reads, writes, renders HTML and names the id, while others
 * add an insert validation, search restrictions and property orderings. At request time get and
 * put delegate to that ParamType. The restriction lists become either search parameters or the
 * arguments of a getter on the target object that returns the collection.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteCollection;
import br.com.lantatra.jheat.xml.paramtype.Calendar;
import br.com.lantatra.jheat.xml.paramtype.CheckList;
import br.com.lantatra.jheat.xml.paramtype.ConstantsGroupCollection;
import br.com.lantatra.jheat.xml.paramtype.EnumComboCollection;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.paramtype.ListParamType;
import br.com.lantatra.jheat.xml.paramtype.MultiList;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.InsertValidation;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CollectionParam extends AbstractType implements Displayable, SessionPropertyRef, ParamCollection {
	
	private static final String RESTRICTIONS = "restrictions";
	public static final String PROPERTIES_ORDER = "properties-order";
	private static final String CHECKLIST = "checklist";
	private static final String MULTILIST = "multi-list";
	private static final String AUTOCOMPLETE = "autocomplete";
	private static final String INSERT = "insert";
	public static final String COLLECTION = "collection";
	
	@SuppressWarnings("unused")
	private static final String SEARCH_PROPERTY = "search-property";
	public static final String INSERT_VALIDATION = "method-insert-validation";

	/**
	 * Set from whichever widget child appears in the element; if several appear, the last one read
	 * wins.
	 */
	private ParamType<ParamCollection> paramType;
	private Parameterizable parameterizable;
	private List<Restriction> restrictions = new ArrayList<Restriction>();
	private List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(); 
	private final int order;
	private InsertValidation insertValidation;
	
	/**
	 * parameterizable and order are assigned before initalize runs, since InsertValidation
	 * receives this object during parsing. The list fields are already set because field
	 * initializers run right after super(element) returns.
	 */
	public CollectionParam(Element element, Parameterizable parameterizable, int order) {
		super(element);
		this.parameterizable = parameterizable;
		this.order = order;
		initalize(element);
	}
	
	@SuppressWarnings("unchecked")
	private void initalize(Element element) {
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element el = (Element) iterator.next();
			
			if (el.getName().equals(CollectionParam.AUTOCOMPLETE)) {
				paramType = new AutoCompleteCollection (el);
				
			} else if (el.getName().equals(CollectionParam.CHECKLIST)) {
				paramType = new CheckList (el);

			} else if (el.getName().equals(CollectionParam.MULTILIST)) {
				paramType = new MultiList(el);
				
			} else if (el.getName().equals(CollectionParam.INSERT)) {
				paramType = new Insert(el);
				
			} else if (el.getName().equals("constants-group")){
				paramType = new ConstantsGroupCollection(el);
				
			} else if (el.getName().equals("enum-combo")){
				paramType = new EnumComboCollection (el);
				
			} else if (el.getName().equals("calendar")) {
				// getName can be used here because the base constructor has already run.
				paramType = new Calendar(el, getName(), 0);
			
			} else if (el.getName().equals(CollectionParam.INSERT_VALIDATION)) {
				insertValidation = new InsertValidation(el, this);
				
			} else if (el.getName().equals(CollectionParam.RESTRICTIONS)){
				parseRestrictions(el);
			} else if (el.getName().equals(CollectionParam.PROPERTIES_ORDER)){
				parseOrders(el);
			} else if (el.getName().equals("access-restriction")){
				// accepted, nothing to parse here
				
			} else {
				// An unknown child element aborts construction, so every child of a collection
				// element must be one of the names handled above.
				throw new JHeatException("No defined paramType " + el.getName());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseRestrictions(Element el) {
		// Only restriction children are read; any other elements inside restrictions are ignored.
		List restrictionElements = el.elements("restriction");
		for (Iterator iterator = restrictionElements.iterator(); iterator.hasNext();) {
			Element restrictionElement = (Element) iterator.next();
			restrictions.add(new Restriction(restrictionElement));
		}
	}

	@SuppressWarnings("unchecked")
	private void parseOrders(Element el) {
		List orderElements = el.elements("property-order");
		for (Iterator iterator = orderElements.iterator(); iterator.hasNext();) {
			Element propertyElement = (Element) iterator.next();
			propertiesOrder.add(new PropertyOrder(propertyElement));
		}
	}
	
	@Override
	public Class getRealType() {
		return Collection.class;
	}
	
	@Override
	public ParamType<ParamCollection> getParamType() {
		return paramType;
	}
	
	@Override
	public Parameterizable getParameterizable() {
		return parameterizable;
	}
	
	@Override
	public int getOrder() {
		return order;
	}
	
	@Override
	public Object get(HttpServletRequest request) throws Exception {
		Object paramValue = getParamType().get(this, request);
		// Never returns null: a missing value becomes a new empty ArrayList. A required parameter
		// whose value is null or an empty collection throws NullPropertyException instead. The
		// delegate's result is treated as a Collection.
		if(isRequired() && (paramValue == null || ((Collection) paramValue).isEmpty())) {
			throw new NullPropertyException("Property not null is null: " + getDisplayName());
		} else if(paramValue == null) {
			paramValue = new ArrayList();
		}

		return paramValue;
	}

	@Override
	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		getParamType().put(this, request, target, happenedError);
	}

	public String getHtml(ClassMapping classMapping) {
		return getParamType().getHtml(this, classMapping, false);
	}
	
	@Override
	public boolean hasSessionPropertyRef() {
		// Only list-based param types can refer to a session property; every other type reports
		// none.
		if (ListParamType.class.isInstance(getParamType())){
			return ((ListParamType) getParamType()).hasSessionPropertyRef();
		} else {
			return false;
		}
	}
	
	public String getSessionPropertyRef() {
		if (ListParamType.class.isInstance(getParamType())){
			return ((ListParamType) getParamType()).getSessionPropertyRef();
		} else {
			return null;
		}
	}

	public AbstractJHeatAction.Operation getOperation() {
		// Callers may use this only when the param type is a ListParamType, because any other type
		// makes the cast throw ClassCastException.
		return ((ListParamType) getParamType()).getOperation();
	}
	
	public boolean hasRestrictions() {
		if (restrictions.size() > 0 || propertiesOrder.size() > 0)
			return true;
		else
			return false;
	}

	@Override
	public List<Restriction> getRestrictions() {
		// Returns the live list, so changes made by callers alter this parameter's restrictions.
		return this.restrictions;
	}

	public List<Restriction> getRestrictionsRequest() {
		// Builds a new list holding only the restrictions whose scope is request, in their
		// original order.
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Restriction restriction : this.restrictions)
			if (restriction.getScope().isRequest())
				restrictions.add(restriction);
		return restrictions;
	}
	
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}

	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
		List<ParameterInterface> listSearchParameters = new ArrayList<ParameterInterface>();
		
		// Works on copies, so the lists of this parameter and of the class mapping stay untouched.
		// The result holds restrictions first, then orderings. Entries whose parse throws are
		// printed and skipped, and null restriction results are dropped.
		List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(getPropertiesOrder());
		
		try {
			JHeatConfiguration conf = AbstractJHeatAction.getConfiguration(request);
			ClassMapping classMapping = conf.getClassMapping(this.getType().getName());
			
			// Calling removeAll before addAll lets the class mapping's entries replace equal local
			// ones and moves them to the end. For example, local [a, b] with mapping [b2, c],
			// where b2 equals b, gives [a, b2, c]. If the configuration lookup throws, the local
			// copies are used unmerged.
			if (!classMapping.getRestrictions().isEmpty()){
				restrictions.removeAll((classMapping.getRestrictions()));
				restrictions.addAll(classMapping.getRestrictions());
			}
		
			if (!classMapping.getPropertiesOrder().isEmpty()){
				propertiesOrder.removeAll(classMapping.getPropertiesOrder());
				propertiesOrder.addAll(classMapping.getPropertiesOrder());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (Restriction restriction : restrictions) {
			try {
				ParameterInterface searchParameter = restriction.parse(this.getType(), getParameterizable(), request);
				if (searchParameter != null)
					listSearchParameters.add(searchParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for (PropertyOrder properties : propertiesOrder) {
			try{
				listSearchParameters.add(properties.parse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listSearchParameters;
	}
	
	public StepMethod getStep() {
		if (StepMethod.class.isInstance(getParameterizable()))
			return (StepMethod)getParameterizable();
		else
			return null;
	}
	
	public ParameterInterface getAutocompleteRestriction(String value, Object nullableValue){
		// Only autocomplete collections have a search property; any other param type yields null.
		if(AutoCompleteCollection.class.isInstance(getParamType())){
			AutoCompleteCollection auto = (AutoCompleteCollection) getParamType();
			return auto.getSearchProperty().getParameter(value, nullableValue);
		} else {
			return null;
		}
	}
	
	@Override
	public String getIdParam() {
		return getParamType().getIdParam(this);
	}
	
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
		// Calls a getter on the target whose arguments are the restriction values, in restriction
		// order. Each non-null result of getValueParameter supplies the argument type at index 0
		// and the value at index 1, and a null result adds no argument.
		List<Restriction> restrictions = getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable = getParameterizable();
		
		for(Restriction parametro : restrictions) {
			
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if(paramsTypeValues == null) {
				continue;
			} else {
				parametersClass.add((Class) paramsTypeValues[0]);
				parameterValues.add(paramsTypeValues[1]);
			}
		}
		
		Object parent = target;
		String fieldName = getName();
		// A dotted name first moves to the owning object. For "order.items" the method getItems is
		// looked up on the object that ReflectionHelper.getParent returns for the full name.
		if(fieldName.contains(".")) {
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			fieldName = fieldName.substring(lastPoint + 1);
		}
		
		
		Method method = ReflectionHelper.getMethodInvoke(parent, "get" + StringUtils.capitalize(fieldName), parametersClass.toArray(new Class[0]));
		
		// The getter's declared return type must be a Collection, otherwise JHeatException is
		// thrown before it is invoked.
		if (Collection.class.isAssignableFrom(method.getReturnType())) {
			return method.invoke(parent, parameterValues.toArray(new Object[0]));
		} else{
			throw new JHeatException("The return type of method can be Collection");
		}
	}
	
	public List<AccessType> getAccessPermissions() {
		// Builds a new list on each call holding only EDIT.
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}
	
	@Override
	public boolean hasInsertValidation(){
		if (getInsertValidation() != null){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public InsertValidation getInsertValidation() {
		return insertValidation;
	}
	
}
