<%-- dashboard widget metrics: shared body --%>
<%@ include file="widget_body.jspf" %>
