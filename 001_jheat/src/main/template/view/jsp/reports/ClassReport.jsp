<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<%-- The page of every class report: its filters, its objects (grouped by the first group-by) and its summary,
     from the request attributes classReport, classReportGroups and classReportSummaries set by ClassReportAction. --%>
<h1>${classReport.displayName}</h1>
<form action="ClassReportAction.do" method="post">
	<input class="hidden" type="hidden" name="action" value="start"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="classReportName" value="${classReport.name}"/>
	<c:forEach var="filter" items="${classReport.filters}">
		<label for="${filter.name}">${filter.displayName}:&nbsp;${filter.notNull ? '*' : ''}</label><input class="text" type="text" name="${filter.name}" id="${filter.name}" value="${fn:escapeXml(param[filter.name])}"/><br/>
	</c:forEach>
	<span class="spacer"></span>
	<button name="reportexecute" type="submit" class="actionButton"><bean:message key="pageOptions.report"/></button>
</form>
<logic:present scope="request" name="classReportGroups">
<table class="yellowTable" id="classReport">
	<tr><c:forEach var="property" items="${classReport.displayProperties}"><th>${property.displayName}</th></c:forEach></tr>
	<c:forEach var="group" items="${classReportGroups}">
		<c:if test="${not empty classReport.groups}">
			<c:set var="title" value=""/>
			<c:forEach var="property" items="${classReport.groups[0].displayProperties}"><c:set var="title" value="${title} ${group.key[property.name]}"/></c:forEach>
			<infoway:tableSeparator titulo="${classReport.groups[0].displayName}:${title}" colspan="${fn:length(classReport.displayProperties)}"/>
		</c:if>
		<c:forEach var="item" items="${group.value}" varStatus="row">
			<tr class="${row.index % 2 == 0 ? 'odd' : 'even'}"><c:forEach var="property" items="${classReport.displayProperties}">
				<td><c:choose><c:when test="${property.name eq classReport.propertyLink}"><a href="JHeatAction.do?action=details&sectionName=${classReport.classMapping.section}&className=${classReport.klass.name}&id=${item.id}">${item[property.name]}</a></c:when><c:otherwise>${item[property.name]}</c:otherwise></c:choose></td>
			</c:forEach></tr>
		</c:forEach>
	</c:forEach>
	<c:forEach var="summary" items="${classReportSummaries}">
		<tr class="summary"><td colspan="${fn:length(classReport.displayProperties)}"><strong>${summary.key}:</strong> <fmt:formatNumber value="${summary.value}" maxFractionDigits="2"/></td></tr>
	</c:forEach>
</table>
</logic:present>
