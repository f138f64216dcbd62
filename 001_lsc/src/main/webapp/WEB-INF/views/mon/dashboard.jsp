<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Dashboard tabs, widget layout and widgets (DashboardController); included by template/tab_lay_out.jsp --%>
<section id="dashboard">
	<nav class="sub" id="tabs">
		<c:forEach var="t" items="${tabList}">
			<a href="?clickedTabNo=${t.widgetTabNo}" class="${t.widgetTabNo == clickedTabNo ? 'active' : ''}"><c:out value="${t.widgetTabNm}" /></a>
		</c:forEach>
	</nav>
	<p>pro: <c:out value="${isLscLicPro}" /></p>
	<div style="visibility:${demoVisibilityValue}">
		<form id="tabForm">
			<spring:message code="lsc.page.dash.tab" />
			<input type="number" id="t_no" placeholder="tabNo" value="${clickedTabNo}">
			<input type="text" id="t_name" placeholder="<spring:message code='lsc.page.dash.tab_name' />">
			<input type="number" id="t_order" placeholder="order" value="1">
			<button type="button" data-url="/dash/insertWidgetTabInfo.do"><spring:message code="lsc.page.dash.add" /></button>
			<button type="button" data-url="/dash/updateWidgetTabInfo.do"><spring:message code="lsc.page.dash.update" /></button>
			<button type="button" data-url="/dash/deleteWidgetTabInfo.do"><spring:message code="lsc.page.dash.delete" /></button>
			<button type="button" data-url="/dash/dashboardTabList.do"><spring:message code="lsc.page.dash.tab_list" /></button>
			<button type="button" data-url="/dash/dashBoardSelect.do">dashBoardSelect</button>
		</form>
		<form id="groupForm">
			<select id="g_group"><c:forEach var="g" items="${groupList}"><option value="${g.groupId}"><c:out value="${g.groupName}" /></option></c:forEach></select>
			<button type="submit"><spring:message code="lsc.page.dash.devices" /></button>
		</form>
		<button type="button" id="setupBtn"><spring:message code="lsc.page.dash.add_widget" /></button>
		<button type="button" id="saveLayoutBtn"><spring:message code="lsc.page.dash.save_layout" /></button>
	</div>
	<pre id="dashAnswer"></pre>
	<div id="setupArea"></div>
	<form id="widgetForm" style="display:none">
		<button type="button" id="w_list">1. <spring:message code="lsc.page.dash.widget_kinds" /></button>
		<select id="w_no"></select>
		<button type="button" id="w_items">2. <spring:message code="lsc.page.dash.items" /></button>
		<span id="w_itemBox"></span>
		<input type="text" id="w_title" placeholder="<spring:message code='lsc.page.dash.title' />">
		<input type="text" id="w_date" value="1" title="date period: hours, or hours,start,end">
		<input type="text" id="w_refresh" value="0" title="refresh period">
		<button type="button" id="w_preview"><spring:message code="lsc.page.dash.preview" /></button>
		<button type="submit"><spring:message code="lsc.page.dash.add" /></button>
		<div id="w_previewBox"></div>
	</form>
	<div id="widgets"></div>
</section>
<script>
(function () {
	var tabNo = '<c:out value="${clickedTabNo}" />';
	var widgets = document.getElementById('widgets');
	function show(r) { document.getElementById('dashAnswer').textContent = JSON.stringify(r, null, 1); return r; }
	function val(id) { return document.getElementById(id).value; }
	function cell(tr, tag, v) { var td = document.createElement(tag); td.textContent = v == null ? '' : (typeof v === 'object' ? JSON.stringify(v) : v); tr.appendChild(td); }

	/** chart data of /dash/widgetData.do as a table: rows of a list, or key/value of a map */
	function fill(box) {
		lsc.post('/dash/widgetData.do', { widget_id: box.getAttribute('data-widget-id') }).then(function (r) {
			box.querySelector('.lastDate').textContent = r.last_date || '';
			var rows = Array.isArray(r.data) ? r.data : Object.keys(r.data || {}).map(function (k) { return { key: k, value: r.data[k] }; });
			var cols = [];
			rows.forEach(function (row) { Object.keys(row).forEach(function (k) { if (cols.indexOf(k) < 0) { cols.push(k); } }); });
			var head = document.createElement('tr'), body = box.querySelector('tbody');
			cols.forEach(function (k) { cell(head, 'th', k); });
			box.querySelector('thead').innerHTML = '';
			box.querySelector('thead').appendChild(head);
			body.innerHTML = '';
			rows.forEach(function (row) { var tr = document.createElement('tr'); cols.forEach(function (k) { cell(tr, 'td', row[k]); }); body.appendChild(tr); });
		});
	}

	/** the text WidgetHtmlParser reads back: header class, .update("id","no","group","device") in a ready script, closing div */
	function contents(w) {
		return ['<div class="panel panel-bricky" id="' + w.widgetId + '">', '<script>', '$(document).ready(function() {',
			'widget.update("' + w.widgetId + '","' + w.widgetNo + '","' + w.groupId + '","' + w.deviceId + '");', '});',
			'<' + '/script>', '</div>'].join('\n') + '\n';
	}

	var layout = [];
	function load() {
		lsc.post('/dash/loadWidgetLayout.do', { tabNo: tabNo }).then(function (r) {
			layout = r.widgetList || [];
			widgets.innerHTML = '';
			layout.forEach(function (w) {
				var holder = document.createElement('div');
				widgets.appendChild(holder);
				fetch('/dash/widgetContents.html?widget_id=' + encodeURIComponent(w.widgetId), { credentials: 'same-origin' })
					.then(function (x) { return x.text(); }).then(function (html) {
						holder.innerHTML = html;
						var bar = document.createElement('p');
						[['<spring:message code="lsc.page.dash.info" />', function () { lsc.post('/dash/getWidgetInfo.do', { widget_id: w.widgetId }).then(show); }],
						 ['<spring:message code="lsc.page.dash.update" />', function () {
							lsc.post('/dash/saveWidgetByWidgetIdLayout.do', { contents: contents(w), tabNo: tabNo, widgetId: w.widgetId,
								widgetTitle: prompt('title', w.title) || w.title, datePeriod: prompt('date period', (w.datePeriod || '1').replace(/,+$/, '')) || '1',
								refreshPeriod: w.refreshPeriod || '0' }).then(show).then(load); }],
						 ['<spring:message code="lsc.page.dash.delete" />', function () {
							lsc.post('/dash/saveWidgetLayout.do', { tabNo: tabNo, contents: layout.filter(function (o) { return o !== w; }).map(contents).join('') }).then(show).then(load); }]
						].forEach(function (b) { var e = document.createElement('button'); e.type = 'button'; e.textContent = b[0]; e.onclick = b[1]; bar.appendChild(e); });
						holder.appendChild(bar);
						var box = holder.querySelector('.widget');
						if (box) { fill(box); }
					});
			});
		});
	}

	document.querySelectorAll('#tabForm button').forEach(function (b) {
		b.onclick = function () {
			lsc.post(b.getAttribute('data-url'), { tabNo: val('t_no'), tabNoNm: val('t_name'), tabOrderNo: val('t_order'), draw: 1, start: 0, length: 100 }).then(show);
		};
	});
	document.getElementById('groupForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		lsc.post('/dash/deviceSelect.do', { group_id: val('g_group') }).then(show);
	});
	document.getElementById('saveLayoutBtn').onclick = function () {
		lsc.post('/dash/saveWidgetLayout.do', { tabNo: tabNo, contents: layout.map(contents).join('') }).then(show);
	};

	function devices() {
		return Array.prototype.filter.call(document.querySelectorAll('#setupArea input[name=s_device]'), function (e) { return e.checked; });
	}
	function withDevices(p) {
		var body = new URLSearchParams();
		Object.keys(p).forEach(function (k) { [].concat(p[k]).forEach(function (v) { body.append(k, v); }); });
		devices().forEach(function (d) { body.append('device_ids[]', d.value); });
		return body;
	}
	function postBody(url, body) {
		return fetch(url, { method: 'POST', body: body, credentials: 'same-origin' });
	}
	function items() {
		return Array.prototype.filter.call(document.querySelectorAll('#w_itemBox input'), function (e) { return e.checked; }).map(function (e) { return e.value; });
	}
	document.getElementById('setupBtn').onclick = function () {
		fetch('/dash/setup_dialog.html', { credentials: 'same-origin' }).then(function (x) { return x.text(); }).then(function (html) {
			document.getElementById('setupArea').innerHTML = html;
			document.getElementById('widgetForm').style.display = '';
		});
	};
	document.getElementById('w_list').onclick = function () {
		postBody('/dash/getWidgetList.do', withDevices({})).then(function (x) { return x.json(); }).then(function (r) {
			show(r);
			var sel = document.getElementById('w_no');
			sel.innerHTML = '';
			(r.widgetSupportList || []).forEach(function (n) { var o = document.createElement('option'); o.value = o.textContent = n; sel.appendChild(o); });
		});
	};
	document.getElementById('w_items').onclick = function () {
		postBody('/dash/getMonItemListOfDeviceWidgetNo.do', withDevices({ widget_no: val('w_no') })).then(function (x) { return x.json(); }).then(function (r) {
			show(r);
			var box = document.getElementById('w_itemBox');
			box.innerHTML = '';
			(r.widgetMonSettingItemList || []).forEach(function (c) {
				var l = document.createElement('label'), i = document.createElement('input');
				i.type = 'checkbox'; i.value = c.collect_id; i.checked = true;
				l.appendChild(i); l.appendChild(document.createTextNode(' ' + (c.fmt_collect_name || c.collect_name) + ' '));
				box.appendChild(l);
			});
		});
	};
	function chosen() {
		var d = devices()[0];
		return { widget_id: 'w' + Date.now(), widget_no: val('w_no'), widget_title: val('w_title'),
			group_id: d ? d.getAttribute('data-group-id') : '', device_id: d ? d.value : '', 'mon_item_list[]': items() };
	}
	document.getElementById('w_preview').onclick = function () {
		postBody('/dash/widget.html', withDevices(chosen())).then(function (x) { return x.text(); }).then(function (html) {
			document.getElementById('w_previewBox').innerHTML = html;
		});
	};
	document.getElementById('widgetForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		var c = chosen(), tab = document.getElementById('s_tab');
		c.tab_no = tab && tab.value ? tab.value : tabNo;
		c.date_period = val('w_date');
		c.refresh_period = val('w_refresh');
		c.contents = contents({ widgetId: c.widget_id, widgetNo: c.widget_no, groupId: c.group_id, deviceId: c.device_id });
		postBody('/dash/regstWidgetSetting.do', withDevices(c)).then(function (x) { return x.json(); }).then(show).then(load);
	});

	load();
})();
</script>
