<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Plugin administration (PluginController, SupportController reload); included by template/tab_lay_out.jsp --%>
<section id="pluginAdmin">
	<h2><spring:message code="lsc.page.plugin.title" /></h2>
	<form id="uploadForm">
		<input type="file" name="file" required>
		<label>scope_plugin_id <input type="text" name="scope_plugin_id"></label>
		<button type="submit"><spring:message code="lsc.page.plugin.upload" /></button>
		<button type="button" id="reloadBtn"><spring:message code="lsc.page.plugin.reload" /></button>
	</form>
	<p id="pluginMessage" class="error"></p>
	<table class="list" id="pluginTable">
		<thead><tr>
			<th><spring:message code="lsc.page.plugin.id" /></th>
			<th><spring:message code="lsc.page.plugin.active_version" /></th>
			<th><spring:message code="lsc.page.plugin.status" /></th>
			<th><spring:message code="lsc.page.plugin.usage" /></th>
			<th><spring:message code="lsc.page.plugin.versions" /></th>
		</tr></thead>
		<tbody></tbody>
	</table>
</section>
<script>
(function () {
	var tbody = document.querySelector('#pluginTable tbody');

	function show(r) { lsc.text('pluginMessage', r.message || (r.status === 's' ? 'OK' : '')); load(); }

	function cell(tr, v) {
		var td = document.createElement('td');
		td.textContent = v == null ? '' : v;
		tr.appendChild(td);
		return td;
	}

	function load() {
		lsc.post('/col/pluginAdminList.do').then(function (r) {
			tbody.innerHTML = '';
			(r.plugins || []).forEach(function (p) {
				var tr = document.createElement('tr');
				cell(tr, p.name || p.pluginId);
				cell(tr, p.activeVersion);
				cell(tr, p.status);
				cell(tr, p.usageCount);
				var td = cell(tr, '');
				(p.versions || []).forEach(function (v) {
					var div = document.createElement('div');
					div.textContent = v.version + ' ';
					[['<spring:message code="lsc.page.plugin.activate" />', '/col/pluginAdminActivate.do'],
					 ['<spring:message code="lsc.page.plugin.delete" />', '/col/pluginAdminDelete.do']].forEach(function (a) {
						var b = document.createElement('button');
						b.textContent = a[0];
						b.onclick = function () { lsc.post(a[1], { plugin_id: p.pluginId, plugin_version: v.version }).then(show); };
						div.appendChild(b);
					});
					td.appendChild(div);
				});
				tbody.appendChild(tr);
			});
		});
	}

	document.getElementById('uploadForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		fetch('/col/pluginAdminUpload.do', { method: 'POST', body: new FormData(ev.target), credentials: 'same-origin' })
			.then(function (r) { return r.json(); }).then(show);
	});
	document.getElementById('reloadBtn').onclick = function () {
		fetch('/api/reloadplugin.do', { credentials: 'same-origin' }).then(function (r) { return r.json(); }).then(show);
	};
	load();
})();
</script>
