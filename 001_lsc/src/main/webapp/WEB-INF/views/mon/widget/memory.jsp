<%-- dashboard widget memory: shared body --%>
<%@ include file="widget_body.jspf" %>
