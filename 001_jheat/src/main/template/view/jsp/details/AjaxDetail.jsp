<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<table class="yellowTable">
CLASS_DETAILS
</table>
SERVICE_DETAILS
MANY_TO_MANY_LISTING
DEPENDENT_LISTING
