<%-- dashboard widget cloudwatch_log: shared body --%>
<%@ include file="widget_body.jspf" %>
