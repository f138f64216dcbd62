<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: the collects of a group or device (CollectController.watchListHtml); a link puts its collect_id into the forms --%>
<table class="list">
	<thead><tr><th>id</th><th><spring:message code="lsc.page.col.type" /></th><th><spring:message code="lsc.page.col.collect.name" /></th><th><spring:message code="lsc.page.col.target" /></th><th><spring:message code="lsc.page.col.alert" /></th></tr></thead>
	<tbody>
	<c:forEach var="w" items="${watchList}">
		<tr data-device="<c:out value='${w.device_id}' />">
			<td><a href="#" class="collect" data-id="<c:out value='${w.collect_id}' />"><c:out value="${w.collect_id}" /></a><c:if test="${showDragIcon == 1}"> #<c:out value="${w.order_no}" /></c:if></td>
			<td><c:out value="${w.collect_type_name}" /> (<c:out value="${w.collect_type}" />)</td>
			<td><c:out value="${w.collect_name}" /></td>
			<td><c:out value="${w.target}" /></td>
			<td>${w.alert_disp}</td>
		</tr>
	</c:forEach>
	</tbody>
</table>
<p>isLscLicFree=${isLscLicFree}, isNssLicFree=${isNssLicFree}</p>
