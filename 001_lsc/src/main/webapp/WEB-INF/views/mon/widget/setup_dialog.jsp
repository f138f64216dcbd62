<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Widget setup (DashboardController.dialogWatch): tabs, groups with their devices and collects;
     dashboard.jsp runs the buttons --%>
<div id="setupDialog">
	<label><spring:message code="lsc.page.dash.tab" />
		<select id="s_tab"><c:forEach var="t" items="${tabList}"><option value="${t.widgetTabNo}"><c:out value="${t.widgetTabNm}" /></option></c:forEach></select>
	</label>
	<c:forEach var="root" items="${rootGroupList}">
		<c:set var="g" value="${root}" />
		<%@ include file="setup_group.jspf" %>
		<c:forEach var="g" items="${subGroupMap[root.groupId]}">
			<%@ include file="setup_group.jspf" %>
		</c:forEach>
	</c:forEach>
</div>
