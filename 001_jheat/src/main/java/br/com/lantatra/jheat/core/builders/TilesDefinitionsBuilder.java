/*
 * Builds the Tiles definitions text for the generated web views from the loaded configuration,
 * then passes it under the key TILES_DEFINITIONS to FileUtils.putKeyValue with the file name
 * resolved from the tiles-defs.xml template path. buildView runs a fixed series of private
 * builders. Each one reads sections, class mappings, flows, reports or the authenticator and
 * appends definition elements to the one shared tilesBuilder, so the order of those calls is the
 * order of the output. Most page definitions extend a parent chosen by getInherited from the
 * section name. The collectionMappings set is shared between defaultDefinition and
 * buildCollectionsMethodsDefinitions, and callers clear it between top-level calls; while one walk
 * runs, it stops the recursion over related mappings from repeating a section and mapping pair.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.ExternalStep;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Generates a tiles definitions file.
 * 
 */

public class TilesDefinitionsBuilder extends ViewGenerator {

	/**
	 * Key handed to FileUtils.putKeyValue together with the accumulated text in buildView.
	 */
	public final String TILES_DEFINITIONS = "TILES_DEFINITIONS";
	/**
	 * Created once in the constructor and never reset, so each buildView call appends to whatever
	 * earlier calls on the same instance wrote.
	 */
	private StringBuilder tilesBuilder;
	/**
	 * Holds keys made of section name plus mapping name, marking pairs whose related mappings were
	 * already walked; it stops mutually related mappings from recursing forever.
	 */
	private Set<String> collectionMappings = new HashSet<String>();
	private static Log log = LogFactory.getLog(TilesDefinitionsBuilder.class);

	public TilesDefinitionsBuilder(JHeatConfiguration configuration) {
		super(configuration);

		this.tilesBuilder = new StringBuilder();
	}

	/**
	 * @see br.com.lantatra.jheat.core.ViewGenerator#buildView()
	 */
	@Override
	public void buildView() throws Exception {

		// Each builder appends straight to tilesBuilder, so this call order fixes the order of
		// definitions in the output.
		buildSectionDefinitions();
		buildSimpleDefinitions();
		buildCollectionDefinitions();
		buildMethodDefinitions();
		buildFlowDefinitions();
		buildReportDefinitions();
		buildAjaxDefinitions();
		buildAuthenticatorDefinitions();
		buildBiometricDefinitions();
		
		// Written once, only after every builder has appended its part.
		FileUtils.putKeyValue(TILES_DEFINITIONS, this.tilesBuilder.toString(), getFileNameFromTemplate("/WEB-INF/configs/tiles-defs.xml"));
	}

	/**
	 * Emits path-only definitions, with no extends, for biometric pages: one for each regular flow
	 * step that has a BioAuth, and one for the authenticator method if it has one. Example: step
	 * "sign", flow "Order", param "finger" gives name ".signOrderfingerbiometric" and path
	 * "/biometria/signOrderfingerBioAuthentication.jsp".
	 */
	private void buildBiometricDefinitions() {
		
		//Biometria nos formul√°rios de fluxos
		for (Flow flow : getConfiguration().getFlows().values()) {
			// Only getSteps is scanned here, so external steps never get a biometric definition.
			for (StepMethod step : flow.getSteps()) {
				
				if(step.getBioAuth() == null){
					continue;
				}
				
				BioAuth bioAuth = step.getBioAuth();
				
				//.<step name><flow name><param name>biometric
				this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").
						append(step.getName()).append(step.getFlow().getName()).append(bioAuth.getParamName()).append("biometric\"").
						append(" path=\"").append("/biometria/").append(step.getName()).append(step.getFlow().getName()).append(bioAuth.getParamName()).append("BioAuthentication.jsp\"/>").toString());
			}
		}
		
		//Biometria no login
		if(getConfiguration().getAuthenticator() != null){
			// The login page path puts "Authenticator" before the param name, while the definition
			// name puts it after: method "login", param "finger" gives
			// ".loginfingerAuthenticatorbiometric" and
			// "/biometria/loginAuthenticatorfingerBioAuthentication.jsp".
			BioAuth bioAuth = getConfiguration().getAuthenticator().getMethod().getBioAuth();
			
			if(bioAuth != null){
				AuthenticatorMethod method = getConfiguration().getAuthenticator().getMethod();
				
				//.<nome do metodo de auth><param name>Authenticatorbiometric
				this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").
						append(method.getName()).append(bioAuth.getParamName()).append("Authenticatorbiometric\"").
						append(" path=\"").append("/biometria/").append(method.getName()).append("Authenticator").append(bioAuth.getParamName()).append("BioAuthentication.jsp\"/>").toString());
			}
		}
	}

	/**
	 * Picks the parent definition for a section. The default section and the no-section name map
	 * to "mainTemplate"; any other name is cut at its first underscore. Example: "sales_north"
	 * gives "sales" and "sales" stays "sales"; "_x" keeps its full name because index 0 is not
	 * greater than 0.
	 */
	private String getInherited(String section) {

		String inheritedTemplate = "mainTemplate";

		if (!Section.DEFAULT_SECTION.getName().equals(section) && !Section.NO_SECTION.getName().equals(section)) {
			inheritedTemplate = section;
			int index = inheritedTemplate.indexOf('_');
			if (index > 0) {
				inheritedTemplate = inheritedTemplate.substring(0, index);
			}
		}

		return inheritedTemplate;
	}

	/**
	 * Emits one definition named after the authenticator method, extending .mainTemplate, with
	 * AuthenticatorForm.jsp as its body.
	 */
	private void buildAuthenticatorDefinitions() {

		if (getConfiguration().getAuthenticator() != null) {

			// Monta a chave.
			this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").
					append(getConfiguration().getAuthenticator().getMethod().getName()).append("\"").append(" extends=\".mainTemplate\">").toString());

			this.tilesBuilder.append("\n\t<put").append(" name=\"body\" value=\"/view/jsp/forms/AuthenticatorForm.jsp\"/>");

			this.tilesBuilder.append("\n</definition>");
		}
	}

	private void buildSectionDefinitions() {

		Iterator<Section> sections = getConfiguration().getSections().iterator();

		while (sections.hasNext()) {

			Section section = sections.next();
			// Subsections are skipped, so each top-level section gets one definition of its own,
			// with its own menu and section page.
			if (section.isSubSection()) {
				continue;
			}

			// Monta a chave.
			String sectionName = section.getParentName();

			// Example: parent name "sales" gives ".sales", with menu
			// "/view/jsp/menus/salesMenu.jsp" and body "/view/jsp/sections/salesSection.jsp".
			this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(sectionName)
					.append("\"").append(" extends=\".mainTemplate\">").toString());

			this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"pageTitle\" value=\"").append(sectionName)
					.append("\"/>").toString());

			this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"mainMenu\" value=\"/view/jsp/menus/")
					.append(sectionName).append("Menu.jsp\"/>").toString());

			this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/sections/")
					.append(sectionName).append("Section.jsp\"/>").toString());

			this.tilesBuilder.append("\n</definition>");
		}
	}

	/**
	 * Builds a body put element for a sectional by checking whether its runtime class is
	 * assignable from ClassMapping, Report or Flow; if none matches, it returns an empty string.
	 */
	@SuppressWarnings("unused")
	private String getBodyPageSection(Sectional sectional, Section section) {

		StringBuffer bodyPage = new StringBuffer();

		// Precondition: the sectional must list the section by name, or a JHeatException is logged
		// and thrown.
		if (!sectional.getSections().contains(section.getName())) {
			RuntimeException exc = new JHeatException(new StringBuilder("The target ").append(sectional.getName())
					.append(" don't contain section ").append(section.getName()).toString());
			log.error("", exc);
			throw exc;
		}

		if (sectional.getClass().isAssignableFrom(ClassMapping.class)) {

			ClassMapping mapping = (ClassMapping) sectional;
			bodyPage.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/listings/")
					.append(mapping.getName()).append("List").append(".jsp\"/>").toString());

		} else if (sectional.getClass().isAssignableFrom(Report.class)) {

			Report report = (Report) sectional;
			bodyPage.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/reports/")
					.append(report.getName()).append(report.getDiscriminator()).append("ReportForm").append(".jsp\"/>").toString());

		} else if (sectional.getClass().isAssignableFrom(Flow.class)) {

			Flow flow = (Flow) sectional;
			// A flow's body is the form of its first step; an empty step list makes get(0) throw.
			StepMethod stepMethod = (StepMethod) flow.getSteps().get(0);
			bodyPage.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/flows/")
					.append(flow.getName()).append(stepMethod.getName()).append(stepMethod.getDiscriminator()).append("FlowForm").append(".jsp\"/>")
					.toString());
		}

		return bodyPage.toString();
	}

	/**
	 * Appends one shared ".changeAjaxItems" definition, then one for every mapping and every
	 * section, subsections included. The name varies by section but the path depends only on the
	 * mapping. Example: "Client" with sections "sales" and "hr" gives ".ClientsalesAjaxDetails"
	 * and ".ClienthrAjaxDetails", both pointing to "/view/jsp/details/ClientAjaxDetails.jsp".
	 */
	private void buildAjaxDefinitions() {

		this.tilesBuilder.append("\n<definition").append(" name=\".changeAjaxItems\"").append(" path=\"/view/jsp/flows/AjaxItems.jsp\"/>");

		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {
			for (Section section : getConfiguration().getSections()) {
				this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(mapping.getName()).append(section.getName())
						.append("AjaxDetails\" ").append("path=\"").append("/view/jsp/details/").append(mapping.getName()).append("AjaxDetails.jsp\"/>")
						.toString());
			}
		}

	}

	/**
	 * Only master-detail collections get a definition, path-only. Example: collection "items" on
	 * "Order" gives ".itemsOrderMasterDetailForm" pointing to
	 * "/view/jsp/forms/itemsOrderMasterDetailForm.jsp".
	 */
	private void buildCollectionDefinitions() {

		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {

			for (Collection collection : mapping.getCollections().values()) {

				if (!collection.isMasterDetail()) {
					continue;
				}

				this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(collection.getName()).append(mapping.getName())
						.append("MasterDetailForm\"").append(" path=\"").append("/view/jsp/forms/").append(collection.getName()).append(mapping.getName())
						.append("MasterDetailForm.jsp\"/>").toString());
			}
		}
	}

	private void buildMethodDefinitions() {

		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {

			for (String sectionMapping : mapping.getSections()) {
				// Clearing before and after each pair limits the cycle guard to one recursive
				// walk, so a related mapping reached from several top-level pairs is emitted once
				// for each of them.
				collectionMappings.clear();
				buildCollectionsMethodsDefinitions(mapping, sectionMapping);
				collectionMappings.clear();
			}
		}
	}

	/**
	 * For each method with parameters, emits a Service definition under the section. Example:
	 * mapping "Order", section "sales", method "save", discriminator "A" gives
	 * ".OrdersalessaveAService", extending ".sales", with body
	 * "/view/jsp/forms/OrdersaveAServiceForm.jsp". It then walks the mappings related to this one,
	 * as described at the guard below.
	 */
	private void buildCollectionsMethodsDefinitions(ClassMapping mapping, String sectionMapping) {
		for (Method method : mapping.getMethods().values()) {

			// A method without parameters has no form, so it gets no definition.
			if (method.getParams().size() == 0) {
				continue;
			}

			this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(mapping.getName()).append(sectionMapping)
					.append(method.getName()).append(method.getDiscriminator()).append("Service\"").append(" extends=\".").append(getInherited(sectionMapping))
					.append("\">").toString());

			// The section is looked up by name; related mappings reached by recursion are emitted
			// under a section they don't list themselves.
			Section section = getConfiguration().getSection(sectionMapping);

			this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"pageTitle\" value=\"")
					.append(section.getParentName()).append("\"/>").toString());

			this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/forms/")
					.append(mapping.getName()).append(method.getName()).append(method.getDiscriminator()).append("ServiceForm").append(".jsp\"/>").toString());

			this.tilesBuilder.append("\n</definition>");

			// This guard sits inside the method loop, so relations are followed only after the
			// first method with parameters. A mapping whose methods all lack parameters never
			// leads to its related mappings.
			if (!collectionMappings.contains(new StringBuilder(String.valueOf(sectionMapping)).append(mapping.getName()).toString())) {
				collectionMappings.add(new StringBuilder(String.valueOf(sectionMapping)).append(mapping.getName()).toString());
				Set<ClassMapping> classMapings = new HashSet<ClassMapping>();

				Map<String, Collection> mappingsCollections = mapping.getCollections();
				for (Collection collection : mappingsCollections.values()) {
					// Related mappings are found through collections, many-to-many and many-to-one
					// targets by class name; the set drops repeats, so a mapping reached through
					// several relations is visited once at this level.
					classMapings.add(getConfiguration().getClassMapping(collection.getKlass().getName()));
				}

				Map<String, ManyToMany> maniesMappings = mapping.getManyToManies();
				for (ManyToMany manyToMany : maniesMappings.values()) {
					classMapings.add(getConfiguration().getClassMapping(manyToMany.getKlass().getName()));
				}

				Map<String, ManyToOne> onesMappings = mapping.getManyToOnes();
				for (ManyToOne manyToOne : onesMappings.values()) {
					classMapings.add(getConfiguration().getClassMapping(manyToOne.getKlass().getName()));
				}

				for (ClassMapping classMaping : classMapings) {
					// Mappings that already list this section get their definitions from the outer
					// loop in buildMethodDefinitions, so only the others are recursed into.
					if (!classMaping.getSections().contains(sectionMapping)) {
						buildCollectionsMethodsDefinitions(classMaping, sectionMapping);
					}
				}
			}
		}

	}

	/**
	 * 
	 * Percorre todos os fluxos montando as definicoes de cada passo em cada secao, com a chave sendo:
	 * FlowName + SectionName + StepName + Discriminator + ("Flow" ou "ExternalStep")
	 * 
	 */
	private void buildFlowDefinitions() {

		// A flow marked as a global link gets definitions in every configured section; any other
		// flow gets them only in its own sections.
		for (Flow flow : getConfiguration().getFlows().values()) {

			List<String> sections = new ArrayList<String>();
			if (flow.isGlobalLink()) {
				for (Section section : getConfiguration().getSections()) {
					sections.add(section.getName());
				}
			} else {
				sections.addAll(flow.getSections());
			}

			// The steps are copied into a new list, so adding the external steps leaves the flow's
			// own step list unchanged.
			List<StepMethod> steps = new ArrayList<StepMethod>(flow.getSteps());
			steps.addAll(flow.getExternalSteps());

			for (String sectionFlow : sections) {
				for (StepMethod stepMethod : steps) {

					// Regular steps get a full definition extending the section's parent; external
					// steps get a path-only one. Example: flow "Order", section "sales", step
					// "pay", discriminator "A" gives ".OrdersalespayAFlow" with body
					// "/view/jsp/flows/OrderpayAFlowForm.jsp", or ".OrdersalespayAExternalStep"
					// with path "/view/jsp/flows/OrderpayAExternalForm.jsp".
					if (!ExternalStep.class.isInstance(stepMethod)) {
						this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(flow.getName()).append(sectionFlow)
								.append(stepMethod.getName()).append(stepMethod.getDiscriminator()).append("Flow\"").append(" extends=\".")
								.append(getInherited(sectionFlow)).append("\">").toString());

						Section section = getConfiguration().getSection(sectionFlow);

						this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"pageTitle\" value=\"")
								.append(section.getParentName()).append("\"/>").toString());

						this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/flows/").append(flow.getName())
								.append(stepMethod.getName()).append(stepMethod.getDiscriminator()).append("FlowForm").append(".jsp\"/>").toString());

						this.tilesBuilder.append("\n</definition>");
					} else {
						this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(flow.getName()).append(sectionFlow)
								.append(stepMethod.getName()).append(stepMethod.getDiscriminator()).append("ExternalStep\"")
								.append(" path=\"").append("/view/jsp/flows/").append(flow.getName())
								.append(stepMethod.getName()).append(stepMethod.getDiscriminator()).append("ExternalForm").append(".jsp\"/>").toString());
					}

					// These run once per section for each step, and their definition names don't
					// include the section, so a flow with several sections repeats the same insert
					// and update definitions.
					buildCollectionInsertDefinitions(stepMethod);
					buildCollectionUpdateInsertForwards(stepMethod);
				}
			}
		}
	}

	/**
	 * Builds the collection update forwards.
	 *
	 * @param stepMethod the step method
	 */
	@SuppressWarnings("unchecked")
	private void buildCollectionUpdateInsertForwards(StepMethod stepMethod) {
		// Finds UpdateParams among the step's parameters whose nested UpdateCollection uses an
		// UpdateInsert param type. The name comes from the update's own step name plus the
		// collection name, and the path ends in "AjaxPageFlow.jsp".
		for (AbstractType type : stepMethod.getParams()) {
			if (UpdateParam.class.isInstance(type)) {
				UpdateParam update = (UpdateParam)type;
				for (AbstractType param : update.getParams()) {
					if (UpdateCollection.class.isInstance(param)) {
						UpdateCollection updateCollection = (UpdateCollection)param;
						ParamType<ParamCollection> paramType = updateCollection.getParamType();
						// Any other param type on the collection produces no definition.
						if (UpdateInsert.class.isInstance(paramType)) {
							this.tilesBuilder.append("\n<definition");
							this.tilesBuilder.append(" name=\".");
							this.tilesBuilder.append(update.getStep().getName());
							this.tilesBuilder.append(updateCollection.getName());
							this.tilesBuilder.append("\"");
							this.tilesBuilder.append(" path=\"");
							this.tilesBuilder.append("/view/jsp/flows/");
							this.tilesBuilder.append(update.getStep().getName());
							this.tilesBuilder.append(updateCollection.getName());
							this.tilesBuilder.append("AjaxPageFlow.jsp");
							this.tilesBuilder.append("\"/>");
						}
					}
				}
			}
		}
	}


	/**
	 * Builds the collection insert definitions.
	 *
	 * @param stepMethod the step method
	 */
	@SuppressWarnings("unchecked")
	private void buildCollectionInsertDefinitions(StepMethod stepMethod) {
		// Each CollectionParam whose param type is Insert gets a path-only Ajax page. Example:
		// owner "pay" and param "items" give ".payitems" with path
		// "/view/jsp/flows/payitemsAjaxPageFlow.jsp".
		for (AbstractType param : stepMethod.getParams()) {
			if (CollectionParam.class.isInstance(param)) {
				CollectionParam collectionParam = (CollectionParam)param;
				ParamType<ParamCollection> paramType = collectionParam.getParamType();
				if (Insert.class.isInstance(paramType)) {
					// Monta a chave.
					this.tilesBuilder.append("\n<definition");
					this.tilesBuilder.append(" name=\".");
					this.tilesBuilder.append(collectionParam.getParameterizable().getName());
					this.tilesBuilder.append(collectionParam.getName());
					this.tilesBuilder.append("\"");
					this.tilesBuilder.append(" path=\"");
					this.tilesBuilder.append("/view/jsp/flows/");
					this.tilesBuilder.append(collectionParam.getParameterizable().getName());
					this.tilesBuilder.append(collectionParam.getName());
					this.tilesBuilder.append("AjaxPageFlow.jsp");
					this.tilesBuilder.append("\"/>");
				}
			}
		}
	}


	/**
	 * Sections are chosen as for flows. Each report gets a ReportForm definition per section
	 * extending that section's parent. Example: report "Sales", section "hr", discriminator "A"
	 * gives ".SaleshrAReportForm" with body "/view/jsp/reports/SalesAReportForm.jsp".
	 */
	private void buildReportDefinitions() {

		for (Report report : getConfiguration().getReports().values()) {

			List<String> sections = new ArrayList<String>();
			if (report.isGlobalLink()) {
				for (Section section : getConfiguration().getSections()) {
					sections.add(section.getName());
				}
			} else {
				sections.addAll(report.getSections());
			}

			for (String sectionReport : sections) {

				// Monta a chave.
				this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(report.getName()).append(sectionReport)
						.append(report.getDiscriminator()).append("ReportForm\"").append(" extends=\".").append(getInherited(sectionReport)).append("\">")
						.toString());

				Section section = getConfiguration().getSection(sectionReport);

				this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"pageTitle\" value=\"")
						.append(section.getParentName()).append("\"/>").toString());

				this.tilesBuilder.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"/view/jsp/reports/")
						.append(report.getName()).append(report.getDiscriminator()).append("ReportForm").append(".jsp\"/>").toString());

				this.tilesBuilder.append("\n</definition>");

				// A report answered by Ajax also gets a path-only definition, e.g.
				// ".SaleshrAReport" pointing to "/view/jsp/reports/SalesAReport.jsp".
				if (report.hasResponseByAjax()) {

					// Monta a chave.
					this.tilesBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(report.getName()).append(sectionReport)
							.append(report.getDiscriminator()).append("Report").append("\" ").toString());

					this.tilesBuilder.append(new StringBuilder("path=\"/view/jsp/reports/").append(report.getName()).append(report.getDiscriminator())
							.append("Report").append(".jsp\"/>").toString());
				}
			}
		}

	}

	/**
	 * Emits List, Details and Form definitions for each mapping in each of its sections except the
	 * default section; the no-section name is not skipped.
	 */
	private void buildSimpleDefinitions() {

		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {

			for (String sectionMapping : mapping.getSections()) {

				if (Section.DEFAULT_SECTION.getName().equals(sectionMapping)) {
					continue;
				}

				// LIST
				this.tilesBuilder.append(defaultDefinition(mapping, sectionMapping, "/view/jsp/listings/", "List"));
				// The set is cleared after each of the three calls; otherwise the keys left by the
				// List walk would block the Details and Form definitions for the same related
				// mappings.
				collectionMappings.clear();
				// DETAIL
				this.tilesBuilder.append(defaultDefinition(mapping, sectionMapping, "/view/jsp/details/", "Details"));
				collectionMappings.clear();
				// FORM
				this.tilesBuilder.append(defaultDefinition(mapping, sectionMapping, "/view/jsp/forms/", "Form"));
				collectionMappings.clear();
			}
		}
	}

	/**
	 * Returns the mapping's own definition as a string, while definitions for related mappings are
	 * appended straight to tilesBuilder during recursion, so they come before the definition of
	 * the mapping that led to them. Example: "Client", section "sales_north", type "List" gives
	 * ".Clientsales_northList", extending ".sales", with body "/view/jsp/listings/ClientList.jsp".
	 */
	private String defaultDefinition(ClassMapping mapping, String sectionMapping, String path, String type) {
		StringBuilder localBuilder = new StringBuilder();

		localBuilder.append(new StringBuilder("\n<definition").append(" name=\".").append(mapping.getName()).append(sectionMapping).append(type).append("\"").append(" extends=\".")
				.append(getInherited(sectionMapping)).append("\">").toString());

		Section section = getConfiguration().getSection(sectionMapping);

		localBuilder.append(new StringBuilder("\n\t<put").append(" name=\"pageTitle\" value=\"").append(section.getParentName()).append("\"/>").toString());

		localBuilder.append(new StringBuilder("\n\t<put").append(" name=\"body\" value=\"").append(path).append(mapping.getName())
				.append(type).append(".jsp\"/>").toString());
		localBuilder.append("\n</definition>");

		// Related mappings are walked only on the first visit of this section and mapping pair,
		// and only those not already listing the section, since buildSimpleDefinitions emits the
		// rest itself.
		if (!collectionMappings.contains(new StringBuilder(String.valueOf(sectionMapping)).append(mapping.getName()).toString())) {
			collectionMappings.add(new StringBuilder(String.valueOf(sectionMapping)).append(mapping.getName()).toString());
			Set<ClassMapping> classMapings = new HashSet<ClassMapping>();

			Map<String, Collection> mappingsCollections = mapping.getCollections();
			for (Collection collection : mappingsCollections.values()) {
				classMapings.add(getConfiguration().getClassMapping(collection.getKlass().getName()));
			}

			Map<String, ManyToMany> maniesMappings = mapping.getManyToManies();
			for (ManyToMany manyToMany : maniesMappings.values()) {
				classMapings.add(getConfiguration().getClassMapping(manyToMany.getKlass().getName()));
			}

			Map<String, ManyToOne> onesMappings = mapping.getManyToOnes();
			for (ManyToOne manyToOne : onesMappings.values()) {
				classMapings.add(getConfiguration().getClassMapping(manyToOne.getKlass().getName()));
			}

			for (ClassMapping classMaping : classMapings) {
				if (!classMaping.getSections().contains(sectionMapping)) {
					this.tilesBuilder.append(defaultDefinition(classMaping, sectionMapping, path, type));
				}
			}
		}

		return localBuilder.toString();
	}
}
