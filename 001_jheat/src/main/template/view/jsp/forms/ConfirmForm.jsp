<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<form action="JHeatMethodAction.do" method="post" ENCTYPE SUBMIT>
	<input class="hidden" type="hidden" name="action" value="invoke"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="id" value="${id}"/>
	<input class="hidden" type="hidden" name="method" value="${method}"/>
	<input class="hidden" type="hidden" name="className" value="${className}"/>
	<input class="hidden" type="hidden" name="discriminator" value="${discriminator}"/>
	FORM_SERVICE
	<span class="spacer"></span>
	<button type="submit" name="submit" class="actionButton"><bean:message key="pageOptions.finalizeOperation"/></button>
	<button type="button" name="cancel" class="otherButton"
		onclick="location.href='JHeatAction.do?action=details&sectionName=${sectionName}&className=${className}&id=${id}'"><bean:message key="pageOptions.cancelOperation"/></button>
</form>
<%@ include file="/view/jsp/includes/FieldsError.jsp" %>
