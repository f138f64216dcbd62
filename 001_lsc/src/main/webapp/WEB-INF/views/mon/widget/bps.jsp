<%-- dashboard widget bps: shared body --%>
<%@ include file="widget_body.jspf" %>
