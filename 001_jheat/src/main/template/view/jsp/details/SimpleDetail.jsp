<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
PAGE_HEADER
COMMON_BUTTONS
<table class="yellowTable">
CLASS_DETAILS
</table>
SERVICE_DETAILS
MANY_TO_MANY_LISTING
DEPENDENT_LISTING
