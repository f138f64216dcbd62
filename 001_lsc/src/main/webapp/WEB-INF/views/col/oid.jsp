<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- SNMP OID master (OidController); included by template/tab_lay_out.jsp --%>
<script src="/assets/js/col.js"></script>
<section id="colOid">
	<h2><spring:message code="lsc.page.col.oid" /> (${oidCount})</h2>
	<table class="list">
		<thead><tr><th>id</th><th><spring:message code="lsc.page.col.oid.name" /></th><th>OID</th><th><spring:message code="lsc.page.col.oid.type" /></th><th><spring:message code="lsc.page.col.oid.readonly" /></th></tr></thead>
		<tbody>
		<c:forEach var="o" items="${oidList}">
			<tr><td><a href="#" class="oid" data-id="${o.id}" data-oid="<c:out value='${o.oid}' />" data-name="<c:out value='${o.title}' />" data-type="<c:out value='${o.responseType}' />">${o.id}</a></td>
			<td><c:out value="${o.title}" /></td><td><c:out value="${o.oid}" /></td><td><c:out value="${o.responseType}" /></td><td><c:out value="${o.readOnly}" /></td></tr>
		</c:forEach>
		</tbody>
	</table>
	<div id="oidForms"></div>
</section>
<script>
(function () {
	var box = document.getElementById('oidForms');
	col.forms(box, {"/col/oidList.do":[["draw",0],["start",0],["length",0]],"/col/oidRegister.do":[["oid_name",0],["oid",0],["response_type",0]],"/col/oidRemove.do":[["id",0]],"/col/oidSelect.do":[["oid",0],["id",0]],"/col/oidUpdate.do":[["id",0],["oid_name",0],["oid",0],["response_type",0]]}, { values: { draw: 1, start: 0, length: 1000 } });
	document.getElementById('colOid').addEventListener('click', function (ev) {
		var a = ev.target;
		if (!a.classList.contains('oid')) { return; }
		ev.preventDefault();
		col.fill(box, 'id', a.dataset.id);
		col.fill(box, 'oid', a.dataset.oid);
		col.fill(box, 'oid_name', a.dataset.name);
		col.fill(box, 'response_type', a.dataset.type);
	});
})();
</script>
