<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Cloud synchronisation: force push (/sync/settings.do) and pull (/syn/syncServer.do); included by template/tab_lay_out.jsp --%>
<section id="synchronism">
	<h2><spring:message code="lsc.page.sync.title" /></h2>
	<button type="button" id="pushBtn"><spring:message code="lsc.page.sync.push" /></button>
	<button type="button" id="pullBtn"><spring:message code="lsc.page.sync.pull" /></button>
	<p id="syncMessage" class="error"></p>
</section>
<script>
(function () {
	function show(r) { lsc.text('syncMessage', r.message || (r.status === 's' ? 'OK' : '')); }
	document.getElementById('pushBtn').onclick = function () { lsc.post('/sync/settings.do').then(show); };
	document.getElementById('pullBtn').onclick = function () { lsc.post('/syn/syncServer.do').then(show); };
})();
</script>
