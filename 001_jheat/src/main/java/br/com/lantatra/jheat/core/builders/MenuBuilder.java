/*
 * Generates the menu JSPs: one per section from the MainMenu.jsp template, plus the main menu
 * itself. buildMenus gathers list-item markup for each sectional into a per-section map, while
 * default-section class mappings go to a separate string. processSubMenus then wraps each
 * sub-section's items in a permission tag and registers its parent. buildView writes a file for
 * every top-level section, putting sub-section items ahead of the parent's own, and finally fills
 * MainMenu.jsp with the home link, the default-section items and, when an authenticator is
 * configured, login and logout links.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MenuBuilder extends ViewGenerator {
	
	/**
	 * The link gets the youarehere class only when the request attribute pagina equals 'home'.
	 */
	private final String MENU_HOME = "\n<li><html:link module=\"\" forward=\"Home\"  styleClass=\"${requestScope.pagina eq 'home' ? 'youarehere' : ''}\"> <bean:message key=\"pageOptions.home\"/> </html:link></li>";
	private final String FILE_KEY_MENU_ITEMS = "MENU_ITEMS";
	/**
	 * Maps section name to concatenated li markup; it is filled by buildMenus and rewritten by
	 * processSubMenus, so it is complete only after both have run.
	 */
	private Map<String, String> sectionItens;
	private String defaultSectionItens = "";
	
	public MenuBuilder(JHeatConfiguration configuration) {
		super(configuration);
		
		this.sectionItens = new HashMap<String, String>();
	}
	
	@Override
	public void buildView() throws Exception {
		// processSubMenus wraps entries that buildMenus created, so it must run second.
		this.buildMenus();
		this.processSubMenus();
		
		String menuItems = "";
		Map<String, String> map = new HashMap<String, String>();
		for(String sectionName : sectionItens.keySet()) {
			menuItems = sectionItens.get(sectionName);
			Section section = this.getConfiguration().getSection(sectionName);
			// Sub-section entries get no file of their own; they reach a page only through their
			// parent below.
			if(section.isSubSection())
				continue;
			if(section.isParentSection()) {
				String subContent = "";
				for(Section subSection : section.getSubSections())
					if(sectionItens.get(subSection.getName()) != null)
						subContent += sectionItens.get(subSection.getName()); 
				// The items of all sub-sections come before the parent's own items.
				menuItems = (subContent + menuItems);
			}
			
			map.put(FILE_KEY_MENU_ITEMS, menuItems);
			// One map is reused across sections and its single key is overwritten each time; e.g.
			// section sales is written to /view/jsp/menus/salesMenu.jsp from the MainMenu.jsp
			// template.
			FileUtils.putKeyValue(map, getFileNameFromTemplate("/view/jsp/menus/MainMenu.jsp"), getFileNameFromTemplate("/view/jsp/menus/" + sectionName + "Menu.jsp"));
		}
		
		if(this.getConfiguration().getAuthenticator() != null)
			defaultSectionItens += this.appendAuthenticatorMenu();
		
		map.clear();
		map.put(this.FILE_KEY_MENU_ITEMS, MENU_HOME + defaultSectionItens);
		FileUtils.putKeyValue(map, getFileNameFromTemplate("/view/jsp/menus/MainMenu.jsp"));
		
	}
	
	private void processSubMenus() {
		String menuItems = "";
		// The keys are copied because updateContent can add a parent key to sectionItens, which
		// would make iterating the live key set throw ConcurrentModificationException.
		Set<String> sections = new HashSet<String>(this.sectionItens.keySet());
		for(String sectionName : sections) {
			menuItems = sectionItens.get(sectionName);
			Section section = this.getConfiguration().getSection(sectionName);
			this.updateContent(menuItems, section);
		}
	}
	
	// Wraps a sub-section's items in a permission tag and makes sure its parent has an entry.
	public void updateContent(String content, Section section) {
		if(!section.isSubSection())
			return;
		
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("\n<jheat:subSectionPermission name=\"" + section.getName() + "\">");
		// The content argument is replaced by the stored entry, so the value the caller passes has
		// no effect.
		content = this.sectionItens.get(section.getName());		
		if(content != null)
			sBuilder.append(content);
		sBuilder.append("\n</jheat:subSectionPermission>");
		
		this.sectionItens.put(section.getName(), sBuilder.toString());
		// A parent with no items of its own gets an empty entry, so buildView still visits it and
		// writes its file with the sub-section content.
		if(!this.sectionItens.containsKey(section.getParentName()))
			this.sectionItens.put(section.getParentName(), "");
	}

	private void buildMenus() {
		for(Sectional sectional : this.getConfiguration().getSectionals()) {
			for(String section : sectional.getSections()) {
				// Only sectionals whose runtime class is ClassMapping or a supertype of it get the
				// readonly and section rules; any other sectional always gets an item.
				boolean isClassMapping = sectional.getClass().isAssignableFrom(ClassMapping.class);
				if(isClassMapping && ((ClassMapping)sectional).getTypeMapping().equals("readonly"))
					continue;
				
				if (isClassMapping) {
					if(Section.DEFAULT_SECTION.getName().equals(section)) {
						this.defaultSectionItens += this.appendItemMenu(sectional, section);
					} else if(!Section.NO_SECTION.getName().equals(section)) {
						// A mapping in NO_SECTION gets no menu item at all.
						this.createItemMenu(sectional, section);
					}
				} else {
					this.createItemMenu(sectional, section);
				}
			}
		}
	}

	private void createItemMenu(Sectional sectional, String sectionName) {
		Section section = this.getConfiguration().getSection(sectionName);
		// A section seen for the first time starts from an empty string.
		String menuItems = (this.sectionItens.get(section.getName()) == null) ? "" : this.sectionItens.get(section.getName());
		menuItems += this.appendItemMenu(sectional, sectionName);
		this.sectionItens.put(section.getName(), menuItems);
	}
	
	public String appendItemMenu(Sectional sectional, String sectionName){
		// E.g. section sales and sectional Order with link OrderAction.do?action=list give id
		// menu_sales_Order and action /OrderAction.do?action=list&sectionName=sales.
		String item = "\n<li id=\"menu_"+sectionName+"_"+sectional.getName()+"\"><html:link module=\"\" action=\"/" + sectional.getLink() + "&sectionName=" + sectionName + "\">" + sectional.getDisplayName() + "</html:link></li>";
		return includeRolePermission(item,sectional);
	}

	private String appendAuthenticatorMenu() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("\n<logic:present scope=\"session\" name=\"roles\">");
		sBuilder.append("\n\t<li id=\"menu_authenticator\"><html:link module=\"\" action=\"/" + "JHeatAuthenticatorAction.do?action=exit" + "\"><bean:message key=\"authenticator.logoutMessage\"/></html:link></li>");
		sBuilder.append("\n</logic:present>");
		sBuilder.append("\n<logic:notPresent scope=\"session\" name=\"roles\">");
		// Shown only when no roles session attribute exists; it links to the authenticator
		// method's name followed by .do.
		sBuilder.append("\n\t<li><html:link module=\"\" action=\"/" + this.getConfiguration().getAuthenticator().getMethod().getName() + ".do\">" + this.getConfiguration().getAuthenticator().getMethod().getDisplayName() + "</html:link></li>");
		sBuilder.append("\n</logic:notPresent>");
		
		return sBuilder.toString();
	}
}
