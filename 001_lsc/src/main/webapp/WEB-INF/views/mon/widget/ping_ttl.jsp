<%-- dashboard widget ping_ttl: shared body --%>
<%@ include file="widget_body.jspf" %>
