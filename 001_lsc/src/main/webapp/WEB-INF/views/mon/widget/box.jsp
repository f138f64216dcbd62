<%-- dashboard widget box: shared body --%>
<%@ include file="widget_body.jspf" %>
