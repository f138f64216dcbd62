<%-- dashboard widget metrics_c: shared body --%>
<%@ include file="widget_body.jspf" %>
