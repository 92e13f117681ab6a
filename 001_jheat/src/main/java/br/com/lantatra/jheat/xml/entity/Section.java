/*
 * Models a section read from XML, with nested subsections whose names carry the parent's name and
 * an underscore as a prefix, so child "b" under "a" is named "a_b". Whether a section is a
 * subsection, and who its parent is, are both derived from that name. Equality compares names
 * alone. The two shared constants are built through the private constructor, and NO_SECTION is
 * given a null role.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.authenticator.Role;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.dom4j.Element;

/**
 * Define uma seção dentro do sistema.
 */
public class Section implements Describable {
	
	public static final Section DEFAULT_SECTION = new Section("default");
	public static final Section NO_SECTION = new Section("-$JHEAT:SECTION:nosection$-");

	static {
		// Roles is a HashSet, so it accepts null. hasRole skips null roles, so NO_SECTION matches
		// no role name.
		NO_SECTION.getRoles().add(null); // adicionando role nula
	}
	
	private String name;
	private String displayName;
	private InnerHTML description;
	private java.util.Collection<Role> roles;
	private List<Section> subSections;
	private String defaultTarget;
	
	private Section(String name){
		this.name = name;
		this.roles = new HashSet<Role>();
		this.subSections = new ArrayList<Section>();
		this.defaultTarget = "";
	}
	
	public Section(Element element){
		this(element, "");
	}
	
	public Section(Element element, String parentName){
		// parseSubSections passes this section's name plus "_" as the parent name, so names build
		// up down the tree, for example "a" then "a_b" then "a_b_c".
		this(parentName + element.attributeValue("name"));
		displayName = element.attributeValue("display-name");
		defaultTarget = element.attributeValue("default-target");
		if(element.element("description") != null){
			description = new InnerHTML(element.element("description"));
		}
		parseSubSections(element);
	}
	
	@SuppressWarnings("unchecked")
	private void parseSubSections(Element element) {
		List sectionList = element.elements("section");
		for (Object object : sectionList) {
			subSections.add(new Section((Element)object, name+"_"));
		}
	}

	/**
	 * Pega o id da seção, que estará no formato PAI_FILHO.
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Cuts at the first underscore, so "a_b_c" returns "a", the top-level name, not the direct
	 * parent "a_b". A top-level section returns its own name.
	 */
	public String getParentName(){
		if(!isSubSection()) return this.name;
		int index = name.indexOf('_');
		return name.substring(0, index);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDisplayName(){
		return displayName;
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	public java.util.Collection<Role> getRoles(){
		return roles;
	}
	
	/**
	 * @param rolename
	 * @return True caso a seção possua a role especificada.
	 */
	public boolean hasRole(String rolename){
		if(this.roles != null){
			for(Role role : roles){
				if(role != null && role.getName().equals(rolename)) return true;
			}
		}else{
			return false;
		}
		return false;
	}
	
	public boolean isSubSection(){
		// Only an underscore after the first character counts: "_x" is not a subsection, but a
		// top-level section whose own name holds an underscore is treated as one.
		if(name.indexOf('_') > 0) return true;
		return false;
	}
	
	public boolean isParentSection(){
		if(subSections.size() > 0) return true;
		return false;
	}
	
	public List<Section> getSubSections(){
		return subSections;
	}

	public boolean hasDescription() {
		if (description != null)
			return true;
		return false;
	}

	/**
	 * Precondition: hasDescription must be true, because the description is null when the XML had
	 * no description element.
	 */
	public String getDescription() {
		return description.getContent();
	}
	
	public String getDefaultTarget() {
		return defaultTarget;
	}

	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Section))
			return false;
		Section section = (Section) obj;
		return this.name.equals(section.name);
	}

	
}
