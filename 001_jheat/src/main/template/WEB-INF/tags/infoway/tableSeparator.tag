<%@ tag pageEncoding="UTF-8" body-content="empty" %>
<%@ attribute name="titulo" required="true" %>
<%@ attribute name="colspan" required="true" %>
<tr class="separator"><td colspan="${colspan}"><strong>${titulo}</strong></td></tr>
