<%-- dashboard widget syslog_v: shared body --%>
<%@ include file="widget_body.jspf" %>
