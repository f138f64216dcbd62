<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Answer of /sys/snmpTest.html (TroubleshootingController), shown inside sys/troubleshooting.jsp --%>
<table class="list">
	<tr><th><spring:message code="lsc.page.trouble.device" /></th><td><c:out value="${device_name}" /> <c:out value="${device_id}" /></td></tr>
	<tr><th>IP</th><td><c:out value="${testIpAddress}" /></td></tr>
	<tr><th>OID</th><td><c:out value="${testOid}" /></td></tr>
	<tr><th>timeout</th><td><c:out value="${testTimeout}" /></td></tr>
	<tr><th><spring:message code="lsc.page.trouble.elapsed" /></th><td><c:out value="${elapsedMs}" /> ms</td></tr>
	<tr><th><spring:message code="lsc.page.trouble.status" /></th><td><c:out value="${status}" /></td></tr>
	<c:if test="${not empty devAutoJudgeResult}">
		<tr><th><spring:message code="lsc.page.trouble.judge" /></th><td><c:set var="j" value="${devAutoJudgeResult}" /><c:out value="${j.makerName} / ${j.deviceName} / ${j.osName} ${j.osTypeName} (${j.makerOid} ${j.deviceOid} ${j.osOid}, unknown ${j.unKnownCode})" /></td></tr>
	</c:if>
</table>
<pre id="snmpTestResult"><c:out value="${testResult}" /></pre>
<c:if test="${status == 's'}">
	<form id="resultDownloadForm" method="post" action="/sys/resultDownload.do">
		<input type="hidden" name="file_name" value="snmp_test_<c:out value='${testIpAddress}' />.txt">
		<input type="hidden" name="result_string">
		<button type="button" id="resultDownloadBtn"><spring:message code="lsc.page.trouble.download" /></button>
	</form>
</c:if>
