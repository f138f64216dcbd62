<%-- dashboard widget gwa: shared body --%>
<%@ include file="widget_body.jspf" %>
