<%@ page contentType="text/plain; charset=UTF-8" %><%-- forward "value" of AjaxDispatchAction: the property it read --%>${requestScope[param['class']]}
