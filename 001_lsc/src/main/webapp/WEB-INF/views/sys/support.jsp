<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Support data download and module update (SupportController); included by template/tab_lay_out.jsp --%>
<section id="support">
	<h2><spring:message code="lsc.page.support.title" /></h2>
	<form method="post" action="/support_download.do"><button type="submit"><spring:message code="lsc.page.support.download" /></button></form>
	<button type="button" id="moduleBtn" ${isLscLicFree == 'Y' ? 'disabled' : ''}><spring:message code="lsc.page.support.module_update" /></button>
	<p id="supportMessage" class="error"></p>
</section>
<script>
(function () {
	document.getElementById('moduleBtn').onclick = function () {
		lsc.post('/support_module_update.do').then(function (r) { lsc.text('supportMessage', r.message || (r.status === 's' ? 'OK' : '')); });
	};
})();
</script>
