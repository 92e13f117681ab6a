package br.com.lantatra.jheat.xml.biometry;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A boolean condition method named by method-condition on class-condition. Its params are resolved
 * against the owning step or authenticator method.
 */
public class BioConditionMethod extends AbstractMethod {

	private Class classCondition;
	private List<SessionParam> sessionParams;
	private boolean incluiFingerParam;//obrigatório no caso bio-auth
	
	public BioConditionMethod(Element element, BioAuth bioAuth) {
		// sessionParams is filled by initialize, and checkSessionParams below reads it.
		super(element);
		// True only for "true" in any case. An absent attribute gives false.
		this.incluiFingerParam = new Boolean(element.attributeValue("include-finger-param"));
		
		String classCondition = element.attributeValue("class-condition");
		// class-condition is optional, and classCondition stays null without it.
		if (classCondition != null) {
			this.loadClass(classCondition);
		}
		
		String methodCondition = element.attributeValue("method-condition");
		this.setName(methodCondition);
		
		this.setReturm(this.getDefaultReturn());
		//valida parâmetros
		checkParams(bioAuth.getParameterizable());
		//valida parâmetros de sessao
		checkSessionParams(bioAuth.getParameterizable());
		
		// Appended last, after checkParams, so the finger-param is never looked up among the
		// owner's params.
		if (this.incluiFingerParam)
			this.getParams().add(bioAuth.getFingerParam());
	}
	
	private void loadClass(String className){
		try {
			this.classCondition = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class "+className, e);
		} catch (ExceptionInInitializerError e) {
			throw new JHeatServiceException("Not Initialize class "+className, e);
		}
	}
	@Override
	protected void initialize(Element element) {
		this.sessionParams = new ArrayList<SessionParam>();
		
		Iterator iter = element.elementIterator();
		// order counts every child, not only param and session-param, and is later used as an
		// insertion index into params. With children param, session-param, param, the
		// session-param gets order 1 and lands between the two params.
		int order = 0;
		while (iter.hasNext()) {
			Element child = (Element) iter.next();
			if (child.getName().equals("param")) {
				this.getParams().add(new Param(child));
			}
			if (child.getName().equals("session-param")) {
				this.sessionParams.add(new SessionParam(child, "sessionScope.", order));
			}
			
			order++;
		}
	}
	public Class getClassCondition() {
		return classCondition;
	}
	public List<SessionParam> getSessionParams() {
		return sessionParams;
	}
	@Override
	protected Return getDefaultReturn() {
		return Return.BOOLEAN;
	}
	private void checkSessionParams(Parameterizable parameterizable){
		// Anything that is not a StepMethod is treated as an authenticator method. Each
		// session-param must then be an authenticator session property.
		if(!StepMethod.class.isInstance(parameterizable)){//authenticator-method
			try{
				for (SessionParam sessionParam : getSessionParams()) {
					//como o processamento para authenticator é efetuado em runtime (desvio após login)
					//dessa forma já se pode checar e popular o tipo, nome, etc. na configuração.
					Authenticator authenticator = parameterizable.getConfiguration().getAuthenticator();
					if (authenticator != null) {
						SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
						if (sessionProperty != null) {
							// The type is taken from the getter "get" + the capitalized name. A
							// missing getter throws and is rewrapped below.
							Method method = authenticator.getKlass().getMethod("get"+StringUtils.capitalize(sessionParam.getName()));
							String type = method.getReturnType().getName();
							Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, type, Scope.SESSION);
							this.getParams().add(sessionParam.getOrder(), sessionParamImpl);
							
							continue;
						}
						
					}

					//se aqui não encontrou para o authenticator .. exception invalida
					throw new JHeatException("Session-param '"+sessionParam.getName()+"' of the method "+getName()+" not found in authenticator.");
				}
			}catch(Exception e){
				throw new JHeatException(e.getMessage(), e);
			}
			return;//pode dar return; já foi verificado os parâmetros de sessão referente ao authenticator
		}
		
		//se é para o step-method...
		StepMethod currentStep = (StepMethod) parameterizable;
		process(currentStep);
	}
	
	/**
	 * Replaces each declared param, in place, with the owner's param of the same name, keeping
	 * positions. An unknown name throws.
	 */
	private void checkParams(Parameterizable parameterizable){
		int order = 0;
		Iterator<AbstractType> params = this.getParams().iterator(); 
		while (params.hasNext()) {
			AbstractType param = params.next();
			AbstractType type = parameterizable.getParam(param.getName());
			if (type == null) {
				throw new JHeatException("Param '"+param.getName()+"' of the method "+getName()+" not found.");
			}
			this.getParams().set(order++, type);
		}
	}
	
	/**
	 * The lookup order is: authenticator session property, then the current step's session-scoped
	 * return, then the return of an earlier step. The generated name is this method's name
	 * followed by the step name.
	 */
	private void process(StepMethod currentStep){
		try{
			for (SessionParam sessionParam : getSessionParams()) {
				String type = "";
				//utiliza um parâmetro de session configurado no authenticator.xml como parametro utilizado no bio-auth
				//com a configuração abaixo, o session-param é inicializado com o nome gerado e o displayName gerado pelo nome configurado no method deste passo
				Authenticator authenticator = currentStep.getConfiguration().getAuthenticator();
				if (authenticator != null) {
					SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
					if (sessionProperty != null) {
						Method method = authenticator.getKlass().getMethod("get"+StringUtils.capitalize(sessionParam.getName()));
						type = method.getReturnType().getName();
						Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, getName()+currentStep.getName(), type, Scope.SESSION);
						this.getParams().add(sessionParam.getOrder(), sessionParamImpl);
						
						continue;
					}
				}
				
				//o session-param não foi encontrado como parametro do auth.xml
				//ver se apontado como retorno do método atual uma variável de sessão já na primeira execução
				Return returm = currentStep.getReturn();
				if (returm != null && !returm.equals(Return.VOID) && ((StepReturn)returm).getScope().isSession() && returm.getName().equals(sessionParam.getName())) {
					type = returm.getType().getName();
					Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, getName()+currentStep.getName(), type, Scope.SESSION);
					this.getParams().add(sessionParam.getOrder(), sessionParamImpl);
					
					continue;
				}

				//o session-param não foi encontrado como parametro do auth.xml e não está sendo retornado.
				//então verificar, em tese no caso do flow, algum passo anterior como retorno
				boolean found = false;
				// Only steps with an index below the current step's order are checked, and the
				// first match wins.
				for (int j = 0; j < currentStep.getOrder(); j++){
					StepMethod prevStep = (StepMethod)currentStep.getFlow().getSteps().get(j);
					returm = prevStep.getReturn();
					if (returm != null && !returm.equals(Return.VOID) && ((StepReturn)returm).getScope().isSession() && returm.getName().equals(sessionParam.getName())) {
						type = returm.getType().getName();
						Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, getName()+currentStep.getName(), type, Scope.SESSION);
						this.getParams().add(sessionParam.getOrder(), sessionParamImpl);
						found = true;
						break;//sai do for
					}
				}
				
				if(!found){
					throw new JHeatException("Not found session-param '"+sessionParam.getName()+"'");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new JHeatException(e.getMessage());
		}

	}

}
