<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Bulk device registration from CSV (BulkRegisterController); included by template/tab_lay_out.jsp --%>
<script src="/assets/js/col.js"></script>
<section id="colBulk">
	<h2><spring:message code="lsc.page.col.bulk" /></h2>
	<p>isLscLicensed=${isLscLicensed}, isLscLicPro=${isLscLicPro}, collLogKeepDay=${collLogKeepDay}, monitor_interval=${monitor_interval}, showAlertSkipOption=${showAlertSkipOption}</p>
	<p><spring:message code="lsc.page.col.groups" />: <c:forEach var="n" items="${groupNameList}"><c:out value="${n}" /> </c:forEach></p>
	<p><spring:message code="lsc.page.col.timezone" />: <select><c:forEach var="t" items="${timezoneList}"><option><c:out value="${t.timezone}" /></option></c:forEach></select>
		<spring:message code="lsc.page.col.weekday" />: <c:forEach var="w" items="${weekday}"><c:out value="${w.dicValue}=${w.dicMessage}" /> </c:forEach></p>
	<form id="csvForm">
		<input type="file" name="file" accept=".csv" required>
		<button type="button" data-url="/col/bulk/check.do"><spring:message code="lsc.page.col.bulk.check" /></button>
		<button type="button" data-url="/col/bulk/register.do"><spring:message code="lsc.page.col.bulk.register" /></button>
	</form>
	<pre id="csvAnswer"></pre>
	<div id="bulkForms"></div>
</section>
<script>
(function () {
	var form = document.getElementById('csvForm'), out = document.getElementById('csvAnswer');
	form.querySelectorAll('button').forEach(function (b) {
		b.addEventListener('click', function () {
			var data = new FormData(form);
			data.append('originalFileName', encodeURIComponent(form.file.files.length ? form.file.files[0].name : ''));
			fetch(b.dataset.url, { method: 'POST', body: data, credentials: 'same-origin' })
				.then(function (r) { return r.text(); }).then(function (t) { out.textContent = t; });
		});
	});
	col.forms(document.getElementById('bulkForms'), {"/col/bulk/csvBulkRegistList.do":[],"/col/bulk/downloadFailed.do":[["fileName",0]],"/col/bulk/failedFileExists.do":[["fileName",0]],"/col/bulk/interrupt.do":[],"/col/bulk/progress.do":[],"/col/bulk/resume.do":[],"/col/bulk/template.do":[["group_name",0],["device_name",0],["device_ip_from",0],["device_ip_to",0],["icon",0],["monitor_interval",0],["coll_log_keep_unit",0],["coll_log_keep_day",0],["coll_log_keep_cond",0],["skip_time_list",0],["snmp_version",0],["community",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0]]}, { kinds: { '/col/bulk/template.do': 'download', '/col/bulk/downloadFailed.do': 'download' },
		values: { icon: 28, monitor_interval: 180, coll_log_keep_unit: 'D', coll_log_keep_day: 10, snmp_version: 1, snmp_level: 1, community: 'public' } });
})();
</script>
