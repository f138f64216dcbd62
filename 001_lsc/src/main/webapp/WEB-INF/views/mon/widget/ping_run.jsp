<%-- dashboard widget ping_run: shared body --%>
<%@ include file="widget_body.jspf" %>
