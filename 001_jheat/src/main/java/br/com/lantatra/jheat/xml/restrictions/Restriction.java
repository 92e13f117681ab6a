/*
 * Turns one XML restriction element into a query parameter. The constructors read the element's
 * attributes and its nested access-restriction children. getValueParameter then resolves the value
 * and its class from a constant, the HTTP session or a request parameter, depending on scope.
 * parse hands that value to the chosen RestrictionFactory operator. Access checks run before any
 * value is read, keyed on whether request attributes mark the action as insert, edit or plain
 * read. Equality and hashing use only the property name, so two restrictions on one property count
 * as the same in sets and maps.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractCRUDJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.updatetype.Updatable;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.metadata.CollectionMetadata;

public class Restriction implements Accessable {

	public static final String ACCESS_RESTRICTION = "access-restriction";
	/**
	 * Operator that builds the final parameter; it is picked by upper-casing the type attribute,
	 * so "equals" and "EQUALS" both select EQUALS.
	 */
	private RestrictionFactory rFactory;
	private String propertyName;
	private String propertyValue;
	private String paramRequestName;
	private Scope scope;
	/**
	 * Stays null when the string constructor is used alone; getAccessRestriction then finds
	 * nothing and no access check applies.
	 */
	private List<AccessRestriction> accessRestrictions;

	public Restriction(String propertyName, String propertyValue, String rFactoryName, String paramRequestName, String scope) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;

		// A null or empty param name becomes "", so later lookups by name receive an empty string
		// rather than null.
		this.paramRequestName = StringUtils.isEmpty(paramRequestName) ? "" : paramRequestName.trim();
		// An unknown type name makes valueOf throw IllegalArgumentException.
		this.rFactory = RestrictionFactory.valueOf(rFactoryName.trim().toUpperCase());
		this.scope = Scope.getScope(scope);
	}
	
	public Restriction(Element element){
		// A missing type attribute defaults to EQUALS, and a missing scope defaults to the user
		// scope, where the property value is a constant.
		this(element.attributeValue("property-name"),
				element.attributeValue("property-value"),
				element.attributeValue("type", RestrictionFactory.EQUALS.name()),
				element.attributeValue("param-name"),
				element.attributeValue("scope", Scope.USER.getName()));
		try {
			processAccessRestriction(element);
		} catch (Exception e) {
			// Any failure while reading the children, including the duplicate-type error, surfaces
			// wrapped in JHeatException.
			throw new JHeatException(e);			
		}
	}
	
	protected void processAccessRestriction(Element element) throws InvalidPropertyValueException {
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		@SuppressWarnings("unchecked")
		List<Element> elementsAccess = (List<Element>) element.elements();
		Element elementAccess = null;
		AccessRestriction restriction = null;
		for(Iterator<Element> iterator = elementsAccess.iterator(); iterator.hasNext();){
			elementAccess = (Element) iterator.next();
			// Child elements with any other name are skipped.
			if ( elementAccess.getName().equals(ACCESS_RESTRICTION) ){
				restriction = new AccessRestriction(elementAccess);
				// Checked against the list built so far, so a second access-restriction with the
				// same type, for example two READ entries, aborts construction.
				if (getAccessRestriction(restriction.getType()) != null)
					throw new JHeatException("There is restriction " + restriction.getType() + " for the restriction " + this.getPropertyName());
				this.accessRestrictions.add(restriction);
			}
		}
	}

	public String getPropertyName() {
		return this.propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return this.propertyValue;
	}

	public RestrictionFactory getRestrictionFactory() {
		return this.rFactory;
	}

	public String getParamRequestName() {
		return this.paramRequestName;
	}

	public Scope getScope() {
		return this.scope;
	}

	/**
	 * Compares only property names; scope, operator and value are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Restriction))
			return false;

		Restriction restriction = (Restriction) obj;
		return restriction.getPropertyName().equals(this.getPropertyName());
	}
	
	public int hashCode() {
		return this.getPropertyName().hashCode();
	}

	@SuppressWarnings("unchecked")
	public final ParameterInterface parse(Class type, Parameterizable param, HttpServletRequest request) throws Exception {
		// Index 1 of the pair is the value; index 0, its class, is not needed here.
		Object value = getValueParameter(type, param, request)[1];
		// A value counts as present when it is non-null and, if it is a collection, non-empty.
		// Otherwise only NULL, NOTNULL, EMPTY and NOTEMPTY still build a parameter, since they
		// ignore the value. For example, an empty list with IN returns null, so the restriction is
		// dropped, while with EMPTY it yields IsEmpty.
		if (value != null && !Collection.class.isAssignableFrom(value.getClass()) || 
			value != null && !((Collection<Object>)value).isEmpty() ||
			this.rFactory.equals(RestrictionFactory.NULL) ||
			this.rFactory.equals(RestrictionFactory.NOTNULL) ||
			this.rFactory.equals(RestrictionFactory.EMPTY) ||
			this.rFactory.equals(RestrictionFactory.NOTEMPTY) )
			return this.rFactory.getParameter(getPropertyName(), value);
		else
			return null;
	}
	
	
	/**
	 * Returns {class, value}; both slots are null when an access check denies the current access
	 * type.
	 */
	public final Object[] getValueParameter(Class type, Parameterizable param, HttpServletRequest request) throws IllegalAccessException, Exception {
		Object value = null;
		Class klass = null;

		Boolean actionInsert = (Boolean)request.getAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT);
		Boolean actionEdit = (Boolean)request.getAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT);
		// Insert wins over edit when both attributes are true; with neither set, access is READ.
		AccessType accessType =  (actionInsert!=null && actionInsert)? AccessType.INSERT : 
			((actionEdit != null && actionEdit)? AccessType.EDIT : AccessType.READ);
		AccessRestriction accessProperty = this.getAccessRestriction(accessType);
		// The check receives no main object, only the request.
		if (accessProperty != null && !accessProperty.isAccessible(null,request))
			return new Object[2];

		try {
			// User scope: the value is the constant property-value, converted to the type of the
			// named field on type.
			if (getScope().isUser()) {
				String propertyName = getPropertyName();
				// Dotted paths are walked field by field, and a collection field is replaced by
				// its element type from the Hibernate collection metadata, keyed as owner class
				// name plus field. For example, on Invoice, "customer.orders.total" goes from
				// Invoice to Customer, then to the element class of orders, then to the type of
				// total.
				if(propertyName.contains(".")){
					Class ownerClass = type;
					StringTokenizer tokenizer = new StringTokenizer(propertyName, ".");
					while (tokenizer.hasMoreElements()) {
						String elem = (String) tokenizer.nextElement();
						Class typeElem = ReflectionHelper.getFieldType(ownerClass, elem);
						if(Collection.class.isAssignableFrom(typeElem)){
							CollectionMetadata collectionMetadata = HibernateUtil.getCollectionMetadata(ownerClass.getName() + "." + elem);
							typeElem = collectionMetadata.getElementType().getReturnedClass();
						}
						ownerClass = typeElem;
					}
					klass = ownerClass;
				} else {
					klass = ReflectionHelper.fieldType(type,getPropertyName());
				}
				if(klass.isPrimitive()){
					value = ReflectionHelper.toPrimitive(klass, this.getPropertyValue());
				}else{
					// Non-primitive targets need a public constructor taking a String, as Integer
					// and Long have; otherwise the exception is swallowed below and value stays
					// null.
					Constructor constructor = klass.getConstructor(new Class[] {String.class}); 
					value = constructor.newInstance(new Object[] { this.getPropertyValue() });
				}
				
			} else {
				// Session scope: the value is the session attribute named by param-name, and its
				// class defaults to the attribute's runtime class.
				if (this.scope.isSession()) {
					value = request.getSession().getAttribute(this.getParamRequestName());
					if (value != null)
						klass = value.getClass();

					// A declared service param overrides that class and may deny access on its
					// own. Failing that, the class comes from the authenticator's matching field,
					// when the authenticator declares that session property.
					AbstractType paramType = param.getParam(this.getParamRequestName());
					if (paramType != null){
						accessProperty = paramType.getAccessRestriction(accessType);
						if (accessProperty != null && !accessProperty.isAccessible(null,request))
							return new Object[2];
						klass = paramType.getRealType();
					} else {
						Authenticator auth = param.getConfiguration().getAuthenticator();
						SessionProperty property = null;
						if (auth != null) {
							property = auth.getSessionProperty(this.getParamRequestName());
						}
						if (property != null)
							klass = ReflectionHelper.getFieldType(auth.getKlass(), this.getParamRequestName());
					}
				} else {
					// Request scope: a declared param converts the value itself, as an Updatable
					// read at index 0 or as a ServiceParam. Otherwise the raw request string is
					// used.
					AbstractType paramType = param.getParam(this.getParamRequestName());
					if (paramType != null){
						accessProperty = paramType.getAccessRestriction(accessType);
						if (accessProperty != null && !accessProperty.isAccessible(null,request))
							return new Object[2];
						klass = paramType.getRealType();
						if (Updatable.class.isAssignableFrom(paramType.getClass()))
							value = ((Updatable) paramType).get(request,0);
						else
							value = ((ServiceParam) paramType).get(request);
							
					} else
						value = request.getParameter(this.getParamRequestName());
				}

				// Outside user scope, a non-empty property-value names a field to read from the
				// resolved object, such as the id of an object kept in session. Both class and
				// value move to that field.
				if (!StringUtils.isEmpty(this.getPropertyValue()) && value != null) {
					klass = ReflectionHelper.getFieldType(klass,this.getPropertyValue());
					value = ReflectionHelper.getField(value, this.getPropertyValue());
				}
			}
		} catch (Throwable t) {
		}
		// Any Throwable above leaves class and value as far as they were set before it.
		return new Object[]{klass,value};
	}

	public List<AccessRestriction> getAccessRestrictions() {
		return this.accessRestrictions;
	}
	
	/**
	 * Linear search that returns the first entry whose type equals the argument, or null when none
	 * match or the list was never built.
	 */
	public AccessRestriction getAccessRestriction(AccessType type) {
		if (getAccessRestrictions() != null) {
			for (Iterator<AccessRestriction> iter = getAccessRestrictions().iterator(); iter.hasNext();) {
				AccessRestriction acccessRest = iter.next();
				if (acccessRest.getType().equals(type))
					return acccessRest;
			}
		}
		return null;
	}

}
