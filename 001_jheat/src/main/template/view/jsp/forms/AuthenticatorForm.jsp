<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<h1>FORM_AUTHENTICATOR_TITLE</h1>
<form action="JHeatAuthenticatorAction.do" method="post" SUBMIT>
	<input class="hidden" type="hidden" name="action" value="authentic"/>
	<input class="hidden" type="hidden" name="triesRtt" value="${triesRtt}"/>
	FORM_AUTHENTICATOR
	<span class="spacer"></span>
	<button type="submit" name="submit" class="actionButton"><bean:message key="pageOptions.finalizeOperation"/></button>
</form>
JS_BUILD_URL_BIOMETRY
JAVA_SCRIPT
