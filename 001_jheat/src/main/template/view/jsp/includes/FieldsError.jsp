<c:if test="${not empty fieldsError}">
<script type="text/javascript">setInvalidFields([<c:forEach var="field" items="${fieldsError}" varStatus="status">'${field}'<c:if test="${not status.last}">,</c:if></c:forEach>]);</script>
</c:if>
