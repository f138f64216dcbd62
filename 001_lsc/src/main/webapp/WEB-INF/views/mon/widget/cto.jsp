<%-- dashboard widget cto: shared body --%>
<%@ include file="widget_body.jspf" %>
