<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<div class="alert error"><bean:message key="authenticator.accessDenied" arg0=""/></div>
