<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Troubleshooting SNMP test (TroubleshootingController, fragment sys/snmp_test_res) and result download; included by template/tab_lay_out.jsp --%>
<section id="troubleshooting">
	<h2><spring:message code="lsc.page.trouble.title" /> (<c:out value="${groupCount}" /> / <c:out value="${deviceCount}" />)</h2>
	<form id="snmpForm">
		<label><spring:message code="lsc.page.trouble.device" />
			<select id="t_device">
				<option value=""></option>
				<c:forEach var="d" items="${deviceList}">
					<option value="${d.deviceId}" data-name="<c:out value='${d.deviceName}' />" data-ip="<c:out value='${d.deviceIp}' />"
						data-community="<c:out value='${d.community}' />" data-version="${d.snmpVersion}" data-user="<c:out value='${d.snmpUserId}' />"
						data-level="${d.snmpSecurityLevel}" data-auth="${d.snmpAuthProtocol}" data-priv="${d.snmpPrivProtocol}"
						data-context="<c:out value='${d.snmpContextname}' />" data-engine="<c:out value='${d.snmpEngineid}' />"><c:out value="${d.deviceName}" /></option>
				</c:forEach>
			</select>
		</label>
		<input type="hidden" name="device_id"><input type="hidden" name="device_name">
		<label>device_ip <input type="text" name="device_ip" required></label>
		<label>snmp_version <input type="text" name="snmp_version" size="2" value="1" title="0 v1, 1 v2c, 3 v3"></label>
		<label>community <input type="text" name="community" value="public"></label>
		<label>snmp_userid <input type="text" name="snmp_userid"></label>
		<label>snmp_level <input type="text" name="snmp_level" size="2" value="1"></label>
		<label>snmp_auth_protocol <input type="text" name="snmp_auth_protocol" size="2"></label>
		<label>snmp_auth_password <input type="password" name="snmp_auth_password"></label>
		<label>snmp_priv_protocol <input type="text" name="snmp_priv_protocol" size="2"></label>
		<label>snmp_priv_password <input type="password" name="snmp_priv_password"></label>
		<label>snmp_contextname <input type="text" name="snmp_contextname"></label>
		<label>snmp_engineid <input type="text" name="snmp_engineid"></label>
		<label>oid <input type="text" name="oid" value="1.3.6.1.2.1.1"></label>
		<label>max_rep <input type="text" name="max_rep" size="4" value="<c:out value='${maxRepetition}' />"></label>
		<label>timeout <input type="text" name="timeout" size="4" value="5"></label>
		<button type="submit"><spring:message code="lsc.page.trouble.run" /></button>
	</form>
	<div id="snmpResult"></div>
</section>
<script>
(function () {
	var form = document.getElementById('snmpForm');
	document.getElementById('t_device').onchange = function () {
		var o = this.options[this.selectedIndex];
		form.elements.device_id.value = o.value;
		form.elements.device_name.value = o.getAttribute('data-name') || '';
		form.elements.device_ip.value = o.getAttribute('data-ip') || '';
		form.elements.community.value = o.getAttribute('data-community') || '';
		form.elements.snmp_version.value = o.getAttribute('data-version') || '';
		form.elements.snmp_userid.value = o.getAttribute('data-user') || '';
		form.elements.snmp_level.value = o.getAttribute('data-level') || '1';
		form.elements.snmp_auth_protocol.value = o.getAttribute('data-auth') || '';
		form.elements.snmp_priv_protocol.value = o.getAttribute('data-priv') || '';
		form.elements.snmp_contextname.value = o.getAttribute('data-context') || '';
		form.elements.snmp_engineid.value = o.getAttribute('data-engine') || '';
	};
	form.addEventListener('submit', function (ev) {
		ev.preventDefault();
		var box = document.getElementById('snmpResult');
		box.textContent = '...';
		fetch('/sys/snmpTest.html', { method: 'POST', body: new URLSearchParams(new FormData(form)), credentials: 'same-origin' })
			.then(function (r) { return r.text(); })
			.then(function (html) {
				box.innerHTML = html;
				var b = document.getElementById('resultDownloadBtn');
				if (b) {
					b.onclick = function () {
						var f = document.getElementById('resultDownloadForm');
						f.elements.result_string.value = lsc.base64(document.getElementById('snmpTestResult').textContent);
						f.submit();
					};
				}
			});
	});
})();
</script>
