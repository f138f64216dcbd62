<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Background tasks (BgTaskController): list, progress, download, cancel, rerun, delete; included by template/tab_lay_out.jsp --%>
<section id="bgTask">
	<h2><spring:message code="lsc.page.bgtask.list" /></h2>
	<button type="button" id="reloadBtn"><spring:message code="lsc.page.bgtask.reload" /></button>
	<button type="button" id="deleteCompletedBtn"><spring:message code="lsc.page.bgtask.delete_completed" /></button>
	<table class="list" id="taskTable">
		<thead><tr>
			<th><spring:message code="lsc.page.bgtask.kind" /></th>
			<th><spring:message code="lsc.page.bgtask.condition" /></th>
			<th><spring:message code="lsc.page.bgtask.status" /></th>
			<th><spring:message code="lsc.page.bgtask.progress" /></th>
			<th><spring:message code="lsc.page.bgtask.reg_date" /></th>
			<th><spring:message code="lsc.page.bgtask.end_date" /></th>
			<th><spring:message code="lsc.page.bgtask.files" /></th>
			<th></th>
		</tr></thead>
		<tbody></tbody>
	</table>
	<p id="taskMessage" class="error"></p>
</section>
<script>
(function () {
	var tbody = document.querySelector('#taskTable tbody');
	var kinds = { 1: '<spring:message code="lsc.page.bgtask.kind_csv" />', 2: '<spring:message code="lsc.page.bgtask.kind_resend" />' };

	function show(r) { lsc.text('taskMessage', r.message || ''); load(); }

	function cell(tr, value) {
		var td = document.createElement('td');
		td.textContent = value == null ? '' : value;
		tr.appendChild(td);
		return td;
	}

	function button(td, label, url, jobId) {
		var b = document.createElement('button');
		b.textContent = label;
		b.onclick = function () { lsc.post(url, { job_id: jobId }).then(show); };
		td.appendChild(b);
	}

	function load() {
		lsc.post('/log/bgTaskList.do').then(function (r) {
			tbody.innerHTML = '';
			(r.taskList || []).forEach(function (t) {
				var tr = document.createElement('tr');
				cell(tr, kinds[t.jobKind] || t.jobKind);
				cell(tr, typeof t.searchCondition === 'object' ? JSON.stringify(t.searchCondition) : t.searchCondition);
				cell(tr, t.status + (t.errorMessage ? ' ' + t.errorMessage : ''));
				cell(tr, t.doneSize + ' / ' + t.totalSize);
				cell(tr, t.regDate);
				cell(tr, t.endDate);
				var files = cell(tr, '');
				(t.files || []).forEach(function (f) {
					var name = typeof f === 'object' ? (f.fileName || f.name) : f;
					var a = document.createElement('a');
					a.textContent = name;
					a.href = '/log/bgTaskDownload.do?job_id=' + encodeURIComponent(t.jobId) + '&file_name=' + encodeURIComponent(name);
					a.style.display = 'block';
					files.appendChild(a);
				});
				var td = cell(tr, '');
				button(td, '<spring:message code="lsc.page.bgtask.cancel" />', '/log/bgTaskCancel.do', t.jobId);
				button(td, '<spring:message code="lsc.page.bgtask.rerun" />', '/log/bgTaskRerun.do', t.jobId);
				button(td, '<spring:message code="lsc.page.bgtask.delete" />', '/log/bgTaskDelete.do', t.jobId);
				tbody.appendChild(tr);
			});
		});
	}

	document.getElementById('reloadBtn').onclick = load;
	document.getElementById('deleteCompletedBtn').onclick = function () { lsc.post('/log/bgTaskDeleteCompleted.do').then(show); };
	load();
	setInterval(load, 10000);
})();
</script>
