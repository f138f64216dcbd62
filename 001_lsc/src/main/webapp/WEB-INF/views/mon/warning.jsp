<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Alert log and trap status release (WarnLogController); included by template/tab_lay_out.jsp --%>
<section id="warning">
	<form id="warnForm">
		<input type="number" id="w_group" placeholder="group_id">
		<input type="number" id="w_device" placeholder="device_id">
		<input type="number" id="w_collect" placeholder="collect_id">
		<select id="w_dir"><option>desc</option><option>asc</option></select>
		<input type="number" id="w_page" value="1" min="1"> / <input type="number" id="w_rows" value="50" min="1">
		<button type="submit"><spring:message code="lsc.page.warn.search" /></button>
	</form>
	<table class="list" id="warnTable">
		<thead><tr><th>status</th><th>date</th><th>device</th><th>IP</th><th>collect</th><th>value</th><th>type</th><th>message</th><th>alert</th><th>collect_id</th><th></th></tr></thead>
		<tbody></tbody>
	</table>
	<p id="warnAnswer"></p>
</section>
<script>
(function () {
	function val(id) { return document.getElementById(id).value; }
	var tbody = document.querySelector('#warnTable tbody');
	function load() {
		lsc.post('/warn/cacheLogSelect.do', { group_id: val('w_group'), device_id: val('w_device'), collect_id: val('w_collect'),
			draw: 1, 'order[0][dir]': val('w_dir'), page_num: val('w_page'), row_num: val('w_rows') }).then(function (r) {
			lsc.text('warnAnswer', r.recordsTotal + ' / ' + r.status);
			tbody.innerHTML = '';
			(r.data || []).forEach(function (row) {
				var tr = document.createElement('tr');
				row.forEach(function (v) { var td = document.createElement('td'); td.textContent = v; tr.appendChild(td); });
				var td = document.createElement('td'), b = document.createElement('button');
				b.type = 'button';
				b.textContent = '<spring:message code="lsc.page.warn.release" />';
				// the trap status goes back to OK (MonitorStatus.OK = 2)
				b.onclick = function () {
					lsc.post('/warn/releaseStatus.do', { col_id: row[row.length - 1], mon_status: 2 }).then(function (x) {
						lsc.text('warnAnswer', x.status + ' ' + (x.message || '')); load();
					});
				};
				td.appendChild(b);
				tr.appendChild(td);
				tbody.appendChild(tr);
			});
		});
	}
	document.getElementById('warnForm').addEventListener('submit', function (ev) { ev.preventDefault(); load(); });
	load();
})();
</script>
