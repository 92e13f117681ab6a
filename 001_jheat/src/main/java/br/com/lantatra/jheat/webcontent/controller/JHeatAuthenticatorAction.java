/*
 * Handles login and logout for the Struts controllers. authentic counts attempts in the session
 * attribute "triesRtt", shows and later enforces a captcha (RTT) once a configured number of tries
 * is reached, resets biometric session keys, and calls the configured authentication method by
 * reflection on a new instance of the authenticator class. A non-null result is the user's role
 * array: it is stored in the session with the configured session properties, and a user count
 * shared by all actions goes up. exit undoes this, freeing unique-context values, clearing every
 * session attribute and lowering the count. Both bracket their work with HibernateUtil's request
 * counter, and validateRTT checks the answer through the captcha Struts plugin.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.molecular.HibernateUtil;

import com.octo.captcha.module.config.CaptchaModuleConfigHelper;
import com.octo.captcha.module.struts.CaptchaServicePlugin;
import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.CaptchaServiceException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class JHeatAuthenticatorAction extends JHeatMethodAction {
    
    /**
     * Forward name used after a successful login or logout and after configuration or unexpected
     * errors; rejected logins go to "failure" instead.
     */
    public static final String HOME = "Home";
    /**
     * Session key holding the raw String[] returned by the authentication method; exit treats its
     * absence as "nobody is logged in".
     */
    public static final String ROLES = "roles";
    /**
     * Session key for the role that Role.getProcessedRole derives from the raw role array.
     */
    public static final String USER_ROLE = "userRole";
    public static final String TRANSACTION_MANAGER = "transactionManager";
    public static final String JHEAT_CONFIGURATION = "jHeatConfiguration";
    
    /**
     * Ação de autenticação do usuário nos controladores JHeat.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return Programa redirecionado para a destina da ação.
     * @throws Exception
     */
    @RoleAction("unknown")
    public ActionForward authentic(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
    	// The attempt counter lives in the session so it persists between requests; a missing
    	// value starts at 0, so the first call stores 1.
    	Integer sessionTries = (Integer) request.getSession().getAttribute("triesRtt");
    	Integer numberTries = sessionTries != null ? sessionTries : 0;
    	numberTries++; //Tentativas de autenticação (Erros) do usuário devido ao RTT
    	// Stored before any check, so every call counts as a try, including ones that fail or
    	// throw, until a successful login resets it.
    	request.getSession().setAttribute("triesRtt", numberTries);
    	Authenticator authenticator = null;
        try {
           
        	actionMsg.clear();
            // Balanced by the decrement in the finally block, so the counter is restored on every
            // return and on exceptions.
            HibernateUtil.incrementNumberRequests();
            authenticator = this.getConfiguration(request).getAuthenticator();

            if (authenticator == null) {
                this.includeErrorMessage(request, "authenticator.couldNotBeLoaded");
                return mapping.findForward(HOME);
            }
            
            if (numberTries > authenticator.getTriesRtt() - 1 && authenticator.includeRtt()){
            	request.setAttribute("useRtt", true);
            }
            
            BioAuth bioAuth = authenticator.getMethod().getBioAuth();

            // Biometric step and message keys are tied to the caller's identifier; they are set to
            // null and then removed so a new login starts the biometric flow with no leftover
            // state.
            if (bioAuth != null) {
                String bioIdentifier = bioAuth.getBioIdentifier(request);
                request.getSession().setAttribute("bioActionMsg" + bioIdentifier, null);

                request.getSession().setAttribute("stepAlreadyExecute" + bioIdentifier, null);

                request.getSession().setAttribute("stepAlreadyExecute" + bioIdentifier, null);

                request.getSession().removeAttribute("stepAlreadyExecute" + bioIdentifier);
                request.getSession().removeAttribute("bioActionMsg" + bioIdentifier);
                request.getSession().removeAttribute("stepAlreadyExecute" + bioIdentifier);
            }
            
            
            // validateRTT runs whenever RTT is enabled, but a wrong or missing answer only blocks
            // once the tries exceed the limit; before that, login continues as if there were no
            // captcha.
            if (authenticator.includeRtt() && !validateRTT(mapping, form, request, response)) {
            	if (numberTries > authenticator.getTriesRtt()){
            		// Blanks each configured method parameter as a request attribute so the
            		// re-shown form does not carry the submitted values.
            		for (AbstractType param: authenticator.getMethod().getParams()) {
            			request.setAttribute(param.getName(), "");
            		}
            		includeErrorMessage(request, "authenticator.invalidRTTResponse");
                	request.setAttribute("triesRtt", numberTries);
                	registerLog(authenticator, JHeatLogActionEnum.LOGIN_TURINGTEST_FAILURE, "User failed Turing Test (RTT).", null, null, request, null);                	
                	return mapping.findForward("failure");
            	}
            }
                       	
            AuthenticatorMethod method = authenticator.getMethod();
            Object authenticatorClass = authenticator.getKlass().newInstance();
            Object[] params = this.getMethodParams(request, method);
            Object returm = null;
            try {
            	returm = method.invoke(authenticatorClass, params, request);
            }catch(Exception e) {
            	includeErrorMessage(request, e);
            	request.setAttribute("triesRtt", numberTries);
            	registerLog(authenticator, JHeatLogActionEnum.LOGIN_EXCEPTION, "User authentication failed: Exception in Authentication Method.", null, null, request, null);
            	return mapping.findForward("failure");
            }
            

            if (returm == null) {
                this.includeErrorMessage(request, "authenticator.accessDenied", "");
            	request.setAttribute("triesRtt", numberTries);
            	registerLog(authenticator, JHeatLogActionEnum.LOGIN_ERROR, "User authentication failed.", null, null, request, null);            	
            	return mapping.findForward("failure");
            }

            Boolean resultAuthenticBiometric = (Boolean) request.getAttribute("result_authentic");
        
            if ((authenticator.getMethod().getBioAuth() == null) || (resultAuthenticBiometric == null) || (resultAuthenticBiometric)) {

             
                for (SessionProperty sessionProperty : authenticator.getSessionProperties().values()) {
                    Object sessionObject = ReflectionHelper.invokeGetMethodOf(authenticatorClass, sessionProperty.getName(), false);
                    // Unique-context properties keep a Set in the servlet context with the values
                    // of logged-in users; locking on the context makes the contains/add pair one
                    // step across concurrent logins.
                    if (sessionProperty.isUniqueContext()) {
                        synchronized (getServlet().getServletContext()) {
                            Set contextParams = (Set) getServlet().getServletContext().getAttribute(sessionProperty.getName());
                            if (contextParams == null) {
                                contextParams = new HashSet();
                            }

                            // A value already present, for example the same login held by another
                            // session, rejects this login.
                            if (contextParams.contains(sessionObject)) {
                                this.includeErrorMessage(request, "authenticator.user.noDuplicate", sessionProperty.getDisplayName());
                                return mapping.findForward("failure");
                            }

                            contextParams.add(sessionObject);
                            getServlet().getServletContext().setAttribute(sessionProperty.getName(), contextParams);
                        }
                    }
                    request.getSession().setAttribute(sessionProperty.getName(), sessionObject);
                }

                this.includeSuccessMessage(request, "authenticator.accessAccepted");

                request.getSession().setAttribute(ROLES, returm);
                request.getSession().setAttribute(USER_ROLE, Role.getProcessedRole(getConfiguration(request), (String[])returm));
                // userCount is shared by all actions, so it is changed only under the class lock;
                // exit decrements under the same lock.
                synchronized (JHeatMethodAction.class) {
                    super.userCount++;
                    request.setAttribute("usersCount", super.userCount);
                }
                // Success resets both the request and session counters, so the next login starts
                // without a captcha.
                request.setAttribute("triesRtt", 0);
                request.getSession().setAttribute("triesRtt", 0);
                request.setAttribute("useRtt", false);
                this.registerLog(request, null, "Authenticator", "authentic", "", "", "");
                this.registerLog(authenticator, JHeatLogActionEnum.LOGIN_SUCCESS, "User logged in.", null, null, request, null);
                return mapping.findForward(HOME);

            }
        	request.setAttribute("triesRtt", numberTries);
        	registerLog(authenticator, JHeatLogActionEnum.LOGIN_ERROR, "User authentication failed.", null, null, request, null);            	
        	return mapping.findForward("failure");
            

        } catch (Exception e) {
            // Unexpected errors are logged and sent to Home with a generic message; the
            // incremented attempt count is kept.
            this.registerLog(request, null, "Authenticator", "authentic", "", "", e.getMessage());
            this.registerLog(authenticator, JHeatLogActionEnum.LOGIN_EXCEPTION, "Exception at authentication.", null, e, request, null);
            
            log.error("Authenticator.authentic -> " + this.getErrorMessage(request, e));

            this.includeErrorMessage(request, "errors.errorOnCompleteOperation");
        	request.setAttribute("triesRtt", numberTries);
            return mapping.findForward(HOME);
        } finally {
            HibernateUtil.decrementNumberRequests();
        }
    }
    

    /**
     * Ação de saída (logout) do usuário autenticado no JHeat.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return Programa redirecionado para a destina da ação.
     * @throws Exception
     */
    @RoleAction("unknown")
    public ActionForward exit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        try {
            actionMsg.clear();
            HibernateUtil.incrementNumberRequests();

            Authenticator authenticator = null;

            authenticator = this.getConfiguration(request).getAuthenticator();

            if (authenticator == null) {

                this.includeErrorMessage(request, "authenticator.couldNotBeLoaded");
                this.registerLog(authenticator, JHeatLogActionEnum.ERROR, "Authenticator could not be loaded", null, null, request, null);
                return mapping.findForward(HOME);
            }

            // No roles in the session means no authenticated user; this is logged as a logout
            // error and nothing is cleared.
            Object currentRoles = request.getSession().getAttribute(ROLES);
            
            if (currentRoles == null) {
                this.includeErrorMessage(request, "errors.errorOnCompleteOperation");
                this.registerLog(authenticator, JHeatLogActionEnum.LOGOUT_ERROR, "No roles at session.", null, null, request, null);
                return mapping.findForward("failure");
            }

            this.registerLog(request, null, "Authenticator", "exit", "", "", "");
            this.registerLog(authenticator, JHeatLogActionEnum.LOGOUT_SUCCESS, "Logout successful.", null, null, request, null);

            request.getSession().setAttribute(ROLES, null);
            request.getSession().setAttribute(USER_ROLE, null);

            for (SessionProperty sessionProperty : authenticator.getSessionProperties().values()) {

                Object sessionObject = request.getSession().getAttribute(sessionProperty.getName());

                if (sessionProperty.isUniqueContext()) {
                    synchronized (getServlet().getServletContext()) {
                        Set contextParams = (Set) getServlet().getServletContext().getAttribute(sessionProperty.getName());
                        if (contextParams != null) {
                            contextParams.remove(sessionObject);
                            getServlet().getServletContext().setAttribute(sessionProperty.getName(), contextParams);
                        }
                    }
                }
                request.getSession().setAttribute(sessionProperty.getName(), null);
            }

            
            // Then every remaining session attribute is removed, including the attempt counter and
            // any biometric keys.
            Enumeration sessionAttributes = request.getSession().getAttributeNames();
            
            while (sessionAttributes.hasMoreElements()) {
                request.getSession().removeAttribute(sessionAttributes.nextElement().toString());
            }
            synchronized (JHeatMethodAction.class) {
                super.userCount--;
                request.setAttribute("usersCount", super.userCount);
            }

            this.includeSuccessMessage(request, "authenticator.exitSucceed");
            
            return mapping.findForward(HOME);
        } catch (Exception e) {
            this.registerLog(request, null, "Authenticator", "exit", "", "", e.getMessage());

            log.error("Authenticator.exit -> " + this.getErrorMessage(request, e));
            this.includeErrorMessage(request, "errors.errorOnCompleteOperation");
            return mapping.findForward(HOME);
        } finally {

            HibernateUtil.decrementNumberRequests();
        }
    }

    /**
     * Reads the captcha service and the name of the response parameter from the plugin, and the
     * captcha id from the request.
     */
    public boolean validateRTT(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
    	
    	CaptchaService service = CaptchaServicePlugin.getInstance().getService();  // get the service

    	String responseKey = CaptchaServicePlugin.getInstance().getResponseKey();
    	
		String captchaID = CaptchaModuleConfigHelper.getId(request);
    	
    	String challengeResponse = request.getParameter(responseKey);
    	request.removeAttribute(responseKey);
    	Boolean isResponseCorrect = Boolean.FALSE;
    	// A missing answer leaves the result false; a service exception, such as an unknown
    	// captcha id, also yields false.
    	if (challengeResponse != null) {
    		try {
    			isResponseCorrect = service.validateResponseForID(captchaID, challengeResponse);
    		}
    		catch (CaptchaServiceException e) {
    			return false;
    		}
    	}
		if (isResponseCorrect) {
			return true;
		} else{
			return false;
		}
    }
}
