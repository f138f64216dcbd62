<%-- dashboard widget disk_io: shared body --%>
<%@ include file="widget_body.jspf" %>
