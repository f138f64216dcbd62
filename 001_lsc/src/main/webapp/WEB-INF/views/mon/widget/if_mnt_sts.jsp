<%-- dashboard widget if_mnt_sts: shared body --%>
<%@ include file="widget_body.jspf" %>
