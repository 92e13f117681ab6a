<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<%@ include file="/view/jsp/includes/Messages.jsp" %>
<jheat:ajaxItems collection="${collection}" onDelete="${onDelete}"/>
