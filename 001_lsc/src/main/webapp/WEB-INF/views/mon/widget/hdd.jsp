<%-- dashboard widget hdd: shared body --%>
<%@ include file="widget_body.jspf" %>
