<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Environment settings and tests, configuration backup and restore (EnvController); included by template/tab_lay_out.jsp --%>
<section id="environment">
	<h2><spring:message code="lsc.page.env.title" /></h2>
	<form id="envForm">
		<fieldset><legend><spring:message code="lsc.page.env.general" /></legend>
			<label>time_zone <input type="text" name="time_zone" value="<c:out value='${time_zone}' />" placeholder="<c:out value='${defaultTimezone}' />"></label>
			<label>monitor_interval <input type="text" name="monitor_interval" value="<c:out value='${monitor_interval}' />"></label>
			<label>log_file_save_path <input type="text" name="log_file_save_path" value="<c:out value='${log_file_save_path}' />" size="40"></label>
			<label>lsc_log_keep_days <input type="text" name="lsc_log_keep_days" value="<c:out value='${lsc_log_keep_days}' />"></label>
			<label>watch_log_keep_days <input type="text" name="watch_log_keep_days" value="<c:out value='${watch_log_keep_days}' />"></label>
			<label>watch_log_transmission_interval <input type="text" name="watch_log_transmission_interval" value="<c:out value='${watch_log_transmission_interval}' />"></label>
			<c:if test="${isLscLicensed == 'Y' && isLscLicFree == 'N'}">
				<label>log_encrypt <input type="text" name="log_encrypt" value="<c:out value='${log_encrypt}' />" size="2"></label>
				<label>encrypt_password <input type="password" name="encrypt_password" value="<c:out value='${encrypt_password}' />"></label>
			</c:if>
		</fieldset>
		<fieldset><legend><spring:message code="lsc.page.env.proxy" /></legend>
			<label>proxy_opt <input type="text" name="proxy_opt" value="<c:out value='${proxy_opt}' />" size="2"></label>
			<label>proxy_server <input type="text" name="proxy_server" value="<c:out value='${proxy_server}' />"></label>
			<label>proxy_port <input type="text" name="proxy_port" value="<c:out value='${proxy_port}' />"></label>
			<label>proxy_user <input type="text" name="proxy_user" value="<c:out value='${proxy_user}' />"></label>
			<label>proxy_password <input type="password" name="proxy_password" value="<c:out value='${proxy_password}' />"></label>
		</fieldset>
		<fieldset><legend><spring:message code="lsc.page.env.mail" /></legend>
			<label>mail_alert_opt <input type="text" name="mail_alert_opt" value="<c:out value='${mail_alert_opt}' />" size="2"></label>
			<label>mail_alert_method_type_opt <input type="text" name="mail_alert_method_type_opt" value="<c:out value='${mail_alert_method_type_opt}' />" size="2"></label>
			<label>caution_alert_on <input type="text" name="caution_alert_on" value="<c:out value='${caution_alert_on}' />" size="2"></label>
			<label>mail_name <input type="text" name="mail_name" value="<c:out value='${mail_name}' />"></label>
			<label>mail_address <input type="text" name="mail_address" value="<c:out value='${mail_address}' />"></label>
			<label>smtp_server <input type="text" name="smtp_server" value="<c:out value='${smtp_server}' />"></label>
			<label>ssl_opt <input type="text" name="ssl_opt" value="<c:out value='${ssl_opt}' />" size="2"></label>
			<label>mail_ssl_port <input type="text" name="mail_ssl_port" value="<c:out value='${mail_ssl_port}' />"></label>
			<label>mail_id <input type="text" name="mail_id" value="<c:out value='${mail_id}' />"></label>
			<label>mail_password <input type="password" name="mail_password" value="<c:out value='${mail_password}' />"></label>
			<label>email_1 <input type="text" name="email_1" value="<c:out value='${email_1}' />"></label>
			<label>email_2 <input type="text" name="email_2" value="<c:out value='${email_2}' />"></label>
			<button type="button" id="mailTestBtn"><spring:message code="lsc.page.env.mail_test" /></button>
		</fieldset>
		<fieldset><legend><spring:message code="lsc.page.env.ports" /></legend>
			<label>syslog_udp_port <input type="text" name="syslog_udp_port" value="<c:out value='${syslog_udp_port}' />"></label> <span class="error" id="syslog_udp_port_sp"><c:out value="${syslog_udp_error}" /></span>
			<label>syslog_tcp_port <input type="text" name="syslog_tcp_port" value="<c:out value='${syslog_tcp_port}' />"></label> <span class="error" id="syslog_tcp_port_sp"><c:out value="${syslog_tcp_error}" /></span>
			<label>syslog_tls_port <input type="text" name="syslog_tls_port" value="<c:out value='${syslog_tls_port}' />"></label> <span class="error" id="syslog_tls_port_sp"><c:out value="${syslog_tls_error}" /></span>
			<label>trap_port <input type="text" name="trap_port" value="<c:out value='${trap_port}' />"></label> <span class="error" id="trap_port_sp"><c:out value="${trap_error}" /></span>
			<span style="${show_ftp_setting == 0 ? 'display:none' : ''}">
				<label>ftp_port <input type="text" name="ftp_port" value="<c:out value='${ftp_port}' />"></label>
				<label>ftp_pasv_port <input type="text" name="ftp_pasv_port" value="<c:out value='${ftp_pasv_port}' />"></label> <span class="error" id="ftp_port_sp"><c:out value="${ftp_error}" /></span>
			</span>
		</fieldset>
		<fieldset><legend><spring:message code="lsc.page.env.buzzer" /></legend>
			<label>buzzer_snmp_alert_opt <input type="text" name="buzzer_snmp_alert_opt" value="<c:out value='${buzzer_snmp_alert_opt}' />" size="2"></label>
			<label>buzzer_http_alert_opt <input type="text" name="buzzer_http_alert_opt" value="<c:out value='${buzzer_http_alert_opt}' />" size="2"></label>
			<c:forEach var="i" items="01,02,03">
				<div class="buzzerSnmp" data-idx="${i}">SNMP ${i}:
					<c:forEach var="f" items="ver,community,ip,oid,type,value">
						<c:set var="attr" value="buzzer_${f}${i}" />
						<label>${f} <input type="text" name="buzzer_${f}${i}" value="<c:out value='${requestScope[attr]}' />" size="10"></label>
					</c:forEach>
					<button type="button" class="snmpTestBtn"><spring:message code="lsc.page.env.test" /></button>
				</div>
			</c:forEach>
			<c:forEach var="i" items="01,02,03">
				<c:set var="ctype" value="buzzer_ctype${i}" /><c:set var="url" value="buzzer_url${i}" />
				<div class="buzzerHttp" data-idx="${i}">HTTP ${i}:
					<label>ctype <input type="text" name="buzzer_ctype${i}" value="<c:out value='${requestScope[ctype]}' />" size="4"></label>
					<label>url <input type="text" name="buzzer_url${i}" value="<c:out value='${requestScope[url]}' />" size="40"></label>
					<button type="button" class="urlTestBtn"><spring:message code="lsc.page.env.test" /></button>
				</div>
			</c:forEach>
		</fieldset>
		<fieldset><legend><spring:message code="lsc.page.env.tamper" /></legend>
			<label>hash_tampering_enabled <input type="text" name="hash_tampering_enabled" value="<c:out value='${hash_tampering_enabled}' />" size="2"></label>
			<label>tamper_db_key <input type="password" name="tamper_db_key"></label>
			<label>tamper_db_key_retype <input type="password" name="tamper_db_key_retype"></label>
			<span><spring:message code="lsc.page.env.tamper_key_set" />: <c:out value="${tamper_db_key_configured}" /></span>
			<label>file_tamper_check_time <input type="text" name="file_tamper_check_time" value="<c:out value='${file_tamper_check_time}' />" placeholder="HH:mm"></label>
			<label>file_tamper_batch_size <input type="text" name="file_tamper_batch_size" value="<c:out value='${file_tamper_batch_size}' />"></label>
			<label>agg_mail_send <input type="text" name="agg_mail_send" value="<c:out value='${agg_mail_send}' />" size="2"></label>
			<label>success_mail_send <input type="text" name="success_mail_send" value="<c:out value='${success_mail_send}' />" size="2"></label>
		</fieldset>
		<button type="submit"><spring:message code="lsc.page.env.save" /></button>
	</form>
	<p id="envMessage" class="error"></p>

	<h3><spring:message code="lsc.page.env.backup" /></h3>
	<form method="post" action="/env/downBackupAndConf.do"><button type="submit"><spring:message code="lsc.page.env.backup_download" /></button></form>
	<form id="restoreForm">
		<input type="file" name="file" accept=".bak" required>
		<button type="submit"><spring:message code="lsc.page.env.restore" /></button>
	</form>
	<p id="restoreMessage" class="error"></p>
</section>
<script>
(function () {
	var form = document.getElementById('envForm');
	var encoded = ['log_file_save_path', 'tamper_db_key', 'tamper_db_key_retype', 'buzzer_url01', 'buzzer_url02', 'buzzer_url03'];

	function value(name) {
		var e = form.elements[name];
		return e ? e.value : '';
	}

	function message(id, r) {
		document.getElementById(id).innerHTML = '';
		lsc.text(id, (r.status === 's' ? 'OK ' : '') + (r.message || '').replace(/<\/?br\/?>/g, ' '));
	}

	form.addEventListener('submit', function (ev) {
		ev.preventDefault();
		var p = {};
		Array.prototype.forEach.call(form.elements, function (e) {
			if (e.name) { p[e.name] = encoded.indexOf(e.name) >= 0 ? lsc.base64(e.value) : e.value; }
		});
		lsc.post('/env/updateEnvVars.do', p).then(function (r) {
			message('envMessage', r);
			['syslog_udp_port_sp', 'syslog_tcp_port_sp', 'syslog_tls_port_sp', 'trap_port_sp', 'ftp_port_sp'].forEach(function (k) {
				if (r[k] !== undefined) { lsc.text(k, r[k]); }
			});
		});
	});

	document.getElementById('mailTestBtn').onclick = function () {
		lsc.post('/env/emailReceiveCheck.do', {
			mail_name: value('mail_name'), mail_address: value('mail_address'), mail_id: value('mail_id'),
			mail_password: value('mail_password'), smtp_server: value('smtp_server'), ssl_opt: value('ssl_opt'),
			mail_ssl_port: value('mail_ssl_port'), email: value('email_1')
		}).then(function (r) { message('envMessage', r); });
	};

	document.querySelectorAll('.snmpTestBtn').forEach(function (b) {
		b.onclick = function () {
			var i = b.parentNode.getAttribute('data-idx');
			lsc.post('/env/buzzerSnmpTest.do', {
				ver: value('buzzer_ver' + i), community: value('buzzer_community' + i), ip: value('buzzer_ip' + i),
				oid: value('buzzer_oid' + i), type: value('buzzer_type' + i), value: value('buzzer_value' + i)
			}).then(function (r) { message('envMessage', r); });
		};
	});

	document.querySelectorAll('.urlTestBtn').forEach(function (b) {
		b.onclick = function () {
			var i = b.parentNode.getAttribute('data-idx');
			lsc.post('/env/buzzerUrlTest.do', { url: lsc.base64(value('buzzer_url' + i)) })
				.then(function (r) { message('envMessage', r); });
		};
	});

	document.getElementById('restoreForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		fetch('/env/restoreBackupConf.do', { method: 'POST', body: new FormData(ev.target), credentials: 'same-origin' })
			.then(function (r) { return r.json(); })
			.then(function (r) { message('restoreMessage', r.status === 's' ? { status: 's', message: '<spring:message code="lsc.page.env.restore_done" />' } : r); });
	});
})();
</script>
