<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Link (traffic) dialog of the network map (DsvController.dialogTrafficWatch) --%>
<div class="dsvDialog" data-node-id="<c:out value='${nodeId}' />" data-link-id="<c:out value='${linkId}' />" data-collect-id="<c:out value='${collectId}' />">
	<h3>${title}</h3>
	<%@ include file="collect_table.jspf" %>
</div>
