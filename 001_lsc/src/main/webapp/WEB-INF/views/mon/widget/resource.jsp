<%-- dashboard widget resource: shared body --%>
<%@ include file="widget_body.jspf" %>
