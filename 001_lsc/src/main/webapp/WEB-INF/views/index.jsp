<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="lsc.page.title" /></title>
<link rel="stylesheet" href="/assets/css/lsc.css">
<script src="/assets/js/lsc.js"></script>
</head>
<body>
<form class="login" id="loginForm" method="post" action="/admin/login/login.do">
	<h1><spring:message code="lsc.page.title" /></h1>
	<% if (request.getParameter("error") != null) { %>
	<p class="error"><spring:message code="lsc.page.login.failed" /></p>
	<% } %>
	<label for="user_id"><spring:message code="lsc.page.user_id" /></label>
	<input type="text" id="user_id" name="user_id" autocomplete="username" required autofocus>
	<label for="password"><spring:message code="lsc.page.password" /></label>
	<input type="password" id="password" autocomplete="current-password" required>
	<input type="hidden" id="user_password" name="user_password">
	<button type="submit"><spring:message code="lsc.page.login" /></button>
</form>
<script>
// the password leaves the page encrypted with the session id (DigestUtil.decryptWithSessionKey)
document.getElementById('loginForm').addEventListener('submit', function (ev) {
	ev.preventDefault();
	var form = this;
	lsc.sessionId().then(function (sid) {
		document.getElementById('user_password').value = lsc.encrypt(document.getElementById('password').value, sid);
		form.submit();
	});
});
</script>
</body>
</html>
