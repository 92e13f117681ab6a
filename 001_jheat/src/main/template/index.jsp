<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head>
<title>APPLICATION_TITLE</title>
<meta name="description" content="APPLICATION_DESCRIPTION"/>
<meta http-equiv="refresh" content="0;url=Home.do"/>
</head>
<body><a href="Home.do">APPLICATION_TITLE</a></body>
</html>
