<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="lsc.page.error" /></title>
<link rel="stylesheet" href="/assets/css/lsc.css">
</head>
<body>
<main>
	<h1><spring:message code="lsc.page.error" /></h1>
	<%-- request attribute "error": set by CheckUserTypeInterceptor and MenuController before they throw --%>
	<p class="error" id="error"><c:out value="${requestScope.error}" default="${requestScope['javax.servlet.error.message']}" /></p>
	<p><a href="/index.do"><spring:message code="lsc.page.back" /></a></p>
</main>
</body>
</html>
