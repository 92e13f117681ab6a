/*
 * Describes, from an XML element, one collection-valued property of an update form, and reads,
 * writes and renders that collection through a chosen param type. The constructor reads
 * attributes, then initalize walks the child elements: it picks the param type, collects
 * restrictions, property orders, an insert validation and named collection methods, and
 * validateMethods rejects conflicting definitions. At request time get fetches the values through
 * the param type, checks the required rule, and stores them on the target's field in a fresh
 * collection of a matching type. getParametersRestrictions merges this property's restrictions and
 * orders with those of the mapped class into query parameters. getParamsRestrictions instead calls
 * a getter on the target with arguments taken from the restrictions.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteCollection;
import br.com.lantatra.jheat.xml.paramtype.Calendar;
import br.com.lantatra.jheat.xml.paramtype.CheckList;
import br.com.lantatra.jheat.xml.paramtype.ListParamType;
import br.com.lantatra.jheat.xml.paramtype.MultiList;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.InsertValidation;
import br.com.lantatra.jheat.xml.service.MethodCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.collection.PersistentList;
import org.hibernate.collection.PersistentSet;

public class UpdateCollection extends AbstractType implements Displayable, SessionPropertyRef, ServiceParam, ParamCollection{
	private static final String RESTRICTIONS = "restrictions";
	public static final String PROPERTIES_ORDER = "properties-order";
	private static final String CHECKLIST = "checklist";
	private static final String MULTILIST = "multi-list";
	private static final String AUTOCOMPLETE = "autocomplete";
	private static final String INSERT = "update-insert";
	private static final String SEARCH_PROPERTY = "search-property";
	public static final String METHODS_COLLECTION = "methods-collection";
	public static final String INSERT_VALIDATION = "method-insert-validation";
	
	/**
	 * Set by the widget child element in initalize; when several widget elements appear, the last
	 * one read wins, and it stays null when none is present.
	 */
	private ParamType<ParamCollection> paramType;
	private UpdateParam update;
	private List<Restriction> restrictions;
	private List<PropertyOrder> propertiesOrder;
	/**
	 * Position supplied by the caller; it is final and only reported back by getOrder.
	 */
	private final int order;
	private String fieldName;
	private String excludeMethod;
	private String includeMethod;
	private String excludeDescription;
	private List<MethodCollection> methods;
	private InsertValidation insertValidation;

	public UpdateCollection(Element e, UpdateParam update, int order) {
		super(e);
		excludeMethod = e.attributeValue("exclude-method");
		includeMethod = e.attributeValue("include-method");
		excludeDescription = e.attributeValue("exclude-description");
		restrictions = new ArrayList<Restriction>();
		propertiesOrder = new ArrayList<PropertyOrder>();
		// The attribute defaults to an empty string, which the check below replaces with the
		// inherited name, so fieldName is never left empty by this constructor.
		this.fieldName = e.attributeValue("field-name", "");
		this.update = update;
		this.order = order;
		
		if(StringUtils.isEmpty(this.fieldName))
			this.fieldName = this.name;
		
		// Must run after update, includeMethod and excludeMethod are assigned: UpdateInsert
		// receives update, and validateMethods reads both method attributes.
		initalize(e);
	}

	public int getOrder(){
		return order;
	}
	public List<Restriction> getRestrictions(){
		return restrictions;
	}
	public List<PropertyOrder> getPropertiesOrder(){
		return propertiesOrder;
	}

	public UpdateParam getUpdate() {
		return update;
	}

	public String getIncludeMethod() {
		return includeMethod;
	}

	/**
	 * @return {@link #includeMethod} or {@link #getMethodInsert() insert method} not null and not empty
	 */
	public boolean hasIncludeMethod() {
		// StringUtils.isEmpty already treats null as empty; an insert-option entry under
		// methods-collection also counts, and validateMethods forbids having both at once.
		return ((includeMethod != null && !StringUtils.isEmpty(includeMethod)) || getMethodInsert() != null);
	}
	
	@Override
	public boolean hasInsertValidation() {
		return (getInsertValidation() != null);
	}

	@Override
	public InsertValidation getInsertValidation() {
		return this.insertValidation;
	}

	/**
	 * @return 
	 * 		if {@link #excludeMethod} not null and not empty, then return it
	 * 		else if {@link #getMethodsListing()} not empty then return the name of the first
	 * 		else return null
	 */
	public String getExcludeMethod() {
		// The explicit attribute wins; validateMethods rejects a collection that defines both the
		// attribute and listing methods, so at most one source is ever set.
		if(!StringUtils.isEmpty(excludeMethod))
			return excludeMethod;
		
		List<MethodCollection> methods = getMethodsListing();
		if(!methods.isEmpty())
			return methods.get(0).getName();
		
		return null;
	}

	
	/**@return {@link #excludeMethod} not null and not empty or {@link #getMethodsListing()} not empty*/
	public boolean hasListingMethod() {
		// Agrees with getExcludeMethod: this is true exactly when that method takes one of its
		// first two branches.
		return ((excludeMethod != null && !StringUtils.isEmpty(excludeMethod)) || !getMethodsListing().isEmpty());
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getExcludeDescription() {
		return excludeDescription;
	}

	private void initalize(Element e) {
		// Created before the child loop because hasMethod, called inside it, scans this list.
		this.methods = new ArrayList<MethodCollection>();
		Iterator iterator = e.elementIterator();
		// Each child is matched by its exact element name; any name not listed here aborts parsing
		// with a JHeatException.
		while(iterator.hasNext()){
			Element field = (Element)iterator.next();
			if(field.getName().equals(INSERT)){
				this.paramType = new UpdateInsert(field, update);
			}else if(field.getName().equals(CHECKLIST)){
				this.paramType = new CheckList(field);
			}else if(field.getName().equals(MULTILIST)){
				this.paramType = new MultiList(field);
			}else if(field.getName().equals(AUTOCOMPLETE)){
				this.paramType = new AutoCompleteCollection(field);
			}else if(field.getName().equals("calendar")){
				this.paramType = new Calendar(field, this.getName(), 0);
			}else if(field.getName().equals(RESTRICTIONS)){
				this.parseRestrictions(field);
			}else if(field.getName().equals(PROPERTIES_ORDER)){
				this.parseOrders(field);
			}else if(field.getName().equals(INSERT_VALIDATION)){
				this.insertValidation = new InsertValidation(field, this);
			}else if(field.getName().equals(METHODS_COLLECTION)){
				Iterator i = field.elementIterator();
				while(i.hasNext()){
					Element element = (Element)i.next();
					// Every child element of methods-collection becomes a method entry, whatever
					// its own element name is.
					MethodCollection method = new MethodCollection(element, this);
					
					// Names must be unique across all options, so an insert method and a listing
					// method with the same name are rejected too.
					if(this.hasMethod(method.getName())){
						throw new JHeatException(new StringBuilder()
								.append("Dupllicate method ").append(method.getName())
								.append(" in collection ").append(this.getName())
								.toString());
					}
					
					methods.add(method);
				}
			}else if(field.getName().equals("access-restriction")) {
				// accepted but not handled here
			} else{
				throw new JHeatException(new StringBuilder()
						.append("No defined paramType ").append(field.getName())
						.toString());
			}
		}
		
		// Runs once after the whole loop, so its counts cover every parsed method regardless of
		// element order.
		this.validateMethods();
	}
	
	private void validateMethods() {
		int methodInsert = 0;
		int methodListing = 0;
		
		for(MethodCollection method : this.getMethods()){
			if(MethodCollection.OptionMethodEnum.INSERT.equals(method.getOption()))
				methodInsert++;
			else if(MethodCollection.OptionMethodEnum.LISTING.equals(method.getOption()))
				methodListing++;
		}

		// More than one insert method would make getMethodInsert ambiguous, since it returns only
		// the first match.
		if(methodInsert > 1){
			throw new JHeatException(new StringBuilder()
					.append("There are more than one insert method in collection ")
					.append(this.getName())
					.toString());
		}
		
		// The insert method may come either from the include-method attribute or from
		// methods-collection, but not from both.
		if(methodInsert > 0 && !StringUtils.isEmpty(this.includeMethod)){
			throw new JHeatException(new StringBuilder()
					.append("Definition doubled to insert methods in collection ")
					.append(this.getName())
					.append(": methods and includeMethod")
					.toString());
		}
		
		// Same rule for listing: the exclude-method attribute and listing entries are mutually
		// exclusive.
		if(methodListing > 0 && !StringUtils.isEmpty(this.excludeMethod)){
			throw new JHeatException(new StringBuilder()
					.append("You can't define exludeMethod and method listing in collection ")
					.append(this.getName())
					.toString());
		}
	}

	private void parseRestrictions(Element e) {
		// Only direct children named restriction are read; other children are ignored silently.
		List restrictionsElements = e.elements("restriction");
		for(Object o : restrictionsElements){
			Element restrictionElement = (Element)o;
			this.restrictions.add(new Restriction(restrictionElement));
		}
	}

	private void parseOrders(Element e) {
		List ordersElements = e.elements("property-order");
		for(Object o : ordersElements){
			Element restrictionElement = (Element)o;
			this.propertiesOrder.add(new PropertyOrder(restrictionElement));
		}
	}

	public Class getRealType() {
		return Collection.class;
	}

	public ParamType<ParamCollection> getParamType() {
		return paramType;
	}

	public List<MethodCollection> getMethods() {
		return methods;
	}

	/**
	 * Linear scan by exact, case-sensitive name equality.
	 */
	public boolean hasMethod(String methodName) {
		for(MethodCollection method : this.getMethods())
			if(method.getName().equals(methodName))
				return true;

		return false;
	}

	public MethodCollection getMethodInsert() {
		for(MethodCollection method : this.getMethods())
			if(MethodCollection.OptionMethodEnum.INSERT.equals(method.getOption()))
				return method;
		
		return null;
	}

	/**
	 * Builds a new list on every call, so callers may modify it without touching methods.
	 */
	public List<MethodCollection> getMethodsListing() {
		List<MethodCollection> methodsListing = new ArrayList<MethodCollection>();
		for(MethodCollection method : this.getMethods())
			if(MethodCollection.OptionMethodEnum.LISTING.equals(method.getOption()))
				methodsListing.add(method);
		
		return methodsListing;
	}
	
	public MethodCollection getMethodListing(String methodName) {
		for(MethodCollection method : this.getMethodsListing()){
			if(method.getName().equals(methodName)){
				return method;
			}
		}
		
		return null;
	}

	/**
	 * Plain delegation: unlike the overload below, it neither checks the required rule nor writes
	 * to a target.
	 */
	public Object get(HttpServletRequest request) throws Exception{
		return this.getParamType().get(this, request);
	}
	
	public Object get(HttpServletRequest request, Object target) throws Exception {
		Object valueProperty = null;
		// UpdateInsert is the only param type that receives the target object.
		if(UpdateInsert.class.isInstance(this.getParamType()))
			valueProperty = ((UpdateInsert)this.getParamType()).get(this, request, target);
		else
			valueProperty = this.getParamType().get(this, request);
		
		// An empty collection counts as missing, so a required property with zero elements fails
		// just like a null one.
		if(isRequired() && (valueProperty == null || ((Collection)valueProperty).isEmpty()))
			throw new NullPropertyException(new StringBuilder().append("Property not null is null: ").append(getDisplayName()).toString());
		
		if(valueProperty != null){
			// Reads the entity's current collection and the field's declared type, which together
			// decide what kind of collection to build.
			Collection preProperty = (Collection)ReflectionHelper.getField(target, this.getFieldName());
			Class preClass = ReflectionHelper.getFieldType(target.getClass(), this.getFieldName());
			
			// When the field is null the declared type is used; otherwise the runtime class is,
			// e.g. a List field holding a PersistentList leads to a new ArrayList.
			if(preProperty == null)
				preProperty = this.getInstanceCollection(preClass);
			else
				preClass = preProperty.getClass();
			
			// The existing instance is emptied first so that, if the new one is not kept, it can
			// be refilled below.
			preProperty.clear();								//clear collection current
			Collection collectionNew = this.getInstanceCollection(preClass);		//instanciating collection of the same type current
			collectionNew.addAll((Collection)valueProperty);	//add elements in the collectionNew
			ReflectionHelper.setField(target, this.getFieldName(), collectionNew);	//set collectionNew in field of the entity 
			
			// Reads the field back; if it is null or its size differs from the new collection
			// (e.g. 3 new elements but 0 read back), the values are copied into the old instance
			// instead.
			Collection collectionVerify = (Collection)ReflectionHelper.getField(target, this.getFieldName()); //verify collectionNew in the entity
			if(collectionVerify == null || (collectionVerify.size() != collectionNew.size()))
				preProperty.addAll(collectionNew);				//add elements in the collection current
		}

		return valueProperty;
	}

	private Collection getInstanceCollection(Class preClass)
			throws InstantiationException, IllegalAccessException {
		Collection c ;
		// Checked in order: Set interface or PersistentSet gives HashSet, List interface or
		// PersistentList gives ArrayList, Queue interface gives LinkedList, any other Collection
		// interface gives HashSet, and a concrete class such as TreeSet is built through its
		// no-argument constructor.
		if((Set.class.isAssignableFrom(preClass) && preClass.isInterface()) || PersistentSet.class.isAssignableFrom(preClass))
			c = new HashSet();
		else if((List.class.isAssignableFrom(preClass) && preClass.isInterface()) || PersistentList.class.isAssignableFrom(preClass))
			c = new ArrayList();
		else if(Queue.class.isAssignableFrom(preClass) && preClass.isInterface())
			c = new LinkedList();
		else if(Collection.class.isAssignableFrom(preClass) && preClass.isInterface())
			c = new HashSet();
		else
			c = (Collection)preClass.newInstance();

		return c;
	}

	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		this.getParamType().put(this, request, target, happenedError);
	}

	public String getHtml(ClassMapping classMapping, boolean propertyCollection){
		return this.getParamType().getHtml(this, classMapping, propertyCollection);
	}

	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
		
		// Copies, so that merging with the class mapping never changes this object's own lists.
		List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
		
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			ClassMapping mapping = configuration.getClassMapping(this.getType().getName());
			
			// removeAll then addAll makes the mapping's entries replace any equal local ones and
			// puts them after the remaining local entries; equality is whatever Restriction.equals
			// defines.
			if(!mapping.getRestrictions().isEmpty()){
				restrictions.removeAll(mapping.getRestrictions());
				restrictions.addAll(mapping.getRestrictions());
			}
			if(!mapping.getPropertiesOrder().isEmpty()){
				propertiesOrder.removeAll(mapping.getPropertiesOrder());
				propertiesOrder.addAll(mapping.getPropertiesOrder());
			}
		} catch (Exception e1) {
			// If configuration lookup fails, only this property's own restrictions and orders are
			// used.
			e1.printStackTrace();
		}
		
		// Each restriction is parsed on its own: a failure is printed and skipped, and a null
		// result adds nothing.
		for(Restriction r : restrictions){
			try{
				ParameterInterface p = r.parse(getType(), this.getParameterizable(), request);
				if(p != null){
					parameters.add(p);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Orders are appended after all restriction parameters.
		for(PropertyOrder p : propertiesOrder){
			try{
				parameters.add(p.parse());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return parameters;
	}

	public StepMethod getStep() {
		return getUpdate().getStep();
	}

	public Parameterizable getParameterizable() {
		return getUpdate();
	}

	public boolean hasSessionPropertyRef() {
		// Only list-style param types can carry a session property reference; every other type
		// reports none.
		if(ListParamType.class.isInstance(this.getParamType()))
			return ((ListParamType) this.getParamType()).hasSessionPropertyRef();
		
		return false;
	}

	public String getSessionPropertyRef() {
		if(ListParamType.class.isInstance(this.getParamType()))
			return ((ListParamType) this.getParamType()).getSessionPropertyRef();
		
		return null;
	}

	public AbstractJHeatAction.Operation getOperation() {
		// Casts without checking, so it requires a ListParamType; any other param type throws
		// ClassCastException.
		return ((ListParamType)this.getParamType()).getOperation();
	}

	public String getIdParam() {
		return this.getParamType().getIdParam(this);
	}

	/**
	 * Only an autocomplete param type yields a search restriction; any other type returns null.
	 */
	public ParameterInterface getAutocompleteRestriction(String key, Object valorRestriction) {
		if(AutoCompleteCollection.class.isInstance(this.getParamType())){
			AutoCompleteCollection autocomplete = (AutoCompleteCollection)this.getParamType();
			
			return autocomplete.getSearchProperty().getParameter(key, valorRestriction);
		}
		
		return null;
	}
	
	public boolean hasRestrictions(){
		// Looks only at this property's own lists, not at the restrictions of the mapped class.
		if(this.restrictions.size() <= 0 && this.propertiesOrder.size() <= 0)
			return false;
		
		return true;
	}
	
	public List<Restriction> getRestrictionsRequest() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Restriction restriction : this.restrictions)
			if(restriction.getScope().isRequest())
				restrictions.add(restriction);
		
		return restrictions;
	}
	
	@Override
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
		// Uses only the local restrictions; unlike getParametersRestrictions, it does no merging
		// with the class mapping.
		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		
		Parameterizable parameterizable = this.getParameterizable();
		
		for (Restriction parametro : restrictions) {
			// Each restriction returns a type and value pair, or null to be skipped, which also
			// drops its argument from the getter call.
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if(paramsTypeValues == null)
				continue;
			
			parametersClass.add((Class) paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);
		}
		
		Object parent = target;
		String fieldName = this.getName();
		// A dotted name such as address.phones resolves the parent object first and keeps only the
		// last segment, giving getPhones on that parent; note that getName is used here, not
		// fieldName.
		if(fieldName.contains(".")){
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			fieldName = fieldName.substring(lastPoint + 1);
		}

		// The getter is chosen by the restriction types in order, e.g. a String and an Integer
		// restriction look up getPhones(String, Integer).
		Method method = ReflectionHelper.getMethodInvoke(parent, "get" + StringUtils.capitalize(fieldName), parametersClass.toArray(new Class[0]));
		// Any getter whose return type is not a Collection is rejected before it is invoked.
		if (!Collection.class.isAssignableFrom(method.getReturnType()))
			throw new JHeatException("The return type of method can be Collection");

		return method.invoke(parent, parameterValues.toArray(new Object[0]));
	}

	@Override
	public List<AccessType> getAccessPermissions() {
		// A new list holding only EDIT is built on each call.
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}

}
