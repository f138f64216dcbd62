<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: what the SNMP auto-scan found (GroupdevController.autoScan) --%>
<p><spring:message code="lsc.page.col.autoscan" />: <c:out value="${deviceIp}" /> status=<c:out value="${status}" /> scanMode=<c:out value="${scanMode}" />
	watchCount=<c:out value="${watchCount}" /> isLscLicFree=<c:out value="${isLscLicFree}" /></p>
<pre class="answer"><c:out value="${scannedCollector}" /></pre>
