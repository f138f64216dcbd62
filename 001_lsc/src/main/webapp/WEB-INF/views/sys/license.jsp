<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Licence display and installation (LicController); included by template/tab_lay_out.jsp --%>
<section id="license">
	<h2><spring:message code="lsc.page.license.lsc" /></h2>
	<table class="list">
		<tr><th>lsc_lic_type</th><td><c:out value="${lsc_lic_type}" /></td></tr>
		<tr><th>lsc_license_status</th><td><c:out value="${lsc_license_status}" /></td></tr>
		<tr><th>lsc_valid_end</th><td><c:out value="${lsc_valid_end}" /></td></tr>
		<tr><th>lsc_site_code</th><td><c:out value="${lsc_site_code}" /></td></tr>
		<tr><th>lsc_license_expired</th><td><c:out value="${lsc_license_expired}" /></td></tr>
	</table>
	<h2><spring:message code="lsc.page.license.nss" /></h2>
	<table class="list">
		<tr><th>nss_license_installed</th><td><c:out value="${nss_license_installed}" /></td></tr>
		<tr><th>nss_license_status</th><td><c:out value="${nss_license_status}" /></td></tr>
		<tr><th>nss_license_expired</th><td><c:out value="${nss_license_expired}" /></td></tr>
		<tr><th>nss_lic_type</th><td><c:out value="${nss_lic_type}" /></td></tr>
		<tr><th>nss_issue_date</th><td><c:out value="${nss_issue_date}" /></td></tr>
		<tr><th>nss_valid_start</th><td><c:out value="${nss_valid_start}" /></td></tr>
		<tr><th>nss_valid_end</th><td><c:out value="${nss_valid_end}" /></td></tr>
		<tr><th>nss_site_code</th><td><c:out value="${nss_site_code}" /></td></tr>
		<tr><th>nss_lcm_code</th><td><c:out value="${nss_lcm_code}" /></td></tr>
		<tr><th>nss_lcm_name</th><td><c:out value="${nss_lcm_name}" /></td></tr>
		<tr><th>nss_serial_number</th><td><c:out value="${nss_serial_number}" /></td></tr>
		<tr><th>nss_issure</th><td><c:out value="${nss_issure}" /></td></tr>
		<tr><th>nss_auth_key</th><td><c:out value="${nss_auth_key}" /></td></tr>
		<tr><th>nss_license_data</th><td><c:out value="${nss_license_data}" /></td></tr>
	</table>

	<h3><spring:message code="lsc.page.license.install" /></h3>
	<form id="licenseForm">
		<select name="license_type">
			<option value="lsc">lsc</option>
			<option value="nss">nss</option>
		</select>
		<input type="file" name="file" required>
		<button type="submit"><spring:message code="lsc.page.license.install" /></button>
	</form>
	<button type="button" id="updateBtn"><spring:message code="lsc.page.license.update" /></button>
	<p id="licenseMessage" class="error"></p>
</section>
<script>
(function () {
	function show(r) {
		lsc.text('licenseMessage', r.message || (r.status === 's' ? 'OK' : ''));
		if (r.status === 's') { setTimeout(function () { location.reload(); }, 1500); }
	}
	document.getElementById('licenseForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		fetch('/acc/addLicenseFileCallback.do', { method: 'POST', body: new FormData(ev.target), credentials: 'same-origin' })
			.then(function (r) { return r.json(); }).then(show);
	});
	document.getElementById('updateBtn').onclick = function () { lsc.post('/acc/licenseUpdate.do').then(show); };
})();
</script>
