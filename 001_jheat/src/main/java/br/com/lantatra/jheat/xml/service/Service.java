/*
 * Base for services declared in XML. The constructor reads the name, labels, sections,
 * section-level roles, an optional log and the service class from one element, and keeps the
 * shared configuration. The order of steps matters: the configuration is stored before the role
 * and log parsers need it, and the name before role errors report it. After construction, lookups
 * only read these fields, with the log falling back to the configuration's own.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.log.JHeatLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class Service implements Sectional {
	
	private static final String LOG = "log";
	private Class klass;
	private String name;
	private List<String> sections;
	private String section;
	private String displayName;
	private List<String> roles;
	private InnerHTML description;
	private JHeatConfiguration configuration;
	private Map<String, Role> rolesSectional;
	private final int order;
	private boolean globalLink;
	private JHeatLog logSystem;


	/**
	 * The global-link attribute must exist, since its Attribute is dereferenced directly. A
	 * missing description leaves description null.
	 */
	protected Service(Element element, JHeatConfiguration configuration, int order){
		this.name = element.attributeValue("name");
		this.displayName = element.attributeValue("display-name");
		this.globalLink = new Boolean(element.attribute("global-link").getValue());
		this.configuration = configuration;
		if(element.element("description") != null){
			this.description = new InnerHTML(element.element("description"));
		}
		this.order = order;
		this.parseSections(element, configuration);
		this.parseRolesSectional(element, configuration);
		this.parseLog(element);
		// initialize is protected and called from this constructor, so a subclass override runs
		// before that subclass's own field initializers.
		this.initialize(element);
	}

	/**
	 * Parses roles first, then loads the class named by the class attribute. A missing class, or
	 * one whose static initialisation fails, is rethrown as JHeatServiceException.
	 */
	protected void initialize(Element element) {
		String className = element.attributeValue("class");
		try {
			this.parseRoles(element);
			this.klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		} catch (ExceptionInInitializerError e) {
			throw new JHeatServiceException("Not Initialize class " + className, e);
		}
	}
	
	/**
	 * Splits on commas, trims, drops blank entries, and turns slashes into underscores only when
	 * the first slash is not at index 0. So "admin/users, ,reports" gives [admin_users, reports],
	 * while "/x/y" stays as is. The first entry becomes section, which stays null when there is no
	 * attribute or only blank entries.
	 */
	private void parseSections(Element element, JHeatConfiguration conf) {
		this.sections = new ArrayList<String>();
		
		if (element.attribute("section") == null) {
			return;
		}
		String sectionNameList = element.attributeValue("section");
		StringTokenizer tk = new StringTokenizer(sectionNameList,",");
		while (tk.hasMoreTokens()) {
			String aux = tk.nextToken();
			if (StringUtils.isNotEmpty(aux.trim())) {
				aux = aux.trim();
				if (aux.indexOf('/') > 0) {
					aux = aux.replace('/', '_');
				}
				sections.add(aux);
			}
		}
		if (!getSections().isEmpty()) {
			this.section = this.getSections().get(0);
		}
		
	}

	/**
	 * Always leaves roles non-null, which hasSpecificRoles relies on. An absent or empty attribute
	 * gives an empty list; otherwise Role.parseRoles fills it against the configuration.
	 */
	private void parseRoles(Element element) {
		this.roles = new ArrayList<String>();
		String unparsedRoles = element.attributeValue("roles","");
		if(StringUtils.isEmpty(unparsedRoles)){
			return;
		}
		Role.parseRoles(this.getConfiguration(), this.roles, unparsedRoles);
	}
	
	/**
	 * Each role child must name a role known to the configuration, or construction fails. A
	 * repeated name keeps the last element.
	 */
	private void parseRolesSectional(Element element, JHeatConfiguration conf) {
		this.rolesSectional = new HashMap<String, Role>();
		List list = element.elements("role");
		for (Object object : list) {
			Role role = new Role((Element) object, conf);
			if (conf.getRole(role.getName()) == null) {
				throw new JHeatException("Role '" + role.getName() + "' in service " + getName()
						+ " not found in the jheat.cfg.xml");
			}
			this.rolesSectional.put(role.getName(), role);
		}
	}
	
	private void parseLog(Element root){
		Element logElement = root.element(LOG);
		if(logElement != null){
			this.logSystem = new JHeatLog(logElement, this.getConfiguration());
		}
	}
	
	public String getName() {
		return name;
	}
	
	public Class getKlass() {
		return klass;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public List<String> getSections(){
		return sections;
	}
	
	public int getOrder() {
		return order;
	}
	
	public boolean isGlobalLink() {
		return this.globalLink;
	}
	
	public boolean hasDescription(){
		if(this.description != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Throws when no description was given, so check hasDescription first.
	 */
	public String getDescription(){
		return this.description.getContent();
	}
	
	public boolean hasSpecificRoles(){
		return !this.roles.isEmpty();
	}
	
	public boolean hasRole(String rolename){
		if(this.roles != null){
			for (String role : roles) {
				if(role.equals(rolename)){
					return true;
				}
			}
		}
		return false;
	}

	public List<String> getRoles() {
		return roles;
	}

	/**
	 * Returns READ unless a subclass overrides it.
	 */
	public RoleProcessor getRoleProcessor() {
		return RoleProcessor.READ;
	}
	
	public JHeatConfiguration getConfiguration() {
		return configuration;
	}

	public String toString(){
		return this.getName();
	}
	
	public String getSection() {
		return section;
	}
	
	public Map<String, Role> getRolesSectional() {
		return rolesSectional;
	}

	public Role getRoleSectional(String roleName) {
		return this.rolesSectional.get(roleName);
	}
	
	/**
	 * Falls back to the configuration's log when the service declares none. hasLogSystem reports
	 * only the service's own log.
	 */
	public JHeatLog getLogSystem() {
		if(this.logSystem != null){
			return this.logSystem;
		}
		return this.getConfiguration().getLogSystem();
	}
	
	public boolean hasLogSystem() {
		if(this.logSystem != null){
			return true;
		}
		return false;
	}
	
	/**
	 * The name serves as the id, the same as toString.
	 */
	@Override
	public String getId() {
	    return this.getName();
	}

}
