<%-- dashboard widget office365: shared body --%>
<%@ include file="widget_body.jspf" %>
