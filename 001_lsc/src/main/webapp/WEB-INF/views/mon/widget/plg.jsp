<%-- dashboard widget plg: shared body --%>
<%@ include file="widget_body.jspf" %>
