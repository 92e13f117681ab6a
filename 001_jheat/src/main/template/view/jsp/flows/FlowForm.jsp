<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<h1>${flowDisplayName} / ${stepDisplayName}</h1>
<form action="JHeatFlowAction.do" method="post" TARGET_BLANK ENCTYPE SUBMIT>
	<input class="hidden" type="hidden" name="org.apache.struts.taglib.html.TOKEN" id="org.apache.struts.taglib.html.TOKEN" value="${sessionScope['org.apache.struts.action.TOKEN']}"/>
	<input class="hidden" type="hidden" name="action" value="process"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="flowName" value="${flowName}"/>
	<input class="hidden" type="hidden" name="step" value="${step}"/>
	FORM_SERVICE
</form>
<%@ include file="/view/jsp/includes/FieldsError.jsp" %>
JS_BUILD_URL_BIOMETRY
JAVA_SCRIPT
