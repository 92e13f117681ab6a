<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<form action="JHeatBiometricAction.do" method="post" onsubmit="FUNCTION_SCRIPT">
	<input class="hidden" type="hidden" name="action" value="authentic"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<c:if test="${sessionScope.showMessageWarningBio}"><div class="alert error"><c:out value="${sessionScope.messageUserWarningBio}"/></div></c:if>
	STEP_ATTRIBUTES
	BODY_BIOMETRIC
	<span class="spacer"></span>
	<button type="submit" name="submit" class="actionButton"><bean:message key="pageOptions.finalizeOperation"/></button>
	OTHERS_BUTTONS
</form>
