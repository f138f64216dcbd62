<%-- dashboard widget customize: shared body --%>
<%@ include file="widget_body.jspf" %>
