<%-- dashboard widget wmi_v: shared body --%>
<%@ include file="widget_body.jspf" %>
