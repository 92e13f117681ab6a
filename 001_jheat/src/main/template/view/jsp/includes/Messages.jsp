<logic:messagesPresent>
<div class="alert error"><html:messages id="msg"><c:out value="${msg}"/><br/></html:messages></div>
</logic:messagesPresent>
<logic:messagesPresent message="true">
<div class="alert success"><html:messages id="msg" message="true"><c:out value="${msg}"/><br/></html:messages></div>
</logic:messagesPresent>
