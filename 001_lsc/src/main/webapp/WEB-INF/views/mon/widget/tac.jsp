<%-- dashboard widget tac: shared body --%>
<%@ include file="widget_body.jspf" %>
