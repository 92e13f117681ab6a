/*
 * Builds the whole application configuration from a parsed root XML document. The constructor
 * reads the root attributes, then the optional sections, roles with their authenticator, log and
 * tag definitions. It then loads each included mapping file from the classpath and registers its
 * class mappings, flows, reports and class reports in maps keyed by name. Entities are built with
 * a reference to this object while parsing is still under way. Cross-reference checks in conclude
 * run only after every include is loaded, and they throw JHeatException when a referenced report,
 * section, target or forward mapping is missing.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.ConfigFactory;
import br.com.lantatra.jheat.xml.XMLValidator;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.log.JHeatLog;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.forward.Forward;
import br.com.lantatra.jheat.xml.sectional.forward.MappingForward;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class JHeatConfiguration {

	/**
	 * Element names read from the root document and from included mapping files; only CLASS_REPORT
	 * is visible outside this class.
	 */
	public static final String CLASS_REPORT = "class-report";

	private static final String CLASS_MAPPING = "class-mapping";

	private static final String FLOW = "flow";

	private static final String REPORT = "report";

	private static final String ROLES = "roles";

	private static final String SECTIONS = "sections";

	private static final String LOG = "log";

	private static final String JHEAT_TAGS = "jheat-tags";

	private static final String INCLUDE = "include";

	private String applicationTitle;

	private String applicationDescription;

	private String applicationContext;

	private Authenticator authenticator;

	/**
	 * Keyed by role name; a later role with the same name replaces the earlier one.
	 */
	private Map<String, Role> roles;

	/**
	 * Keyed by the fully qualified name of the mapped class (see putMapping), which lets
	 * getClassMapping look up superclass names directly.
	 */
	private Map<String, ClassMapping> mappings;

	private Map<String, Flow> flows;

	private Map<String, Report> reports;

	private Map<String, ClassReport> classReports;

	/**
	 * A list, not a map: NO_SECTION comes first, then each configured section followed by its
	 * subsections in document order. getSection scans it and returns the first name match.
	 */
	private List<Section> sections;

	private Map<String, JHeatTag> jheatTags;

	/**
	 * Set only when a jheat-tags element exists, in which case it is required; otherwise it stays
	 * null.
	 */
	private String tagPrefix;

	private JHeatLog logSystem;
	
	/**
	 * Taken from the root "debug" attribute and false when that attribute is absent.
	 */
	private Boolean debug = false;

	private static Log log = LogFactory.getLog(JHeatConfiguration.class);

	/**
	 * Erzeugt ein neues JHeatConfiguration.
	 * 
	 * @param document
	 *            das DOM-Dokument der Konfigurationsdatei
	 */
	public JHeatConfiguration(Document document) {
		mappings = new HashMap<String, ClassMapping>();
		roles = new HashMap<String, Role>();
		flows = new HashMap<String, Flow>();
		reports = new HashMap<String, Report>();
		classReports = new HashMap<String, ClassReport>();
		jheatTags = new HashMap<String, JHeatTag>();
		sections = new ArrayList<Section>();
		// Because NO_SECTION is first in the list, getSection resolves it for mappings declared
		// without sections, ahead of any configured section with the same name.
		sections.add(Section.NO_SECTION); //Caso o MAPPING esteja sem secoes a no-section entra
		// Parsing must finish before conclude, because every check looks up entities across all
		// the maps filled here.
		parse(document);
		conclude();
	}

	/**
	 * Runs the checks in a fixed order. Class reports are touched first, then drill-down reports,
	 * sections and forwards are verified. Roles are copied into sectionals last, after every
	 * referenced section is known to exist.
	 */
	private void conclude() {
		finalizeClassReports();
		verifyMappings();
		verifySections();
		verifyForwards();
		putInheritedRolesInSectionals();
	}

	/**
	 * Validates each forward of each flow step whose return is a StepReturn. MappingForward
	 * targets are checked against this configuration and all other targets against the owning
	 * flow. Every action of every class mapping is then checked against this configuration. Any
	 * exception, including a JHeatException from validation, is printed and rethrown wrapped in a
	 * new JHeatException.
	 */
	private void verifyForwards() {
		try {
			for (Flow flow : this.flows.values()) {
				for (StepMethod stepMethod : flow.getSteps()) {
					if (StepReturn.class.isInstance(stepMethod.getReturn())) {
						StepReturn returm = (StepReturn) stepMethod.getReturn();
						for (Forward forward : returm.getForwards()) {
							if (MappingForward.class.isInstance(forward.getTargetForward())) {
								((MappingForward) forward.getTargetForward()).validateMapping(this);
							} else {
								forward.getTargetForward().validateMapping(flow);
							}
						}
					}
				}
			}

			for (ClassMapping mapping : mappings.values()) {
				for (Actionable actionable : mapping.getActionsList()) {
					actionable.validateMapping(this);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new JHeatException(e);
		}
	}

	private void finalizeClassReports() {
		for (ClassReport cReport : getClassReports().values()) {
			// The result is discarded; the call only makes any work or failure inside
			// getClassMapping happen before the other checks run.
			cReport.getClassMapping();
		}
	}

	/**
	 * Coloca todas as roles do Mapping em todos os sectionals.
	 */
	private void putInheritedRolesInSectionals() {
		// Without an authenticator, no role is copied into any sectional.
		if (getAuthenticator() == null) {
			return;
		}
		// getSectionals returns a fresh sorted list, but its elements are the registered entities
		// themselves, so roles added below reach them.
		List<Sectional> sectionals = getSectionals();
		for (Sectional sectional : sectionals) {
			putInheritedRoles(sectional);
		}
	}

	/**
	 * Coloca todas as roles do mapping em um determinado sectional.
	 * 
	 * @param sectional-
	 *            sectional de destino
	 */
	private void putInheritedRoles(Sectional sectional) {
		// For each section name of the sectional, adds the names of the roles that list that
		// section. Example: a sectional in "sales" and a role "manager" with sections "sales" and
		// "hr" gives the sectional the role name "manager". Meeting NO_SECTION ends the whole
		// method, so section names listed after it are not processed.
		for (String sectionNow : sectional.getSections()) {
			Section section = this.getSection(sectionNow);
			if (Section.NO_SECTION.equals(section)) {
				return;
			}
			for (Role role : this.roles.values()) {
				for (String sect : role.getSections()) {
					if (sect.equals(section.getName())) {
						sectional.getRoles().add(role.getName());
					}
				}
			}
		}
	}

	/**
	 * Verifica o drill-down report de todos os mapping.
	 */
	private void verifyMappings() {
		// Mappings with a null or empty drill-down report are skipped. Any other name must be a
		// key of the reports map, or the error is logged and thrown with the mapped class name.
		for (ClassMapping mapping : this.mappings.values()) {
			String linkReport = mapping.getDrillDownReport();
			if (linkReport != null && !"".equals(linkReport)) {
				Report report = getReport(linkReport);
				if (report == null) {
					RuntimeException exception = new JHeatException("Not found report " + linkReport + " in "
							+ mapping.getKlass().getName());
					log.error("", exception);
					throw exception;
				}
			}
		}
	}

	/**
	 * Verifica se os sectionals que contem secoes dentro de sua tag, possuem as mesmas secoes, em
	 * seu attribute.
	 */
	private void verifySections() {
		// Section targets are checked first. Then every section name referenced by mappings,
		// flows, reports, class reports and roles must resolve through getSection.
		verifySectionsTarget();

		for (ClassMapping mapping : this.mappings.values()) {
			// A mapping whose main section is the default or no-section has none of its section
			// names checked.
			if (Section.DEFAULT_SECTION.getName().equals(mapping.getSection()) || Section.NO_SECTION.getName().equals(mapping.getSection())) {
				continue;
			}
			for (String section : mapping.getSections()) {
				verify(section, mapping);
			}
		}

		for (Flow flow : this.flows.values()) {
			for (String section : flow.getSections()) {
				verify(section, flow);
			}
		}

		for (Report report : this.reports.values()) {
			for (String section : report.getSections()) {
				verify(section, report);
			}
		}

		for (ClassReport cReport : this.classReports.values()) {
			for (String section : cReport.getSections()) {
				verify(section, cReport);
			}
		}

		for (Role role : this.roles.values()) {
			if (!role.hasSections()) {
				continue;
			}
			for (String sectionName : role.getSections()) {
				verify(sectionName, role);
			}
		}
	}

	/**
	 * Verifica se as secoes de um classmapping, possuem as mesmas no mapping
	 * 
	 * @param sectionName-
	 *            nome da secao
	 * @param target-
	 *            target sendo analisado
	 */
	private void verify(String sectionName, Object target) {
		// Fails only when the name is absent from the section list. The message names the
		// sectional's type and name or the role, and is empty for any other target.
		Section section = getSection(sectionName);

		if (section == null) {
			String messageError = "";
			if (Sectional.class.isInstance(target)) {
				Sectional sectional = (Sectional) target;
				messageError = sectional.getTypeSectional() + " " + sectional.getName();
			} else if (Role.class.isInstance(target)) {
				messageError = "role " + ((Role) target).getName();
			}
			RuntimeException exception = new JHeatException("Not found section " + sectionName + " of " + messageError + " in configuration");
			log.error("", exception);
			throw exception;
		}
	}

	/**
	 * Verifica se as secoes com target definido, estao atualmente definidas dentro
	 * de um sectional para esta area, desta forma a target eh valida
	 */
	private void verifySectionsTarget() {
		// For each section with a non-empty default target, the target must be the name of a class
		// mapping, flow, report or class report, tried in that order. Class mappings are scanned
		// by getName because their map is keyed by class name.
		Collection<ClassMapping> mappings = this.getClassMappings().values();
		for (Section section : this.getSections()) {
			String defaultTarget = section.getDefaultTarget();
			if (defaultTarget == null || defaultTarget.equals("")) {
				continue;
			}

			Sectional sectional = null;
			for (ClassMapping klass : mappings) {
				if (defaultTarget.equals(klass.getName())) {
					sectional = klass;
					break;
				}
			}
			if (sectional == null) {
				sectional = getFlow(defaultTarget);
			}
			if (sectional == null) {
				sectional = getReport(defaultTarget);
			}
			if (sectional == null) {
				sectional = getClassReport(defaultTarget);
			}
			if (sectional == null) {
				RuntimeException exception = new JHeatException("Target " + defaultTarget + " don't contain section " + section.getName());
				log.error("", exception);
				throw exception;
			}
		}
	}

	/**
	 * Cria as configuracoes de acordo com que esta contendo em cada config.
	 * 
	 * @param document
	 *            document
	 */
	private void parse(Document document) {
		// Sections are parsed first, then roles, log, tags and finally the includes; each block is
		// optional.
		Element root = document.getRootElement();
		
		// Boolean.valueOf gives true only for "true" ignoring case; any other value gives false.
		this.debug = Boolean.valueOf(root.attributeValue("debug", "false"));

		// These three root attributes must be present, because dom4j's attribute returns null for
		// a missing attribute and getValue is called on it directly.
		this.applicationTitle = root.attribute("application-title").getValue();
		this.applicationDescription = root.attribute("application-description").getValue();
		this.applicationContext = root.attribute("application-context").getValue();

		Element sectionsElement = root.element(SECTIONS);
		if (sectionsElement != null) {
			parseSections(sectionsElement);
		}

		Element rolesElement = root.element(ROLES);
		if (rolesElement != null) {
			parseRoles(rolesElement);
		}

		Element logElement = root.element(LOG);
		if (logElement != null) {
			parseLog(logElement);
		}

		Element jheatTags = root.element(JHEAT_TAGS);
		if (jheatTags != null) {
			parseJHeatTags(jheatTags);
		}

		// Each include gets its position among the include elements, starting at 0, for example 2
		// for the third include. That number is passed to every entity parsed from that file.
		int order = 0;
		@SuppressWarnings("unchecked")
		List<Element> includeList = root.elements(INCLUDE);
		for (Element element : includeList) {
			parseInclude(element, order++);
		}
	}

	private void parseLog(Element logElement) {
		log.info("Processing log");
		this.logSystem = new JHeatLog(logElement, this);
	}

	private void parseJHeatTags(Element jheatTagsElement) {
		// tag-prefix is mandatory whenever the jheat-tags element is present.
		this.tagPrefix = jheatTagsElement.attributeValue("tag-prefix");
		if (this.tagPrefix == null) {
			throw new JHeatException("The element JHeat-tags doesn't contain the element 'tag-prefix'.");
		}

		log.info("Processing jheat-tags");
		@SuppressWarnings("unchecked")
		List<Element> tags = jheatTagsElement.elements("tag");
		for (Element element : tags) {
			// Each tag element names a classpath resource. The resource is validated, and its root
			// element becomes one JHeatTag.
			String filename = element.attribute("tag-file").getValue();
			log.info("Reading mapping from resource: " + filename);
			InputStream stream = getStream(filename);
			try {
				Element item = XMLValidator.validate(stream).getRootElement();
				parseIncludeTag(item);
			}
			catch (DocumentException e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			}
			finally {
				// The stream is always closed. An IOException on close is rethrown and replaces
				// any exception already raised in the try block.
				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch (IOException e) {
					log.warn("Could not close input stream", e);
					throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
				}
			}
		}
	}

	private void parseIncludeTag(Element element) {
		// JHeatTag reads the jheat-tag child of the file's root. Tags are keyed by name, so a
		// duplicate name replaces the earlier tag.
		JHeatTag jheatTag = new JHeatTag(element);
		log.info("Processing jheat-tag " + jheatTag.getName());
		this.jheatTags.put(jheatTag.getName(), jheatTag);
	}

	private void parseInclude(Element element, int order) {
		// Loads, validates and parses one mapping file the same way tags are loaded. Parse
		// failures of any kind become a JHeatException naming the file.
		String filename = element.attribute("mapping-file").getValue();
		log.info("Reading mapping from resource: " + filename);
		InputStream stream = getStream(filename);
		try {
			Element item = XMLValidator.validate(stream).getRootElement();
			parseMapping(item, order);
		}
		catch (DocumentException e) {
			e.printStackTrace();
			throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException e) {
				log.warn("Could not close input stream", e);
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			}
		}
	}

	/**
	 * Tries the thread context class loader, then the loader of ConfigFactory, then the system
	 * resources. It tries the system class loader again only when a context loader existed. It
	 * never returns null: a resource found nowhere raises JHeatException.
	 */
	private InputStream getStream(String filename) {
		InputStream stream = null;
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		if (contextClassLoader != null) {
			stream = contextClassLoader.getResourceAsStream(filename);
		}
		if (stream == null) {
			stream = ConfigFactory.class.getClassLoader().getResourceAsStream(filename);
		}
		if (stream == null) {
			stream = ClassLoader.getSystemResourceAsStream(filename);
		}
		if (stream == null && contextClassLoader != null) {
			stream = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
		}
		if (stream == null) {
			throw new JHeatException("Resource: " + filename + " not found");
		}

		return stream;
	}

	/**
	 * Recupera o mapping de um arquivo de configuracao e repassa a ordem recebida aos
	 * elementos deste mapping.
	 * 
	 * @param element-
	 *            elemento DOM contendo as informações do mapping
	 * @param order-
	 *            ordem do include
	 */
	private void parseMapping(Element element, int order) {
		// Within one file, class mappings are registered first, then flows, reports and class
		// reports, all with the same include order.
		@SuppressWarnings("unchecked")
		List<Element> classMappingList = element.elements(CLASS_MAPPING);
		for (Element classMapping : classMappingList) {
			parseClassMapping(classMapping, order);
		}

		@SuppressWarnings("unchecked")
		List<Element> flowList = element.elements(FLOW);
		for (Element flow : flowList) {
			parseFlow(flow, order);
		}

		@SuppressWarnings("unchecked")
		List<Element> reportList = element.elements(REPORT);
		for (Element report : reportList) {
			parseReport(report, order);
		}

		@SuppressWarnings("unchecked")
		List<Element> classReportList = element.elements(CLASS_REPORT);
		for (Element report : classReportList) {
			parseClassReport(report, order);
		}
	}

	private void parseClassMapping(Element element, int order) {
		if (element != null) {
			log.info("Processing element mapping " + element.attributeValue("name"));
			ClassMapping mapping = new ClassMapping(element, this, order);
			putMapping(mapping);
		}
	}

	private void parseFlow(Element element, int order) {
		if (element != null) {
			log.info("Processing element flow " + element.attributeValue("name"));
			Flow flow = new Flow(element, this, order);
			// Keyed by flow name; a flow with the same name in a later include replaces the
			// earlier one. Reports and class reports below behave the same way.
			this.flows.put(flow.getName(), flow);
		}
	}

	private void parseReport(Element element, int order) {
		if (element != null) {
			log.info("Processing element report " + element.attributeValue("name"));
			Report report = new Report(element, this, order);
			this.reports.put(report.getName(), report);
		}
	}

	private void parseClassReport(Element element, int order) {
		if (element != null) {
			log.info("Processing element class-report " + element.attributeValue("name"));
			ClassReport cReport = new ClassReport(element, this, order);
			this.classReports.put(cReport.getName(), cReport);
		}
	}

	/**
	 * Recupera as informações das roles e configura o authenticator.
	 * 
	 * @param rolesElement-
	 *            raiz de elementos de roles do authenticator
	 */
	protected void parseRoles(Element rolesElement) {
		log.info("Processing authenticator");
		Element authenticatorElement = rolesElement.element("authenticator");

		this.authenticator = new Authenticator(authenticatorElement, this);
		Element elementMethod = authenticatorElement.element("authenticator-method");
		authenticator.setMethod(new AuthenticatorMethod(elementMethod, this));

		log.info("Processing roles");
		@SuppressWarnings("unchecked")
		List<Element> rolesList = rolesElement.elements("role");
		for (Element element : rolesList) {
			Role role = new Role(element, this);
			log.info("Processing role " + role.getName());
			putRole(role);
		}
	}

	private void parseSections(Element sectionsElement) {
		log.info("Processing sections");
		@SuppressWarnings("unchecked")
		List<Element> sectionList = sectionsElement.elements("section");
		for (Element element : sectionList) {
			Section section = new Section(element);
			log.info("Processing section " + section.getName());
			this.sections.add(section);
			this.sections.addAll(section.getSubSections());
		}
	}

	/**
	 * Unboxes the debug field, which parse always sets from the attribute value.
	 */
	public boolean enabledDebug() {
		return this.debug;
	}

	public String getApplicationDescription() {
		return this.applicationDescription;
	}

	public String getApplicationContext() {
		return this.applicationContext;
	}

	/**
	 * Linear search by exact name; returns null when no section matches.
	 */
	public Section getSection(String sectionName) {
		for (Section section : this.sections) {
			if (section.getName().equals(sectionName)) {
				return section;
			}
		}

		return null;
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter this configuration. The
	 * map getters below do the same.
	 */
	public List<Section> getSections() {
		return this.sections;
	}

	public Map<String, ClassMapping> getClassMappings() {
		return this.mappings;
	}

	/**
	 * Exact lookup after cutting the name at its first "$", so "a.b.Foo$Inner" looks up "a.b.Foo".
	 * No superclass search is done here.
	 */
	public ClassMapping getClassMappingByName(String className) {
		if (className != null) {
			className = StringUtils.substringBefore(className, "$");
		}

		return this.mappings.get(className);
	}

	/**
	 * Recupera o mapping procurando-o dentro do path de acordo com a superclasse.
	 * 
	 * @param className-
	 *            className da classe a ser obtida a meta-informação
	 * @return ClassMapping - retorna um classmapping apropriado para esta classe
	 */
	public ClassMapping getClassMapping(String className) {
		// Resolves a mapping for the class or its nearest mapped superclass, throwing
		// JHeatException if the class cannot be loaded or no mapping is found.
		Class<?> nameClass = null;

		if (className != null) {
			// Normalizes the name by removing every "_$", cutting at the first "$" and turning
			// every "_" into ".". Example: "com_x_Foo_$$Enhancer" becomes "com_x_Foo$Enhancer",
			// then "com_x_Foo", then "com.x.Foo".
			className = className.replace("_$", "");
			className = StringUtils.substringBefore(className, "$");

			// Replace underscore notation with package dots
			if (StringUtils.contains(className, "_")) {
				className = StringUtils.replace(className, "_", ".");
			}
		}

		try {
			nameClass = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new JHeatException("Class " + className + " not found in the classpath");
		}

		ClassMapping classMapping = this.mappings.get(className);

		Class<?> superClass;
		// Walks up the superclasses until a mapped one is found, stopping before Object. Example:
		// B extends A and only A is mapped; the lookup for B misses and A's mapping is returned.
		while ((classMapping == null) && (nameClass != null)) {
			superClass = nameClass.getSuperclass();

			// Verifica se a super(Class) eh igual a Object ou null,
			// se for interrompe a busca.
			if (superClass == null || superClass.equals(Object.class)) {
				break;
			}

			nameClass = superClass;
			classMapping = this.mappings.get(superClass.getName());
		}

		if (classMapping == null) {
			throw new JHeatException("Class mapping not found for the type " + className + ". Create a new JHeat " + "class mapping for this class.");
		}

		return classMapping;
	}

	public Authenticator getAuthenticator() {
		return this.authenticator;
	}

	public Map<String, Flow> getFlows() {
		return this.flows;
	}

	public Flow getFlow(String flowName) {
		return this.flows.get(flowName);
	}

	public Map<String, Report> getReports() {
		return this.reports;
	}

	public Report getReport(String reportName) {
		return this.reports.get(reportName);
	}

	public Map<String, ClassReport> getClassReports() {
		return this.classReports;
	}

	public ClassReport getClassReport(String reportName) {
		return this.classReports.get(reportName);
	}

	public Map<String, Role> getRoles() {
		return this.roles;
	}

	public Role getRole(String roleName) {
		return roles.get(roleName);
	}

	private void putMapping(ClassMapping mapping) {
		// The key is the mapped class's full name, matching the lookups in getClassMapping.
		this.mappings.put(mapping.getKlass().getName(), mapping);
	}

	private void putRole(Role role) {
		roles.put(role.getName(), role);
	}

	public String getApplicationTitle() {
		return this.applicationTitle;
	}

	public JHeatLog getLogSystem() {
		return this.logSystem;
	}

	/**
	 * Recupera todos os sectionals do sistema
	 * 
	 * @return List<Sectional> sectionals do sistema
	 */
	public List<Sectional> getSectionals() {
		// Builds a new list on each call from all four kinds of sectional, sorted with
		// DisplayableComparator.
		List<Sectional> sectionals = new ArrayList<Sectional>();
		sectionals.addAll(getClassMappings().values());
		sectionals.addAll(getFlows().values());
		sectionals.addAll(getReports().values());
		sectionals.addAll(getClassReports().values());
		Collections.sort(sectionals, new Displayable.DisplayableComparator());

		return sectionals;
	}

	public Map<String, JHeatTag> getJheatTags() {
		return this.jheatTags;
	}

	public String getTagPrefix() {
		return this.tagPrefix;
	}
}
