<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Version update (AccController updateInfo / updateExec); included by template/tab_lay_out.jsp --%>
<section id="versionUp">
	<h2><spring:message code="lsc.page.vup.title" /></h2>
	<button type="button" id="infoBtn"><spring:message code="lsc.page.vup.check" /></button>
	<p id="vupInfo"></p>
	<button type="button" id="execBtn" disabled><spring:message code="lsc.page.vup.exec" /></button>
	<p id="vupMessage" class="error"></p>
</section>
<script>
(function () {
	document.getElementById('infoBtn').onclick = function () {
		lsc.post('/acc/updateInfo.do').then(function (r) {
			lsc.text('vupMessage', r.message || '');
			if (r.updatable === '1') {
				lsc.text('vupInfo', '<spring:message code="lsc.page.vup.available" /> ' + r.apt_version + ' (' + r.build_number + ')');
				document.getElementById('execBtn').disabled = false;
			} else {
				lsc.text('vupInfo', r.status === 's' ? '<spring:message code="lsc.page.vup.latest" />' : '');
			}
		});
	};
	document.getElementById('execBtn').onclick = function () {
		lsc.post('/acc/updateExec.do').then(function (r) { lsc.text('vupMessage', r.message || (r.status === 's' ? 'OK' : '')); });
	};
})();
</script>
