/*
 * Turns a bio-auth configuration element into the rules for fingerprint authentication on a flow
 * step or on the authenticator method. At request time it finds the person object to check and
 * compares the captured fingerprint hash with the hash stored on that object. The constructor
 * assigns parameterizable and parses finger-param before auth-conditions, because
 * BioConditionMethod reads both back through getParameterizable() and getFingerParam(). buildHtml
 * fills a shared JSP template. The hidden flowName and step fields it writes are what getParam
 * later reads to choose between the step lookup and the authenticator lookup.
 */
package br.com.lantatra.jheat.xml.biometry;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.biometry.BiometricAuthentication;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.ExternalStep;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.updatetype.Updatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class BioAuth {
	
	/**
	 * Child element name that processAccessRestriction matches against each direct child of the
	 * bio-auth element.
	 */
	public static final String ACCESS_RESTRICTION = "access-restriction";
	/**
	 * The four keys below are placeholders that buildHtml replaces in the BioAuthentication.jsp
	 * template through FileUtils.putStrings.
	 */
	private static final String FUNCTION_SCRIPT = "FUNCTION_SCRIPT";
	private static final String BODY_BIOMETRIC = "BODY_BIOMETRIC";
	private static final String STEP_ATTRIBUTES = "STEP_ATTRIBUTES";
	private static final String OTHERS_BUTTONS = "OTHERS_BUTTONS";
	public static final String PATH_BIOMETRY = "/biometria/";
	private static final String OPTIONS_STEP = "options-step";
	private static final String OPTIONS_EXTERNAL_STEP = "option-external-step";
	/**
	 * Read with Integer.parseInt, so a missing or non-numeric tries-limit attribute fails the
	 * constructor with NumberFormatException.
	 */
	private int triesLimit;
	private String paramName;
	private String propertyIdentifier;
	private String title;//optional
	private FingerParam fingerParam;
	private AuthConditions authConditions;
	private List<AccessRestriction> accessRestrictions;//access-restriction
	
	private Parameterizable parameterizable;
	/**
	 * Always non-null after construction. It stays empty for an AuthenticatorMethod or when no
	 * options-step element exists.
	 */
	private List<ExternalStep> optionsStep;//optional
	/**
	 * True only when execute-owner-step is "before" in any letter case. isExecuteOwnerStep
	 * overrides this for authenticator methods.
	 */
	private boolean executeOwnerStep;//optional
	private String messageNotAuthentic;//optional
	private String messageErrorTry;//optional
	
	private static enum ExecuteTimerEnum {BEFORE,AFTER};
	
	public BioAuth(Element element, Parameterizable parameterizable) {
		// tries-limit is parsed first, so a bad value fails before any other validation runs.
		this.triesLimit = Integer.parseInt(element.attributeValue("tries-limit"));
		this.paramName = element.attributeValue("param-name");
		this.propertyIdentifier = element.attributeValue("property-identifier");
		this.messageNotAuthentic = element.attributeValue("message-not-authentic");
		this.messageErrorTry = element.attributeValue("message-error-try");
		this.title = element.attributeValue("title");
		this.parameterizable = parameterizable;
		this.optionsStep = new ArrayList<ExternalStep>();
		
		//define uma opção para executar o passo próprio ao clicar na bio do usuário
		//- antes (before)
		//- após (after) a submissão da bio
		String executeOwnerStepValue = element.attributeValue("execute-owner-step");
		// A missing attribute defaults to AFTER. An unknown value such as "during" makes valueOf
		// throw IllegalArgumentException, which aborts parsing.
		ExecuteTimerEnum timerOwnerStep = executeOwnerStepValue == null ? ExecuteTimerEnum.AFTER : ExecuteTimerEnum.valueOf(executeOwnerStepValue.toUpperCase());
		if (ExecuteTimerEnum.BEFORE.equals(timerOwnerStep)) {
			this.executeOwnerStep = true;//se verdadeiro executa o passo proprio primeiramente
		}
		
		//biometria referente ao próprio parametro
		Element elementFingerParam = element.element("finger-param");
		if (elementFingerParam != null) {
			// The finger param is built before auth-conditions because BioConditionMethod adds
			// bioAuth.getFingerParam() to its params when include-finger-param is true.
			this.fingerParam = new FingerParam(elementFingerParam, this, 1);
		}
		
		//controle de validação da assinatura
		Element elementChild = element.element("auth-conditions");
		if (elementChild != null) {
			// Conditions are optional. A null here makes hasPreCondition and hasPostCondition
			// return false.
			this.authConditions = new AuthConditions(elementChild, this);
		}
		
		// For an AuthenticatorMethod, any options-step element is ignored rather than rejected.
		if (!AuthenticatorMethod.class.isInstance(parameterizable)) {//não há uso de options-step caso a bio seja no fluxo de autenticacao
			//passos que serão executados antes (pré-condição ) ou depois (pós-condição) da captura da biometria do usuário
			elementChild = element.element(OPTIONS_STEP);
			if (elementChild != null) {
				// Option steps can only be resolved for a StepMethod owner. For any other owner,
				// the loop in parseOptionsExternalStep adds nothing.
				parseOptionsExternalStep(elementChild);
			}
		}
		
		// This check comes after the children are parsed, so errors in finger-param or
		// auth-conditions are reported before a missing property-identifier.
		if (StringUtils.isEmpty(this.propertyIdentifier)) {
			throw new JHeatException("The field property-identifier is required");
		}
		
		try{
			// Any failure here, including InvalidPropertyValueException, reaches the caller
			// wrapped in a JHeatException.
			processAccessRestriction(element);
		}catch(Exception e){
			throw new JHeatException(e);
		}
	}
	
	/**
	 * Each option-external-step name must match an external step already declared in the owning
	 * flow. Otherwise parsing stops with an error that names both the step and the flow.
	 */
	private void parseOptionsExternalStep(Element element) {
		//fluxos que serão executados antes (pré-condição ) ou depois (pós-condição) da captura da biometria do usuário
		List<Element> elementList = element.elements(OPTIONS_EXTERNAL_STEP);
		
		for (Element optionStep : elementList) {
			String name = optionStep.attributeValue("name");
			if (StepMethod.class.isInstance(parameterizable)) {
				Flow flow = ((StepMethod)parameterizable).getFlow();
				ExternalStep externalStep = flow.getExternalStep(name);
				if (externalStep == null) {
					throw new JHeatException("There is no external step "+name+" in the flow "+flow.getName());
				}
				this.optionsStep.add(externalStep);
			}
		}
	}

	public int getTriesLimit() {
		return triesLimit;
	}
	public String getTitle() {
		return title;
	}
	public String getParamName() {
		return paramName;
	}
	public List<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}

	public Parameterizable getParameterizable() {
		return parameterizable;
	}

	public FingerParam getFingerParam() {
		return fingerParam;
	}
	
	public AuthConditions getAuthConditions() {
		return authConditions;
	}

	public String getPropertyIdentifier() {
		return propertyIdentifier;
	}

	public String getMessageNotAuthentic() {
		return messageNotAuthentic;
	}
	
	public boolean hasMessageNotAuthentic(){
		return !StringUtils.isEmpty(getMessageNotAuthentic());
	}
	
	/**
	 * Both conditions come from the optional auth-conditions element, so these checks are false
	 * when it is absent.
	 */
	public boolean hasPreCondition() {
		return getPreCondition() != null ? true : false;
	}
	
	public boolean hasPostCondition() {
		return getPostCondition() != null ? true : false;
	}

	public BioConditionMethod getPreCondition() {
		return getAuthConditions() == null ? null : this.authConditions.getPreCondition();
	}
	
	public BioConditionMethod getPostCondition() {
		return getAuthConditions() == null ? null : this.authConditions.getPostCondition();
	}
	
	public List<ExternalStep> getOptionsStep() {
		return optionsStep;
	}
	/**
	 * Linear search that returns the first option step whose name equals externalName, or null
	 * when none matches.
	 */
	public ExternalStep getOptionStep(String externalName) {
		for (ExternalStep externalStep : getOptionsStep()) {
			if (externalStep.getName().equals(externalName)) {
				return externalStep;
			}
		}
		return null;
	}

	/**
	 * Authenticator methods always report true, whatever execute-owner-step says.
	 */
	public boolean isExecuteOwnerStep() {
		//no caso de AuthenticatorMethod enquanto não for definido no passado uma flag pra ser checada não fazer nada
		if(AuthenticatorMethod.class.isInstance(getParameterizable()))
			return true;
		return executeOwnerStep;
	}
	
	public String getMessageErrorTry() {
		return messageErrorTry;
	}
	
	public boolean hasMessageErrorTry(){
		return !StringUtils.isEmpty(getMessageErrorTry());
	}
	
	/**
	 * Chooses the lookup from the request. If flowName or step is empty, the value is read as an
	 * authenticator method param or authenticator session property. Otherwise it comes from the
	 * step's params, then the step's non-void return, then an authenticator session property. Any
	 * exception is swallowed, and null is returned.
	 */
	public Object getParam(HttpServletRequest request) throws Exception {
		String flowName = request.getParameter("flowName");
		String stepName = request.getParameter("step");
		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		Object paramBioAuth = null;
		try{
			if(StringUtils.isEmpty(flowName) || StringUtils.isEmpty(stepName)){
				Authenticator auth = configuration.getAuthenticator();
				if (auth != null) {
					AuthenticatorMethod method = auth.getMethod();
					AbstractType param = method.getParam(this.getParamName());
					if (param != null) {
						// Updatable params are read at index 0. Any other param is assumed to be a
						// ServiceParam and read directly.
						if(Updatable.class.isAssignableFrom(param.getClass())){
							paramBioAuth = ((Updatable)param).get(request, 0);
						}else{
							paramBioAuth = ((ServiceParam)param).get(request);
						}
					}else{//param de sessao definida no authenticator.xml
						SessionProperty property = auth.getSessionProperty(this.getParamName());
						if (property != null) {
							// The authenticator left its value in the session under the property's name.
							paramBioAuth = request.getSession().getAttribute(property.getName());
						}
					}
				}
			}else{
				Flow flow = configuration.getFlow(flowName);
				StepMethod stepMethod = flow.getStep(stepName);
				AbstractType param = stepMethod.getParam(this.getParamName());
				if (param != null){
					if(Updatable.class.isAssignableFrom(param.getClass())){
						paramBioAuth = ((Updatable)param).get(request, 0);
					}else{
						paramBioAuth = ((ServiceParam)param).get(request);
					}
				}else{
					// The return name is compared before the VOID check, so the return must expose
					// a name even when it is void.
					if (stepMethod.getReturn().getName().equals(getParamName())) {//está retornado
						if (!stepMethod.getReturn().equals(Return.VOID)) {//valida se o retorno é tipo void
							StepReturn returm = (StepReturn)stepMethod.getReturn();
							paramBioAuth = returm.getScope().getValue(request, returm);
						}
					}else {//parametro de sessao definido no authenticator.xml
						Authenticator auth = configuration.getAuthenticator();
						if (auth != null) {
							SessionProperty property = auth.getSessionProperty(this.getParamName());
							if (property != null) {//encontrou como parametro de Auth
								paramBioAuth = request.getSession().getAttribute(property.getName());
							}
						}
					}
				}
			}
		}catch(Exception e){
			//nothing to do
		}
		return paramBioAuth;
	}
	
	/**
	 * Reads the property-identifier field from the resolved object and returns it as text. Returns
	 * an empty string when the object or the field value is null.
	 */
	public String getBioIdentifier(HttpServletRequest request) throws Exception{
		Object param = getParam(request);
		if(param != null){
			param = ReflectionHelper.getField(param, this.getPropertyIdentifier());
		}
		if (param != null) {
			return param.toString();
		}
		return "";
	}
	
	/**
	 * Requires a finger-param. When it has external params, fingerParam.get returns an array and
	 * the device hash is its first element. The stored hash is the field on the resolved object
	 * named after the finger param. BiometricAuthentication.autentica decides the match.
	 */
	public boolean authentic(HttpServletRequest request) throws Exception{
		Object param = getParam(request);
		
		byte[] hashDevice = null;

		//utiliza finger-param como parâmetro de seção
		if (!fingerParam.getExternalParams().isEmpty()) {
			Object[] params = (Object[]) fingerParam.get(request);
			hashDevice = (byte[]) params[0];
		} else 
			hashDevice = (byte[]) fingerParam.get(request);
		
		byte[] hashDataBase = (byte[]) ReflectionHelper.getField(param, this.getFingerParam().getName());
		//Compara as imagens
		return BiometricAuthentication.autentica(hashDevice, hashDataBase);
	}
	
	/**
	 * Only EDIT restrictions are accepted, and at most one. A second EDIT child throws because
	 * getAccessRestriction already finds the first in the list.
	 */
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException{
		this.accessRestrictions = new ArrayList<AccessRestriction>();
		
		List<Element> elementsAccess = element.elements();
		
		for (Element elementAccess : elementsAccess) {
			if(elementAccess.getName().equals(ACCESS_RESTRICTION)){
				AccessRestriction restriction = new AccessRestriction(elementAccess);
				if(!restriction.getType().equals(AccessType.EDIT)){
					throw new JHeatException("You can only define restriction EDIT for element bio-auth");
				}else if(this.getAccessRestriction(restriction.getType()) != null){
					throw new JHeatException("There is restriction "+restriction.getType()+" for element bio-auth");
				}
				
				this.accessRestrictions.add(restriction);
			}
		}
		
	}
	
	public AccessRestriction getAccessRestriction(AccessType type){
		if(getAccessRestrictions() != null){
			for (AccessRestriction acccessRest : getAccessRestrictions()) {
				if(acccessRest.getType().equals(type)){
					return acccessRest;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Writes a JSP per bio-auth whose name joins the owner name, then the flow name or
	 * "Authenticator", then paramName. For example, owner "save", flow "client" and param "user"
	 * give saveclientuserBioAuthentication.jsp under the application context's /biometria/ folder.
	 * The type check uses the argument, while the name comes from this.getParameterizable().
	 */
	public void buildHtml(Parameterizable parameterizable) throws Exception{
		
		Map<String,String> strings = new HashMap<String, String>();
		
		strings.put(FUNCTION_SCRIPT, this.getFingerParam().getFunctionScript());
		strings.put(BODY_BIOMETRIC, this.getFingerParam().getHtml());
		strings.put(STEP_ATTRIBUTES, getAttributes(parameterizable));
		strings.put(OTHERS_BUTTONS, getExternalStepOptions());
		
		JHeatConfiguration configuration = this.getParameterizable().getConfiguration();
		
		String fileName = this.getParameterizable().getName();
		if (StepMethod.class.isInstance(parameterizable)) {
			fileName += ((StepMethod) parameterizable).getFlow().getName();
		}else if(AuthenticatorMethod.class.isInstance(parameterizable)){
			fileName += "Authenticator";
		}
		fileName += this.getParamName();

		FileUtils.putStrings(strings, 
				configuration.getApplicationContext().concat(BioAuth.PATH_BIOMETRY.concat("BioAuthentication.jsp")), 
				configuration.getApplicationContext().concat(BioAuth.PATH_BIOMETRY.concat(fileName.concat("BioAuthentication.jsp" ))));
		
	}
	/**
	 * Emits one button per option step that closes the janelaAJAX dialog and calls
	 * popupModalExternalStep with the step name and title. An empty title is passed as ''.
	 */
	private String getExternalStepOptions(){
		StringBuilder builder = new StringBuilder();
		for (ExternalStep externalStep : getOptionsStep()) {
			String title = !StringUtils.isEmpty(externalStep.getTitle()) ? externalStep.getTitle() : ""; 
			builder.append("<button name=\""+externalStep.getName()+"\" type=\"button\" class=\"actionButton\" "+
					"onclick=\"document.getElementById('janelaAJAX').close();popupModalExternalStep('"+externalStep.getName()+"','"+title+"');\">"+
					externalStep.getDisplayName()+
					"</button>");
			builder.append("&nbsp;&nbsp;");//salto
		}
		return builder.toString();
	}
	/**
	 * The flowName and step hidden inputs are written only for a StepMethod. Without them,
	 * getParam takes the authenticator branch when the form is submitted.
	 */
	private String getAttributes(Parameterizable parameterizable){
		StringBuilder builder = new StringBuilder();
		if (StepMethod.class.isInstance(parameterizable)) {
			StepMethod step = (StepMethod) parameterizable;
			builder.append("\n<input type=\"hidden\" name=\"flowName\" value=\""+step.getFlow().getName()+"\" />");
			builder.append("\n<input type=\"hidden\" name=\"step\" value=\""+step.getName()+"\" />");
		}
		//atributos extras (valores da requisição escapados)
		builder.append("\n<c:forEach var=\"parameterMap\" items=\"${param}\">");
			// Control parameters are excluded so that the hidden inputs above are not duplicated
			// and the submit or action values are not resent. Every other request parameter is
			// copied through c:out, which escapes it.
			builder.append("\n\t<c:if test=\"${parameterMap.key != 'flowName' && parameterMap.key != 'step' && parameterMap.key != 'sectionName' && "+
							"parameterMap.key != 'submit' && parameterMap.key != 'fieldsError' && parameterMap.key != 'action'}\">");
			builder.append("\n\t\t<input type=\"hidden\" name=\"<c:out value='${parameterMap.key}'/>\" value=\"<c:out value='${parameterMap.value}'/>\" />");
			builder.append("\n\t</c:if>");
		builder.append("\n</c:forEach>");
				
		return builder.toString();
	}
}
