<%-- dashboard widget custom: shared body --%>
<%@ include file="widget_body.jspf" %>
