<%-- dashboard widget port: shared body --%>
<%@ include file="widget_body.jspf" %>
