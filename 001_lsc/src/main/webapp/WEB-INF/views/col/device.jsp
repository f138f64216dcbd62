<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Groups, devices, auto-scan (GroupdevController); included by template/tab_lay_out.jsp --%>
<script src="/assets/js/col.js"></script>
<section id="colDevice">
	<h2><spring:message code="lsc.page.col.groups" /> (${groupCount})</h2>
	<ul class="tree">
	<c:forEach var="g" items="${rootGroupList}">
		<li><a href="#" class="grp" data-id="${g.groupId}"><c:out value="${g.groupName}" /></a> (${g.groupId})
			<ul>
			<c:forEach var="s" items="${subGroupMap[g.groupId]}">
				<li><a href="#" class="grp" data-id="${s.groupId}"><c:out value="${s.groupName}" /></a> (${s.groupId})</li>
			</c:forEach>
			</ul>
		</li>
	</c:forEach>
	</ul>
	<h3><spring:message code="lsc.page.col.devices" /> (${deviceCount})</h3>
	<ul>
	<c:forEach var="d" items="${deviceList}">
		<li><a href="#" class="dev" data-id="${d.deviceId}" data-group="${d.groupId}"><c:out value="${d.deviceName}" /></a> <c:out value="${d.deviceIp}" /> (${d.deviceId})</li>
	</c:forEach>
	</ul>
	<p><spring:message code="lsc.page.col.device.info" />: isLscLicensed=${isLscLicensed}, isLscLicPro=${isLscLicPro}, maxDeviceCount=${maxDeviceCount},
		monitor_interval=${monitor_interval}, watchLogKeepDay=${watchLogKeepDay}, collLogKeepDay=${collLogKeepDay}, showAlertSkipOption=${showAlertSkipOption}</p>
	<p><spring:message code="lsc.page.col.timezone" />:
		<select id="timezones"><c:forEach var="t" items="${timezoneList}"><option><c:out value="${t.timezone}" /></option></c:forEach></select>
		<spring:message code="lsc.page.col.weekday" />: <c:forEach var="w" items="${weekday}"><c:out value="${w.dicValue}=${w.dicMessage}" /> </c:forEach></p>
	<h3><spring:message code="lsc.page.col.groups" /></h3><div id="groups"></div>
	<h3><spring:message code="lsc.page.col.devices" /></h3><div id="devices"></div>
	<h3><spring:message code="lsc.page.col.autoscan" /></h3><div id="autoscan"></div>
</section>
<script>
(function () {
	var all = {"/col/autoScan.html":[["device_id",0],["device_ip",0],["community",0],["snmp_version",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0]],"/col/deviceList.do":[["draw",0],["group_key",0]],"/col/deviceMove.do":[["device_id",0],["group_id",0],["position",0],["siblings[]",0]],"/col/deviceRegister.do":[["group_id",0],["device_name",0],["device_ip",0],["time_zone",0],["device_type",0],["community",0],["icon",0],["snmp_version",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0],["coll_log_keep_day",0],["coll_log_keep_unit",0],["coll_log_keep_cond",0],["monitor_interval",0],["skip_time_list",0]],"/col/deviceRemove.do":[["device_id",0]],"/col/deviceSelect.do":[["device_id",0]],"/col/deviceUpdate.do":[["device_id",0],["device_name",0],["device_ip",0],["time_zone",0],["icon",0],["community",0],["snmp_version",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0],["coll_log_keep_day",0],["coll_log_keep_unit",0],["coll_log_keep_cond",0],["monitor_interval",0],["skip_time_list",0]],"/col/deviceUpdateLicenseUpt.do":[],"/col/getGroupInfo.do":[["group_id",0]],"/col/getRootGroupList.do":[],"/col/getSupportSnmpList.do":[["device_id",0]],"/col/getSupportWatchItemList.do":[["device_id",0],["collect_type",0]],"/col/getSupportWatchItemParamList.do":[["device_id",0],["collect_type",0],["collect_name",0],["mon_item_id",0],["mon_item_text",0]],"/col/getWatchCountList.do":[],"/col/groupDeviceInfo.do":[],"/col/groupListSelect.do":[["draw",0],["start",0],["length",0],["order[0][column]",0],["order[0][dir]",0]],"/col/groupMove.do":[["group_id",0],["parent_id",0],["position",0],["siblings[]",0]],"/col/groupRegister.do":[["parent_group",0],["group_name",0],["icon",0]],"/col/groupRemove.do":[["group_name",0],["group_id",0]],"/col/groupUpdate.do":[["group_name",0],["group_id",0],["icon",0]],"/col/monitoringServiceForceRegister.do":[["device_id",0],["device_name",0],["community",0],["snmp_version",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0],["coll_log_keep_day",0],["coll_log_keep_unit",0],["coll_log_keep_cond",0],["monitor_interval",0],["watchData",1]],"/col/monitoringServiceRegister.do":[["scan_mode",0],["device_id",0],["device_name",0],["community",0],["snmp_version",0],["snmp_userid",0],["snmp_level",0],["snmp_auth_protocol",0],["snmp_auth_password",0],["snmp_priv_protocol",0],["snmp_priv_password",0],["snmp_contextname",0],["snmp_engineid",0],["coll_log_keep_day",0],["coll_log_keep_unit",0],["coll_log_keep_cond",0],["monitor_interval",0],["watchItem",0],["monitor_item_list",0],["sys_object_id",0],["openPort",0],["ifStatus",0],["ifInTraffic",0],["ifOutTraffic",0]]};
	var jobs = {"groups":["/col/getGroupInfo.do","/col/getRootGroupList.do","/col/groupDeviceInfo.do","/col/groupListSelect.do","/col/groupMove.do","/col/groupRegister.do","/col/groupRemove.do","/col/groupUpdate.do"],"autoscan":["/col/autoScan.html","/col/getSupportSnmpList.do","/col/getSupportWatchItemList.do","/col/getSupportWatchItemParamList.do","/col/monitoringServiceRegister.do","/col/monitoringServiceForceRegister.do"],"devices":["/col/deviceList.do","/col/deviceMove.do","/col/deviceRegister.do","/col/deviceRemove.do","/col/deviceSelect.do","/col/deviceUpdate.do","/col/deviceUpdateLicenseUpt.do","/col/getWatchCountList.do"]};
	var box = document.getElementById('colDevice');
	Object.keys(jobs).forEach(function (job) {
		var eps = {};
		jobs[job].forEach(function (u) { eps[u] = all[u]; });
		col.forms(document.getElementById(job.toLowerCase()), eps, { kinds: { '/col/autoScan.html': 'view' },
			values: { draw: 1, start: 0, length: 100, 'order[0][column]': 0, 'order[0][dir]': 'asc', snmp_version: 1, snmp_level: 1, community: 'public',
				icon: 28, time_zone: 'UTC', parent_group: -1, parent_id: -1, monitor_interval: '${monitor_interval}', coll_log_keep_day: '${collLogKeepDay}', coll_log_keep_unit: 'D' } });
	});
	box.addEventListener('click', function (ev) {
		var a = ev.target;
		if (a.classList.contains('grp')) { ev.preventDefault(); col.fill(box, 'group_id', a.dataset.id); col.fill(box, 'parent_group', a.dataset.id); col.fill(box, 'group_key', a.dataset.id);
			col.fill(box.querySelector('form[data-url="/col/groupMove.do"]'), 'siblings[]', a.dataset.id); }
		if (a.classList.contains('dev')) { ev.preventDefault(); col.fill(box, 'device_id', a.dataset.id); col.fill(box, 'group_id', a.dataset.group);
			col.fill(box.querySelector('form[data-url="/col/deviceMove.do"]'), 'siblings[]', a.dataset.id); }
	});
})();
</script>
