<%-- dashboard widget if_bps: shared body --%>
<%@ include file="widget_body.jspf" %>
