<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<tiles:importAttribute name="pageTitle" scope="request"/>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html>
<head>
<title>APPLICATION_TITLE - <c:out value="${pageTitle}"/></title>
<meta name="description" content="APPLICATION_DESCRIPTION"/>
<link rel="stylesheet" type="text/css" href="${ctx}/css/jheat.css"/>
<script type="text/javascript">var contextName = '${ctx}';</script>
<script type="text/javascript" src="${ctx}/js/prototype.js"></script>
<script type="text/javascript" src="${ctx}/js/ajaxtags.js"></script>
<script type="text/javascript" src="${ctx}/dwr/engine.js"></script>
<script type="text/javascript" src="${ctx}/dwr/interface/AjaxLoader.js"></script>
<script type="text/javascript" src="${ctx}/js/jheat.js"></script>
</head>
<body>
<div id="header" class="not-for-print">
	<h1>APPLICATION_TITLE</h1>
	<p>APPLICATION_DESCRIPTION</p>
	<ul><jheat:sectionsList/></ul>
</div>
<div id="menu" class="not-for-print"><tiles:insert attribute="mainMenu"/></div>
<div id="content">
	<%@ include file="/view/jsp/includes/Messages.jsp" %>
	<tiles:insert attribute="body"/>
</div>
</body>
</html>
