<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: live SNMP test result (CollectController.snmpMonitoringTest) --%>
<p><c:out value="${monItemName}" /> status=<c:out value="${status}" /> snmpItemSelected=<c:out value="${snmpItemSelected}" /></p>
<table class="list">
	<c:forEach var="row" items="${queryResultList}">
		<tr><c:forEach var="e" items="${row}"><td><c:out value="${e.key}" /></td><td><c:out value="${e.value}" /></td></c:forEach></tr>
	</c:forEach>
</table>
