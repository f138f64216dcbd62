<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Network map (DsvController): layout as JSON (nodeDataArray / linkDataArray), live status,
     device dialogs and resource panel; included by template/tab_lay_out.jsp --%>
<section id="dsv">
	<p>pro: <c:out value="${isLscLicPro}" />, traffic medium/large: <c:out value="${trafficMedium}" /> / <c:out value="${trafficLarge}" />, user: <c:out value="${loginUserId}" /></p>
	<h3><spring:message code="lsc.page.dsv.objects" /></h3>
	<c:forEach var="list" items="${[objectServerList, objectNetworkList, objectSymbolList]}">
		<div class="palette">
		<c:forEach var="o" items="${list}">
			<button type="button" class="addObject" data-key="<c:out value='${o.key}' />" data-category="<c:out value='${o.category}' />" data-source="<c:out value='${o.source}' />" title="<c:out value='${o.typeName}' />">
				<img src="/<c:out value='${o.source}' />" alt="" width="24"> <c:out value="${o.shortName}" /></button>
		</c:forEach>
		</div>
	</c:forEach>

	<h3><spring:message code="lsc.page.dsv.devices" /></h3>
	<table class="list">
		<c:forEach var="g" items="${groupList}">
			<tr><td><img src="/<c:out value='${g.iconPath}' />" alt="" width="24"></td><td colspan="2"><c:out value="${g.groupName}" /></td>
				<td><button type="button" class="addNode" data-key="${g.groupId}" data-category="group" data-name="<c:out value='${g.groupName}' />" data-source="<c:out value='${g.iconPath}' />" style="visibility:${visibilityValue}"><spring:message code="lsc.page.dsv.place" /></button></td></tr>
			<c:forEach var="d" items="${deviceList}">
				<c:if test="${d.groupId == g.groupId}">
				<tr><td></td><td><img src="/<c:out value='${d.iconPath}' />" alt="" width="24"> <c:out value="${d.deviceName}" /></td><td><c:out value="${d.deviceIp}" /></td>
					<td><button type="button" class="addNode" data-key="${g.groupId}.${d.deviceId}" data-category="device" data-name="<c:out value='${d.deviceName}' />" data-source="<c:out value='${d.iconPath}' />" style="visibility:${visibilityValue}"><spring:message code="lsc.page.dsv.place" /></button>
						<button type="button" class="dialog" data-node="${g.groupId}.${d.deviceId}"><spring:message code="lsc.page.dsv.dialog" /></button>
						<a href="/customView.do?deviceInfoId=${d.deviceId}" target="_blank"><spring:message code="lsc.page.dsv.custom_view" /></a>
						<a href="/customDesign.do?deviceInfoId=${d.deviceId}" target="_blank" style="visibility:${visibilityValue}"><spring:message code="lsc.page.dsv.designer" /></a></td></tr>
				</c:if>
			</c:forEach>
		</c:forEach>
	</table>

	<h3><spring:message code="lsc.page.dsv.layout" /></h3>
	<textarea id="dsvText" rows="12" cols="120">{"nodeDataArray":[],"linkDataArray":[]}</textarea>
	<div>
		<button type="button" id="loadBtn"><spring:message code="lsc.page.dsv.load" /></button>
		<span style="visibility:${visibilityValue}">
			<button type="button" id="resetBtn"><spring:message code="lsc.page.dsv.reset" /></button>
			<button type="button" id="levelBtn"><spring:message code="lsc.page.dsv.build" /></button>
			<button type="button" id="saveBtn"><spring:message code="lsc.page.dsv.save" /></button>
			<button type="button" id="syncBtn">syncDsv</button>
			<button type="button" id="syncDataBtn">syncDsvData</button>
			<button type="button" id="touchBtn">updateLastGroupDeviceUpdatedTime</button>
		</span>
	</div>
	<form id="exportForm" style="visibility:${demoVisibilityValue}">
		<spring:message code="lsc.page.dsv.export" />:
		<select id="exportFrom"><c:forEach var="u" items="${lscUserList}"><option value="<c:out value='${u.userId}' />" ${u.disabled}><c:out value="${u.userName}" /></option></c:forEach></select>
		&rarr;
		<select id="exportTo"><c:forEach var="u" items="${lscUserList}"><option value="<c:out value='${u.userId}' />"><c:out value="${u.userName}" /></option></c:forEach></select>
		<button type="submit"><spring:message code="lsc.page.dsv.export" /></button>
	</form>

	<h3><spring:message code="lsc.page.dsv.status" /></h3>
	<button type="button" id="statusBtn"><spring:message code="lsc.page.dsv.status" /></button>
	<form id="trafficForm">
		<input type="text" id="t_node" placeholder="nodeId (group.device)"> <input type="text" id="t_link" placeholder="linkId"> <input type="text" id="t_collect" placeholder="collectId">
		<button type="submit"><spring:message code="lsc.page.dsv.traffic" /></button>
		<button type="button" id="urlBtn"><spring:message code="lsc.page.dsv.url_contents" /></button>
	</form>
	<div id="dialogBox"></div>

	<h3><spring:message code="lsc.page.dsv.resource" /></h3>
	<button type="button" id="resourceBtn">selectResourceItemInfo</button>
	<button type="button" id="systemBtn">selectSystemInfo</button>
	<form id="displayForm"><input type="text" id="selIds" placeholder="item_id;graph_type,..."> <button type="submit">updateDisplaySetup</button></form>
	<pre id="dsvAnswer"></pre>
</section>
<script>
(function () {
	var text = document.getElementById('dsvText');
	function show(r) { document.getElementById('dsvAnswer').textContent = JSON.stringify(r, null, 1); return r; }
	function val(id) { return document.getElementById(id).value; }
	function model() { return JSON.parse(text.value); }
	function setModel(m) { text.value = JSON.stringify(m, null, 1); }
	function on(id, f) { document.getElementById(id).onclick = f; }
	function dsvParam() { return { dsv: lsc.base64(JSON.stringify(model())), initTree: 0 }; }
	function dialog(url) {
		fetch(url, { credentials: 'same-origin' }).then(function (x) { return x.text(); }).then(function (h) { document.getElementById('dialogBox').innerHTML = h; });
	}
	function addNode(key, category, name, source) {
		var m = model(), n = m.nodeDataArray.length;
		m.nodeDataArray.push({ key: key, category: category, name: name, source: source, loc: (100 + 80 * n) + ' 100' });
		// a device hangs under its group node when that node is placed
		var group = String(key).split('.')[0];
		if (category === 'device' && m.nodeDataArray.some(function (o) { return String(o.key) === group && o.category === 'group'; })) {
			m.linkDataArray.push({ from: group, to: key });
		}
		setModel(m);
	}
	document.querySelectorAll('.addNode').forEach(function (b) {
		b.onclick = function () { addNode(b.getAttribute('data-key'), b.getAttribute('data-category'), b.getAttribute('data-name'), b.getAttribute('data-source')); };
	});
	document.querySelectorAll('.addObject').forEach(function (b) {
		b.onclick = function () { addNode(b.getAttribute('data-key') + '_' + Date.now(), b.getAttribute('data-category'), b.title, b.getAttribute('data-source')); };
	});
	document.querySelectorAll('.dialog').forEach(function (b) {
		b.onclick = function () { dialog('/dsv/dialog_watch.html?nodeId=' + encodeURIComponent(b.getAttribute('data-node'))); };
	});
	function load(reset) {
		lsc.post('/dsv/getDsv.do', { reset: reset }).then(function (r) {
			show(r);
			if (r.data) { text.value = r.data; }
		});
	}
	on('loadBtn', function () { load(''); });
	on('resetBtn', function () { load('1'); });
	on('levelBtn', function () {
		lsc.post('/col/groupDeviceByLevel.do').then(function (r) {
			show(r);
			var m = { nodeDataArray: [{ key: 'lsc', category: 'lsc', name: 'LSC', loc: r.lscx + ' ' + r.lscy }], linkDataArray: [] };
			[r.lvl1 || [], r.lvl2 || [], r.lvl3 || []].forEach(function (level, i) {
				level.forEach(function (o, j) {
					var key = o.type === 'device' ? o.parentKey + '.' + o.key : String(o.key);
					m.nodeDataArray.push({ key: key, category: o.type, name: o.name, icon: o.icon, loc: (j * (r.perNodeWidth || 80)) + ' ' + (100 * (i + 1)) });
					m.linkDataArray.push({ from: i === 0 ? 'lsc' : String(o.parentKey), to: key });
				});
			});
			setModel(m);
		});
	});
	on('saveBtn', function () { lsc.post('/dsv/saveDsv.do', dsvParam()).then(show); });
	on('syncBtn', function () { lsc.post('/dsv/syncDsv.do', dsvParam()).then(show); });
	on('syncDataBtn', function () { lsc.post('/dsv/syncDsvData.do', dsvParam()).then(show); });
	on('touchBtn', function () { lsc.post('/dsv/updateLastGroupDeviceUpdatedTime.do').then(show); });
	on('statusBtn', function () { lsc.post('/dsv/getDsvDeviceStatus.do').then(show); });
	on('urlBtn', function () { lsc.post('/dsv/getDsvUrlContents.do', { collectId: val('t_collect') }).then(show); });
	on('resourceBtn', function () { lsc.post('/dsv/selectResourceItemInfo.do').then(show); });
	on('systemBtn', function () { lsc.post('/dsv/selectSystemInfo.do').then(show); });
	document.getElementById('displayForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		lsc.post('/dsv/updateDisplaySetup.do', { sel_id_list: lsc.base64(val('selIds')) }).then(show);
	});
	document.getElementById('trafficForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		dialog('/dsv/dialog_traffic_watch.html?nodeId=' + encodeURIComponent(val('t_node')) + '&linkId=' + encodeURIComponent(val('t_link')) + '&collectId=' + encodeURIComponent(val('t_collect')));
	});
	document.getElementById('exportForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		lsc.post('/dash/dsvExport.do', { dsv_target_id: val('exportFrom'), dsv_destiny_id: val('exportTo') }).then(show);
	});
	load('');
})();
</script>
