<%-- dashboard widget if_sts: shared body --%>
<%@ include file="widget_body.jspf" %>
