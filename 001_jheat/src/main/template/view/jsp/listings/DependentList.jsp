<div class="panel">
<h2>PAGE_TITLE</h2>
INSERT_BUTTON
<display:table id="ID_TABLE" name="${object.PROPERTY_NAME}" pagesize="PAGE_SIZE" defaultsort="DEFAULT_SORT" defaultorder="DEFAULT_ORDER"
	requestURI="" class="yellowTable" decorator="br.com.lantatra.jheat.webcontent.utils.AjaxBasicWrapper">
	LIST_COLUMNS
</display:table>
</div>
