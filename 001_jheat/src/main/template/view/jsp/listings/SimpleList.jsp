<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<h1>PAGE_TITLE</h1>
<div id="title-menu">
	TITLE_MENU
</div>
<form action="ACTION_MAPPING.do" method="post" class="not-for-print">
	<input class="hidden" type="hidden" name="action" value="list"/>
	<input class="hidden" type="hidden" name="sectionName" value="${sectionName}"/>
	<input class="hidden" type="hidden" name="className" value="CLASS_NAME"/>
	<fieldset>
	LIST_SEARCH_OPTIONS
	<button type="submit" name="search" class="actionButton"><bean:message key="pageOptions.searchAll"/></button>
	</fieldset>
</form>
<display:table id="item" name="objects" requestURI="ACTION_MAPPING.do" class="yellowTable"
	decorator="br.com.lantatra.jheat.webcontent.utils.AjaxBasicWrapper">
	LIST_COLUMNS
	METHODS_OPTIONS
</display:table>
