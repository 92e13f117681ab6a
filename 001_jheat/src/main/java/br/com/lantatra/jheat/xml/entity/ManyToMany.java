/*
 * Turns a many-to-many element into field configuration: a target class, a ParamType (combo or
 * autocomplete), restrictions, property orders, and paging and sorting settings. At request time,
 * get reads the submitted ids, builds a collection of the owner field's declared type, and loads
 * the entities through ImplDAO with an In parameter. getParametersRestrictions merges this
 * element's restrictions and orders with those of the target class's ClassMapping into query
 * parameters. getParamsRestrictions calls the owner's getter with the restriction values. getHtml
 * stores the typeName that getTypeName returns, so getTypeName gives null until getHtml has run.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteSelect;
import br.com.lantatra.jheat.xml.paramtype.Combo;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ManyToMany extends AbstractType implements Condition, Displayable,
		Selectable, Accessable, Posicionable, ServiceParam {

	private static final String RESTRICTIONS = "restrictions";
	public static final String PROPERTIES_ORDER = "properties-order";
	private static final String ASC = "asc";
	public static final String ACCESS_RESTRICTION = "access-restriction";

	private final int order;
	private boolean notNull;
	private ParamType<Selectable> paramType;
	private List<Restriction> restrictions;
	private List<Restriction> restrictionsInsert;
	private List<PropertyOrder> propertiesOrder;
	private boolean indexed;
	private int pagesize;
	private int defaultSort;
	private String defaultOrder;
	private String typeName;
	private boolean displayLabelHead;
	private boolean lastFieldForm;
	private String parametersAutocomplete;
	private ClassMapping classMapping;

	/**
	 * Constroi um many to many a partir do elemento, na posicao order.
	 */
	public ManyToMany(Element element, int order, ClassMapping mapping) {
		super(element);
		// The class attribute must exist; element.attribute returns null when it is absent, and
		// getValue then throws.
		this.initialize(element.attribute("class").getValue());
		// The child-element parse, distinct from initialize(String) above; it also creates the
		// three lists.
		this.initalize(element);
		this.classMapping = mapping;

		// not-null, page-size and default-sort are read through attribute(...).getValue(), so each
		// one is required. A non-numeric page-size or default-sort throws NumberFormatException.
		this.notNull = new Boolean(element.attribute("not-null").getValue());
		// indexed and display-label-head use attributeValue, so a missing attribute yields false.
		this.indexed = Boolean.valueOf(element.attributeValue("indexed"));
		this.pagesize = new Integer(element.attribute("page-size").getValue());
		this.defaultSort = new Integer(element.attribute("default-sort")
				.getValue());
		this.defaultOrder = element.attributeValue("order");
		this.order = order;
		this.displayLabelHead = new Boolean(element
				.attributeValue("display-label-head"));
	}

	/**
	 * A null or empty class name leaves type null, which getKlass then returns.
	 */
	protected void initialize(String type) {
		try {
			if (type != null && !"".equals(type)) 
				this.type = Class.forName(type);
			else
				this.type = null;
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + type, e);
		}

	}

	private void initalize(Element element) {
		Iterator iterator = element.elementIterator();
		this.restrictions = new ArrayList<Restriction>();
		this.restrictionsInsert = new ArrayList<Restriction>();
		this.propertiesOrder = new ArrayList<PropertyOrder>();
		while (iterator.hasNext()) {
			Element child = (Element) iterator.next();
			// A later combo or autocomplete child replaces an earlier one. If neither appears,
			// paramType stays null, and the methods that dereference it throw.
			if (child.getName().equals("combo")) {
				paramType = new Combo(child);
			} else if (child.getName().equals("autocomplete")) {
				paramType = new AutoCompleteSelect(child, true);
			} else if (child.getName().equals(RESTRICTIONS)) {
				this.parseRestrictions(child);
			} else if (child.getName().equals(PROPERTIES_ORDER)) {
				this.parseOrders(child);
			} else if (child.getName().equals(ACCESS_RESTRICTION)) {
				// Access restrictions are skipped by this parse.
				continue;
			} else {
				// Any other child name aborts construction.
				throw new JHeatException("No defined paramType "
						+ child.getName());
			}
		}
	}

	public Class getKlass() {
		return this.getType();
	}

	public ParamType<Selectable> getParamType() {
		return paramType;
	}

	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		this.getParamType().put(this, request, target, happenedError);
	}

	public String getHtml(ClassMapping classMapping, ClassMapping ownerClassMapping, String typeName) {
		this.typeName = typeName;
		// A Combo renders against the mapping passed as classMapping; any other type renders
		// against the owner's mapping.
		if (Combo.class.isAssignableFrom(paramType.getClass()))
			return this.getParamType().getHtml(this, classMapping, false);
		else 
			return this.getParamType().getHtml(this, ownerClassMapping, false);
	}

	/**
	 * For any paramType other than the two handled kinds, this does nothing.
	 */
	public void setInnerHtml(String innerHtml) {
		if (AutoCompleteSelect.class.isAssignableFrom(paramType.getClass())) {
			((AutoCompleteSelect) paramType).setInnerHtml(innerHtml);
			return;
		}
		if (Combo.class.isAssignableFrom(paramType.getClass())) {
			((Combo) paramType).setInnerHtml(innerHtml);
			return;
		}
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	public boolean isLastFieldForm() {
		return lastFieldForm;
	}

	public void setLastFieldForm(boolean lastFieldForm) {
		this.lastFieldForm = lastFieldForm;
	}

	private void parseRestrictions(Element element) {
		// Only restriction children are read; other children of the element are ignored.
		List elementList = element.elements("restriction");
		for (Object object : elementList) {
			Element restrictionElement = (Element) object;
			this.restrictions.add(new Restriction(restrictionElement));
		}
	}

	private void parseOrders(Element element) {
		List elementList = element.elements("property-order");
		for (Object object : elementList) {
			Element propertyElement = (Element) object;
			this.propertiesOrder.add(new PropertyOrder(propertyElement));
		}
	}

	public boolean isAutoComplete() {
		return AutoCompleteSelect.class
				.isAssignableFrom(this.paramType.getClass());
	}

	public ClassMapping getClassMapping() {
		return this.classMapping;
	}

	/**
	 * Throws a JHeatException with no message when paramType is neither kind.
	 */
	public String getSearchProperty() {
		if (Combo.class.isAssignableFrom(this.paramType.getClass())) {
			return ((Combo) this.paramType).getDisplayProperty();
		} else if (AutoCompleteSelect.class.isAssignableFrom(this.paramType
				.getClass())) {
			return ((AutoCompleteSelect) this.paramType).getSearchProperty()
					.getName();
		} else {
			throw new JHeatException();
		}

	}

	/**
	 * Builds a JavaScript call string. With P as getPropertyName(name) and typeName X, the first
	 * argument is 'PX' and collection is PXonDelete. ${sectionName} is left unresolved in the
	 * text.
	 */
	public String getOnDelete(ClassMapping mapping, String typeName) {
		StringBuffer builder = new StringBuffer("JHeat.removeAjaxItem(");
		builder.append("'" + BuilderUtils.getPropertyName(this.getName())
				+ typeName + "',");

		builder
				.append("'/JHeatAction.do?action=removeItem&sectionName=${sectionName}");
		builder.append("&className=" + mapping.getKlass().getName());
		builder.append("&manyToMany=" + this.getName());
		builder.append("&collection="
				+ BuilderUtils.getPropertyName(this.getName()) + typeName
				+ "onDelete" + "&typeName_" + BuilderUtils.getPropertyName(this.getName()) + "_" + mapping.getName() + "=" + typeName + "');");
		return builder.toString();
	}

	public ParameterInterface getAutocompleteRestriction(String name,
			Object value) {
		// Returns null unless the paramType is an autocomplete.
		if (AutoCompleteSelect.class.isInstance(getParamType())) {
			AutoCompleteSelect autocomplete = (AutoCompleteSelect) getParamType();
			return autocomplete.getSearchProperty().getParameter(name, value);
		} else {
			return null;
		}
	}

	public List<Restriction> getRestrictions() {
		return this.restrictions;
	}

	@Override
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}

	@Override
	public boolean hasRestrictions() {
		// True when either list is non-empty, even when there are no restrictions and only orders.
		if (this.restrictions.size() > 0 || this.propertiesOrder.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<ParameterInterface> getParametersRestrictions(
			HttpServletRequest request) {

		// The lists are copied so the merge below does not change this object's fields.
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
		List<Restriction> restrictions = new ArrayList<Restriction>(this
				.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this
				.getPropertiesOrder());
		try {
			JHeatConfiguration configuration = AbstractJHeatAction
					.getConfiguration(request);
			ClassMapping mapping = configuration.getClassMapping(this
					.getKlass().getName());
			// removeAll then addAll makes the mapping's entries replace equal ones and move to the
			// end. Own [A,B] with mapping [B,C] gives [A,B,C], where B and C come from the
			// mapping.
			if (!mapping.getRestrictions().isEmpty()) {
				// Retira as restricoes definidas no classmapping do id-many-to-many
				restrictions.removeAll(mapping.getRestrictions());
				// Concatena somenete as restricoes definidas no classMapping da classe
				restrictions.addAll(mapping.getRestrictions());
			} 
			if (!mapping.getPropertiesOrder().isEmpty()) {
				propertiesOrder.removeAll(mapping.getPropertiesOrder());
				propertiesOrder.addAll(mapping.getPropertiesOrder());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A restriction that throws or parses to null adds no parameter. Order parameters always
		// follow the restriction parameters.
		for (Restriction restriction : restrictions) {
			try {
				ParameterInterface parameter = restriction.parse(this.getType(), this.getClassMapping(), request);
				if (parameter != null) {
					parameters.add(parameter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (PropertyOrder properties : propertiesOrder) {
			try {
				parameters.add(properties.parse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parameters;
	}

	public boolean isIndexed() {
		return this.indexed;
	}

	public int getPagesize() {
		return this.pagesize;
	}

	public int getDefaultSort() {
		return this.defaultSort;
	}

	public String getDefaultOrder() {
		return this.defaultOrder;
	}

	public String getOrientationOrder() {
		// Any value other than exactly asc, including null, gives descending.
		return ASC.equals(this.defaultOrder) ? "ascending" : "descending";
	}

	/**
	 * Builds a new list with only the request-scoped restrictions, in declaration order.
	 */
	public List<Restriction> getRestrictionsRequest() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Restriction restriction : this.restrictions) {
			if (restriction.getScope().isRequest()) {
				restrictions.add(restriction);
			}
		}
		return restrictions;
	}

	public boolean isDisplayLabelHead() {
		return this.displayLabelHead;
	}

	public String getTypeName() {
		return this.typeName;
	}

	@Override
	public String getIdParam() {
		return BuilderUtils.getPropertyName(this.getName());
	}

	@Override
	public Object get(HttpServletRequest request) throws Exception {

		String parameterCollection = request.getParameter("collection");
		Boolean externalValue = (Boolean) request
				.getAttribute("externalValueParameter");
		String isInsert = request.getParameter("isInsert");
		String isMasterDetail = request.getParameter("isMasterDetail");
		// When externalValueParameter is true, isInsert is not true and isMasterDetail is true,
		// the collection is treated as empty. That selects the non-property class mapping below.
		if (externalValue != null) {
			if (externalValue && !Boolean.parseBoolean(isInsert)
					&& Boolean.parseBoolean(isMasterDetail)) {
				parameterCollection = "";
			}
		}
		
		boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);
		// The parameter name is "typeName_" + P + "_" + mapping name, where P is the property name
		// of this field.
		String typeName = request.getParameter("typeName_"
				+ BuilderUtils.getPropertyName(this.getName()) + "_" + AbstractJHeatAction.getClassMappingInsert(request, isPropertyInsert).getName());
		
		// Sem typeName especifico, usa o parametro collection
		if(StringUtils.isEmpty(typeName)){
			// The fallback reads the raw collection parameter, not the value that may have been
			// cleared above.
			typeName = request.getParameter("collection");
		}

		// A non-empty type name gets a leading underscore: x gives _x, so values are looked up
		// under Px. An empty one gives just P.
		typeName = !StringUtils.isEmpty(typeName) ? "_" + typeName : "";
		// A request attribute takes precedence, and request parameters are used only when it is
		// missing or empty.
		String[] manyToManyValues = (String[]) request
				.getAttribute(BuilderUtils.getPropertyName(this.getName())
						+ typeName);
		if (manyToManyValues == null || manyToManyValues.length == 0) {
			manyToManyValues = request
					.getParameterValues(BuilderUtils.getPropertyName(this
							.getName())
							+ typeName);
		}
		if (manyToManyValues == null || manyToManyValues.length < 1)
			return null;

		java.util.Collection<Long> collectionIds = new ArrayList<Long>();
		for (String item : manyToManyValues) {
			// Blank items are skipped; a non-numeric item throws NumberFormatException.
			if (StringUtils.isNotEmpty(item))
				collectionIds.add(new Long(item));
		}

		java.util.Collection value = null;
		Class collectionClass = ReflectionHelper.getFieldType(AbstractJHeatAction.getClassMappingInsert(request, isPropertyInsert).getKlass(), this.getName());
			
		// Interface field types get HashSet, ArrayList or LinkedList. A concrete type is built
		// through newInstance, so it needs a public no-argument constructor.
		if (Set.class.isAssignableFrom(collectionClass)
				&& collectionClass.isInterface()) {

			value = new HashSet();

		} else if (List.class.isAssignableFrom(collectionClass)
				&& collectionClass.isInterface()) {

			value = new ArrayList();
	
		} else if (Queue.class.isAssignableFrom(collectionClass)
				&& collectionClass.isInterface()) {
	
			value = new LinkedList();

		} else {
	        value = (java.util.Collection)collectionClass.newInstance();
		}

		// When every submitted id was blank, an empty collection is returned without a query.
		if (!collectionIds.isEmpty()) {
			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(this.getType().getName());
			List<ParameterInterface> paremeters = new ArrayList<ParameterInterface>();
			// Matches the target class's id property against all collected ids in one query.
			paremeters.add(new In(mapping.getIdName(), collectionIds));
			value.addAll(ImplDAO.findByParam(paremeters, this.getType()));
		}
		
		return value;
	
	}

	@Override
	public Object getParamsRestrictions(HttpServletRequest request,
			Object target) throws Exception {

		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Object[] paramsTypeValues;
		Parameterizable parameterizable = this.getParameterizable();
		// Each restriction yields a {type, value} pair, and null pairs are skipped. Types and
		// values stay aligned by index to build the getter signature and its arguments.
		for (Restriction parametro : restrictions) {
			paramsTypeValues = parametro.getValueParameter(target.getClass(),
					parameterizable, request);
			if (paramsTypeValues == null)
				continue;
			parametersClass.add((Class) paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);
		}

		Object parent = target;
		String fieldName = this.getName();
		// For a nested name a.b.c, the parent object comes from getParent, and the getter called
		// on it is getC.
		if (fieldName.contains(".")) {
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			lastPoint++;
			fieldName = fieldName.substring(lastPoint);
		}
		Method method = ReflectionHelper.getMethodInvoke(parent, "get"
				+ StringUtils.capitalize(fieldName), (Class[]) parametersClass
				.toArray(new Class[0]));
		// The chosen getter must return a Collection, otherwise a JHeatException is thrown.
		if (!java.util.Collection.class.isAssignableFrom(method.getReturnType())) {
			throw new JHeatException(
					"The return type of method can be Collection");
		}
		return method.invoke(parent, parameterValues.toArray(new Object[0]));
	}

	@Override
	public Parameterizable getParameterizable() {
		return this.getClassMapping();
	}

	@Override
	public Class getRealType() {
		return java.util.Collection.class;
	}

	@Override
	public List<AccessType> getAccessPermissions() {
		// The same three permissions on every call, in a new list.
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}

	public boolean isNotNull() {
		return this.notNull;
	}

	public boolean isRequired() {
		return isNotNull();
	}

	public String getParametersAutocomplete() {
		return parametersAutocomplete;
	}

	public void setParametersAutocomplete(String parametersAutocomplete) {
		this.parametersAutocomplete = parametersAutocomplete;
	}

	public List<Restriction> getRestrictionsInsert() {
		return restrictionsInsert;
	}
	
}
