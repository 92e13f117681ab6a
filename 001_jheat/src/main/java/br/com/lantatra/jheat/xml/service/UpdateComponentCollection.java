/*
 * Models a collection-valued flow step parameter from an update-component-collection element,
 * whose children become per-item params, query restrictions and orderings. put reads the
 * collection from the session or request object named by session-property-ref and passes each item
 * through getOperation().execute. It then renders the params for each item under a 1-based "count"
 * request attribute and stores the result in the session under the property name plus "Component".
 * get reads that session list back and copies edited request values into each item.
 * getParamsRestrictions obtains the collection by invoking a getter with restriction values as
 * arguments. getParametersRestrictions turns restrictions and orderings, merged with the class
 * mapping's, into ParameterInterface objects.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.updatetype.Updatable;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;
import br.com.lantatra.jheat.xml.updatetype.UpdatePropertyBoolean;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateComponentCollection extends UpdateParam implements SessionPropertyRef, Condition, Displayable{

	/**
	 * Children inside this element become params; everything parsed at top level becomes
	 * properties.
	 */
	private static String PROPERTY_COMPONENT = "properties-component";
	
	private static final String RESTRICTIONS = "restrictions";
	private static final String PROPERTIES_ORDER = "properties-order";

	private static final String UPDATE_PARAM = "update-param";
	private static final String UPDATE_COMPONENT_COLLECTION = "update-component-collection";
	private static final String SESSION_PROPERTY_REF = "session-property-ref";
	private static final String HTML = "html";
	private static final String UPDATE_COLECTION = "update-collection";
	private static final String UPDATE_PROPERTY = "update-property";
	private static final String UPDATE_PROPERTY_BOOLEAN = "update-property-boolean";
	private static final String UPDATE_SELECT_PROPERTY = "update-select-property";

	private String 							fieldName;
	private List<Restriction> 				restrictions;
	private List<PropertyOrder> 			propertiesOrder;
	private String sessionPropertyRef;
	private String groupProperty;
	private Class serviceClass;

	private List<AbstractType> properties;

	public UpdateComponentCollection(Element element, StepMethod step,int order) {
		super(element, step, order);
		
		// Defaults to "", which makes hasSessionPropertyRef false, so put then does nothing.
		this.sessionPropertyRef = element.attributeValue(SESSION_PROPERTY_REF, "");
		this.fieldName = element.attributeValue("field-name", "");
		// Falls back to the name read by the UpdateParam constructor.
		if(StringUtils.isEmpty(this.fieldName))
			this.fieldName=super.name;
		
		String nameServiceClass = element.attributeValue("service-class");
		// The attribute is optional; a name that cannot be loaded raises JHeatServiceException.
		if(StringUtils.isNotEmpty(nameServiceClass)){
			try {
				this.serviceClass = Class.forName(nameServiceClass);
			} catch (ClassNotFoundException e) {
				throw new JHeatServiceException("Not found class "+nameServiceClass, e);
			}
		}
		
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void initialize(Element element) {
		this.properties = new ArrayList<AbstractType>();
		this.restrictions = new ArrayList<Restriction>();
		this.propertiesOrder = new ArrayList<PropertyOrder>();
		
		this.innerHtmls = new ArrayList<InnerHTML>();
		
		this.params = new ArrayList<AbstractType>();
		this.initialize(element, true);
	}
	/**
	 * Each call keeps its own counter starting at 0, so a nested properties-component restarts
	 * numbering. For example, update-property, properties-component containing update-property,
	 * then update-property gives properties 0 and 1 and param 0. html goes straight to innerHtmls.
	 * input-validator and unknown elements are skipped without consuming a number.
	 */
	protected void initialize(Element element, boolean isProperty) {
		Iterator iter = element.elementIterator();
		int order =0;
		while (iter.hasNext()) {
			AbstractType paramElement = null;
			Element child = (Element)iter.next();
			if (child.getName().equals(UPDATE_COLECTION))
				paramElement = new UpdateCollection(child, this, order++);

			else if(child.getName().equals(HTML))
				this.getInnerHtmls().add(new InnerHTML(child, order++));
			else if (child.getName().equals(UPDATE_PROPERTY))
				paramElement = new UpdateProperty(child, order++);

			else if (child.getName().equals(UPDATE_SELECT_PROPERTY))
				paramElement = new UpdateSelectProperty(child, this, order++);

			else if (child.getName().equals(UPDATE_PROPERTY_BOOLEAN))
				paramElement = new UpdatePropertyBoolean(child, order++);

			else if (child.getName().equals("finger-param")){
				// The parent passed to FingerParam is null.
				paramElement = new FingerParam(child,null,order++);	
			}else if(child.getName().equals("input-validator")){
				// input validators are not collected as params
			}else if (child.getName().equals(UPDATE_PARAM))
				paramElement = new UpdateParam(child, this.getStep(), order++);

			else if (child.getName().equals(UPDATE_COMPONENT_COLLECTION))
				paramElement = new UpdateComponentCollection(child, this.getStep(), order++);

			else if(child.getName().equals(PROPERTY_COMPONENT))
				this.initialize(child,false);
			
			else if(child.getName().equals(RESTRICTIONS))
				this.parseRestrictions(child);
			else if(child.getName().equals(PROPERTIES_ORDER))
				this.parseOrders(child);

			if(paramElement != null){
				if(!isProperty)
					this.getParams().add(paramElement);
				else
					this.getProperties().add(paramElement);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseRestrictions(Element element) {
		// Only direct restriction children are read, and they are appended, so several
		// restrictions blocks accumulate.
		List elementList = element.elements("restriction");
		for(Object object : elementList){
			Element restrictionElement = (Element)object;
			this.restrictions.add(new Restriction(restrictionElement));
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void parseOrders(Element element) {
		List elementList = element.elements("property-order");
		for(Object object : elementList){
			Element propertyElement = (Element)object;
			this.propertiesOrder.add(new PropertyOrder(propertyElement));
		}
	}

	@Override
	public String getSessionPropertyRef() {
		return this.sessionPropertyRef;
	}

	@Override
	public boolean hasSessionPropertyRef() {
		return StringUtils.isNotEmpty(this.sessionPropertyRef);
	}
	
	@Override
	public ParameterInterface getAutocompleteRestriction(String name, Object value){
		// This type supplies no autocomplete restriction.
		return null;
	}
	
	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request){
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
		// The lists are copied so that the merge below leaves the stored lists unchanged.
		List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			ClassMapping mapping = configuration.getClassMapping(this.getType().getName());
			// Mapping entries replace equal element entries (equality per Restriction and
			// PropertyOrder) and are moved to the end. A failure to reach the configuration or
			// mapping is printed, and the lists continue as they stand.
			if(!mapping.getRestrictions().isEmpty()) {
				restrictions.removeAll(mapping.getRestrictions());
				restrictions.addAll(mapping.getRestrictions());
			}

			if(!mapping.getPropertiesOrder().isEmpty()) {
				propertiesOrder.removeAll(mapping.getPropertiesOrder());
				propertiesOrder.addAll(mapping.getPropertiesOrder());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}			

		// A restriction that fails to parse is printed and skipped, and null results are dropped.
		// Orderings are added after all restrictions.
		for(Restriction restriction : restrictions){
			try{
				ParameterInterface parameter = restriction.parse(this.getType(), this.getParameterizable(), request);
				if(parameter != null)
					parameters.add(parameter);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for(PropertyOrder properties: propertiesOrder){
			try {
				parameters.add(properties.parse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return parameters;
	}


	@Override
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable= this.getParameterizable();
		
		// getValueParameter yields a class and value pair, or null to leave that restriction out.
		// The pairs build both the getter signature and its arguments in the same order.
		for(Restriction parametro : restrictions){
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if(paramsTypeValues == null)
				continue;
			parametersClass.add((Class)paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);
		}
		
		Object parent = target;
		String fieldName = this.getName();
		// For a dotted name the last segment is the getter on the resolved parent. For example,
		// "address.phones" gives ReflectionHelper.getParent(target, "address.phones") and
		// getPhones; the pre-increment skips the dot.
		if(fieldName.contains(".")){
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			fieldName = fieldName.substring(++lastPoint);
		}
		
		Method method = ReflectionHelper.getMethodInvoke(parent, "get"+StringUtils.capitalize(fieldName), parametersClass.toArray(new Class[0]));
		// The getter must return a Collection; otherwise JHeatException is thrown.
		if(!Collection.class.isAssignableFrom(method.getReturnType()))
			throw new JHeatException("The return type of method can be Collection");
		Object collection = method.invoke(parent, parameterValues.toArray(new Object[0]));
		return collection;
	}
	

	@Override
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}
	@Override
	public List<Restriction> getRestrictions() {
		return this.restrictions;
	}
	@Override
	public List<Restriction> getRestrictionsRequest() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for(Restriction restriction : this.restrictions){
			if(restriction.getScope().isRequest())
				restrictions.add(restriction);
		}
		return restrictions;
	}
	

	@Override
	public boolean hasRestrictions() {
		// True when either a restriction or an ordering was parsed.
		if(this.restrictions.size()>0 || this.propertiesOrder.size()>0)
			return true;
		return false;
	}
	
	@Override
	public AbstractJHeatAction.Operation getOperation() {
		// Fixed to NONE, so put always passes items through NONE's execute.
		return AbstractJHeatAction.Operation.NONE;
	}
	
	public String getGroupProperty() {
		return groupProperty;
	}

	public List<AbstractType> getProperties() {
		return properties;
	}

	@Override
	public AbstractType getParam(String paramName) {
		// Params are searched before properties, and the first name match wins.
		List<AbstractType> params = new ArrayList<AbstractType>(this.getParams());
		params.addAll(this.getProperties());
		for(AbstractType abstractType : params){
			if(abstractType.getName().equals(paramName))
				return abstractType;
		}
		return null;
	}	
	
	public String getFieldName() {
		return fieldName;
	}

	public Class getServiceClass(){
		return this.serviceClass;
	}

	@Override
	public Parameterizable getParameterizable() {
		return this.getStep();
	}

	@Override
	public Class getRealType() {
		return Collection.class;
	}

	@Override
	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception{
		// Without session-property-ref, put returns at once and ignores the target argument.
		if(!this.hasSessionPropertyRef())return;
		String attr = this.getSessionPropertyRef();
		// o atributo deve ser recuperado pela sessao
		target = request.getSession().getAttribute(attr);
		if (target == null) {
			// se nulo, o atributo eh recuperado pela requisicao
			target = request.getAttribute(attr);
		}

		// The collection is read from the field named by fieldName on the object found above.
		Collection collection = (Collection) ReflectionHelper.getField(target, this.getFieldName());
		ClassMapping classMapping = this.getParameterizable().getConfiguration().getClassMapping(this.getType().getName());
		Collection newCollection = new ArrayList();
		for(Object objectCollection : collection){
			// The id field named by the class mapping must hold a Long or null, because of the
			// cast below.
			Object id = ReflectionHelper.getField(objectCollection, classMapping.getIdName());
			newCollection.add(this.getOperation().execute(objectCollection, (Long)id, classMapping.getKlass()));
		}
		// Numbering starts at 1 and must match the index used by get. Params are rendered before
		// properties for each item. count is reset to "" afterwards so later rendering sees no
		// item number.
		int count = 1;
		for(Object itemCollection : newCollection){
			request.setAttribute("count", (count++)+"");
			this.putParams(request, itemCollection, itemCollection,this.getParams(), happenedError);
			this.putParams(request, itemCollection, itemCollection,this.getProperties(), happenedError);	

		}
		request.setAttribute("count", "");
		// get reads back from this same session key.
		request.getSession().setAttribute(BuilderUtils.getPropertyName(this.getName())+"Component", newCollection);
	}
	
	@Override
	public Object get(HttpServletRequest request) throws Exception {
		// Returns null when put has not stored a list under this key; put stores an ArrayList, so
		// the List cast holds.
		List componentCollectionItems = (List) request.getSession().getAttribute(BuilderUtils.getPropertyName(this.getName())+"Component");
		if(componentCollectionItems != null){
			int index = 0;

			for(Object itemList : componentCollectionItems){
				// The index is incremented first, so it is 1-based like count in put. Only
				// Updatable, editable properties read their value for this index; params are left
				// to populateUpdateObject while count names the item.
				index++;
				for(AbstractType param : this.getProperties()){
					if(Updatable.class.isAssignableFrom(param.getClass())){
						Updatable updatable = (Updatable)param;
						if(updatable.isEditable()){
							Object paramValue = updatable.get(request, index);
							ReflectionHelper.setField(itemList, updatable.getFieldName(), paramValue);
						}
							
					}
				}
				request.setAttribute("count", index+"");
				this.populateUpdateObject(request, itemList);
				
				request.setAttribute("count", "");

				
			}
			return componentCollectionItems;
		}
		return componentCollectionItems;
	}

	@Override
	public String getIdParam() {
		// Built as "itemComponent" followed by the name.
		return "itemComponent"+this.getName();
	}
}
