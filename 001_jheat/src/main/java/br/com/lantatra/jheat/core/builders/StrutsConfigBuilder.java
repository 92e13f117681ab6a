/*
 * Generates the XML fragments of a Struts configuration from a JHeatConfiguration. buildView calls
 * a series of private builders, each returning one fragment of forward, action or form-property
 * elements, and passes them to FileUtils.putStrings keyed by placeholder name, together with a
 * path resolved from the struts-config.xml template. Every builder except buildFileProperties
 * writes into the shared strutsBuilder field: it starts with resetBuilder, and its helpers append
 * to that same buffer until it returns toString. Forward names are concatenations of configuration
 * names such as mapping, section, method and discriminator, and most paths repeat that name after
 * a leading dot.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.ExternalStep;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getConfiguration and getFileNameFromTemplate come from ViewGenerator; the configuration passed
 * to the constructor is the only input read here.
 */
public class StrutsConfigBuilder extends ViewGenerator {
	/**
	 * These string values, not the field names, are the keys under which each fragment is put in
	 * the map given to FileUtils.putStrings.
	 */
	public final String FORWARD_MAPPINGS = "FORWARD_MAPPINGS";
	public final String FORWARD_DEPENDENT_MAPPINGS = "FORWARD_DEPENDENT_MAPPINGS";
	public final String FORWARD_MASTER_DETAIL_MAPPINGS = "FORWARD_MASTER_DETAIL_MAPPINGS";
	public final String FORWARD_AUTHENTICATOR_MAPPINGS = "FORWARD_AUTHENTICATOR_MAPPINGS";
	/**
	 * The key stored is "FORWARD_BIOMETRIC_MAPPINGS", which differs from the field name.
	 */
	public final String FORWARD_BIO_AUTHENTICATOR = "FORWARD_BIOMETRIC_MAPPINGS";
	public final String FORWARD_SERVICE_MAPPINGS = "FORWARD_SERVICE_MAPPINGS";
	public final String FORWARD_FLOW_MAPPINGS = "FORWARD_FLOW_MAPPINGS";
	public final String FORWARD_REPORT_MAPPINGS = "FORWARD_REPORT_MAPPINGS";
	public final String FORWARD_SECTION_ACTIONS = "SECTION_ACTIONS";
	public final String GLOBAL_FORWARDS_ACTIONS = "GLOBAL_FORWARDS";
	public final String FILES_PROPERTIES = "FILES_PROPERTIES";

	/**
	 * Shared output buffer, replaced by resetBuilder at the start of each builder; helper methods
	 * append to whatever buffer is current, so they are only called between a reset and the
	 * enclosing builder's toString.
	 */
	private StringBuilder strutsBuilder;
	
	/**
	 * Utilitário para evitar mapeamentos desnecessários. 
	 *  
	 */
	private Set<String> collectionMappings = new HashSet<String>();

	public StrutsConfigBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}
	
	/**
	 * A fresh instance is created instead of clearing the old one, so strings already returned by
	 * earlier builders are unaffected.
	 */
	private void resetBuilder() {
		this.strutsBuilder = new StringBuilder();
	}
	
	/**
	 * Each builder's output is turned into a String before the next builder resets the shared
	 * buffer, so the fragments don't overwrite one another and their order here does not change
	 * their content.
	 */
	public void buildView() throws Exception {
		Map<String, String> strutsMap = new HashMap<String, String>();
		strutsMap.put(FORWARD_MAPPINGS, this.buildSimpleForwards());
		strutsMap.put(FORWARD_DEPENDENT_MAPPINGS, this.buildDependentForwards());
		strutsMap.put(FORWARD_MASTER_DETAIL_MAPPINGS, this.buildMasterDetailForwards());
		strutsMap.put(FORWARD_SERVICE_MAPPINGS, this.buildServiceForwards());
		strutsMap.put(FORWARD_FLOW_MAPPINGS, this.buildFlowForwards());
		strutsMap.put(FORWARD_BIO_AUTHENTICATOR, this.buildBiometricForwards());
		strutsMap.put(FORWARD_REPORT_MAPPINGS, this.buildReportForwards());
		// This key is written as a literal rather than through a constant field.
		strutsMap.put("FORWARD_CLASS_REPORT_MAPPINGS", this.buildClassReportForwards());
		strutsMap.put(FORWARD_AUTHENTICATOR_MAPPINGS, this.buildAuthenticatorForwards());
		strutsMap.put(FORWARD_SECTION_ACTIONS, this.buildSectionActions());
		strutsMap.put(GLOBAL_FORWARDS_ACTIONS, this.buildGlobalForwardActions());
		strutsMap.put(FILES_PROPERTIES, buildFileProperties());
		
		// The same template-derived path is passed as both file arguments.
		FileUtils.putStrings(strutsMap, this.getFileNameFromTemplate("/WEB-INF/configs/struts-config.xml"), this.getFileNameFromTemplate("/WEB-INF/configs/struts-config.xml"));
	}

	private String buildBiometricForwards() {
		resetBuilder();
		
		// Only steps that carry a BioAuth produce a forward; the section list built for each flow
		// is not part of the forward name.
		for (Flow flow : getConfiguration().getFlows().values()) {
			List<String> sections = new ArrayList<String>();
			if (flow.isGlobalLink()) {
				for (Section section : getConfiguration().getSections()) {
					sections.add(section.getName());
				}
			} else {
				sections.addAll(flow.getSections());
			}
			
			for (StepMethod step : flow.getSteps()) {
				if (step.getBioAuth() == null) {
					continue;
				}
				
				BioAuth bioAuth = step.getBioAuth();
				
				// The name joins step, flow and BioAuth parameter names plus "biometric"; e.g.
				// step "confirm", flow "Transfer", param "finger" gives
				// "confirmTransferfingerbiometric", and the path is the same text after a dot.
				strutsBuilder.append(new StringBuilder(
						"\n<forward name=\"")
						.append(step.getName())
						.append(step.getFlow().getName())
						.append(bioAuth.getParamName())
						.append("biometric\"")
						.append(" path=\".")
						.append(step.getName())
						.append(step.getFlow().getName())
						.append(bioAuth.getParamName())
						.append("biometric\"/>").toString());
			}
		}
		
		// The authenticator's own biometric forward inserts "Authenticator" before "biometric", so
		// it cannot collide with a step forward that has the same method and parameter names.
		if (this.getConfiguration().getAuthenticator() != null) {
			BioAuth bioAuth = this.getConfiguration().getAuthenticator().getMethod().getBioAuth();
			if (bioAuth != null) {
				AuthenticatorMethod method = this.getConfiguration().getAuthenticator().getMethod();
				strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(method.getName())
				.append(bioAuth.getParamName())
				.append("Authenticatorbiometric\"")
				.append(" path=\".")
				.append(method.getName())
				.append(bioAuth.getParamName())
				.append("Authenticatorbiometric\"/>").toString());
			}
		}
		return strutsBuilder.toString();
	}

	private String buildGlobalForwardActions() {
		this.resetBuilder();
		
		// Without an authenticator the global Home forward goes to "/Home.do"; with one, e.g. a
		// method named "Login", it goes to "/Login.do".
		String home = "Home";
		if (this.getConfiguration().getAuthenticator() != null) {
			home = this.getConfiguration().getAuthenticator().getMethod().getName();
		}
		
		strutsBuilder.append(new StringBuilder("\n<forward name=\"Home\" path=\"/")
				.append(home).append(".do\"/>").toString());
		
		return strutsBuilder.toString();
	}
	
	//MAPPINGS =================================================================   
	private String buildSimpleForwards() {
		this.resetBuilder();
		
		// The failure and showAjaxItems forwards are written once, before any per-mapping
		// forwards.
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");
		strutsBuilder.append("\n<forward name=\"showAjaxItems\" path=\".changeAjaxItems\"/>");
		
		for (ClassMapping mapping : this.getConfiguration().getClassMappings().values()) {
			for (String sectionMapping : mapping.getSections()) {
				// The visited set is cleared after each top-level mapping and section pair, so
				// each pair starts its walk over related mappings from scratch.
				this.buildCollectionsForward(mapping, sectionMapping);
				collectionMappings.clear();
			}
		}
		this.buildMappingsAjaxForwards();
		return strutsBuilder.toString();
	}

	/**
	 * Writes the List, ListAgain, Details and Form forwards for one mapping in one section; e.g.
	 * mapping "Client" in section "Admin" yields "ClientAdminList" with path ".ClientAdminList".
	 * It then recurses into related mappings that do not belong to that section.
	 */
	private void buildCollectionsForward(ClassMapping mapping, String sectionMapping) {
		strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("List\" path=\".")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("List\"/>").toString());
		// ListAgain points back to the list action instead of a dot path; the ampersands are
		// escaped as &amp; because the text is placed inside XML.
		strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("ListAgain\" path=\"/JHeatAction.do?action=list&amp;sectionName=")
				.append(sectionMapping)
				.append("&amp;className=")
				.append(mapping.getKlass().getName())
				.append("\"/>").toString());
		strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Details\" path=\".")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Details\"/>").toString());
		strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Form\" path=\".")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Form\"/>").toString());

		// The key is section name followed by mapping name, e.g. "AdminClient"; once added, the
		// same mapping is not expanded again in this walk, which stops endless recursion when two
		// related mappings refer to each other.
		if (!collectionMappings.contains(new StringBuilder().append(sectionMapping).append(mapping.getName()).toString())) {
			collectionMappings.add(new StringBuilder().append(sectionMapping).append(mapping.getName()).toString());
			// Collecting into a set means a class reached through several collections or
			// associations is expanded only once for this mapping.
			Set<ClassMapping> classMapings = new HashSet<ClassMapping>();

			Map<String, Collection> mappingsCollections = mapping.getCollections();
			for (Collection collection : mappingsCollections.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(collection.getKlass().getName()));
			}
			Map<String, ManyToMany> maniesMappings = mapping.getManyToManies();
			for (ManyToMany manyToMany : maniesMappings.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(manyToMany.getKlass().getName()));
			}
			Map<String, ManyToOne> onesMappings = mapping.getManyToOnes();
			for (ManyToOne manyToOne : onesMappings.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(manyToOne.getKlass().getName()));
			}

			// Related mappings that already list this section are skipped because the outer loop
			// of the caller writes their forwards itself; the others get forwards in the current
			// section through recursion.
			for (ClassMapping classMaping : classMapings) {
				if (!classMaping.getSections().contains(sectionMapping)) {
					this.buildCollectionsForward(classMaping, sectionMapping);
				}
			}
		}

	}
	
	/**
	 * Writes an AjaxDetails forward for every mapping in every configured section, not only the
	 * mapping's own sections; 3 mappings and 2 sections give 6 forwards.
	 */
	private void buildMappingsAjaxForwards() {
		for (ClassMapping mapping : this.getConfiguration().getClassMappings().values()) {
			for (Section sectionMapping : this.getConfiguration().getSections()) {
				strutsBuilder.append(new StringBuilder(
						"\n<forward name=\"")
						.append(mapping.getName())
						.append(sectionMapping.getName())
						.append("AjaxDetails\" path=\".")
						.append(mapping.getName())
						.append(sectionMapping.getName())
						.append("AjaxDetails\"/>").toString());
			}
		}
	}
	
	//DEPENDENTS ================================================================
	private String buildDependentForwards() {
		this.resetBuilder();
		
		// Produces the same per-section and Ajax forwards as buildSimpleForwards, but without the
		// showAjaxItems forward.
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");

		for (ClassMapping mapping : this.getConfiguration().getClassMappings().values()) {
			for (String sectionMapping : mapping.getSections()) {
				this.buildCollectionsForward(mapping, sectionMapping);
				collectionMappings.clear();
			}
		}
		this.buildMappingsAjaxForwards();
		return strutsBuilder.toString();
	}

	//MASTER DETAIL ================================================================
	private String buildMasterDetailForwards() {
		this.resetBuilder();
		
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");
		
		for (ClassMapping mapping : this.getConfiguration().getClassMappings().values()) {
			for (Collection collection : mapping.getCollections().values()) {
				// Only master-detail collections get a forward; the name puts the collection name
				// before the owning mapping name, e.g. "itemsOrderMasterDetailForm".
				if (!collection.isMasterDetail()) {
					continue;
				}  
				
				strutsBuilder.append(new StringBuilder(
						"\n<forward name=\"")
						.append(collection.getName())
						.append(mapping.getName())
						.append("MasterDetailForm\" path=\".")
						.append(collection.getName())
						.append(mapping.getName())
						.append("MasterDetailForm\"/>").toString());
			}
		}
		
		return strutsBuilder.toString();
	}

	//SERVICES ===================================================================
	private String buildServiceForwards() {
		this.resetBuilder();
		
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");
		// The service fragment adds a confirm forward to ".Confirm" next to the failure forward.
		strutsBuilder.append("\n<forward name=\"confirm\" path=\".Confirm\"/>");

		for (ClassMapping mapping : this.getConfiguration().getClassMappings().values()) {
			for (String sectionMapping : mapping.getSections()) {
				// Clearing both before and after each call guarantees that every mapping and
				// section pair walks its related mappings from an empty visited set.
				this.collectionMappings.clear();
				this.buildCollectionsMethods(mapping, sectionMapping);
				this.collectionMappings.clear();
			}
		}
		return strutsBuilder.toString();
	}

	/**
	 * Writes a Service forward for each method of the mapping in the given section, then recurses
	 * into related mappings that lack the section, using the same visited-set rule as
	 * buildCollectionsForward.
	 */
	private void buildCollectionsMethods(ClassMapping mapping, String sectionMapping) {
		for (Method method : mapping.getMethods().values()) {
			// Methods without parameters get no Service forward; e.g. mapping "Order", section
			// "Sales", method "cancel" with discriminator "2" gives "OrderSalescancel2Service".
			if (method.getParams().size() == 0) {
				continue;
			}
			
			strutsBuilder.append(new StringBuilder(
					"\n<forward name=\"")
					.append(mapping.getName())
					.append(sectionMapping)
					.append(method.getName())
					.append(method.getDiscriminator())
					.append("Service\"")
					.append(" path=\".")
					.append(mapping.getName())
					.append(sectionMapping)
					.append(method.getName())
					.append(method.getDiscriminator())
					.append("Service\"/>").toString());
		}

		// The Details forward is written whenever the mapping has any method, including ones
		// skipped above for having no parameters.
		if(mapping.getMethods().size() > 0){
			strutsBuilder.append(new StringBuilder(
				"\n<forward name=\"")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Details\" path=\".")
				.append(mapping.getName())
				.append(sectionMapping)
				.append("Details\"/>").toString());
		}

		// Same section-plus-mapping key as in buildCollectionsForward, which keeps this recursion
		// finite.
		if (!this.collectionMappings.contains(new StringBuilder().append(sectionMapping).append(mapping.getName()).toString())) {
			this.collectionMappings.add(new StringBuilder().append(sectionMapping).append(mapping.getName()).toString());
			Set<ClassMapping> classMapings = new HashSet<ClassMapping>();

			Map<String, Collection> mappingsCollections = mapping.getCollections();
			for (Collection collection : mappingsCollections.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(collection.getKlass().getName()));
			}
			Map<String, ManyToMany> maniesMappings = mapping.getManyToManies();
			for (ManyToMany manyToMany : maniesMappings.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(manyToMany.getKlass().getName()));
			}
			Map<String, ManyToOne> onesMappings = mapping.getManyToOnes();
			for (ManyToOne manyToOne : onesMappings.values()) {
				classMapings.add(this.getConfiguration().getClassMapping(manyToOne.getKlass().getName()));
			}

			for (ClassMapping classMaping : classMapings) {
				if (!classMaping.getSections().contains(sectionMapping)) {
					this.buildCollectionsMethods(classMaping, sectionMapping);
				}
			}
		}
	}

	// FLOWS =================================================================
	private String buildFlowForwards() {
		this.resetBuilder();
		
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");
		strutsBuilder.append("\n<forward name=\"showAjaxItems\" path=\".changeAjaxItems\"/>");

		// A flow marked as a global link gets forwards in every configured section; otherwise only
		// in the sections it lists.
		for (Flow flow : this.getConfiguration().getFlows().values()) {
			List<String> sections = new ArrayList<String>();
			
			if (flow.isGlobalLink()) {
				for (Section section : this.getConfiguration().getSections()) {
					sections.add(section.getName());
				}
			} else {
				sections.addAll(flow.getSections());
			}

			// External steps are appended after the regular steps, so one loop handles both kinds.
			List<StepMethod> steps = new ArrayList<StepMethod>(flow.getSteps());
			steps.addAll(flow.getExternalSteps());
			
			String typeForward = "";
			for (String sectionFlow : sections) {
				for (StepMethod stepMethod : steps) {
					// The suffix tells the two kinds apart, so a regular step and an external step
					// with equal name and discriminator still get different forwards.
					typeForward = ExternalStep.class.isInstance(stepMethod)?"ExternalStep":"Flow";
					// E.g. flow "Loan", section "Admin", step "approve", discriminator "1" gives
					// "LoanAdminapprove1Flow", or "LoanAdminapprove1ExternalStep" for an external
					// step.
					strutsBuilder.append(new StringBuilder(
							"\n<forward name=\"")
							.append(flow.getName())
							.append(sectionFlow)
							.append(stepMethod.getName())
							.append(stepMethod.getDiscriminator())
							.append(typeForward)
							.append("\"")
							.append(" path=\".")
							.append(flow.getName())
							.append(sectionFlow)
							.append(stepMethod.getName())
							.append(stepMethod.getDiscriminator())
							.append(typeForward)
							.append("\"/>").toString());
					
					// Both insert helpers run once for every section and step pair, appending to
					// the flow fragment.
					this.buildCollectionInsertForwards(stepMethod, sectionFlow);
					buildCollectionUpdateInsertForwards(stepMethod, sectionFlow);
				}
			}
		}
		return strutsBuilder.toString();
	}

	/**
	 * Verifica se algum atributo UpdateInsert tem que ser remapeado. 
	 */
	private void buildCollectionUpdateInsertForwards(StepMethod stepMethod, String sectionFlow) {
		// Only UpdateParam parameters are inspected; inside them, only UpdateCollection entries
		// whose parameter type is UpdateInsert produce a forward.
		for (AbstractType type : stepMethod.getParams()) {
			if (UpdateParam.class.isInstance(type)) {
				UpdateParam update = (UpdateParam) type;
				for (AbstractType param : update.getParams()) {
					if (UpdateCollection.class.isInstance(param)) {
						UpdateCollection updateCollection = (UpdateCollection) param;
						ParamType<ParamCollection> paramType = updateCollection.getParamType();
						if (UpdateInsert.class.isInstance(paramType)) {
							// The name is the owning step's name followed by the collection name,
							// and the path is that name after a dot.
							strutsBuilder.append("\n<forward name=\"");
							strutsBuilder.append(update.getStep().getName());
							strutsBuilder.append(updateCollection.getName());
							strutsBuilder.append("\" path=\".");
							strutsBuilder.append(update.getStep().getName());
							strutsBuilder.append(updateCollection.getName());
							strutsBuilder.append("\"/>");
						}
					}
				}
			}
		}
	}

	/**
	 * Writes a forward for each CollectionParam whose parameter type is Insert, named after the
	 * parameterizable's name followed by the collection parameter's name.
	 */
	private void buildCollectionInsertForwards(StepMethod stepMethod, String sectionFlow) {
		for (AbstractType param : stepMethod.getParams()) {
			
			if (CollectionParam.class.isInstance(param)) {
				CollectionParam collectionParam = (CollectionParam) param;
				ParamType<ParamCollection> paramType = collectionParam.getParamType();
				if (Insert.class.isInstance(paramType)) {
					strutsBuilder.append("\n<forward name=\"");
					strutsBuilder.append(collectionParam.getParameterizable().getName());
					strutsBuilder.append(collectionParam.getName());
					strutsBuilder.append("\" path=\".");
					strutsBuilder.append(collectionParam.getParameterizable().getName());
					strutsBuilder.append(collectionParam.getName());
					strutsBuilder.append("\"/>");
				}
			}
		}
	}
	
	//REPORTS ====================================================================
	private String buildReportForwards() {
		this.resetBuilder();
		
		strutsBuilder.append("\n<forward name=\"failure\" path=\".Home\"/>");
		strutsBuilder.append("\n<forward name=\"showAjaxItems\" path=\".changeAjaxItems\"/>");

		for (Report report : this.getConfiguration().getReports().values()) {
			List<String> sections = new ArrayList<String>();
			
			// Reports follow the same global-link rule as flows when choosing their sections.
			if (report.isGlobalLink()) {
				for (Section section : this.getConfiguration().getSections()) {
					sections.add(section.getName());
				}
			} else {
				sections.addAll(report.getSections());
			}
			
			for (String sectionReport : sections) {
				// Every report gets a ReportForm forward in each of its sections, e.g.
				// "SalesAdminmonthlyReportForm" for report "Sales", section "Admin", discriminator
				// "monthly".
				strutsBuilder.append(new StringBuilder(
						"\n<forward name=\"")
						.append(report.getName())
						.append(sectionReport)
						.append(report.getDiscriminator())
						.append("ReportForm\"")
						.append(" path=\".")
						.append(report.getName())
						.append(sectionReport)
						.append(report.getDiscriminator())
						.append("ReportForm\"/>").toString());
				
				// The plain Report forward is added only for reports that answer through Ajax.
				if (report.hasResponseByAjax()) {
					strutsBuilder.append(new StringBuilder(
							"\n<forward name=\"")
							.append(report.getName())
							.append(sectionReport)
							.append(report.getDiscriminator())
							.append("Report\"")
							.append(" path=\".")
							.append(report.getName())
							.append(sectionReport)
							.append(report.getDiscriminator())
							.append("Report\"/>").toString());
				}
			}
		}
		
		return strutsBuilder.toString();
	}
	
	// Every class report opens the one generic page: ClassReportAction forwards to "<name>CReport".
	private String buildClassReportForwards() {
		this.resetBuilder();
		// Keys of the class-report map supply the names, so the forwards follow that map's
		// iteration order.
		for (String name : this.getConfiguration().getClassReports().keySet()) {
			strutsBuilder.append("\n<forward name=\"").append(name).append("CReport\" path=\".ClassReport\"/>");
		}
		return strutsBuilder.toString();
	}

	//AUTHENTICATOR ====================================================================
	private String buildAuthenticatorForwards() {
		this.resetBuilder();
		
		// With no authenticator the fragment is an empty string; with one, failure returns to the
		// authenticator's page and Home goes to ".Home".
		if(this.getConfiguration().getAuthenticator() != null){
			strutsBuilder.append(new StringBuilder(
					"\n<forward name=\"failure\" path=\".")
					.append(this.getConfiguration().getAuthenticator().getMethod().getName())
					.append("\"/>").toString());
			strutsBuilder.append("\n<forward name=\"Home\" path=\".Home\"/>");
		}
		
		return strutsBuilder.toString();
	}

	private String buildSectionActions() {
		this.resetBuilder();
		// The authenticator action comes first, followed by one action per top-level section.
		if(this.getConfiguration().getAuthenticator() != null){
			strutsBuilder.append(new StringBuilder(
				"\n<action path=\"/")
				.append(this.getConfiguration().getAuthenticator().getMethod().getName())
				.append("\" forward=\".")
				.append(this.getConfiguration().getAuthenticator().getMethod().getName())
				.append("\"/>").toString());
		}
		for (Section section : this.getConfiguration().getSections()) {
			// Subsections get no action of their own.
			if(section.isSubSection()){
				continue;
			}
			strutsBuilder.append(new StringBuilder(
					"\n<action path=\"/")
					.append(section.getName())
					.append("\" forward=\".")
					.append(section.getName())
					.append("\"/>").toString());
		}
		return strutsBuilder.toString();
	}

	// FORM PROPERTIES  ===============================================
	private String buildFileProperties() {
		// This builder uses its own local buffer, so it neither reads nor resets strutsBuilder;
		// its entries also have no leading newline.
		StringBuffer fBuffer = new StringBuffer();
		for (ClassMapping classMapping : this.getConfiguration().getClassMappings().values()) {
			for (MappingProperty property : classMapping.getProperties()) {
				// Each FILE-typed property becomes a form property named mapping name, underscore,
				// property name, e.g. "Client_photo", with type java.lang.Object.
				if(PropertyType.FILE.equals(property.getPropertyType())){
					fBuffer.append("<form-property name=\"");
					fBuffer.append(classMapping.getName() + "_" + property.getName());
					fBuffer.append("\" type=\"java.lang.Object\"/>");
				}
			}
			for (Method method : classMapping.getMethods().values()) {
				processParamFile(fBuffer, method);
			}
		}
		
		// Only the regular steps of each flow are scanned here; external steps are not included.
		for (Flow flow : this.getConfiguration().getFlows().values()) {
			for (StepMethod method : flow.getSteps()) {
				processParamFile(fBuffer, method);
			}
		}
		
		// Each report contributes the parameters of its single method.
		for (Report report : this.getConfiguration().getReports().values()) {
			processParamFile(fBuffer, report.getMethod());
		}
		return fBuffer.toString();
	}

	/**
	 * Appends a java.lang.Object form property for each FILE-typed parameter of the method,
	 * looking both at direct StepParam parameters and at UpdateProperty entries nested in
	 * UpdateParam parameters.
	 */
	private void processParamFile(StringBuffer fBuffer, AbstractMethod method) {
		for (AbstractType param : method.getParams()) {
			if (StepParam.class.isInstance(param)) {
				StepParam stepParam = (StepParam) param;
				PropertyType pType = stepParam.getPropertyType();
				// Parameters with no property type are skipped.
				if(pType != null && PropertyType.FILE.equals(pType)){
					fBuffer.append("<form-property name=\"");
					// Step parameters use their parameter path as the form-property name.
					fBuffer.append(stepParam.getParamPath());
					fBuffer.append("\" type=\"java.lang.Object\"/>");
				}

			} 
			// This check is separate from the StepParam check above, so one parameter is tested
			// against both kinds.
			if (UpdateParam.class.isInstance(param)) {
				UpdateParam updateParam = (UpdateParam) param;
				for (AbstractType uParam : updateParam.getParams()) {
					if(UpdateProperty.class.isInstance(uParam)){
						UpdateProperty updateProperty = (UpdateProperty) uParam;
						PropertyType pType = updateProperty.getPropertyType();
						if(pType != null && PropertyType.FILE.equals(pType)){
							fBuffer.append("<form-property name=\"");
							// Nested update properties take their form-property name from
							// BuilderUtils.getPropertyName applied to the property's name.
							fBuffer.append(BuilderUtils.getPropertyName(updateProperty.getName()));
							fBuffer.append("\" type=\"java.lang.Object\"/>");
						}
					}
				}
			} 
		}
	}
}
