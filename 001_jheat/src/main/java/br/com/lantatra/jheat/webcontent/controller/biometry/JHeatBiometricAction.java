/*
 * Runs biometric authentication as Struts dispatch actions, for either a step of a configured flow
 * or the configured authenticator. getStep resolves a step from the "flowName" and "step" request
 * parameters. When it finds none, getBioAuth, getUrlBiometric and getUrl fall back to the
 * authenticator's method. preCondition runs the owner step or authenticator and the pre-condition,
 * load forwards to the biometric page, authentic counts tries and records the outcome, and onClose
 * clears state. They share session attributes keyed by the constants, most of them suffixed with
 * the BioAuth identifier, plus the inherited actionMsg collection.
 */
package br.com.lantatra.jheat.webcontent.controller.biometry;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatMethodAction;
import br.com.lantatra.jheat.webcontent.controller.ValidatorExecuter;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.biometry.BioConditionMethod;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * <p>  Action para realizar a autentica&ccedil;&atilde;o atrav&eacute;s da biometria do usu&aacute;rio,
 *   tanto para um passo de um fluxo quanto para o Autenticador.
 *
 */
public class JHeatBiometricAction extends JHeatMethodAction {
	/**
	 * Constante para obter o resultado da autenticidade
	 */																					
	public static final String RESULT_AUTHENTIC = "result_authentic";
	/**
	 * Constante para obter se a biometria foi chamada
	 */
	public static final String RESULT_PRE_CONDITION = "resultPreCondition";
	/**
	 * Constante para verificar se o passo ou o Autenticador j&aacute; foi executado (basta concatenar com o identificador da biometria)
	 */
	public static final String STEP_ALREADY_EXECUTE = "stepAlreadyExecute";
	/**
	 * Constante para verificar se a pr&eacute;-condi&ccedil;&atilde;o j&aacute; foi executada
	 */
	public static final String PRE_CONDITION_ALREADY_EXECUTE = "stepAlreadyExecute";		
	/**
	 * Constante para verificar o n&uacute;mero de tentativas da biometria
	 */
	public static final String BIO_TRIES_AUTHENTIC = "bioTriesAuthentic";
	/**
	 * Constante para mostrar o Modal da biometria
	 */
	public static final String SHOW_BIOMETRIC_MODAL = "showBiometricModal";
	/**
	 * Constante para obter o ActionMsg armazenado na sess&atilde;o do usu&aacute;rio 
	 */
	public static final String BIO_ACTION_MSG = "bioActionMsg";
	
	/**
	 * Session flag that authentic sets while more tries remain; it is removed on a final result or
	 * by onClose. It has no identifier suffix, so it is shared by every biometric in the session.
	 */
	public static final String SHOW_MESSAGE_WARNING_BIO = "showMessageWarningBio";
	
	/**
	 * Session key for the BioAuth's per-try error message, stored only while further tries are
	 * allowed and the BioAuth defines that message.
	 */
	public static final String MESSAGE_USER_WARNING_BIO ="messageUserWarningBio";

	/**
	 * M&eacute;todo respons&aacute;vel por carregar a p&aacute;gina respons&aacute;vel pela exibi&ccedil;&atilde;o da biometria
	 */
	public ActionForward load(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// In step mode, each step parameter is copied from the request parameters into request
		// attributes under its property name, so the biometric page can carry it back. Collection
		// parameters keep all values and session parameters are skipped. In authenticator mode
		// nothing is copied.
		try {
			StepMethod stepMethod = this.getStep(request);
			if (stepMethod != null) {
				for (AbstractType type : stepMethod.getParams()) {
					if(Flow.SessionParamImpl.class.isInstance(type)) {/*just ignore the SessionParams*/}
					else if(CollectionParam.class.isInstance(type)) {
						request.setAttribute(BuilderUtils.getPropertyName(type.getName()), request.getParameterValues(BuilderUtils.getPropertyName(type.getName())));
					}
					else {
						request.setAttribute(BuilderUtils.getPropertyName(type.getName()), request.getParameter(BuilderUtils.getPropertyName(type.getName())));
					}
				}
				request.setAttribute("flowName", getFlowName(request));
				request.setAttribute("stepName", getStepName(request));
			}
			// The forward name comes from getUrlBiometric and must match a forward declared in the
			// mapping.
			return mapping.findForward(this.getUrlBiometric(request));
		} catch (Exception e) {
			// On failure the error is reported, the result is marked not authentic, and control
			// goes back to the flow or authenticator URL.
			log.error(this, e);
			this.includeErrorMessage(request, e);
			request.setAttribute(JHeatBiometricAction.RESULT_AUTHENTIC, false);
		}
		return new ActionForward(this.getUrl(request));
	}
	
	/**
	 * M&eacute;todo respons&aacute;vel por verificar a autentica&ccedil;&atilde;o biom&eacute;trica do usu&aacute;rio,
	 * contando as tentativas na sess&atilde;o e registrando o resultado no request antes do forward.
	 */
	public ActionForward authentic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// actionMsg is inherited instance state. It is cleared so earlier messages do not leak,
		// and it is checked again before the post-condition runs.
		actionMsg.clear();
		BioAuth bio = null;
		Boolean authentic = true;
		Integer numberTries = 1;
		String bioIdentifier = "";
		try {
			bio = this.getBioAuth(request);
			bioIdentifier = bio.getBioIdentifier(request);
			// Per-identifier tries counter kept in the session: null on the first call becomes 1,
			// and a stored 2 becomes 3 on the next call.
			numberTries = (Integer) request.getSession().getAttribute(JHeatBiometricAction.BIO_TRIES_AUTHENTIC+bioIdentifier);
			if(numberTries == null) {
				numberTries = 1 ;
			} else {
				numberTries++;
			}
			request.getSession().setAttribute(JHeatBiometricAction.BIO_TRIES_AUTHENTIC+bioIdentifier, numberTries);
			authentic = bio.authentic(request);
			// The post-condition is consulted only on the failing attempt whose count equals the
			// limit, for example the third failure with a limit of 3. Its Boolean result then
			// replaces authentic, and it runs only if collecting its parameters added no messages.
			if(!authentic && bio.hasPostCondition() && numberTries.equals(bio.getTriesLimit()) ) {
				BioConditionMethod bioMethod = bio.getPostCondition() ;
				Object[] params = bioMethod.hasParams() ? this.getMethodParams(request, bioMethod.getParams(), new HashMap<AbstractType, Object>()) : BioConditionMethod.NO_PARAM;
				if(this.actionMsg.isEmpty()) {
					authentic = (Boolean) bioMethod.invoke(bioMethod.getClassCondition().newInstance(), params, request);
				}
			}
			//Generates an exception if the biometric is not authenticated
			//Converting to exception the treatment is done in the block 
			//catch and no further processing is being processed.
			if(!authentic){
				throw new JHeatException("Digital unidentified.");
			}
		} catch(Exception e) {
			authentic = false;
			log.error(this, e);
			// The not-authenticated message is added only on the try equal to the limit. Every
			// failure still stores a copy of the current messages, possibly empty, in the session
			// under BIO_ACTION_MSG plus the identifier.
			if(numberTries.equals(bio.getTriesLimit()) )
				if(!bio.hasMessageNotAuthentic()){
					this.includeErrorMessage(request, "bioAthenticator.user.notAuthenticated"); 
				}else{
					this.includeErrorMessage(request, new JHeatException(bio.getMessageNotAuthentic()));
				}
			request.getSession().setAttribute(JHeatBiometricAction.BIO_ACTION_MSG+bioIdentifier, new ActionMessages(actionMsg));
		}
		request.setAttribute(JHeatBiometricAction.RESULT_AUTHENTIC, authentic);
		// A final result means success or tries at or above the limit; it resets the counter,
		// hides the modal and clears the warning. With a limit of 3, a failed second try takes the
		// else branch instead and shows the modal again with the warning.
		if(authentic || numberTries.compareTo(Integer.valueOf(bio.getTriesLimit())) >= 0) {					
			request.getSession().removeAttribute(BIO_TRIES_AUTHENTIC+bioIdentifier);
			request.setAttribute(JHeatBiometricAction.SHOW_BIOMETRIC_MODAL, false);
			request.getSession().removeAttribute(JHeatBiometricAction.SHOW_MESSAGE_WARNING_BIO);
			request.getSession().removeAttribute(JHeatBiometricAction.MESSAGE_USER_WARNING_BIO);
		}
		else {
			request.setAttribute(JHeatBiometricAction.SHOW_BIOMETRIC_MODAL, true);
			request.getSession().setAttribute(JHeatBiometricAction.SHOW_MESSAGE_WARNING_BIO, true);
			if(bio.hasMessageErrorTry()){
				request.getSession().setAttribute(JHeatBiometricAction.MESSAGE_USER_WARNING_BIO, bio.getMessageErrorTry());
			}
		}
		// After failing on the last try outside a step, the authenticator's session properties are
		// removed, so values copied there by invokeAuthenticator do not remain.
		if(!authentic && numberTries.compareTo(Integer.valueOf(bio.getTriesLimit())) >= 0) {
			if(bio != null && !StepMethod.class.isInstance(bio.getParameterizable())) {
				this.clearParametersAuthenticator(request);
			}
		}
		// getUrl reads SHOW_BIOMETRIC_MODAL, so the attribute must already be set above for the
		// forward to pick the right target.
		return new ActionForward(this.getUrl(request));
	}
	
	/**
	 * M&eacute;todo respons&aacute;vel por chamar os m&eacute;todos que devem ser
	 * invocados antes da exibi&ccedil;&atilde;o do modal. O resultado da pr&eacute;-condi&ccedil;&atilde;o
	 * indica se a biometria deve ser chamada e &eacute; registrado no request.
	 */
	public ActionForward preCondition(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		actionMsg.clear();
		boolean calledBiometric = true;
		boolean authentic = true;
		Boolean stepAlreadyExecute = false;
		String bioIdentifier = "";
		try {
			StepMethod stepMethod = this.getStep(request);
			BioAuth bio = this.getBioAuth(request);
			bioIdentifier = bio.getBioIdentifier(request);
			stepAlreadyExecute = (Boolean) request.getSession().getAttribute(JHeatBiometricAction.STEP_ALREADY_EXECUTE+bioIdentifier);
			// The owner step, or the authenticator when there is no step, runs only while the
			// session flag for this identifier is unset or false. The flag is set true before the
			// invocation and saved afterwards even if the invocation throws, so a failed run is
			// not repeated.
			if(bio.isExecuteOwnerStep() && (stepAlreadyExecute == null || stepAlreadyExecute.booleanValue() == false)) {
				stepAlreadyExecute = true;
				if(stepMethod != null) {
					this.invokeStep(stepMethod, stepMethod.getFlow().getKlass().newInstance(), request);
				}
				else {
					this.invokeAuthenticator(request);
				}
			}
			// When the identifier was empty before the owner ran, it is read again so the session
			// keys below use the value available after the invocation.
			if(StringUtils.isEmpty(bioIdentifier)) {
				bioIdentifier = bio.getBioIdentifier(request);
			}
			// The pre-condition's Boolean decides whether the biometric is called; without one the
			// default true stands. In authenticator mode, the authenticator's session properties
			// are also cleared.
			if(bio.hasPreCondition()) {
				BioConditionMethod bioMethod = bio.getPreCondition() ;
				Object[] params = bioMethod.hasParams() ? this.getMethodParams(request, bioMethod.getParams(), new HashMap<AbstractType, Object>()) : BioConditionMethod.NO_PARAM;
				calledBiometric = (Boolean) bioMethod.invoke(bioMethod.getClassCondition().newInstance(), params, request);
			}
			else if(stepMethod ==  null){
				this.clearParametersAuthenticator(request);
			}
		} catch (Exception e) {
			// Any failure reports that the biometric should not be called and that the user is not
			// authentic, and it keeps the messages in the session for the modal.
			calledBiometric = false;
			authentic = false;
			log.error(this, e);
			this.includeErrorMessage(request, e);
			request.getSession().setAttribute(JHeatBiometricAction.BIO_ACTION_MSG+bioIdentifier, new ActionMessages(actionMsg));
		}
		request.setAttribute(JHeatBiometricAction.RESULT_PRE_CONDITION, calledBiometric);
		request.setAttribute(JHeatBiometricAction.RESULT_AUTHENTIC, authentic);
		request.getSession().setAttribute(JHeatBiometricAction.STEP_ALREADY_EXECUTE+bioIdentifier, stepAlreadyExecute);
		// Returning null gives Struts no forward; the results travel only through request
		// attributes and the session.
		return null;
	}
	
	/**
	 * M&eacute;todo respons&aacute;vel por remover da sess&atilde;o os objetos da biometria ao fechar o modal
	 */
	public ActionForward onClose(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		BioAuth bio = this.getBioAuth(request);
		String bioIdentifier = bio.getBioIdentifier(request);
		request.getSession().removeAttribute(JHeatBiometricAction.BIO_ACTION_MSG+bioIdentifier);	
		request.getSession().removeAttribute(JHeatBiometricAction.STEP_ALREADY_EXECUTE+bioIdentifier);
		request.getSession().removeAttribute(JHeatBiometricAction.PRE_CONDITION_ALREADY_EXECUTE+bioIdentifier);
		request.getSession().removeAttribute(JHeatBiometricAction.SHOW_MESSAGE_WARNING_BIO);
		request.getSession().removeAttribute(JHeatBiometricAction.MESSAGE_USER_WARNING_BIO);
		// The same empty-name test as getStep selects authenticator mode, where the
		// authenticator's session properties are also cleared.
		if(StringUtils.isEmpty(this.getFlowName(request)) || StringUtils.isEmpty(this.getStepName(request))) {
			this.clearParametersAuthenticator(request);
		}
		return null;
	}
	
	/**
	 * Parameters are collected first. The input validators, the method and the output validators
	 * run only if that collection added no messages to actionMsg. A non-void result is stored
	 * through its StepReturn.
	 */
	public void invokeStep(AbstractMethod method, Object target, HttpServletRequest request) throws Exception {
		Map<AbstractType, Object> inputMap = new HashMap<AbstractType, Object>();
		Object[] params = method.hasParams() ? this.getMethodParams(request, method.getParams(), inputMap) : StepMethod.NO_PARAM;
		if (actionMsg.isEmpty()) {
			ValidatorExecuter vExe = new ValidatorExecuter(this);
			vExe.execValidators(method.getInputValidators(), request);
			Object returm = method.invoke(target, params, request);
			if(!method.getReturn().equals(Return.VOID)){
				StepReturn stepReturn = (StepReturn) method.getReturn();
				stepReturn.put(request, returm);
			}
			if(request != null)
				vExe.execValidators(method.getOutputValidators(), request);
		}
	}
	
	/**
	 * A new authenticator instance is created per call. After its method runs, each configured
	 * session property is read from that instance through its getter and copied into the session
	 * under the same name.
	 */
	public void invokeAuthenticator(HttpServletRequest request) throws Exception {
		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		Authenticator authenticator = configuration.getAuthenticator();
		AuthenticatorMethod method = authenticator.getMethod();
		Object authenticatorClass = authenticator.getKlass().newInstance();
		Object[] params = getMethodParams(request, method);
		method.invoke(authenticatorClass, params, request);
		for(SessionProperty sessionProperty : authenticator.getSessionProperties().values()) {
			Object sessionObject = ReflectionHelper.invokeGetMethodOf(authenticatorClass, sessionProperty.getName(), false);
			request.getSession().setAttribute(sessionProperty.getName(), sessionObject);
		}
	}
	
	/**
	 * Each configured session property is set to null and then removed, so none of them keeps a
	 * value after this call.
	 */
	public void clearParametersAuthenticator(HttpServletRequest request) throws Exception {
		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		Authenticator authenticator = configuration.getAuthenticator();
		for(SessionProperty sessionProperty : authenticator.getSessionProperties().values()) {
			request.getSession().setAttribute(sessionProperty.getName(), null);
			request.getSession().removeAttribute(sessionProperty.getName());
		}
	}
	
	/**
	 * Returns null when either request parameter is empty or when the configuration has no flow
	 * with that name.
	 */
	public StepMethod getStep(HttpServletRequest request) throws Exception {
		if(!StringUtils.isEmpty(getFlowName(request)) && !StringUtils.isEmpty(getStepName(request))) {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			Flow flow = configuration.getFlow(this.getFlowName(request));
			if(flow == null) {
				return null;
			}
			StepMethod stepMethod = flow.getStep(this.getStepName(request));
			return stepMethod;
		}
		return null;
	}
	
	public String getFlowName(HttpServletRequest request) {
		return request.getParameter("flowName");
	}
	
	public String getStepName(HttpServletRequest request) {
		return request.getParameter("step");
	}

	/**
	 * In step mode this returns the flow action's process URL with the session's sectionName.
	 * Otherwise it returns the roles page when SHOW_BIOMETRIC_MODAL is unset or true, and the
	 * authenticator action when it is false, as after a final result in authentic.
	 */
	public String getUrl(HttpServletRequest request) {
		if(!StringUtils.isEmpty(this.getFlowName(request)) && !StringUtils.isEmpty(this.getStepName(request))) {
			String sectionName = (String) request.getSession().getAttribute("sectionName");
			return new StringBuilder("/JHeatFlowAction.do")
				.append("?action=process")
				.append("&sectionName="+sectionName)
				.toString();
		}
		Boolean showBiometricModal = (Boolean) request.getAttribute(JHeatBiometricAction.SHOW_BIOMETRIC_MODAL);
		if(showBiometricModal == null || showBiometricModal) {
			return "/getRoles.do";
		}
		return "/JHeatAuthenticatorAction.do"
			+"?action=authentic";
	}
	
	/**
	 * In step mode the name is step, flow, BioAuth parameter name and "biometric" joined together:
	 * step "confirm", flow "payment" and parameter "digital" give
	 * "confirmpaymentdigitalbiometric". Otherwise the BioAuth is re-read from the authenticator
	 * method, and the method name is joined with "Authenticatorbiometric".
	 */
	public String getUrlBiometric(HttpServletRequest request) throws Exception {
		BioAuth bio = this.getBioAuth(request);
		if(!StringUtils.isEmpty(this.getFlowName(request)) && !StringUtils.isEmpty(this.getStepName(request))) {
			return this.getStepName(request) + this.getFlowName(request) + bio.getParamName() + "biometric";
		}
		JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		bio = configuration.getAuthenticator().getMethod().getBioAuth();
		return configuration.getAuthenticator().getMethod().getName() + bio.getParamName() +"Authenticatorbiometric";
	}
	
	/**
	 * Uses the step's BioAuth when getStep finds a step, and otherwise the authenticator method's
	 * BioAuth.
	 */
	public BioAuth getBioAuth(HttpServletRequest request) throws Exception {
		BioAuth bio = null;
		StepMethod stepMethod = this.getStep(request);
		if(stepMethod == null) {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			bio = configuration.getAuthenticator().getMethod().getBioAuth();
		}
		else {
			bio = stepMethod.getBioAuth();
		}
		return bio;
	}
	
}
