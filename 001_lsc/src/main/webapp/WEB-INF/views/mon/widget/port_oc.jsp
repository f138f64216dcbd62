<%-- dashboard widget port_oc: shared body --%>
<%@ include file="widget_body.jspf" %>
