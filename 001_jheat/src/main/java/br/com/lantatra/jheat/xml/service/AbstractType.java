/*
 * Describes a typed parameter read from XML: its name, display name, Java class, required flag,
 * messages, an optional property with its own class, and restrictions per access type. The element
 * constructor resolves class names with Class.forName and reads access-restriction children. It
 * accepts only the access types the subclass lists in getAccessPermissions, and at most one
 * restriction per type. Callers such as method invocation use getRealType, or getPropertyKlass
 * when hasProperty is true, to decide which class a value must have.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractType implements Type, Selectable, Accessable{

	/**
	 * Nó para restrições responsáveis em impedir que uma ou mais propriedades possam ser usadas em um mapeamento.
	 */
	public static final String ACCESS_RESTRICTION = "access-restriction";

	protected String name;
	protected String displayName;
	protected boolean required;
	protected Class type;
	protected String messageNullProperty;
	protected String messageInvalidProperty;
	
	private String property;
	private Class propertyKlass;
	private boolean alwaysDisplayOnInputLog;
	
	private List<AccessRestriction> accessRestrictions;

	protected AbstractType() {
		super();
	}

	protected AbstractType(Element param) {
		// The name attribute is read through attribute(...).getValue(), so it must be present;
		// type may be absent, which leaves type null.
		this(param.attribute("name").getValue(), param.attributeValue("type"));
		this.displayName = param.attributeValue("display-name", "");
		
		// Boolean(String) is true only for "true", ignoring case, so a missing or other value
		// gives false, here and for required below.
		this.alwaysDisplayOnInputLog = new Boolean(param.attributeValue("always-display-on-input-log", "false"));
		
		this.messageNullProperty = param.attributeValue("message-null-property");
		this.messageInvalidProperty = param.attributeValue("message-invalid-property");
		
		required = new Boolean(param.attributeValue("required"));
		/*
		 * A propriedade identifica a propriedade que é passada para idTarget.
		 */
		property = param.attributeValue("property");
		// A property is valid only with a property-type that names a loadable class; otherwise
		// construction fails with JHeatException.
		if(!StringUtils.isEmpty(property)) {
			String tipoPropriedade = param.attributeValue("property-type");
			if(!StringUtils.isEmpty(tipoPropriedade)) {
				try {
					propertyKlass = Class.forName(tipoPropriedade);
				} catch (ClassNotFoundException e) {
					throw new JHeatException(e);
				}
			} else {
				throw new JHeatException("The element 'property-type' must be informed to the element 'param' " + this.name);
			}
		}
		
		try {
			processAccessRestriction(param);
		} catch (Exception e) {
			throw new JHeatException(e);
		}
	}

	protected AbstractType(String name, String className) {
		super();
		this.name = name;
		initialize(className);
	}

	protected void initialize(String name, String displayName, String className) {
		this.name = name;
		this.displayName = displayName;
		initialize(className);
	}

	protected void initialize(String className) {
		try {
			// A null or empty class name sets type to null; isPrimitive, isCollection and equals
			// need a non-null type.
			if(className == null || "".equals(className)) {
				type = null;
			} else {
				type = Class.forName(className);
			}
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
	}
	@SuppressWarnings("unchecked")
	protected void processAccessRestriction(Element param) throws InvalidPropertyValueException {
		
		// The list is replaced before the loop, so the duplicate check below sees only
		// restrictions from this element.
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		
		List<Element> elementsAccess = param.elements();
		
		for (Element elementAccess : elementsAccess) {
			
			if(!elementAccess.getName().equals(AbstractType.ACCESS_RESTRICTION)) {
				continue;
			}

			AccessRestriction restriction = new AccessRestriction(elementAccess);
			
			if(!getAccessPermissions().contains(restriction.getType())) {
				throw new JHeatException("You can only define restriction " + restriction.getType().name() + " for the property "+this.getName()+" in flow");
			}
			
			if(this.getAccessRestriction(restriction.getType()) != null) {
				throw new JHeatException("There is restriction "+restriction.getType()+" for the property "+this.getName());
			}
			this.accessRestrictions.add(restriction);
			
		}
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}
	
	public Class getRealType() {
		return this.type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getMessageInvalidProperty() {
		return this.messageInvalidProperty;
	}
	
	public String getMessageNullProperty() {
		return this.messageNullProperty;
	}
	
	public boolean hasMessageInvalidProperty() {
		return !StringUtils.isEmpty(this.messageInvalidProperty);
	}
	
	public boolean hasMessageNullProperty() {
		return !StringUtils.isEmpty(this.messageNullProperty);
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public boolean isPrimitive() {
		// Matches by class name against the set below, which holds the wrapper classes plus String
		// and Void.
		return primitive.contains(this.type.getName());
	}

	public boolean isCollection() {
		return Collection.class.isAssignableFrom(type);
	}
	
	public String getProperty() {
		return property;
	}

	public Class getPropertyKlass() {
		return propertyKlass;
	}
	
	public boolean hasProperty() {
		return !StringUtils.isEmpty(this.property);
	}
	
	public List<AccessRestriction> getAccessRestrictions() {
		return this.accessRestrictions;
	}

	public void setAccessRestrictions(List<AccessRestriction> accessRestrictions) {
		this.accessRestrictions = accessRestrictions;
	}
	
	public AccessRestriction getAccessRestriction(AccessType type) {
		if(this.getAccessRestrictions() != null){
			for(AccessRestriction acccessRest: this.getAccessRestrictions()){
				if(acccessRest.getType().equals(type)){
					return acccessRest;
				}
			}	
		}
		
		return null;
	}
	public abstract List<AccessType> getAccessPermissions();
	
	/**
	 * Equality looks only at the Java class, so two params with different names but the same type
	 * are equal.
	 */
	public boolean equals(Object object) {
		if(!(object instanceof AbstractType)) {
			return false;
		}
		
		AbstractType other = (AbstractType) object;
		return this.getType().equals(other.getType());
	}
	
	private final static Set<String> primitive = new HashSet<String>();
	static {
		primitive.add("java.lang.Boolean");
		primitive.add("java.lang.Byte");
		primitive.add("java.lang.Short");
		primitive.add("java.lang.Character");
		primitive.add("java.lang.Integer");
		primitive.add("java.lang.Long");
		primitive.add("java.lang.Float");
		primitive.add("java.lang.Double");
		primitive.add("java.lang.String");
		primitive.add("java.lang.Void");
	}
	
	/**
	 * Indentificador do param, valido em steps e na edição do param da service.
	 */
	public abstract String getIdParam();

	public boolean isAlwaysDisplayOnInputLog() {
		return alwaysDisplayOnInputLog;
	}

	public void setAlwaysDisplayOnInputLog(boolean alwaysDisplayOnInputLog) {
		this.alwaysDisplayOnInputLog = alwaysDisplayOnInputLog;
	}
}
