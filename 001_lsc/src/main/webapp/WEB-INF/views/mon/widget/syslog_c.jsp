<%-- dashboard widget syslog_c: shared body --%>
<%@ include file="widget_body.jspf" %>
