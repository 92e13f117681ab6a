/*
 * Describes a service's result type and, when built from XML, the display-property children that
 * control how that result is shown. Only the Element constructor fills the display list. The
 * name/type constructor, which the shared VOID, BOOLEAN and STRING_ARRAY constants use, leaves
 * getDisplayProperties returning null.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.restrictions.AccessType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Return extends AbstractType{
	
	
	private List<DisplayProperty> displayProperties;
	
	protected Return() {}

	public Return(Element element) {
		super(element);
		this.initialize(element);
	}

	public Return(String name, String type) {
		super(name, type);
	}
	
	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		this.displayProperties = new ArrayList<DisplayProperty>();
		List list = element.elements("display-property");
		for (Object object : list) {
			DisplayProperty display = new DisplayProperty((Element) object, 0);
			this.displayProperties.add(display);
		}
	}
	
	public List<DisplayProperty> getDisplayProperties(){
		return this.displayProperties;
	}
	
	public static final Return VOID = new Return("", "java.lang.Void");
	public static final Return BOOLEAN = new Return("", "java.lang.Boolean");
	/**
	 * The type string is the JVM binary name of String[].
	 */
	public static final Return STRING_ARRAY = new Return("", "[Ljava.lang.String;");
	
	/**
	 * Results get EDIT and READ but, unlike Param, not INSERT.
	 */
	public List<AccessType> getAccessPermissions(){
		List<AccessType> permissions = new ArrayList<AccessType>();
		permissions.add(AccessType.EDIT);
		permissions.add(AccessType.READ);
		return permissions;
	}

	@Override
	public String getIdParam() {		
		return null;
	}

}
