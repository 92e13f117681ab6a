<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<ul class="menu">
MENU_ITEMS
</ul>
