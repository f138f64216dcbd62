<%-- dashboard widget url: shared body --%>
<%@ include file="widget_body.jspf" %>
