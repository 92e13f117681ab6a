<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<h1>SECTION</h1>
SEC_BODY
