/*
 * Generates the authenticator login form JSP from the configured Authenticator. buildView renders
 * a label and input for each rendered method parameter and an optional captcha block, collects
 * them with several script snippets in a key-to-text map, and hands the map to
 * FileUtils.putStrings with the AuthenticatorForm.jsp template path. When the method has a
 * BioAuth, three helpers work together: buildUrlBioAuthenticator defines popupModalBiometric,
 * buildScriptSubmit produces an onsubmit attribute that calls it, and buildJavaScript emits a call
 * to it behind a JSTL test.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.AuthenticatorMethod;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Output Format: <p>1) Formulário de autenticação</p> <code>
 * <pre>
 *  {@link AuthenticatorMethod#getParams()}: label: element
 *  ...
 * </pre>
 * </code>
 */
public class AuthenticatorFormBuilder extends FormBuilder {

	/**
	 * Keys of the map passed to FileUtils.putStrings; each maps to one generated snippet.
	 */
	public final String FILE_KEY_FORM_AUTHENTICATOR = "FORM_AUTHENTICATOR";
	public final String FILE_KEY_FORM_AUTHENTICATOR_TITLE = "FORM_AUTHENTICATOR_TITLE";
	private final String FILE_KEY_FORM_SUBMIT = "SUBMIT";
	private final String FILE_JAVA_SCRIPT = "JAVA_SCRIPT";
	private final String FILE_KEY_JS_BUILD_URL_BIOMETRY = "JS_BUILD_URL_BIOMETRY";
	
	public AuthenticatorFormBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception {
		StringBuilder builder = new StringBuilder();

		Authenticator authenticator = getConfiguration().getAuthenticator();
		if (authenticator == null)
			return;

		Map<String, String> strings = new HashMap<String, String>();
		strings.put(FILE_KEY_FORM_AUTHENTICATOR_TITLE, authenticator.getMethod().getDisplayName());
		strings.put(FILE_KEY_JS_BUILD_URL_BIOMETRY, buildUrlBioAuthenticator(authenticator.getMethod()));
		strings.put(FILE_JAVA_SCRIPT, buildJavaScript());
		// Without a BioAuth this maps SUBMIT to an empty string.
		strings.put(FILE_KEY_FORM_SUBMIT, buildScriptSubmit(authenticator.getMethod()));
		
		// Fields appear in getParams order; only Param and FingerParam instances are rendered, and
		// any other AbstractType subtype adds nothing.
		for (AbstractType param : authenticator.getMethod().getParams()) {
			String requiredSign = "";
			if (param.isRequired())
				requiredSign = "*";

			if (Param.class.isInstance(param)){
				
				// The word serves as both CSS class and input type, e.g. a parameter the method
				// reports as password yields class="password" type="password".
				String type = (authenticator.getMethod().isPassword(param)) ? "password" : "text"; 
				
				builder.append("\n\t<label id=\"" + param.getName() + "_label" + "\" for=\"" + param.getName() + "\">" + param.getDisplayName() + ":&nbsp;"
						+ requiredSign + "</label>");
				// The value echoes the request parameter of the same name through c:out, so a
				// redisplayed form shows what was submitted.
				builder.append("\n\t<input class=\"" + type + "\" type=\"" + type + "\" size=\"20\" name=\"" + param.getName() + "\" id=\"" + param.getName() + "\" "
						+ "value=\"<c:out value='${param." + param.getName() + "}'/>\" style=\"float:left;margin:0px;\" onfocus=\"highlightField(this)\" "
						+ "onblur=\"unhighlightField(this)\"/><br />\n");
			}else if (FingerParam.class.isInstance(param)){
				builder.append("\n<label id=\"" + param.getName() + "_label" + "\" for=\"" + param.getName() + "\">" + param.getDisplayName() + ":&nbsp;"
						+ requiredSign + "</label>");
				builder.append("\n" + ( (FingerParam)param ).getHtml() );
				builder.append("<br/>");
			}
		}

		// Emitted only when includeRtt is set, and shown at request time only if useRtt is true.
		if ( authenticator.includeRtt() ){
			builder.append( "<c:if test=\"${useRtt}\">" );
			builder.append( "<label for=\"jcaptcha_response\"><bean:message key=\"authenticator.rttMessage\"/>:&nbsp;*</label>" );
			builder.append( "<input class=\"text\" type=\"text\"  name=\"jcaptcha_response\"/><br/>" );
			builder.append( "<img src=\"jcaptcha.do\" style=\"margin-left:130px\"/>" );
			builder.append( "</c:if>" );
		}
		strings.put(FILE_KEY_FORM_AUTHENTICATOR, builder.toString());
		FileUtils.putStrings(strings, getFileNameFromTemplate("/view/jsp/forms/AuthenticatorForm.jsp"), getFileNameFromTemplate("/view/jsp/forms/AuthenticatorForm.jsp"));

		// Runs after the form file is written; BioAuth builds its own HTML from the method.
		if( authenticator.getMethod().getBioAuth() != null)
			authenticator.getMethod().getBioAuth().buildHtml(authenticator.getMethod());
			
	}
	
	/**
	 * Returns "" without a BioAuth; otherwise emits hasBiometric, the callback that opens the
	 * modal or submits normally, and popupModalBiometric, which serializes the first form and asks
	 * the server through DWR whether biometry applies.
	 */
	private String buildUrlBioAuthenticator(AuthenticatorMethod method) {
		BioAuth bioAuth = method.getBioAuth();
		if (bioAuth != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("\n\t <script type=\"text/javascript\">");
			
			builder.append("\n\t\t var urlBiometric = '';"); 
			builder.append("\n\t\t var urlClose = '';");
			builder.append("\n");
			builder.append("\n\t\t var hasBiometric = function(conditionBiometric) {");
			builder.append("\n\t\t\t if (conditionBiometric)");
			builder.append("\n\t\t\t\t\t popupModal(urlBiometric,'" + bioAuth.getTitle() + "', 500, 480, urlClose);");
			builder.append("\n\t\t\t else {");
			builder.append("\n\t\t\t\t\t var formulario = document.forms[0];");
			// Replacing onsubmit with one returning true keeps the click below from re-entering
			// popupModalBiometric; formulario.submit.click() needs a control named submit in the
			// first form, since the form's submit method has no click.
			builder.append("\n\t\t\t\t\t formulario.onsubmit = function() { return true; };");
			builder.append("\n\t\t\t\t\t formulario.submit.click();");
			builder.append("\n\t\t\t\t }");
			builder.append("\n");
			builder.append("\n\t\t }");
			builder.append("\n\t\t function popupModalBiometric() {");
			builder.append("\n\t\t urlBiometric = 'JHeatBiometricAction.do?action=load';");
			builder.append("\n\t\t urlClose = 'JHeatBiometricAction.do?action=onClose';");
			builder.append("\n");
			builder.append("\n\t\t var parameters = '';");
			builder.append("\n\t\t var urlBiometricCondition = '/JHeatBiometricAction.do?action=preCondition';");

			builder.append("\n\t\t fieldsForm = document.forms[0].elements;");

			builder.append("\n\t\t fieldsUrl = new Array();");
			builder.append("\n\t\t lastField = '';");

			builder.append("\n\t\t for (i = 0; i < fieldsForm.length; i++) {");
			builder.append("\n\t\t\t if (lastField != fieldsForm[i].name)");
			builder.append("\n\t\t\t\t fieldsUrl[fieldsUrl.length] = fieldsForm[i].name;");
			builder.append("\n\t\t }"); // loop for
			builder.append("\n\t\t\t for (i = 0; i < fieldsUrl.length; i++){");
			// Fields are looked up by an id equal to their name, so elements without such an id
			// are skipped.
			builder.append("\n\t\t\t\t var field = document.getElementById(fieldsUrl[i]);");
			builder.append("\n\t\t\t\t if (field){");
			builder.append("\n\t\t\t\t\t if (field.name != 'action' && field.name != 'flowName' && field.name != 'step') {");
			// For radio and checkbox groups only checked members are sent, e.g. a checked checkbox
			// remember with value on adds &remember=on.
			builder.append("\n\t\t\t\t\t\t if ((field.type == 'radio') || (field.type == 'checkbox')) {");
			builder.append("\n\t\t\t\t\t\t\t fields = document.getElementsByName(field.name);");
			builder.append("\n\t\t\t\t\t\t\t for (j = 0; j < fields.length; j++) {");
			builder.append("\n\t\t\t\t\t\t\t\t\t if (fields[j].checked) {");
			builder.append("\n\t\t\t\t\t\t\t\t\t\t parameters += \"&\" + encodeURIComponent(fields[j].name) + \"=\" + encodeURIComponent(fields[j].value);");
			builder.append("\n\t\t\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t else {");
			// Each pair is URI-encoded and prefixed with &, fitting the ?action=... already on
			// every URL; e.g. login with value user1 adds &login=user1.
			builder.append("\n\t\t\t\t\t\t\t parameters += \"&\" + encodeURIComponent(field.name) + \"=\" + encodeURIComponent(field.value);");
			builder.append("\n\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t }");
			builder.append("\n\t\t\t\t }");
			builder.append("\n\t\t\t }");
			builder.append("\n");
			builder.append("\n\t\t\t urlBiometric += parameters;");
			builder.append("\n\t\t\t urlBiometricCondition += parameters;");
			builder.append("\n\t\t\t urlClose += parameters;");
			builder.append("\n");
			// Passes urlBiometricCondition to AjaxLoader.isCalledBiometric and hands the result to
			// hasBiometric; contextName must be a page global. Returning false cancels the native
			// submit while the answer is pending.
			builder.append("\n\t\t\t DWREngine._execute(contextName+'/dwr', 'AjaxLoader', 'isCalledBiometric', urlBiometricCondition, hasBiometric);");
			builder.append("\n\t\t\t return false;");
			builder.append("\n\t\t }");
			builder.append("\n\t </script>");
			return builder.toString();
		}
		return "";
	}
	
	/**
	 * The JSTL test is evaluated when the JSP renders, so the popupModalBiometric() call reaches
	 * the browser only when the request attribute showBiometricModal is true.
	 */
	private String buildJavaScript() {
		StringBuilder javaScript = new StringBuilder();
		javaScript.append("\n<script type=\"text/javascript\">");
		javaScript.append("\n\t <c:if test=\"${requestScope.showBiometricModal}\">");
		
		javaScript.append("\n\t\t popupModalBiometric();");
		
		javaScript.append("\n\t </c:if>");
		javaScript.append("\n</script>");
		javaScript.append("\n");
		
		return javaScript.toString();
	}
	
	/**
	 * With a BioAuth the result is onsubmit="return popupModalBiometric();"; without one it is "".
	 */
	private String buildScriptSubmit(AuthenticatorMethod method) {
		String submitBioAuth = submitFormBioAuthenticator(method);
		if(!StringUtils.isEmpty(submitBioAuth)) {
			String onSubmit = "onsubmit=\"";
			onSubmit += submitBioAuth;
			onSubmit += "\"";
			return onSubmit;
		}
		
		return "";
	}
	
	private String submitFormBioAuthenticator(AuthenticatorMethod method) {
		BioAuth bioAuth = method.getBioAuth();
		if(bioAuth != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("return popupModalBiometric();");
			return builder.toString();
		}
		return "";
	}
}
