<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Log search, view and download (DataController), export as a background task (BgTaskController); included by template/tab_lay_out.jsp --%>
<section id="logSearch">
	<h2><spring:message code="lsc.page.log.search" /></h2>
	<form id="searchForm">
		<label><spring:message code="lsc.page.log.target" />
			<select id="s_node_key">
				<c:forEach var="g" items="${rootGroupList}">
					<option value="${g.groupId}"><c:out value="${g.groupName}" /></option>
					<c:forEach var="sub" items="${subGroupMap[g.groupId]}">
						<option value="${sub.groupId}">&nbsp;&nbsp;<c:out value="${sub.groupName}" /></option>
					</c:forEach>
				</c:forEach>
				<c:forEach var="e" items="${deviceMap}">
					<c:forEach var="d" items="${e.value}">
						<option value="${e.key}:${d.deviceId}"><c:out value="${d.deviceName}" /></option>
						<c:set var="collectKey" value="${e.key}:${d.deviceId}" />
						<c:forEach var="col" items="${collectMap[collectKey]}">
							<option value="${e.key}:${d.deviceId}:${col.collect_id}" data-download="${col.collect_type_file_download_flag}" data-collection="${col.collection_flg}">&nbsp;&nbsp;<c:out value="${d.deviceName}" /> / <c:out value="${col.fmt_collect_name}" /></option>
						</c:forEach>
					</c:forEach>
				</c:forEach>
			</select>
		</label>
		<label><spring:message code="lsc.page.log.start_date" /> <input type="text" id="s_start_date" value="<c:out value='${fn:substring(currentLocalDateTime, 0, 10)}' /> 00:00:00" size="19"></label>
		<label><spring:message code="lsc.page.log.end_date" /> <input type="text" id="s_end_date" value="<c:out value='${currentLocalDateTime}' />" size="19"></label>
		<label><spring:message code="lsc.page.log.keyword" /> <input type="text" id="s_keyword"></label>
		<select id="s_cond">
			<c:forEach var="cond" items="${searchCondList}">
				<option value="<c:out value='${cond.dicValue}' />"><c:out value="${cond.dicMessage}" /></option>
			</c:forEach>
		</select>
		<select id="s_type_select">
			<option value="a"><spring:message code="lsc.page.log.all_conditions" /></option>
			<option value="o"><spring:message code="lsc.page.log.any_condition" /></option>
		</select>
		<label><input type="checkbox" id="s_ctp_flg"> <spring:message code="lsc.page.log.collected_files" /></label>
		<label><input type="checkbox" id="s_order_asc"> <spring:message code="lsc.page.log.oldest_first" /></label>
		<button type="submit"><spring:message code="lsc.page.log.search_button" /></button>
		<button type="button" id="prevBtn"><spring:message code="lsc.page.log.prev" /></button>
		<button type="button" id="nextBtn"><spring:message code="lsc.page.log.next" /></button>
		<button type="button" id="csvBtn"><spring:message code="lsc.page.log.csv" /></button>
		<button type="button" id="bgCsvBtn"><spring:message code="lsc.page.log.bg_csv" /></button>
		<c:if test="${isNssLicensed}">
			<button type="button" id="resendBtn"><spring:message code="lsc.page.log.resend" /></button>
			<button type="button" id="bgResendBtn"><spring:message code="lsc.page.log.bg_resend" /></button>
		</c:if>
		<button type="button" id="regexBtn"><spring:message code="lsc.page.log.check_regex" /></button>
	</form>
	<p id="searchMessage" class="error"></p>
	<p><spring:message code="lsc.page.log.page" /> <span id="pageNum">1</span> / <span id="rowCount">0</span></p>
	<table class="list" id="logTable"><tbody></tbody></table>

	<h3><spring:message code="lsc.page.log.download" /></h3>
	<form method="post" action="/log/download.do">
		<label>collectId <input type="text" name="collectId" id="d_collectId"></label>
		<label><spring:message code="lsc.page.log.target_date" /> <input type="text" name="targetDate" placeholder="yyyyMMdd"></label>
		<label><spring:message code="lsc.page.log.file_name" /> <input type="text" name="fileName"></label>
		<button type="submit"><spring:message code="lsc.page.log.download" /></button>
	</form>
	<form method="post" action="/log/csv.do" id="csvForm" style="display:none"></form>
</section>
<script>
(function () {
	var paging = { page_num: 1, next_fnm: '', next_lnum: 0, prev_fnm: '', prev_lnum: 0, is_next: true };

	function params() {
		var keyword = document.getElementById('s_keyword').value;
		var nodeKey = document.getElementById('s_node_key').value;
		return {
			view_type: 'logview',
			node_key: nodeKey,
			search_type_select: document.getElementById('s_type_select').value,
			ctp_flg: document.getElementById('s_ctp_flg').checked ? 1 : 0,
			'order[0][dir]': document.getElementById('s_order_asc').checked ? 'asc' : 'desc',
			normal_search_keywords: keyword ? lsc.base64(keyword + '§' + document.getElementById('s_cond').value) : '',
			start_date: document.getElementById('s_start_date').value,
			end_date: document.getElementById('s_end_date').value,
			page_num: paging.page_num, is_next: paging.is_next,
			next_fnm: paging.next_fnm, next_lnum: paging.next_lnum,
			prev_fnm: paging.prev_fnm, prev_lnum: paging.prev_lnum,
			row_num: 100, draw: 1, csv_dte_yn: true
		};
	}

	function show(r) {
		lsc.text('searchMessage', r.message || '');
	}

	function search() {
		var parts = document.getElementById('s_node_key').value.split(':');
		if (parts.length === 3) { document.getElementById('d_collectId').value = parts[2]; }
		lsc.post('/log/list.do', params()).then(function (r) {
			show(r);
			// a Next past the last page answers no rows: the page and its paging state stay as they were
			if (paging.is_next && paging.page_num > 1 && !(r.data || []).length) { paging.page_num--; return; }
			var tbody = document.querySelector('#logTable tbody');
			tbody.innerHTML = '';
			(r.data || []).forEach(function (line) {
				var tr = document.createElement('tr');
				var td = document.createElement('td');
				td.textContent = Array.isArray(line) ? line.join(' | ') : line;
				tr.appendChild(td);
				tbody.appendChild(tr);
			});
			lsc.text('pageNum', r.pageNum || paging.page_num);
			lsc.text('rowCount', r.recordsTotal || 0);
			paging.next_fnm = r.nextFileName || '';
			paging.next_lnum = r.nextLineNum || 0;
			paging.prev_fnm = r.prevFileName || '';
			paging.prev_lnum = r.prevLineNum || 0;
		});
	}

	document.getElementById('searchForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		paging = { page_num: 1, next_fnm: '', next_lnum: 0, prev_fnm: '', prev_lnum: 0, is_next: true };
		search();
	});
	document.getElementById('nextBtn').onclick = function () { paging.page_num++; paging.is_next = true; search(); };
	document.getElementById('prevBtn').onclick = function () { if (paging.page_num > 1) { paging.page_num--; paging.is_next = false; search(); } };
	document.getElementById('csvBtn').onclick = function () {
		var form = document.getElementById('csvForm'), p = params();
		form.innerHTML = '';
		Object.keys(p).forEach(function (k) {
			var i = document.createElement('input');
			i.type = 'hidden'; i.name = k; i.value = p[k];
			form.appendChild(i);
		});
		form.submit();
	};
	document.getElementById('bgCsvBtn').onclick = function () { lsc.post('/log/bgTaskRegisterCsv.do', params()).then(show); };
	var resend = document.getElementById('resendBtn');
	if (resend) {
		resend.onclick = function () { lsc.post('/log/resendLog.do', params()).then(show); };
		document.getElementById('bgResendBtn').onclick = function () { lsc.post('/log/bgTaskRegisterResend.do', params()).then(show); };
	}
	document.getElementById('regexBtn').onclick = function () {
		lsc.post('/log/checkRegex.do', { search_keyword: lsc.base64(document.getElementById('s_keyword').value) }).then(function (r) {
			lsc.text('searchMessage', r.status === 's' ? 'OK' : r.message);
		});
	};
})();
</script>
