<%-- dashboard widget cpu: shared body --%>
<%@ include file="widget_body.jspf" %>
