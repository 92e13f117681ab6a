/*
 * Parses an XML action element into a name, display name, target-param list and access
 * restrictions, and leaves the URL and the check against the loaded configuration to subclasses.
 * The constructor builds all state once from the element, and the getters expose those same lists.
 * getUrlParams turns the target params into a query-string tail that subclasses append to their
 * own URLs.
 */
package br.com.lantatra.jheat.xml.sectional.action;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class Actionable{
	private String name;
	private String displayName;
	private List<ParamAction> params;
	private List<AccessRestriction> accessRestrictions;
	
	public Actionable(Element element){
		this.name=element.attributeValue("name");
		this.displayName=element.attributeValue("display-name");
		
		params=new ArrayList<ParamAction>();
		List<Element> elementsParam = element.elements("target-param");
		if(elementsParam!=null){
			for(Element elParam:elementsParam){
				ParamAction param = new ParamAction(elParam);
				params.add(param);
			}
		}
		
		// Any failure while reading restrictions is wrapped in a JHeatException, so the
		// constructor declares no checked exception.
		try {
			processAccessRestriction(element);
		} catch (Exception e) {
			throw new JHeatException(e);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName(){
		return this.displayName;
	}
	
	public List<ParamAction> getParams(){
		return params;
	}
	
	public List<AccessRestriction> getAccessRestrictions(){
		return accessRestrictions;
	}

	/**
	 * Scans every direct child but keeps only those named access-restriction. A type other than
	 * EDIT is rejected, and each type is checked against what was already added, so the list ends
	 * with at most one entry.
	 */
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException {
		accessRestrictions=new ArrayList<AccessRestriction>();
		List<Element> elementsAccess = element.elements();
		for (Element elementAccess : elementsAccess) {
			if(elementAccess.getName().equals("access-restriction")) {
				AccessRestriction restriction = new AccessRestriction(elementAccess);
				if(!restriction.getType().equals(AccessType.EDIT)){
					throw new JHeatException("You can only define restriction EDIT for the property "+this.getName()+" in method");
				}
				if(getAccessRestriction(restriction.getType())!=null){
					throw new JHeatException("There is restriction "+restriction.getType()+" for the property "+this.getName());
				}
				this.accessRestrictions.add(restriction);
			}
		}
	}
	
	/**
	 * Linear search that returns the first restriction of the type, or null when none matches; the
	 * constructor relies on that null to detect duplicates.
	 */
	public AccessRestriction getAccessRestriction(AccessType type){
		for (AccessRestriction acccessRest : getAccessRestrictions()) {
			if(acccessRest.getType().equals(type)){
				return acccessRest;
			}
		}
		return null;
	}
	
	/**
	 * Each param adds "&name=value" with the value as stored, so params a=1 and b=2 give
	 * "&a=1&b=2", and no params give an empty string.
	 */
	public String getUrlParams(){
		StringBuilder builder=new StringBuilder();
		for(ParamAction param:getParams()){
			builder.append("&");
			builder.append(param.getName());
			builder.append("=");
			builder.append(param.getValue());
		}
		return builder.toString();
	}
	
	public abstract String getUrl();
	
	public abstract void validateMapping(JHeatConfiguration configuration);
}
