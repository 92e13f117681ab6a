<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
HEADER_LINKS
<form action="ACTION_MAPPING.do" method="post" id="CLASS_NAMEForm" ENCTYPE SUBMIT>
	<input class="hidden" type="hidden" name="org.apache.struts.taglib.html.TOKEN" value="${sessionScope['org.apache.struts.action.TOKEN']}"/>
	<input class="hidden" type="hidden" name="action" value="save"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="className" value="${JHeatFormBean.map.className}"/>
	<input class="hidden" type="hidden" name="id" value="${object.CLASS_ID}"/>
	OWNER_INFORMATION
	FORM_SIMPLE_MASTER_DETAIL
	FORM_FIELDS
	<span class="spacer"></span>
	<button type="submit" name="submit" class="actionButton"><bean:message key="pageOptions.finalizeOperation"/></button>
	<button type="button" name="cancel" class="otherButton" CANCEL_CLICK><bean:message key="pageOptions.cancelOperation"/></button>
</form>
<%@ include file="/view/jsp/includes/FieldsError.jsp" %>
