<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
PAGE_CONTENT
