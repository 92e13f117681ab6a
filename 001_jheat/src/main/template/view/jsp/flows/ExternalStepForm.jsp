<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<form action="JHeatFlowAction.do" method="post" ENCTYPE SUBMIT>
	<input class="hidden" type="hidden" name="action" value="executeExternalStep"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="flowName" value="${flowName}"/>
	STEP_ATTRIBUTES
	FORM_SERVICE
	<span class="spacer"></span>
	<button type="submit" name="submit" class="actionButton"><bean:message key="pageOptions.finalizeOperation"/></button>
	<button type="button" name="cancel" class="otherButton" onclick="document.getElementById('janelaAJAX').close();"><bean:message key="pageOptions.cancelOperation"/></button>
</form>
JS_BUILD_URL_BIOMETRY
JAVA_SCRIPT
