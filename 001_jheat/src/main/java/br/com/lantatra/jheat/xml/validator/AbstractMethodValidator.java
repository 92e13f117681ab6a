/*
 * Builds the validator for a service method from a dom4j element and resolves the types of its
 * session parameters. The constructor reads each "method-validator" child into a MethodValidator,
 * then passes each one whose method is a StepMethod or a Report.ReportMethod to a process
 * overload. Each untyped SessionParam is given a type from its declared type, an authenticator
 * getter, or a matching return value. It is then swapped for a Flow.SessionParamImpl in the
 * validator's parameter map. A parameter whose type cannot be found stops construction with a
 * JHeatException.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class AbstractMethodValidator extends Validator {

	private AbstractMethod method;

	public AbstractMethodValidator(Element element, AbstractMethod method) {
		// Validators built with this constructor are never output validators.
		super(element, false);
		this.method = method;
		this.initialize(element);
	}

	@SuppressWarnings("unchecked")
	public AbstractMethodValidator(Element element, AbstractMethod method, boolean isOutput) {
		super(element, isOutput);
		this.method = method;
		this.initialize(element);
	}

	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		Iterator<Element> iter = element.elementIterator();
		int order = 0;

		while (iter.hasNext()) {
			Element child = iter.next();
			if (child.getName().equals("method-validator")) {
				// order counts only "method-validator" children, so the first one gets 0, the
				// second 1, whatever other elements sit between them.
				MethodValidator metV = new MethodValidator(child, this, order++);
				this.methodValidators.add(metV);
			}
			
			if (child.getName().equals("description")) {
				child.getText();
			}
			
		}

		// Type resolution runs only after every MethodValidator is parsed; validators whose method
		// is neither a step nor a report method keep their parameters unchanged.
		for (MethodValidator metValid : this.methodValidators) {
			AbstractMethod metodo = metValid.getMethod();
			
			if (metodo instanceof StepMethod) {
				StepMethod stepMet = (StepMethod) metodo;
				this.process(stepMet, metValid);
			}
			
			if (metodo instanceof Report.ReportMethod) {
				Report.ReportMethod reportMet = (Report.ReportMethod) metodo;
				this.process(reportMet, metValid);
			}

		}
	}

	@SuppressWarnings("unchecked")
	private void process(Report.ReportMethod reportMet,MethodValidator metValid) {
		HashMap<Integer, ValidateParam> allParams = metValid.getMParams();
		SessionParam sessionParam = null;
		
		// The map is read by consecutive Integer keys from 0 up to its size minus one, so the
		// parameters must be keyed that way.
		for (int i = 0; i < allParams.size(); i++) {
			ValidateParam vParam = allParams.get(i);
			Object p = vParam.getParam();

			if (p instanceof SessionParam) {
				sessionParam = (SessionParam) p;
				if (sessionParam.hasType()) {
					this.newSessionParamImpl(metValid, reportMet, allParams, sessionParam, i, sessionParam.getType(),
							Scope.SESSION);
				} else {
					String type = "";
					Return returm = reportMet.getReturn();
					// For reports the method's own return is tried first: a param "usuario" with a
					// non-void return also named "usuario" takes the return's type. Otherwise the
					// configured authenticator must expose that session property.
					if(returm == null || returm.equals(Return.VOID) || !returm.getName().equals(sessionParam.getName())) {
							Object obj = reportMet.getReport();
							obj = reportMet.getReport().getConfiguration();
							Authenticator authenticator = reportMet.getReport().getConfiguration().getAuthenticator();
							
							if(authenticator != null) {
								SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
								
								if(sessionProperty != null) {
									try {
										// The type is the return type of the authenticator getter
										// "get" plus the capitalized name, e.g. "usuario" gives
										// getUsuario. If that lookup fails, a not-found error is
										// raised.
										Method method = authenticator.getKlass().getMethod("get"+StringUtils.capitalize(sessionParam.getName()));
										type = method.getReturnType().getName();
										this.newSessionParamImpl(metValid, reportMet,allParams, sessionParam, i, type, Scope.SESSION);
									} catch (Exception e) {
										throw new JHeatException("Not found session-param '"+sessionParam.getName()+"'");
									}
									// Skips the not-found error below once the authenticator
									// supplied the type.
									continue;
								}	
							}
							
						throw new JHeatException("Not found session-param '"+sessionParam.getName()+"'");
					}else {
						type = returm.getType().getName();
						this.newSessionParamImpl(metValid, reportMet,allParams, sessionParam, i, type, Scope.SESSION);
					}
				}
			}
		} 
	}
	
	
	@SuppressWarnings("unchecked")
	private void process(StepMethod stMetodo, MethodValidator metValid) {
		List<StepMethod> stepList = stMetodo.getFlow().getSteps();
		int pos = 0;
		for (StepMethod step : stepList) {
			// Compared by identity; if the step is not in its flow, pos ends at the list size and
			// every step of the flow is searched later.
			if (step == stMetodo) {
				break;
			}
			pos++;
		}
		
		this.process(stMetodo, metValid, pos);
	}

	@SuppressWarnings("unchecked")
	private void process(StepMethod currentStep, MethodValidator metValid, int current) {
		int c = current;
		
		Flow fluxo = currentStep.getFlow();
		StepMethod prevStep;
		HashMap<Integer, ValidateParam> allParams = metValid.getMParams();
		SessionParam sessionParam = null;
		try {
			main: for (int i = 0; i < allParams.size(); i++) {
				ValidateParam vParam = allParams.get(i);
				Object p = vParam.getParam();
	
				if (p instanceof SessionParam) {
					sessionParam = (SessionParam) p;
					// A type declared on the session-param wins over any lookup.
					if (sessionParam.hasType()) {
						this.newSessionParamImpl(metValid, currentStep, allParams, sessionParam, i, sessionParam
								.getType(), Scope.SESSION);
					} else {
						String type = "";
						// For steps the authenticator is checked before any return value, so a
						// session property shadows a step return of the same name.
						Authenticator authenticator = fluxo.getConfiguration().getAuthenticator();
						if(authenticator != null) {
							SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
							if(sessionProperty != null) {
								Method method = authenticator.getKlass().getMethod("get"+StringUtils.capitalize(sessionParam.getName()));
								type = method.getReturnType().getName();
								this.newSessionParamImpl(metValid, currentStep, allParams, sessionParam, i, type, Scope.SESSION);
								continue;
							}
						}
						
						// The current step's own return counts only if it is non-void,
						// session-scoped and has the same name as the parameter; the cast requires
						// step returns to be StepReturn.
						Return returm = currentStep.getReturn();
						if(returm == null || returm.equals(Return.VOID) || !((StepReturn) returm).getScope()
								.isSession()|| !returm.getName().equals(sessionParam.getName())) {
							// Only steps before the current one are searched, in flow order, and
							// the first match wins: a step at position 2 checks steps 0 and 1.
							for (int j = 0; j < c; j++) {
								prevStep = (StepMethod) fluxo.getSteps().get(j);
								returm = prevStep.getReturn();
								if (returm != null && !returm.equals(Return.VOID) && ((StepReturn) returm).getScope()
										.isSession()&& returm.getName().equals(sessionParam.getName())) {
									type = returm.getType().getName();
									this.newSessionParamImpl(metValid, currentStep, allParams, sessionParam, i, type, Scope.SESSION);
									// Moves on to the next parameter of the outer loop without
									// reaching the not-found error.
									continue main;
								}
							}
							throw new JHeatException("Not found session-param '"+sessionParam.getName()+"'");
						}else {
							type = returm.getType().getName();
							this.newSessionParamImpl(metValid, currentStep, allParams, sessionParam, i, type, Scope.SESSION);	
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JHeatException(e.getMessage());
		}
	}

	private void newSessionParamImpl(MethodValidator metValid, AbstractMethod meth, HashMap<Integer, ValidateParam> allParams, SessionParam sessionParam, int i, String type, Scope escopo) {
		// The new parameter's name is this validator's name followed by the method name.
		Flow.SessionParamImpl ssP = new Flow.SessionParamImpl(sessionParam, this.getName() + meth.getName(), type, escopo);
		ssP.setDisplayName(sessionParam.getDisplayName());
		ValidateParam vParam = allParams.get(i);
		try {
			// A parameter bound to a property only records that property. Otherwise the new
			// parameter is registered in the MethodValidator under its name. Any exception from
			// either call is discarded and the replacement below still happens.
			if(vParam.hasProperty()){
				ssP.setProperty(vParam.getPropertyName());
			}else{
				metValid.addParam(ssP.getName(), ssP);
			}
		}catch (Exception e) {}
		vParam.setParam(ssP);
	}

	@Override
	public AbstractMethod getMethod() {
		return this.method;
	}

	public void setStepMethod(AbstractMethod method) {
		this.method = method;
	}

	@Override
	public List<MethodValidator> getMethodValidators() {
		return this.methodValidators;
	}

	@Override
	public void setMethodValidators(List<MethodValidator> metodValidators) {
		this.methodValidators = metodValidators;
	}

	/**
	 * Tells method validators apart from ClassMappingValidator, which answers true.
	 */
	@Override
	public boolean isClassMappingValidator() {
		return false;
	}

}
