/*
 * Generates one JSP form page per flow step and per external step from the flows in the JHeat
 * configuration, by filling a map of placeholder keys and handing it to FileUtils.putStrings with
 * a template path and a target path. buildView drives everything. For each step it builds the form
 * body with buildStep, plus the enctype, the onsubmit attribute and the biometric and
 * external-step scripts. Most helpers append to the inherited javaScript and formItens buffers, so
 * buildView reads JAVA_SCRIPT only after every script helper for that step has run. The generated
 * markup mixes JSTL, Struts bean tags, a jheat rolePermission tag and client JavaScript that calls
 * popupModal and DWR.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.ExternalStep;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.paramtype.CheckList;
import br.com.lantatra.jheat.xml.paramtype.MultiList;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateComponentCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The builder state it relies on comes from ServiceBuilder: the javaScript and formItens buffers,
 * clearJavaScript, resetBuilders and the append* helpers. One instance therefore builds one page
 * at a time.
 */
public class StepFormBuilder extends ServiceBuilder {


	/**
	 * Placeholder keys put into the map passed to FileUtils.putStrings along with a template file;
	 * each key must match the token written in the JSP template.
	 */
	private static final String FLOWNAME = "${flowName}";
	private static final String FLOW_DISPLAY_NAME = "${flowDisplayName}";
	private static final String STEPNAME = "${step}";
	private static final String STEP_DISPLAY_NAME = "${stepDisplayName}";
	private static final String TARGET_BLANK = "TARGET_BLANK";
	/**
	 * Key for the biometric script block that buildUrlBioAuthenticator returns; empty when the
	 * step has no BioAuth.
	 */
	private final String FILE_KEY_JS_BUILD_URL_BIOMETRY = "JS_BUILD_URL_BIOMETRY";
	private static final String STEP_ATTRIBUTES = "STEP_ATTRIBUTES";
	
	public StepFormBuilder(JHeatConfiguration jHeatConfiguration) {
		super(jHeatConfiguration);
	}

	/**
	 * External-step pages are always built with isLastStep true, so createActionButtons emits no
	 * buttons for them. Regular steps get that flag only for the final entry of flow.getSteps().
	 */
	@Override
	public void buildView() throws Exception {
		for(Flow flow : getConfiguration().getFlows().values()) {
			// 1-based position of the current step, compared with the step count to detect the
			// last step.
			int stepCounter = 1;
			Map<String,String> strings = new HashMap<String, String>();
			for (ExternalStep externalStep : flow.getExternalSteps()) {
				// The JavaScript buffer and the map are shared across iterations, so both are
				// reset before each page to keep one step's scripts and values out of the next
				// page.
				clearJavaScript();
				strings.clear();
				strings.put(FLOWNAME, flow.getName());
				strings.put("ENCTYPE", enctypeToForm(externalStep));
				strings.put("SUBMIT", buildScriptSubmit(externalStep));
				// buildUrlBioAuthenticator may append to javaScript, so it must run before
				// getJavaScript is read two lines below.
				strings.put(FILE_KEY_JS_BUILD_URL_BIOMETRY, buildUrlBioAuthenticator(externalStep));
				// buildStep calls resetBuilders and returns the formItens content, so this form
				// body reflects only this external step.
				strings.put("FORM_SERVICE", buildStep(externalStep, flow, true));
				strings.put("JAVA_SCRIPT", getJavaScript());
				strings.put(STEP_ATTRIBUTES, getAttributesForExternalStep());
				
				FileUtils.putStrings(strings, 
									 getFileNameFromTemplate("/view/jsp/flows/ExternalStepForm.jsp"), 
									 getFileNameFromTemplate("/view/jsp/flows/"+flow.getName()+externalStep.getName()+externalStep.getDiscriminator()+"ExternalForm.jsp"));
			}
			// Each regular step's page goes to flowName + stepName + discriminator +
			// "FlowForm.jsp"; for example flow "order" with step "pay" and discriminator "" writes
			// orderpayFlowForm.jsp.
			for (StepMethod step : flow.getSteps()) {
				clearJavaScript();
				strings.clear();
				
				// With 3 steps, counters 1 and 2 pass false and counter 3 passes true, so only the
				// final step gets the closing c:remove block and no action buttons.
				if(stepCounter == flow.getSteps().size())
					strings.put("FORM_SERVICE", buildStep(step, flow, true));
				else
					strings.put("FORM_SERVICE", buildStep(step, flow, false));
				
				buildBioAuthenticator(step);
				buildScriptExternalSteps(step.getOptionsStep(), step.getFlow().getName(), step.getName());
				buildScriptUpdater(step, javaScript);
				strings.put(TARGET_BLANK, "");
				strings.put(FLOWNAME, flow.getName());
				strings.put(FLOW_DISPLAY_NAME, flow.getDisplayName());
				strings.put(STEPNAME, step.getName());
				strings.put(STEP_DISPLAY_NAME, step.getDisplayName());
				strings.put("ENCTYPE", enctypeToForm(step));
				strings.put("SUBMIT", buildScriptSubmit(step));
				strings.put(FILE_KEY_JS_BUILD_URL_BIOMETRY, buildUrlBioAuthenticator(step));
				// Read last, after every helper that appends JavaScript for this step.
				strings.put("JAVA_SCRIPT", getJavaScript());
				FileUtils.putStrings(strings, 
									 getFileNameFromTemplate("/view/jsp/flows/FlowForm.jsp"), 
									 getFileNameFromTemplate("/view/jsp/flows/"+flow.getName()+step.getName()+step.getDiscriminator()+"FlowForm.jsp"));
				stepCounter++;
			}
		}
	}
	
	/**
	 * Generates a JSTL loop that copies every incoming request parameter into a hidden input, so
	 * values posted to an external step travel on with its form.
	 */
	private String getAttributesForExternalStep() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n<c:forEach var=\"parameterMap\" items=\"${param}\">");
		// These control parameters are excluded, presumably because the form writes its own. c:out
		// escapes both the names and the values.
		builder.append("\n\t<c:if test=\"${parameterMap.key != 'flowName' && parameterMap.key != 'sectionName' && parameterMap.key != 'submit' && parameterMap.key != 'fieldsError' && parameterMap.key != 'action'}\">");
		builder.append("\n\t\t<input type=\"hidden\" name=\"<c:out value='${parameterMap.key}'/>\" value=\"<c:out value='${parameterMap.value}'/>\" />");
		builder.append("\n\t</c:if>");
		builder.append("\n</c:forEach>");
		return builder.toString();
	}

	/**
	 * Joins the finger-parameter call and the biometric call into one onsubmit attribute. With
	 * both present the result is onsubmit="authentic(...);return popupModalBiometric();". With
	 * neither present the form gets no attribute at all.
	 */
	private String buildScriptSubmit(StepMethod step) {
		
		String submitFingerParam = buildScriptSubmitFingerParams(step);
		String submitBioAuth = submitFormBioAuthenticator(step);
		
		if(StringUtils.isEmpty(submitFingerParam) && StringUtils.isEmpty(submitBioAuth))
			return "";
		
		else{
			String onSubmit = "onsubmit=\"";
			onSubmit += submitFingerParam + submitBioAuth;
			onSubmit += "\"";
			return onSubmit;
		}
		
	}

	/**
	 * Builds a call to the client authentic function with four parallel arrays: field names, and
	 * those names suffixed with quality, hardwarekey and productkey. A FingerParam whose property
	 * name is p yields authentic(this, 'biometric',new Array('p'),new Array('pquality'),new
	 * Array('phardwarekey'),new Array('pproductkey'));.
	 */
	private String buildScriptSubmitFingerParams(StepMethod step){
		
		boolean hasFingerParam = false;
		
		StringBuilder builder = new StringBuilder();
		builder.append("authentic(this, 'biometric'");
		
		StringBuilder arrayFingerParams = new StringBuilder(",new Array(");
		StringBuilder arrayQualityParams = new StringBuilder(",new Array(");
		StringBuilder arrayHarwaresKey = new StringBuilder(",new Array(");
		StringBuilder arrayProductsKey = new StringBuilder(",new Array(");
		
		// Parameters nested inside update params are scanned too, so finger fields inside an
		// update block also take part in authentication.
		List<AbstractType> params = new ArrayList<AbstractType>(step.getParams());
		
		for (UpdateParam updateParam : step.getUpdateParams()) 
			params.addAll(updateParam.getParams());
		
		for (AbstractType paramType : params) {
						
			// isInstance also matches subclasses of FingerParam.
			if(FingerParam.class.isInstance(paramType)) {
				
				hasFingerParam = true;
				
				arrayFingerParams.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"',");
				arrayQualityParams.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"quality',");
				arrayHarwaresKey.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"hardwarekey',");
				arrayProductsKey.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"productkey',");
				
			}
			
		}
		
		// Drops the last character of each array buffer, which is the trailing comma after the
		// last name, before the closing parenthesis is added.
		int length = arrayFingerParams.toString().length();
		arrayFingerParams.replace(length - 1, length, "");
		arrayFingerParams.append(")");
		
		builder.append(arrayFingerParams.toString());
		
		length = arrayQualityParams.toString().length();
		arrayQualityParams.replace(length - 1, length, "");
		arrayQualityParams.append(")");
		
		builder.append(arrayQualityParams.toString());

		length = arrayHarwaresKey.toString().length();
		arrayHarwaresKey.replace(length - 1, length, "");
		arrayHarwaresKey.append(")");
		
		builder.append(arrayHarwaresKey.toString());

		length = arrayProductsKey.toString().length();
		arrayProductsKey.replace(length - 1, length, "");
		arrayProductsKey.append(")");
		
		builder.append(arrayProductsKey.toString());
		
		builder.append(");");
		
		// The string is built even when no finger param exists, but only returned when at least
		// one was found; otherwise the caller sees an empty string.
		if(hasFingerParam)
			return builder.toString();
		else
			return "";
		
	}

	
	/**
	 * Returns a script block for steps with a BioAuth and also appends a page-load hook to
	 * javaScript, so it must run before JAVA_SCRIPT is read.
	 */
	private String buildUrlBioAuthenticator(StepMethod step){

		BioAuth bioAuth = step.getBioAuth();

		if(bioAuth != null){

			// When the step defines no option steps, the BioAuth option steps are emitted instead.
			// Emitting both would define popupModalExternalStep twice.
			if(step.getOptionsStep().isEmpty())
				buildScriptExternalSteps(bioAuth.getOptionsStep(), step.getFlow().getName(), step.getName());
			
			StringBuilder builder = new StringBuilder();

			builder.append("\n\t <script type=\"text/javascript\">");
			builder.append("\n\t\t var urlBiometric = '';");
			builder.append("\n\t\t var urlClose = '';");
			builder.append("\n");
			// Callback for the DWR precondition call. On true it opens the biometric modal (500 by
			// 480) with the BioAuth title. Otherwise it replaces onsubmit with one that returns
			// true and clicks the button named submit, so the form posts without asking again.
			builder.append("\n\t\t var hasBiometric = function(conditionBiometric) {");
			builder.append("\n\t\t\t if (conditionBiometric)");
			builder.append("\n\t\t\t\t\t popupModal(urlBiometric,'" + bioAuth.getTitle() +"', 500, 480, urlClose);");
			builder.append("\n\t\t\t else {");
			builder.append("\n\t\t\t\t\t var formulario = document.forms[0];");
			builder.append("\n\t\t\t\t\t formulario.onsubmit = function() { return true; };");
			builder.append("\n\t\t\t\t\t formulario.submit.click();");
			builder.append("\n\t\t\t\t }");
			builder.append("\n");
			builder.append("\n\t\t }");
			// Invoked from onsubmit. It builds a query string from the form, sends it to the
			// precondition URL via DWR, and returns false so the browser does not submit yet.
			builder.append("\n\t\t function popupModalBiometric() {");
			builder.append("\n\t\t urlBiometric = 'JHeatBiometricAction.do?action=load';");
			builder.append("\n\t\t urlClose = 'JHeatBiometricAction.do?action=onClose';");
			builder.append("\n");
			builder.append("\n\t\t var parameters = '&flowName=" + step.getFlow().getName() +"&step=" + step.getName() + "';");
			builder.append("\n\t\t var urlBiometricCondition = '/JHeatBiometricAction.do?action=preCondition';");
			builder.append("\n\t\t fieldsForm = document.forms[0].elements;");
			builder.append("\n\t\t fieldsUrl = new Array();");
			builder.append("\n\t\t lastField = '';");
			builder.append("\n\t\t for (i = 0; i < fieldsForm.length; i++) {");
			builder.append("\n\t\t\t if (lastField != fieldsForm[i].name)");
			builder.append("\n\t\t\t\t fieldsUrl[fieldsUrl.length] = fieldsForm[i].name;");
			builder.append("\n\t\t }");
			builder.append("\n\t\t\t for (i = 0; i < fieldsUrl.length; i++){");
			// Fields are looked up by id using their name, so only fields whose id equals their
			// name are sent. Radios and checkboxes contribute only checked values, and action,
			// flowName and step are skipped because the parameters string already carries flowName
			// and step.
			builder.append("\n\t\t\t\t var field = document.getElementById(fieldsUrl[i]);");
			builder.append("\n\t\t\t\t if (field){");
			builder.append("\n\t\t\t\t\t if (field.name != 'action' && field.name != 'flowName' && field.name != 'step') {");
			builder.append("\n\t\t\t\t\t\t if ((field.type == 'radio') || (field.type == 'checkbox')) {");
			builder.append("\n\t\t\t\t\t\t\t fields = document.getElementsByName(field.name);");
			builder.append("\n\t\t\t\t\t\t\t for (j = 0; j < fields.length; j++) {");
			builder.append("\n\t\t\t\t\t\t\t\t\t if (fields[j].checked) {");
			builder.append("\n\t\t\t\t\t\t\t\t\t\t parameters += \"&\" + encodeURIComponent(fields[j].name) + \"=\" + encodeURIComponent(fields[j].value);");
			builder.append("\n\t\t\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t\t }");
			builder.append("\n\t\t\t\t\t\t else {");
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
			// Asynchronous call to AjaxLoader.isCalledBiometric under the context's /dwr path; its
			// boolean result is handed to hasBiometric.
			builder.append("\n\t\t\t DWREngine._execute(contextName+'/dwr', 'AjaxLoader', 'isCalledBiometric', urlBiometricCondition, hasBiometric);");
			builder.append("\n\t\t\t return false");
			builder.append("\n\t\t }");
			builder.append("\n\t </script>");

			// Goes into the shared page script, so the modal opens automatically when the request
			// attribute showBiometricModal is true.
			javaScript.append("\n\t <c:if test=\"${requestScope.showBiometricModal}\">");
			javaScript.append("\n\t\t popupModalBiometric();");
			javaScript.append("\n\t </c:if>");
			javaScript.append("\n");
			
			return builder.toString();
			
		}
		else
			return "";
		
	}
	
	/**
	 * Only adds the call when the step has a BioAuth. The returned false from popupModalBiometric
	 * cancels the native submit.
	 */
	private String submitFormBioAuthenticator(StepMethod step){

		BioAuth bioAuth = step.getBioAuth();

		if(bioAuth != null){
			
			StringBuilder builder = new StringBuilder();
			builder.append("return popupModalBiometric();");
			return builder.toString();
			
		}
		else
			return "";
		
	}
	
	/**
	 * Appends to javaScript a popupModalExternalStep(externalStep, title) function used by the
	 * option-step buttons from createActionButtons. It adds nothing when the list is empty.
	 */
	private void buildScriptExternalSteps(List<ExternalStep> optionsStep, String flowName, String stepName){
		
		if (!optionsStep.isEmpty()) {
			
			javaScript.append("\n");
			javaScript.append("\n\t\t var urlExternalStep = 'JHeatFlowAction.do?action=startExternalStep';");
			javaScript.append("\n");
			javaScript.append("\n\t\t function popupModalExternalStep(externalStep, title) {");
			
			// Flow and step names are baked in at generation time, and the external step name is
			// added at click time.
			javaScript.append("\n\t\t\t var parameters = '&flowName=" + flowName +"&step=" + stepName + "&externalStep=' + externalStep;");
			
			javaScript.append("\n\t\t fieldsForm = document.forms[0].elements;");
			javaScript.append("\n\t\t fieldsUrl = new Array();");
			javaScript.append("\n\t\t lastField = '';");
			javaScript.append("\n\t\t for (i = 0; i < fieldsForm.length; i++) {");
			javaScript.append("\n\t\t\t if (lastField != fieldsForm[i].name)");
			javaScript.append("\n\t\t\t\t fieldsUrl[fieldsUrl.length] = fieldsForm[i].name;");
			javaScript.append("\n\t\t }");
			javaScript.append("\n\t\t\t for (i = 0; i < fieldsUrl.length; i++){");
			javaScript.append("\n\t\t\t\t var field = document.getElementById(fieldsUrl[i]);");
			javaScript.append("\n\t\t\t\t if (field){");
			javaScript.append("\n\t\t\t\t\t if (field.name != 'action' && field.name != 'flowName' && field.name != 'step') {");
			javaScript.append("\n\t\t\t\t\t\t if ((field.type == 'radio') || (field.type == 'checkbox')) {");
			javaScript.append("\n\t\t\t\t\t\t\t fields = document.getElementsByName(field.name);");
			javaScript.append("\n\t\t\t\t\t\t\t for (j = 0; j < fields.length; j++) {");
			javaScript.append("\n\t\t\t\t\t\t\t\t\t if (fields[j].checked) {");
			javaScript.append("\n\t\t\t\t\t\t\t\t\t\t parameters += \"&\" + encodeURIComponent(fields[j].name) + \"=\" + encodeURIComponent(fields[j].value);");
			javaScript.append("\n\t\t\t\t\t\t\t\t\t }");
			javaScript.append("\n\t\t\t\t\t\t\t }");
			javaScript.append("\n\t\t\t\t\t\t\t }");
			javaScript.append("\n\t\t\t\t\t\t else {");
			javaScript.append("\n\t\t\t\t\t\t\t parameters += \"&\" + encodeURIComponent(field.name) + \"=\" + encodeURIComponent(field.value);");
			javaScript.append("\n\t\t\t\t\t\t }");
			javaScript.append("\n\t\t\t\t\t }");
			javaScript.append("\n\t\t\t\t }");
			javaScript.append("\n\t\t\t }");
			javaScript.append("\n");
			javaScript.append("\n\t\t\t urlExternalStep += parameters;");
			javaScript.append("\n");
			// Opens the external step's start action in an 800 by 600 modal, carrying the current
			// form values collected above in the same way as the biometric script.
			javaScript.append("\n\t\t\t popupModal(urlExternalStep,title, 800,600);");
			javaScript.append("\n\t\t }\n");
			
		}
		
	}
	
	/**
	 * Receives the shared javaScript buffer from buildView, so the keep-alive line lands in the
	 * same script as the other helpers.
	 */
	private void buildScriptUpdater(StepMethod step, StringBuilder javaScript){
		
		if(step.getUpdateFreq() > 0){
			
			// Uses Prototype's PeriodicalExecuter to call JHeat.stayAliveServer repeatedly, with
			// getUpdateFreq() as the interval. Zero or a negative value emits nothing.
			javaScript.append("\n\tnew PeriodicalExecuter(JHeat.stayAliveServer, " + step.getUpdateFreq() + ");");
			
		}
		
	}
	
	/**
	 * Lets the BioAuth generate its own HTML for this step. Exceptions propagate and abort
	 * buildView.
	 */
	private void buildBioAuthenticator(StepMethod step) throws Exception{
		
		if(step.getBioAuth() != null)
			step.getBioAuth().buildHtml(step);
		
	}
	
	/**
	 * Returns the multipart enctype as soon as any direct StepParam, or any UpdateProperty inside
	 * a direct UpdateParam, has PropertyType.FILE. Otherwise it returns an empty string, and the
	 * form keeps the default encoding.
	 */
	private String enctypeToForm(StepMethod step) {
		for (AbstractType type : step.getParams()) {
			PropertyType pt = null;
			// Within an update param, pt is overwritten by each UpdateProperty until one is FILE.
			// After that the guard keeps FILE, so a later non-file property cannot hide it.
			if (StepParam.class.isInstance(type))
				pt = ((StepParam) type).getPropertyType();
			else if (UpdateParam.class.isInstance(type))
				for (AbstractType uType : ((UpdateParam) type).getParams())
					if (UpdateProperty.class.isInstance(uType) && !PropertyType.FILE.equals(pt))
						pt = ((UpdateProperty) uType).getPropertyType();
			if (pt != null && PropertyType.FILE.equals(pt))
				return " enctype=\"multipart/form-data\"";
		}
		return "";
	}
	
	/**
	 * Builds the form body in formItens in this order: session clearing (first step only), top
	 * buttons, one entry per displayable, hidden request params, session params, bottom buttons,
	 * and session clearing (last step only). fp holds the per-item markup; its indices come from
	 * each item's getOrder().
	 */
	private String buildStep(StepMethod step, Flow flow, boolean isLastStep){
		
		List<String> fp = new ArrayList<String>(step.getParams().size());
		// Must run first, because the buffers are shared with the previous page built by this
		// instance.
		resetBuilders();

		/*
		 * No primeiro Step, remove da sessão os parâmetros de sessão dos steps
		 * que não são parâmetros do próprio primeiro Step
		 */
		if (step.getOrder() == 0 && !ExternalStep.class.isInstance(step)) {
			// Collected across every step of every flow, minus the names the first step itself
			// takes as params. Restarting a flow therefore drops stale session values without
			// clearing its own inputs.
			Set<String> parameters = new HashSet<String>();
			for (Flow f : getConfiguration().getFlows().values())
				for (StepMethod sm : f.getSteps())
					parameters.addAll(getSessionParamsClear(sm, f, step));
			for (String param : parameters)
				formItens.append("\n<c:remove var=\"" + param + "\"/>");
		}
		
		// Top buttons are emitted only for the both or top position. The spacer separates them
		// from the fields, and is skipped on the last step, which has no buttons.
		if(step.isButtonPositionBoth() || step.isButtonPositionTop()) {
			createActionButtons(flow, step, isLastStep);
			if (!isLastStep)
				formItens.append("<span class=\"spacer\"></span>");
		}
				
		//Append de displayables (exceto paramType)
		for (Displayable displayable : step.getDisplayables()) {
			String item = "";
			boolean hasRestriction = false;
			// Editable items use the EDIT restriction, but session params shown in the step use
			// READ. When a restriction exists, the whole item is wrapped in a c:if on its
			// expression, evaluated against "object".
			if(Accessable.class.isInstance(displayable)) {
				Accessable propertyAccess = (Accessable)displayable;
				AccessRestriction accessRestriction = propertyAccess.getAccessRestriction(AccessType.EDIT);
				
				if (Flow.SessionParamImpl.class.isInstance(displayable))
					accessRestriction = propertyAccess.getAccessRestriction(AccessType.READ);
				
				if(accessRestriction != null) {
					String restriction = accessRestriction.getRestriction("object");
					restriction = "<c:if test=\"${" + restriction +"}\">\n";
					item += restriction;
					hasRestriction = true;
				}
			}
			
			@SuppressWarnings("unchecked")
			Class<? extends Displayable> displayableClass = (Class<? extends Displayable>) displayable.getClass();
			// isAssignableFrom here matches when the runtime class is StepParam itself or one of
			// its supertypes, not subclasses. The update checks below use isInstance instead. The
			// first matching branch wins, so UpdateComponentCollection is tested before
			// UpdateParam.
			if(displayableClass.isAssignableFrom(StepParam.class))
				item += appendStepParam((StepParam)displayable);
			
			else if(displayableClass.isAssignableFrom(SelectParam.class))
				item += appendSelectParam((SelectParam)displayable);
			
			else if(displayableClass.isAssignableFrom(FingerParam.class))
				item += appendFingerParam((FingerParam) displayable, false);
			
			else if(displayableClass.isAssignableFrom(CollectionParam.class))
				item += appendCollectionParam((CollectionParam)displayable);
			
			else if(displayableClass.isAssignableFrom(InnerHTML.class))
				item += appendInnerHTML((InnerHTML)displayable);
			
			else if(UpdateComponentCollection.class.isInstance(displayable))
				item += appendUpdateComponentCollection((UpdateComponentCollection)displayable);
			
			else if(UpdateParam.class.isInstance(displayable))
				item += appendUpdateParam((UpdateParam)displayable, false);
			
			else if(displayableClass.isAssignableFrom(IncludeTag.class))
				item += appendIncludeTag((IncludeTag)displayable);
			
			// Closes the c:if opened above. A displayable that matches no branch still yields its
			// wrapper, or an empty string.
			if(hasRestriction)
				item += "</c:if>\n";
			
			// Inserts at the displayable's order, so orders must reach the list in a sequence
			// where each index is at most the current size, for example 0, 1, 2. A larger index
			// throws IndexOutOfBoundsException, and an out-of-sequence index shifts later entries.
			fp.add(displayable.getOrder(), item);
		}

		// Append paramType
		for (AbstractType param : step.getParams()) {
			if (StepParam.class.isInstance(param)) {
				StepParam stepParam = (StepParam) param;
				// Request-scoped params would be lost between steps, so every step after the first
				// re-posts them as hidden inputs carrying the incoming request value.
				if (stepParam.getScope().isRequest()) {
					String paramHidden = "<input class=\"hidden\" type=\"hidden\" name=\"" + stepParam.getName() + "\" id=\"" + stepParam.getName() + "\" value=\"<c:out value='${param." + stepParam.getName() + "}'/>\" />";
					if (!flow.isFirstStep(step)) {
						// Checks earlier steps, by list index up to this step's order, for a
						// collection param with the same name. Only a CheckList or MultiList
						// carries several values.
						for (int i=0; i<step.getOrder(); i++) {
							StepMethod currentStep = flow.getSteps().get(i);
							AbstractType currentParam = currentStep.getParam(param.getName());
							if (CollectionParam.class.isInstance(currentParam)) {
								CollectionParam collParam = (CollectionParam) currentParam;
								// For multi-valued lists, one hidden input is emitted per value in
								// paramValues instead of a single input. The first such earlier
								// step ends the search.
								if (CheckList.class.isInstance(collParam.getParamType()) || MultiList.class.isInstance(collParam.getParamType())) {
									paramHidden="";
									paramHidden += "<c:forEach var=\"element\" items=\"${paramValues." + stepParam.getName() + "}\">";
										paramHidden += "<input class=\"hidden\" type=\"hidden\" name=\"" + collParam.getName() + "\"  ";
										paramHidden += "id=\""+ collParam.getName() +"\" value=\"<c:out value='${element}'/>\"/>";
									paramHidden += "</c:forEach>";
									break;
								}
							}
						}
						// Hidden inputs are appended after the ordered displayables, so they do
						// not disturb the order indices.
						fp.add(paramHidden);
					}
				}
			}
			
		}
		
		//Append sessionParam
		for (SessionParam sessionParam : step.getSessionParams()) {
			
			String item = "";
			boolean hasRestriction = false;
			
			if(Accessable.class.isInstance(sessionParam)) {
				// Session params prefer the READ restriction and fall back to EDIT, which is the
				// reverse of the displayable loop.
				AccessRestriction accessRestriction = sessionParam.getAccessRestriction(AccessType.READ);
				if (accessRestriction == null)
					accessRestriction = sessionParam.getAccessRestriction(AccessType.EDIT);
				
				if(accessRestriction != null) {
					String restriction = accessRestriction.getRestriction("object");
					restriction = "<c:if test=\"${" + restriction +"}\">\n";
					item += restriction;
					hasRestriction = true;
				}
			}
			
			item += appendSessionParam(sessionParam, step, true);
			
			if(hasRestriction)
				item+= "</c:if>\n";
			
			// set replaces the entry already at that order, so the displayable loop must have
			// filled that index. Otherwise set throws IndexOutOfBoundsException.
			fp.set(sessionParam.getOrder(), item);
			
			
		}
		
		// The final order of fp is the on-page order of the items.
		for (String item : fp) formItens.append(item);
		
		if(step.isButtonPositionBoth() || step.isButtonPositionBottom())
			createActionButtons(flow, step, isLastStep);
		
		// On the flow's last step, every session value this step and the flow's returns put in
		// session is removed. External steps never clear it, because they run inside another step.
		if (isLastStep && !ExternalStep.class.isInstance(step)) {
			Set<String> parameters = getSessionParamsClear(step, flow, null);
			for (String param : parameters)
				formItens.append("\n<c:remove var=\"" + param + "\"/>");
		}
		
		return formItens.toString();
	}

	/**
	 * Returns session-scoped step-return names and session or update param names of step. Names
	 * the authenticator keeps in session are excluded. A name is added only when stepFirst is
	 * null or has no param of that name.
	 */
	private Set<String> getSessionParamsClear(StepMethod step, Flow flow, StepMethod stepFirst) {
		// The authenticator's own session keys are collected first and are never cleared.
		Set<String> parameters = new HashSet<String>();
		Set<String> sessionParams = new HashSet<String>();
		Authenticator auth = flow.getConfiguration().getAuthenticator();
		if (auth != null)
			for (String key : auth.getSessionProperties().keySet()) sessionParams.add(key);
		
		// Step returns are checked for every step of the flow. The current step's params are
		// rescanned each pass, and the set keeps each name only once.
		for (StepMethod currentStep : flow.getSteps()) {
			if (StepReturn.class.isInstance(currentStep.getReturn())) {
				StepReturn stepReturn = (StepReturn) currentStep.getReturn();
				if (!sessionParams.contains(stepReturn.getName()) && Scope.SESSION.equals(stepReturn.getScope()))
					if (stepFirst == null || stepFirst.getParam(stepReturn.getName()) == null)
						parameters.add(stepReturn.getName());
			}
			// Update params are always cleared. Step params are cleared only when their scope is
			// SESSION.
			for (AbstractType type : step.getParams()) {
				if (!sessionParams.contains(type.getName())) {
					if (UpdateParam.class.isInstance(type))
						if (stepFirst == null || stepFirst.getParam(type.getName()) == null)
							parameters.add(type.getName());
					if (StepParam.class.isInstance(type)) {
						StepParam param = (StepParam) type;
						if (Scope.SESSION.equals(param.getScope()))
							if (stepFirst == null || stepFirst.getParam(param.getName()) == null)
								parameters.add(param.getName());
					}
				}
			}
		}
		return parameters;
	}
	
	/**
	 * Emits nothing for the last step. Otherwise the option-step buttons and submit sit inside the
	 * rolePermission tag for exec on this flow, and the cancel button is outside it, so it shows
	 * even without that permission.
	 */
	private void createActionButtons(Flow flow, StepMethod step, boolean isLastStep) {
		if(!isLastStep) {
			formItens.append("<span>");
				// Se seção não tiver com responsabilidades sobre isso, os botões não serão exibidos.
				formItens.append("<jheat:rolePermission sectional=\"" + flow.getName() + "\" roleAction=\"exec\">");
				// Each option step gets a button that opens its modal through
				// popupModalExternalStep. A blank title becomes an empty string.
				for (ExternalStep externalStep : step.getOptionsStep()) {
					String title = (!StringUtils.isEmpty(externalStep.getTitle())) ? externalStep.getTitle() : "";
					formItens.append("<button name=\""+externalStep.getName()+"\" type=\"button\" class=\"actionButton\" " + 
						 "onclick=\"popupModalExternalStep('"+externalStep.getName()+"','"+title+"');\">"+externalStep.getDisplayName()+"</button>");
					formItens.append("&nbsp;&nbsp;");
				}
				// The submit label comes from the message key held in the page variable operation.
				// The biometric script relies on this button being named submit.
				formItens.append("<button name=\"submit\" type=\"submit\" class=\"actionButton\"><bean:message key=\"${operation}\"/></button>");
				formItens.append("</jheat:rolePermission>");
				
				formItens.append("&nbsp;&nbsp;");
			
				formItens.append("<button name=\"cancel\" type=\"button\" class=\"otherButton\" onclick=\""+ buildCancelClick(flow) + "\"><bean:message key=\"pageOptions.cancelOperation\"/></button>");
				
			formItens.append("</span>");
		}
	}
	
	/**
	 * Builds an onclick that restarts the flow through the start action, keeping the section from
	 * the page's sectionName variable.
	 */
	private String buildCancelClick(Flow flow) {
		StringBuilder builder = new StringBuilder();
	
		 builder.append("location.href='JHeatFlowAction.do?");
		 builder.append("action=start&sectionName=${sectionName}&flowName=" + flow.getName() + "'" );
		return builder.toString();
	}
	

}
