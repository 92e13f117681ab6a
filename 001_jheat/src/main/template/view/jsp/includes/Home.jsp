<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<div class="panel">
<h2><bean:message key="pageOptions.home"/></h2>
</div>
