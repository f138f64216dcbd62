<%-- dashboard widget cloudwatch: shared body --%>
<%@ include file="widget_body.jspf" %>
