<%-- dashboard widget aruba: shared body --%>
<%@ include file="widget_body.jspf" %>
