/*
 * Builds an access rule from an XML element. The type attribute, READ by default, sets the access
 * type. Each property-restriction, session-restriction or request-restriction child becomes a
 * condition, numbered from 1 in document order; other children are skipped. getRestriction renders
 * the list as an expression string, and isAccessible evaluates it against an object and the
 * request. Both treat each entry's logic operation as the link to the entry after it. The last
 * entry is flagged ended, so no operator follows it.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class AccessRestriction  {

	public static final String PROPERTY_RESTRICTION = "property-restriction";
	public static final String SESSION_RESTRICTION = "session-restriction";
	public static final String REQUEST_RESTRICTION = "request-restriction";
	
	private AccessType type;
	private String name;
	private List<PropertyRestriction> properties; 
	
	public AccessRestriction(Element restriction) throws InvalidPropertyValueException {
		this.name = restriction.attributeValue("name");
		String restrictionType = restriction.attributeValue("type",AccessType.READ.name());
		// Matching is case-insensitive after trimming. Any name other than INSERT, READ or EDIT
		// makes valueOf throw IllegalArgumentException.
		this.type = AccessType.valueOf(restrictionType.trim().toUpperCase());
		this.processRestriction(restriction, this.name);
	}

	@SuppressWarnings("unchecked")
	private void processRestriction(Element accesRestriction, String name) throws InvalidPropertyValueException {
		List<Element> elementsProperties = accesRestriction.elements();
		int order = 0;
		this.properties = new ArrayList<PropertyRestriction>();
		for (Element elementProperty: elementsProperties) {
			order++;
			PropertyRestriction property = null;

			if (elementProperty.getName().equals(PROPERTY_RESTRICTION)){
				if (this.type.equals(AccessType.INSERT)) 
					throw new JHeatException("It isn`t allowed use of " + PROPERTY_RESTRICTION + " in restriction of the type + " +  AccessType.INSERT + "!");
				property = new PropertyRestriction(elementProperty, name, order);
			} else if (elementProperty.getName().equals(SESSION_RESTRICTION)) {
				property = new SessionRestriction(elementProperty, name, order);
			} else if (elementProperty.getName().equals(REQUEST_RESTRICTION)) {
				property = new RequestRestriction(elementProperty, name, order);				
			}
			
			// Undoing the increment keeps orders consecutive: children property-restriction, foo,
			// request-restriction get orders 1 and 2.
			if (property == null) {
				order--;
				continue;
			}
			this.properties.add(property);
			
		}
		if (!this.properties.isEmpty()) this.properties.get(this.properties.size() - 1).setEnded(true);
	}
	
	public String getName(){
		return this.name;
	}
	
	public AccessType getType(){
		return this.type;
	}
	
	public List<PropertyRestriction> getProperties(){
		return this.properties;
	}
	
	/**
	 * For two entries joined by AND the result has the shape "A && B ", with a trailing space.
	 */
	public String getRestriction(String mainObject){
		String restriction="";
		for (PropertyRestriction propertyRestriction: this.getProperties()){
			restriction += propertyRestriction.getOperation(mainObject) + " ";
			if (!propertyRestriction.isEnded()) restriction += propertyRestriction.getLogicSymbol() + " ";
		}
		return restriction;
	}
	
	public boolean isAccessible(Object mainObject, HttpServletRequest request) throws InvalidPropertyValueException{
		boolean result = true;
		LogicOperation logicOperation = null;
		for (PropertyRestriction property: this.getProperties()){
			// Skips an entry whose outcome cannot change the result: after AND with false, or
			// after OR with true. Entries are combined left to right with no precedence, so A OR B
			// AND C yields (A OR B) AND C.
			if (!property.isFirst() && ((logicOperation.equals(LogicOperation.AND) && !result) || (logicOperation.equals(LogicOperation.OR) && result))){
			} else {
				boolean hasPermission = property.isAccessible(mainObject,request);
				if (!property.isFirst()){
					if (logicOperation.equals(LogicOperation.AND)){
						result = result && hasPermission;
					} else if (logicOperation.equals(LogicOperation.OR)){
						result = result || hasPermission;
					}
				} else {
					result = hasPermission;
				}
			}
			logicOperation = property.getLogicOperation();
		}
		return result;
	}
		
}
