<%-- dashboard widget wmi_c: shared body --%>
<%@ include file="widget_body.jspf" %>
