<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<h1>REPORT_NAME</h1>
<form action="JHeatReportAction.do" method="post" ENCTYPE SUBMIT>
	<input class="hidden" type="hidden" name="action" value="process"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="reportName" value="SECTIONAL"/>
	FORM_SERVICE
	<span class="spacer"></span>
	PERFORM_BUTTON
</form>
REPORT_RETURN
JAVA_SCRIPT
