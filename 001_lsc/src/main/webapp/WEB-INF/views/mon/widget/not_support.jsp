<%-- dashboard widget not_support: shared body --%>
<%@ include file="widget_body.jspf" %>
