/*
 * Holds one condition read from an XML element: a property name, a literal value typed by
 * PropertyType, a comparison operation (EQUALS by default) and a logic operation (AND by default)
 * that joins it to the next condition. getOperation renders the condition as text comparing the
 * property path with a request-scope variable named by getIdName. isAccessible evaluates it
 * directly, reading the property from an object and comparing it with the parsed value. order and
 * ended are set by the owning AccessRestriction.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.xml.entity.PropertyType;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PropertyRestriction {

	private String name;
	private String value;
	private LogicOperation logicOperation;
	private RestrictionFactory rFactory;
	private boolean ended;
	private PropertyType type; 
	private String accessName;
	private int order; // Indica a ordem em que o restriction deve ser verificado

	public PropertyRestriction(Element restriction, String name, int order) throws InvalidPropertyValueException{
		this.name = restriction.attributeValue("name");
		this.value = restriction.attributeValue("value");
		this.type = PropertyType.getPropertyType(restriction.attributeValue("type"));
		// The result is discarded; parsing here makes a value the declared type rejects fail while
		// the XML is read, not at check time.
		this.getType().parse(this.getValue());
		String logicName = restriction.attributeValue("logic-operation",LogicOperation.AND.name());
		String rFactoryName = restriction.attributeValue("operation",RestrictionFactory.EQUALS.name());
		// Names are trimmed and upper-cased, so "or" selects OR; an unknown name makes valueOf
		// throw IllegalArgumentException.
		this.logicOperation = LogicOperation.valueOf(logicName.trim().toUpperCase());
		this.rFactory = RestrictionFactory.valueOf(rFactoryName.trim().toUpperCase());
		this.accessName = name;
		this.order = order;
	}
	
	public String getName(){
		return this.name;
	}
	
	public LogicOperation getLogicOperation(){
		return this.logicOperation;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public PropertyType getType(){
		return this.type;
	}
	
	public boolean isEnded(){
		return this.ended;
	}
	
	public void setEnded(boolean ended) {
		this.ended = ended;
	}
	
	public boolean isOperatorPrefix(){
		if (RestrictionFactory.EMPTY.equals(this.rFactory)) return true;
		return false;
	}
	
	public String getProperty() {
		return this.name;
	}

	public String getAccessName() {
		return this.accessName;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	/**
	 * AccessRestriction relies on order 1 to start its result, since no logic operation precedes
	 * the first entry.
	 */
	public boolean isFirst(){
		if (this.order == 1) return true;
		return false;
	}
	
	public String getLogicSymbol(){
		return logicOperation.getSymbol();
	}
	
	public boolean isSession(){
		return false;
	}
	
	public String getOperation(String mainObject) {
		// For example, mainObject "user", property "age" and GREATERTHAN give "user.age >
		// requestScope." plus getIdName(). With an empty property the object itself is compared.
		mainObject +=(StringUtils.isEmpty(getProperty()) ? "" : "." + getProperty()); 
		switch(this.rFactory){
			case EQUALS: return mainObject + " == " + "requestScope." + getIdName();
			case NOTEQUALS: return mainObject + " != " + "requestScope." + getIdName();
			case GREATERTHAN: return mainObject + " > " + "requestScope." + getIdName();
			case GREATEREQUALS: return mainObject + " >= " + "requestScope." + getIdName();
			case LOWERTHAN: return mainObject + " < " + "requestScope." + getIdName();
			case LOWEREQUALS: return mainObject + " <= " + "requestScope." + getIdName();
			case NULL: return mainObject + " == null";
			case NOTNULL: return mainObject + " != null";
			case EMPTY: return "empty(" + mainObject + ")";
			case NOTEMPTY: return "!empty(" + mainObject + ")";
			default: return "";
		}
	}	
	
	/**
	 * Includes the order, so conditions at different positions of one restriction get different
	 * variable names.
	 */
	public String getIdName() {
		return BuilderUtils.getPropertyName(getProperty()) + "_" + getAccessName() + "_" + getOrder();
	}
	
	@SuppressWarnings("unchecked")
	public boolean isAccessible(Object mainObject, HttpServletRequest request) throws InvalidPropertyValueException{
		// A null object passes every condition, whatever the operation.
		if (mainObject == null) return true;
		
		Object field = mainObject; 
		// With no property name, the object itself is the compared field.
		if (this.getProperty() != null) field = ReflectionHelper.getField(mainObject, this.getProperty());
		Comparable  objectComparable = null;
		Collection objectCollection  = null;
		
		// Collections are tested first. A field that is neither a collection nor Comparable leaves
		// both null, so the comparisons below return false except NOTEQUALS.
		if (Collection.class.isInstance(field)) { 
			objectCollection = (Collection) field;
		} else if (Comparable.class.isInstance(field)) {
			objectComparable = (Comparable)field; 
		}
		
		switch(rFactory){
			case EQUALS:
				// The value is parsed again on every check, and its type must be comparable with
				// the field's.
				if (objectComparable != null && objectComparable.compareTo(getType().parse(this.getValue()))==0) return true;
				else return false;
			case NOTEQUALS:
				// Also passes when the field is null or not Comparable.
				if (objectComparable == null || objectComparable.compareTo(getType().parse(this.getValue())) != 0) return true;
				else return false;
			case GREATERTHAN:
				if (objectComparable != null && objectComparable.compareTo(getType().parse(this.getValue())) > 0) return true;
				else return false;
			case GREATEREQUALS:
				if (objectComparable != null && objectComparable.compareTo(getType().parse(this.getValue())) >= 0) return true;
				else return false;
			case LOWERTHAN:
				if (objectComparable != null && objectComparable.compareTo(getType().parse(this.getValue())) < 0) return true;
				else return false;
			case LOWEREQUALS:
				if (objectComparable != null && objectComparable.compareTo(getType().parse(this.getValue())) <= 0) return true;
				else return false;
			case NULL:
				if (field == null) return true;
				else return false;
			case NOTNULL:
				if (field != null) return true;
				else return false;
			case EMPTY: 
				// EMPTY and NOTEMPTY only judge collections and strings; any other field,
				// including null, gives false for both.
				if (objectCollection != null) return objectCollection.isEmpty();
				else if (objectComparable != null && String.class.isInstance(objectComparable)) return StringUtils.isEmpty((String)objectComparable);
				else return false; 
			case NOTEMPTY: 
				if (objectCollection != null) return !objectCollection.isEmpty();
				else if (objectComparable != null && String.class.isInstance(objectComparable)) return !StringUtils.isEmpty((String)objectComparable);
				else return false; 
			default: return false;
		}
	}
	
}
