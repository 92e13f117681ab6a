/*
 * Builds a flow definition from an XML element: its report and immediate-execution flags, report
 * output type, optional first-validate and last-validate filters, and the lists of regular and
 * external steps. After the steps are loaded, tearDown gives each step's session-param
 * declarations a concrete type and adds them to that step's params as SessionParamImpl entries,
 * then sorts every step's params. A session param is resolved in this order: its own type, a
 * matching authenticator property, then a session-scoped return of an earlier regular step. At
 * request time, filter fills a filter method's arguments from the request and invokes it on a new
 * instance of the flow class.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.webcontent.utils.Report;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.FilterMethod;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.Service;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.SessionParamOp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Flow extends Service implements Sectional{

	private boolean report;
	private boolean immediateExecution;
	/**
	 * Regular steps in XML order; a step's position here limits which earlier returns process
	 * searches for it.
	 */
	private List<StepMethod> steps;
	/**
	 * Steps from external-step elements, resolved after all regular steps and able to use the
	 * session returns of every regular step.
	 */
	private List<ExternalStep> externalSteps;
	private Report.ReportType reportOutput;
	private FilterMethod filterFirst;
	private FilterMethod filterLast;

	/**
	 * Session parameter turned into a step parameter in session scope, keeping the declared
	 * operation, property, property class and access restrictions.
	 */
	public static class SessionParamImpl extends StepParam implements SessionParamOp{

		private AbstractJHeatAction.Operation operation;
		private String property;
		private Class propertyKlass;

		public SessionParamImpl(SessionParam sessionParam, String type, Scope scope) {
			// Uses an empty parameter path.
			this(sessionParam, "", type, scope);
		}

		public SessionParamImpl(SessionParam sessionParam, String paramPath, String type, Scope scope) {
			super(sessionParam.getName(), paramPath, type, scope, sessionParam.getOrder());
			this.operation = sessionParam.getOperation();
			this.property = sessionParam.getProperty();
			this.propertyKlass = sessionParam.getPropertyType();
			this.setAccessRestrictions( sessionParam.getAccessRestrictions() );
		}

		public AbstractJHeatAction.Operation getOperation() {
			return operation;
		}

		public String getProperty() {
			return property;
		}

		public void setProperty(String property) {
			this.property = property;
		}

		public Class getPropertyKlass() {
			return propertyKlass;
		}

		public void setPropertyKlass(Class propertyKlass) {
			this.propertyKlass = propertyKlass;
		}

		public boolean hasProperty(){
			return !StringUtils.isEmpty( property );
		}

		/**
		 * Builds a new list on each call holding only EDIT, whatever restrictions the constructor
		 * copied.
		 */
		public List<AccessType> getAccessPermissions() {
			final List<AccessType> accessPermissions = new ArrayList<AccessType>();
			accessPermissions.add( AccessType.EDIT );
			return accessPermissions;
		}


	}

	@SuppressWarnings("unchecked")
	public Flow(Element element, JHeatConfiguration configuration, int order) {
		super(element, configuration, order);
		// Boolean.valueOf is true only for "true" in any letter case; both attributes must be
		// present, since dom4j's attribute() returns null when one is missing.
		this.report = Boolean.valueOf( element.attribute("report").getValue() );
		this.immediateExecution = Boolean.valueOf( element.attribute("immediate-execution").getValue() );
		this.reportOutput = Report.ReportType.get( element.attributeValue("report-output") );
		final Element firstMethod = (Element) element.element("first-validate");
		if( firstMethod != null ){
			this.filterFirst = new FilterMethod(firstMethod, configuration);
		}
		final Element lastMethod = (Element) element.element("last-validate");
		if( lastMethod != null ){
			this.filterLast = new FilterMethod(lastMethod, configuration);
		}
		// Needs steps and externalSteps already filled by initialize, because tearDown loops over
		// both lists.
		this.tearDown();
	}

	@SuppressWarnings("unchecked")
	protected void initialize(Element element) {
		super.initialize(element);
		externalSteps = new ArrayList<ExternalStep>();
		final List externalList = element.elements("external-step");
		for (Object stepElement : externalList) {
			final ExternalStep externalStep = new ExternalStep((Element) stepElement, this);
			externalSteps.add(externalStep);
		}
		steps = new ArrayList<StepMethod>();
		final List stepList = element.elements("step-method");
		int index = 0;
		for (Object stepElement : stepList) {
			final StepMethod stepMethod = new StepMethod((Element) stepElement, this, index++);
			steps.add(stepMethod);
		}
	}

	private void tearDown() {
		StepMethod currentStep = null;
		for (int i=0; i < steps.size(); i++) {
			currentStep = steps.get(i);
			process(currentStep, i);
		}
		for (int i=0; i < externalSteps.size(); i++) {
			currentStep = externalSteps.get(i);
			// Passing the regular step count lets an external step search every regular step for a
			// matching session return.
			process(currentStep, getSteps().size());
		}
		//ordena os parâmetros de cada passo
		toOrderParams(steps);
		toOrderParams(externalSteps);
	}

	@SuppressWarnings("unchecked")
	private void toOrderParams(List<? extends StepMethod> steps) {
		for (StepMethod stepMethod : steps) {
			List<Displayable> displayableList = new ArrayList<Displayable>();
			for (AbstractType abstaractType : stepMethod.getParams()) {
				displayableList.add((Displayable) abstaractType);
			}
			Collections.sort( displayableList, new Displayable.DisplayableComparator() );
			// Clears and refills the list that getParams returns, so the step keeps the same list
			// object, now in sorted order.
			stepMethod.getParams().clear();
			for (Displayable param : displayableList) {
				stepMethod.getParams().add((AbstractType) param);
			}
		}
	}

	/**
	 * Steps with no session params are skipped. Each param's path is the flow name followed by the
	 * step name, so flow "order" and step "pay" give "orderpay".
	 */
	private void process(StepMethod currentStep, int current) {

		if( currentStep.getSessionParams().size() == 0){
			return;
		}

		try {
			for (SessionParam sessionParam : currentStep.getSessionParams()) {
				// A declared type is used as given, with no lookup.
				if( sessionParam.hasType() ){
					final SessionParamImpl sessionParamImpl = new SessionParamImpl(sessionParam, this.getName()+currentStep.getName(), sessionParam.getType(), Scope.SESSION);
					currentStep.getParams().add(sessionParamImpl);
					continue;
				}

				String type = "";

				// trata o caso de ser um campo do authenticator
				final Authenticator authenticator = getConfiguration().getAuthenticator();
				if( authenticator != null ){
					final SessionProperty sessionProperty = authenticator.getSessionProperty( sessionParam.getName() );
					if( sessionProperty != null ){
						// The getter name comes from the param name, so "user" calls getUser; its
						// return type becomes the param type. A missing getter throws and is
						// caught below.
						Method method = authenticator.getKlass().getMethod("get"+StringUtils.capitalize( sessionParam.getName() ));
						type =  method.getReturnType().getName();

						final SessionParamImpl sessionParamImpl = new SessionParamImpl(sessionParam, this.getName()+currentStep.getName(), type, Scope.SESSION);
						currentStep.getParams().add(sessionParamImpl);

						//pula para a próxima iteração
						continue;
					}
				}

				Return returm = null;
				// Only steps before the current one are searched, so the step at position 2 checks
				// steps 0 and 1, and the first name match wins.
				for (int i = 0; i < current; i++) {
					final StepMethod prevStep = steps.get(i);
					returm = prevStep.getReturn();
					if (returm == null) { continue; }
					if (returm.equals(Return.VOID)) { continue; }
					// Earlier returns that are not void are cast to StepReturn and must be in
					// session scope to match.
					if( !((StepReturn)returm).getScope().isSession() ){ continue; }

					if (returm.getName().equals(sessionParam.getName())) {
						type = returm.getType().getName();
						final SessionParamImpl sessionParamImpl = new SessionParamImpl(sessionParam, this.getName()+currentStep.getName(), type, Scope.SESSION);
						currentStep.getParams().add(sessionParamImpl);
						break;
					}
				}
				// An empty type means no earlier step matched, and neither an explicit type nor an
				// authenticator property applied.
				if(type.isEmpty()){
					//não encontrado
					throw new JHeatException("Not found session-param '"+sessionParam.getName()+"'");
				}
			}
		}
		catch(Exception e){
			// Each failure, including the not-found case above, is rethrown as a JHeatException
			// carrying only the message.
			e.printStackTrace();
			throw new JHeatException(e.getMessage());
		}

	}

	public StepMethod getStep(String name) {
		for (StepMethod stepMethod : steps) {
			if (stepMethod.getName().equals(name)) {
				return stepMethod;
			}
		}
		return null;
	}

	public List<StepMethod> getSteps() {
		return steps;
	}

	public ExternalStep getExternalStep(String name) {
		for (ExternalStep externalStep : externalSteps) {
			if (externalStep.getName().equals(name)) {
				return externalStep;
			}
		}
		return null;
	}

	public List<ExternalStep> getExternalSteps() {
		return externalSteps;
	}

	public boolean isLastStep(StepMethod stepMethod) {
		// Throws when there are no regular steps; the same holds for isFirstStep.
		return steps.get(steps.size() - 1).equals(stepMethod);
	}

	public boolean isFirstStep(StepMethod stepMethod) {
		return steps.get(0).equals(stepMethod);
	}
	
	public String getLink(){
		// Relative URL that starts this flow, with the flow name appended as is.
		return  "JHeatFlowAction.do?action=start&flowName="+ this.getName();
	}

	public boolean isBeforeLastStep(StepMethod stepMethod) {
		// With fewer than two steps there is no step before the last, so the result is false.
		if(steps.size() > 1) {
			return steps.get(steps.size() - 2).equals(stepMethod);
		}
		return false;
	}

	public boolean isReport() {
		return report;
	}

	public boolean isImmediateExecution() {
		return immediateExecution;
	}

	public Report.ReportType getReportOutput() {
		return reportOutput;
	}

	public FilterMethod getFilterFirst() {
		return filterFirst;
	}

	public FilterMethod getFilterLast() {
		return filterLast;
	}

	public boolean hasFilterFirst() {
		if( this.filterFirst != null ){ return true; }
		return false;
	}

	public boolean hasFilterLast() {
		if( this.filterLast != null ){ return true; }
		return false;
	}

	/**
	 * Filter params must implement ServiceParam, because each value is read through get(request).
	 */
	public void filter(FilterMethod filterMethod, HttpServletRequest request) throws Exception {
		
		Object[] params = AbstractMethod.NO_PARAM;
		if( !filterMethod.getParams().isEmpty() ){
			final List<Object> paramsList = new ArrayList<Object>();
			for (AbstractType param : filterMethod.getParams()) {
				Object paramValue = ((ServiceParam)param).get(request);

				//verifica se é SessionParam
				if( SessionParamOp.class.isInstance( param ) ){
					final SessionParamOp paramOp = (SessionParamOp) param;
					// The operation runs only when the param's type has a class mapping. The
					// entity's id field, read by its mapped name, must hold a Long.
					final ClassMapping classMapping = getConfiguration().getClassMappingByName(param.getType().getName());
					if( classMapping != null ){
						final Object idIter = ReflectionHelper.getField(paramValue, classMapping.getIdName());
						paramValue = paramOp.getOperation().execute(paramValue, (Long)idIter, classMapping.getKlass());
					}
				}

				paramsList.add(paramValue);
			}
			params = paramsList.toArray();
		}
		// Creates a new instance of the flow class on each call; with no params, NO_PARAM is
		// passed.
		filterMethod.invoke(getKlass().newInstance(), params, request);
	}

	public String getTypeSectional() {
		return "Flow";
	}


}
