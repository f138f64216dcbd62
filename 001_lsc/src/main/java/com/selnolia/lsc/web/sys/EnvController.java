/*
 * Serves the system settings screen: it validates and saves environment variables, re-binds the
 * syslog, SNMP trap and FTP listeners, and offers test sends for mail, SNMP buzzers and buzzer
 * URLs, plus backup download and restore. updateEnvVars is the main path. It checks the save path,
 * then the port numbers against live sockets, then the tamper-hash options, and only then writes
 * the variables. After that it restarts the service engine and pushes the new ports to the stored
 * server records and the sbin env script. The controller instance holds the sync guard fields
 * shared across requests, and the environment service used by every handler.
 */
package com.selnolia.lsc.web.sys;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.func.snmp.SetData;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.service.QuartzServiceEngine;
import com.selnolia.lsc.service.ServiceEngineFactory;
import com.selnolia.lsc.service.TimerServiceEngine;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.https.HttpFetcher;
import com.selnolia.lsc.utils.https.HttpResult;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.utils.UpdateFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.PassivePorts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Spring MVC controller whose handlers return JSON maps with a "status" of "s" or "f" and a
 * localized "message". Failure responses may also carry per-server error texts under keys ending
 * in "_sp".
 */
@Controller
public class EnvController extends BaseController {

	/**
	 * One logger per controller instance. Handlers log the request URI on entry and log exceptions
	 * before turning them into "f" responses.
	 */
	private Logger logger = LogManager.getLogger(EnvController.class);

	/**
	 * Whole-string match of a 24-hour HH:mm time, so "07:30" and "23:59" pass while "24:00",
	 * "7:30" and "07:60" fail.
	 */
	private static final java.util.regex.Pattern FILE_TAMPER_CHECK_TIME_PATTERN = java.util.regex.Pattern.compile("([01][0-9]|2[0-3]):[0-5][0-9]");
	/**
	 * Accepts exactly one character, "0" or "1", for the on/off fields of the tamper feature.
	 */
	private static final java.util.regex.Pattern ON_OFF_FLAG_PATTERN = java.util.regex.Pattern.compile("[01]");
	/**
	 * Inclusive lower bound for file_tamper_batch_size; "0" is rejected and "1" accepted.
	 */
	private static final int FILE_TAMPER_BATCH_SIZE_MIN = 1;
	/**
	 * Inclusive upper bound for file_tamper_batch_size; "6000" is accepted and "6001" rejected.
	 */
	private static final int FILE_TAMPER_BATCH_SIZE_MAX = 6000;

	/**
	 * Reads and writes the stored environment variables. updateEnvVars uses it for the
	 * before-snapshot, for the existing tamper key lookup and for the final bulk update.
	 */
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();

	/**
	 * Number of forced syncs allowed inside the reset window before syncSetting refuses further
	 * requests.
	 */
	private final int MAX_SYNC_REQUEST = 1;
	/**
	 * Length of the rate-limit window in seconds, compared with the time elapsed since
	 * lastSyncRequest.
	 */
	private final int SYNC_REQUEST_RESET_SEC = 600;
	/**
	 * Set while a forced sync runs so that an overlapping request is answered with an "in
	 * progress" failure instead of starting a second sync.
	 */
	private boolean syncInProgress = false;
	/**
	 * Start of the rate-limit window, taken when the controller is created.
	 */
	private Long lastSyncRequest = System.currentTimeMillis();
	/**
	 * Counts forced sync attempts. It is incremented before each send, whether or not the send
	 * succeeds.
	 */
	private int syncRequestCount = 0;
	/**
	 * Token handed to SyncManager.sendForceSync. A fresh UUID replaces it for every request that
	 * passes the guards.
	 */
	private String syncKey = UUID.randomUUID().toString();
	
	/**
	 * Triggers a forced settings sync with two guards: a busy flag and a count limit within
	 * SYNC_REQUEST_RESET_SEC of lastSyncRequest. The finally block clears the busy flag on every
	 * path past it, including the early rate-limit return and exceptions.
	 */
	@RequestMapping(value="/sync/settings.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> syncSetting(HttpServletRequest req, HttpServletResponse resp){

		
		Map<String, Object> model = new HashMap<>();
		
		// The busy check returns before the flag is set, so a refused request never clears a flag
		// that another request still owns.
		if(syncInProgress){
			logger.warn("sync settings in process");
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.nss.sync.warn.in.progress", req.getLocale()));
			return model;
		}
		syncInProgress = true;

		
		try{
			Long currentTime = System.currentTimeMillis();
			// The elapsed time is in whole seconds. With MAX_SYNC_REQUEST at 1, a second request
			// refuses while spanSec is at most 600 and one attempt has already been counted; once
			// more than 600 seconds have passed, the count no longer blocks.
			long spanSec = (currentTime-lastSyncRequest)/1000;
			if(spanSec <= SYNC_REQUEST_RESET_SEC && syncRequestCount >= MAX_SYNC_REQUEST){
				logger.warn("f-sync settings over the max request in min");
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.nss.sync.warn.over.max.request", req.getLocale()));
				return model;
			}
			
			// A new key is generated only after both guards pass, so refused requests leave the
			// previous key in place.
			syncKey = UUID.randomUUID().toString();
            syncRequestCount++;
            
 			SyncManager sync = new SyncManager();
			if(sync.sendForceSync(syncKey)){
				model.put("status", "s");
				model.put("message", super.getMessages("lsc.env.nss.sync.ok", req.getLocale()));
			}else{
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.nss.sync.fail", req.getLocale()));
			}
			
		}catch(Exception e){
			model.put("status", "f");
			model.put("message", e.getMessage());
		}finally{
            syncInProgress = false;
		}
		
		return model;
	}
	
	/**
	 * Saves the settings form. It rejects on the first invalid field, applies FTP changes before
	 * the bulk variable update, then restarts services and re-binds listeners. The response always
	 * carries status and message. Tamper re-encryption outcomes are added as extra boolean flags.
	 */
	@RequestMapping(value="/env/updateEnvVars.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> updateEnvVars(HttpServletRequest req, HttpServletResponse resp){

		logger.info("URI : " + req.getRequestURI());
	
		Map<String, Object> model = new HashMap<>();
		// The save path arrives Base64-encoded. Backslashes are normalised to forward slashes, so
		// "C:\logs\lsc" becomes "C:/logs/lsc" before it is validated and compared with the current
		// channel directory.
		String logFileSavePath = getParamBase64DecodedString(req, "log_file_save_path", "").trim();
		logFileSavePath = logFileSavePath.replaceAll("\\\\", "/");
		Map<String, Object> chkMap = isSaveConfigFileValid(logFileSavePath, req.getLocale());
		if(chkMap.containsKey("status") && chkMap.get("status").equals("f")){
			 model.put("status", chkMap.get("status"));
			 model.put("message", chkMap.get("message"));
			 return model;
		}
		
		// Snapshot taken before anything is written, so the monitor_interval comparison near the
		// end sees the old value rather than the one this request saves.
		Map<String,String> prevEnv = envMgmtService.selectVariables();

		String status = "s";
		String message = "";
		


		String timeZone = getParamString(req, "time_zone").trim();
		String monitorInterval = getParamString(req, "monitor_interval").trim();
		String proxyOpt = getParamString(req, "proxy_opt").trim();
		String proxyServer = getParamString(req, "proxy_server").trim();
		String proxyPort = getParamString(req, "proxy_port").trim();
		String proxyUser = getParamString(req, "proxy_user").trim();
		String proxyPassword = getParamString(req, "proxy_password").trim();
		String mailAlertOpt = getParamString(req, "mail_alert_opt").trim();
		String mailAlertMethodTypeOpt = getParamString(req, "mail_alert_method_type_opt").trim();
		String mailName = getParamString(req, "mail_name").trim();
		String mailAddress = getParamString(req, "mail_address").trim();
		String mailId = getParamString(req, "mail_id").trim();
		String mailPassword = getParamString(req, "mail_password").trim();
		String smtpServer = getParamString(req, "smtp_server").trim();
		String sslOpt = getParamString(req, "ssl_opt").trim();
		String email1 = getParamString(req, "email_1").trim();
		String email2 = getParamString(req, "email_2").trim();
		String mailSslPort = getParamString(req, "mail_ssl_port").trim();
		String cautionAlertOn = getParamString(req, "caution_alert_on").trim();
		
		
		String lscLogKeepDays = getParamString(req, "lsc_log_keep_days").trim();
		String watchLogKeepDays = getParamString(req, "watch_log_keep_days").trim();
		
		String watchLogTransMissionInterval = getParamString(req, "watch_log_transmission_interval").trim();
		String syslogTcpPort = getParamString(req, "syslog_tcp_port").trim();
		String syslogUdpPort = getParamString(req, "syslog_udp_port").trim();
		String syslogTlsPort = getParamString(req, "syslog_tls_port").trim();
		String trapPort = getParamString(req, "trap_port").trim();		
		String ftpPort = getParamString(req, "ftp_port").trim();
		String ftpPasvPort = getParamString(req, "ftp_pasv_port").trim();
		String logEncrypt = getParamString(req, "log_encrypt").trim();
		String encryptPassword = getParamString(req, "encrypt_password").trim();
		String hashTamperingEnabled = getParamString(req, "hash_tampering_enabled").trim();
		// Both tamper key fields are Base64-decoded, unlike most fields, which are read as plain
		// strings.
		String tamperDbKey = getParamBase64DecodedString(req, "tamper_db_key", "").trim();
		String tamperDbKeyRetype = getParamBase64DecodedString(req, "tamper_db_key_retype", "").trim();
		String fileTamperCheckTime = getParamString(req, "file_tamper_check_time").trim();
		String fileTamperBatchSize = getParamString(req, "file_tamper_batch_size").trim();
		String aggMailSend = getParamString(req, "agg_mail_send").trim();
		String successMailSend = getParamString(req, "success_mail_send").trim();

		
		// validate the passive port range syntax
		try{
			// The PassivePorts constructor is used only as a syntax check of the passive range
			// string. Its exception message is appended to the localized error so the user sees
			// which part failed to parse.
			new PassivePorts(ftpPasvPort, false);
		}catch(Exception e1){
			String errorMessage = super.getMessages("lsc.env.ftp.pasv.port.invalid", req.getLocale());
			errorMessage += "<br/><br/> - " + e1.getMessage();
			model.put("status", "f");
			model.put("message", errorMessage);
			return model;
		}
		
		// Generic port error text, later placed before whatever server-specific error
		// selectServerError reports for the failing port.
		String errorText = super.getMessages("lsc.env.syslog.port.invalid", req.getLocale());

		// invalid port number
		if(checkSyslogServerPort("tcp", syslogTcpPort)==false){
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.syslog.tcp.port.invalid", req.getLocale()));
			model = selectServerError(req, model);
			if(model.containsKey("syslog_tcp_port_sp") == true) {
				String serverError = (String)model.get("syslog_tcp_port_sp");
				model.put("syslog_tcp_port_sp", errorText + " " + serverError);
			}else{
				model.put("syslog_tcp_port_sp", errorText);
			}
			return model;
		}
		
		if(checkSyslogServerPort("udp", syslogUdpPort)==false){
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.syslog.udp.port.invalid", req.getLocale()));
			model = selectServerError(req, model);
			if(model.containsKey("syslog_udp_port_sp") == true) {
				String serverError = (String)model.get("syslog_udp_port_sp");
				model.put("syslog_udp_port_sp", errorText + " " + serverError);
			}else{
				model.put("syslog_udp_port_sp", errorText);
			}
			return model;
		}

		if(checkSyslogServerPort("TLS", syslogTlsPort)==false){
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.syslog.tls.port.invalid", req.getLocale()));
			model = selectServerError(req, model);
			if(model.containsKey("syslog_tls_port_sp") == true) {
				String serverError = (String)model.get("syslog_tls_port_sp");
				model.put("syslog_tls_port_sp", errorText + " " + serverError);
			}else{
				model.put("syslog_tls_port_sp", errorText);
			}
			return model;
		}
		
		// The trap port follows the same pattern, but its failure message key is the trap-specific
		// one, while the "_sp" prefix is still the syslog error text.
		if(checkTrapServerPort(trapPort)==false){
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.trap.port.invalid", req.getLocale()));
			model = selectServerError(req, model);
			if(model.containsKey("trap_port_sp") == true) {
				String serverError = (String)model.get("trap_port_sp");
				model.put("trap_port_sp", errorText + " " + serverError);
			}else{
				model.put("trap_port_sp", errorText);
			}
			return model;
		}

		// The FTP port is validated only under a pro license; other licenses skip the check, and
		// updateFtpServer is likewise not called for them later.
		if(LicenseManager.isProLicense() == true && checkFtpServerPort(ftpPort)==false){
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.ftp.port.using", req.getLocale()));
			model = selectServerError(req, model);
			if(model.containsKey("ftp_port_sp") == true) {
				String serverError = (String)model.get("ftp_port_sp");
				model.put("ftp_port_sp", errorText + " " + serverError);
			}else{
				model.put("ftp_port_sp", errorText);
			}
			return model;
		}

		// Tamper options are validated only when hashing is being enabled. A blank new key is
		// accepted when a key is already stored, so an existing key need not be retyped.
		if ("1".equals(hashTamperingEnabled)) {
			if (tamperDbKey.isEmpty()) {
				String existingKey = envMgmtService.getValue("tamper_db_key", "").trim();
				if (existingKey.isEmpty()) {
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.tamper_db_key.required", req.getLocale()));
					return model;
				}
			}
			if (fileTamperCheckTime.isEmpty()) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.file_tamper_check_time.invalid", req.getLocale()));
				return model;
			}
			if (fileTamperBatchSize.isEmpty()) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.file_tamper_batch_size.invalid", req.getLocale()));
				return model;
			}
			// A new key must be 6 to 16 characters and must equal its retype. For example, "abc12"
			// fails on length before the retype comparison is reached.
			if (!tamperDbKey.isEmpty()) {
				if (tamperDbKey.length() < 6) {
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.tamper_db_key.length.invalid", req.getLocale()));
					return model;
				}
				if (tamperDbKey.length() > 16) {
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.tamper_db_key.max.length.invalid", req.getLocale()));
					return model;
				}
				if (!tamperDbKey.equals(tamperDbKeyRetype)) {
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.tamper_db_key.invalid", req.getLocale()));
					return model;
				}
			}
			if (!isValidFileTamperCheckTime(fileTamperCheckTime)) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.file_tamper_check_time.invalid", req.getLocale()));
				return model;
			}
			if (!isValidFileTamperBatchSize(fileTamperBatchSize)) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.file_tamper_batch_size.invalid", req.getLocale()));
				return model;
			}
			if (!aggMailSend.isEmpty() && !isValidOnOffFlag(aggMailSend)) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.agg_mail_send.invalid", req.getLocale()));
				return model;
			}
			if (!successMailSend.isEmpty() && !isValidOnOffFlag(successMailSend)) {
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.success_mail_send.invalid", req.getLocale()));
				return model;
			}
		}
		// This runs after the enabled block, so a value such as "2" skips the tamper checks above
		// and is rejected here. An empty value passes and is simply not stored later.
		if (!hashTamperingEnabled.isEmpty() && !isValidOnOffFlag(hashTamperingEnabled)) {
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.env.hash_tampering_enabled.invalid", req.getLocale()));
			return model;
		}
			
		// Collects only the values to write. Keys left out of this map, such as the tamper fields
		// when disabled, are not put into the updateVariables call.
		Map<String,String> var = new HashMap<String,String>();
			
		var.put("time_zone", timeZone);
		var.put("monitor_interval", monitorInterval);
		var.put("proxy_opt", proxyOpt);
		var.put("proxy_server", proxyServer);
		var.put("proxy_port", proxyPort);
		var.put("proxy_user", proxyUser);
		var.put("proxy_password", proxyPassword);
		var.put("mail_alert_opt", mailAlertOpt);
		var.put("mail_alert_method_type_opt", mailAlertMethodTypeOpt);		
		var.put("mail_name", mailName);
		var.put("mail_address", mailAddress);
		var.put("mail_id", mailId);
		var.put("mail_password", mailPassword);
		var.put("smtp_server", smtpServer);
		var.put("ssl_opt", sslOpt);
		var.put("email_1", email1);
		var.put("email_2", email2);
		var.put("mail_ssl_port", mailSslPort);
		var.put("caution_alert_on", cautionAlertOn);
		
		//++ Buzzer SNMP, HTTP 알람 설정
		var = setBuzzer(req, var);
		//++ END Buzzer SNMP, HTTP 알람 설정
		
		var.put("ftp_pasv_port", ftpPasvPort);
		
		// An empty keep-days value is not written, so the stored value stays as it was.
		if(!lscLogKeepDays.isEmpty()) {
			var.put("lsc_log_keep_days", lscLogKeepDays);
		}
		var.put("watch_log_keep_days", watchLogKeepDays);
		var.put("watch_log_transmission_interval", watchLogTransMissionInterval);
		
		// 업데이트 여부에 따라서 체크해서 값을 넣어줘야 한다.	
		if(isUpdateAllowedByLicense()) {
			var.put("log_encrypt", logEncrypt);
			if(logEncrypt.equals("1")) {
				var.put("encrypt_password", encryptPassword);
			}
		}
		if (!hashTamperingEnabled.isEmpty()) {
			var.put("hash_tampering_enabled", hashTamperingEnabled);
		}

		boolean tamperReencryptStarted = false;
		boolean tamperReencryptRejected = false;
		boolean tamperKeyAppliedImmediate = false;
		// Key handling has four outcomes. While re-encryption is already running the change is
		// rejected. With no stored key, the new key goes straight into var. With a different
		// stored key, it is handed to the re-encrypt service and is not placed in var. With an
		// identical key, nothing happens.
		if ("1".equals(hashTamperingEnabled)) {
			if (!tamperDbKey.isEmpty()) {
				com.selnolia.lsc.db.tamper.service.TamperHashReencryptService reencryptService =
						com.selnolia.lsc.db.tamper.service.TamperHashReencryptService.getInstance();
				String existingKey = envMgmtService.getValue("tamper_db_key", "").trim();
				if (reencryptService.isRunning()) {
					tamperReencryptRejected = true;
				} else if (existingKey.isEmpty()) {
					var.put("tamper_db_key", tamperDbKey);
					tamperKeyAppliedImmediate = true;
				} else if (!existingKey.equals(tamperDbKey)) {
					// The owner string stays empty if the login user cannot be resolved. The
					// re-encryption request is still attempted with that empty owner.
					String owner = "";
					try {
						Object userId = com.selnolia.lsc.security.SecurityLoginInfo.instance().getUserId();
						if (userId != null) {
							owner = String.valueOf(userId);
						}
					} catch (Exception ex) {
						logger.warn("cannot resolve login user for tamper reencrypt owner", ex);
					}
					// tryStart returning true while isRunning is already false is treated as the
					// key having been applied at once rather than as a background job.
					if (reencryptService.tryStart(tamperDbKey, owner)) {
						if (reencryptService.isRunning()) {
							tamperReencryptStarted = true;
						} else {
							tamperKeyAppliedImmediate = true;
						}
					} else {
						tamperReencryptRejected = true;
					}
				}
			}
			if (!fileTamperCheckTime.isEmpty()) {
				var.put("file_tamper_check_time", fileTamperCheckTime);
			}
			if (!fileTamperBatchSize.isEmpty()) {
				var.put("file_tamper_batch_size", fileTamperBatchSize);
			}
			if (!aggMailSend.isEmpty()) {
				var.put("agg_mail_send", aggMailSend);
			}
			if (!successMailSend.isEmpty()) {
				var.put("success_mail_send", successMailSend);
			}
		}
		
		// FTP is restarted before the variables are saved. Its result only changes the response
		// message later and does not stop the save.
		boolean ftpServerStartSucc = true;
		if(LicenseManager.isProLicense() == true) {
			ftpServerStartSucc = updateFtpServer(ftpPort, ftpPasvPort);
		}
		
		envMgmtService.updateVariables(var);
		
		// channel dir modi
		String channelDir = com.selnolia.lsc.utils.system.ApplicationConfigUtil.getChannelDirectory();
		// The channel directory is changed only when the path is non-empty and differs. The
		// monitor log writer is flushed only if the config write reports success.
		if(!channelDir.equals(logFileSavePath) && !logFileSavePath.isEmpty()) {
			if(com.selnolia.lsc.utils.system.ApplicationConfigUtil.setSaveConfigValue("channel", logFileSavePath)) {
				com.selnolia.lsc.writer.MonitorLogWriter.getInstance().flush();
			}
		}
		
		// The engine restart happens after updateVariables so that the restarted services read the
		// new values.
		ServiceEngineFactory.getEngine().restart();

		// Only one scheduler is expected. Quartz gets the file tamper check rescheduled; otherwise
		// an existing timer engine restarts its minute task, and if neither exists nothing is
		// rescheduled.
		if (QuartzServiceEngine.isInstanceCreated()) {
			QuartzServiceEngine.getInstance().rescheduleFileTamperCheck();
		} else if (TimerServiceEngine.isInstanceCreated()) {
			TimerServiceEngine.getInstance().restartMinuteTask();
		}

	    String prevMonitorInterval = prevEnv.get("monitor_interval");
	    // A changed interval is pushed to all collect entries except the SYS, SNT and FTS types.
	    // The null first argument is passed through to updateCollectInterval unchanged.
	    if(!monitorInterval.equals(prevMonitorInterval)){
	         List<String> excludeCollectTypeList = Lists.newArrayList();
	         excludeCollectTypeList.add("SYS");
	         excludeCollectTypeList.add("SNT");
	         excludeCollectTypeList.add("FTS");	         
	         collectMgmtService.updateCollectInterval(null, excludeCollectTypeList, monitorInterval);
	    }
		
	    // The syslog records and env script are updated before server errors are gathered, so the
	    // "_sp" texts reflect the syslog restart. The trap update runs after that gathering.
	    updateSyslogServer(syslogTcpPort, syslogUdpPort, syslogTlsPort);
	    model = selectServerError(req, model);
	    updateTrapServer(trapPort);

	    SyncManager.startSync();

	    model.put("status",status);
	    model.put("message", message);
	    
	    // An FTP start failure replaces the message but leaves status as "s", so the rest of the
	    // save is still reported as successful.
	    if(ftpServerStartSucc == false) {
	    	model.put("message", super.getMessages("lsc.env.ftp.port.using", req.getLocale()));
	    }

	    // A rejected key change turns the whole response into "f" and overrides any FTP message,
	    // even though the other settings were already saved.
	    if (tamperReencryptRejected) {
	    	status = "f";
	    	model.put("status", status);
	    	model.put("tamper_reencrypt_rejected", Boolean.TRUE);
	    	String rejectMsg = super.getMessages("lsc.env.tamper_reencrypt.in_progress", req.getLocale());	    	
	    	model.put("message", rejectMsg);
	    }
	    if (tamperReencryptStarted) {
	    	model.put("tamper_reencrypt_started", Boolean.TRUE);
	    	if (message == null || message.isEmpty()) {
	    		model.put("message", super.getMessages("lsc.env.tamper_reencrypt.started", req.getLocale()));
	    	}
	    }
	    if (tamperKeyAppliedImmediate) {
	    	model.put("tamper_key_applied", Boolean.TRUE);
	    }
	    // A previous re-encryption failure is reported only when this request neither started nor
	    // was refused a re-encryption. Its message fills in only if no other message is present.
	    if (!tamperReencryptRejected && !tamperReencryptStarted) {
	        com.selnolia.lsc.db.tamper.service.TamperHashReencryptService reencryptSvc =
	                com.selnolia.lsc.db.tamper.service.TamperHashReencryptService.getInstance();
	        if (reencryptSvc.isFailed()) {
	            model.put("tamper_reencrypt_failed", Boolean.TRUE);
	            Object currentMsg = model.get("message");
	            if (currentMsg == null || String.valueOf(currentMsg).trim().isEmpty()) {
	                model.put("message", super.getMessages("lsc.env.tamper_reencrypt.failed_status", req.getLocale()));
	            }
	        }
	    }

	    return model;

	}

	/**
	 * Delegates to the HH:mm pattern; matches() requires the whole string, so surrounding text
	 * fails.
	 */
	private boolean isValidFileTamperCheckTime(String checkTime) {
		return FILE_TAMPER_CHECK_TIME_PATTERN.matcher(checkTime).matches();
	}

	private boolean isValidOnOffFlag(String flag) {
		return ON_OFF_FLAG_PATTERN.matcher(flag).matches();
	}

	/**
	 * Parses the value and applies the inclusive 1..6000 range. Non-numeric or overflowing input
	 * such as "99999999999" throws and is reported as invalid.
	 */
	private boolean isValidFileTamperBatchSize(String batchSize) {
		try {
			int value = Integer.parseInt(batchSize);
			return value >= FILE_TAMPER_BATCH_SIZE_MIN && value <= FILE_TAMPER_BATCH_SIZE_MAX;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	// 업데이트 여부를 판별하여 업데이트 허용 여부를 리턴한다.
	private boolean isUpdateAllowedByLicense() {
		String isLscLicFree = "Y";
		if(com.selnolia.lsc.global.LicenseManager.isWithinGracePeriod()) {
			isLscLicFree = "N";
		}
		
		String isLscLicensed = "N";
		if(com.selnolia.lsc.global.LicenseManager.isLicenseValid()) {
			isLscLicensed = "Y";
		}
		if(isLscLicensed.equals("N") || isLscLicFree.equals("Y")) // 라이센스가 없거나 무료 버전일 때 업데이트 기능을 막는다.
			return false;
		else
			return true;
	}
	
	

	/**
	 * Copies the buzzer settings from the request into var and returns the same map. Three SNMP
	 * slots, "01" to "03", get six fields each, and three HTTP slots get a content type and a
	 * Base64-decoded URL.
	 */
	private Map<String,String> setBuzzer(HttpServletRequest req, Map<String,String> var)
	{

		
		String buzzerSnmpOpt = getParamString(req, "buzzer_snmp_alert_opt").trim();
		String buzzerHttpOpt = getParamString(req, "buzzer_http_alert_opt").trim();

		var.put("buzzer_snmp_alert_opt", buzzerSnmpOpt);
		var.put("buzzer_http_alert_opt", buzzerHttpOpt);
		
			String snmpIdx[] = {"01", "02", "03"};
			for(int i=0; i<snmpIdx.length; i++) {
				String idxNum = snmpIdx[i];

				var.put("buzzer_ver"+idxNum, getParamString(req, "buzzer_ver"+idxNum).trim());
				var.put("buzzer_community"+idxNum, getParamString(req, "buzzer_community"+idxNum).trim());
				var.put("buzzer_ip"+idxNum, getParamString(req, "buzzer_ip"+idxNum).trim());
				var.put("buzzer_oid"+idxNum, getParamString(req, "buzzer_oid"+idxNum).trim());
				var.put("buzzer_type"+idxNum, getParamString(req, "buzzer_type"+idxNum).trim());
				var.put("buzzer_value"+idxNum, getParamString(req, "buzzer_value"+idxNum).trim());
			}
			String httpIdx[] = {"01", "02", "03"};
			for(int i=0; i<httpIdx.length; i++) {
				String idxNum = httpIdx[i];
				
				var.put("buzzer_ctype"+idxNum, getParamString(req, "buzzer_ctype"+idxNum).trim());
				var.put("buzzer_url"+idxNum, getParamBase64DecodedString(req, "buzzer_url"+idxNum, "").trim()  );
				
			}
		return var;
	}

	
	/**
	 * Overwrites all five "_sp" keys with the current server error text from serverError. Callers
	 * that need a port-specific prefix must add it after this call.
	 */
	private Map<String, Object> selectServerError(HttpServletRequest req, Map<String, Object> model){

		model.put("syslog_tcp_port_sp", serverError("SSYS", "tcp", req));
		model.put("syslog_udp_port_sp", serverError("SSYS", "udp", req));
		model.put("syslog_tls_port_sp", serverError("SSYS", "TLS", req));
		model.put("ftp_port_sp", serverError("SFTP", null, req));
		model.put("trap_port_sp", serverError("SSNT", null, req));
		
		return model;
	}
	
	//환경변수 적용을 위한 env sh와 cmd 파일의 변수 값을 수정한다.
	private void changeSbinEnvFileVariables(String varName, String value) {
			if(!isValidPortNumber(value)) {
				logger.warn("invalid port value for " + varName);
				return;
			}
			String envFileName = "";
			if(Platform.WINDOWS) {
				envFileName = "sbin/kallista_env.cmd";
			}else {
				envFileName = "sbin/kallista_env.sh";
			}
			
			File cmdConfig = new File(ApplicationConfigUtil.getHomeDirectory(), envFileName);
			
			List<String> lines = null;
			boolean isExist = false;
			
			
			// A null result means the file exists but could not be read, and nothing is written. A
			// missing file yields an empty list, so the variable is appended and the file is
			// created by the write below.
			lines = readFileAsLine(cmdConfig);
			if(lines == null) {
				return;
			}
			// Comment lines are skipped. The first matching assignment is replaced and the scan
			// stops, so later duplicates keep their old value. The replaced line loses any leading
			// indentation because it was trimmed.
			for(int i=0; i<lines.size(); i++) {
				String line = lines.get(i);
				line = line.trim();
				if(line.startsWith("#"))
					continue;
				// Windows lines must start with "set " and mention the name. Elsewhere the line
				// must start with the name, e.g. "FTP_PORT=21" becomes "FTP_PORT=2121".
				if(Platform.WINDOWS) {
					if(line.startsWith("set ") && line.contains(varName) && line.contains("=")) {
						line = "set " +varName + "=" + value;
						lines.set(i, line);
						isExist = true;
						break;
					}
				}else {
					if(line.startsWith(varName) && line.contains("=")) { 
						line = varName+"=" + value;
						lines.set(i, line);
						isExist = true;
						break;
					}
				}
			}
			// A new assignment goes right after the first line mentioning SYSLOG_TLS, keeping port
			// variables grouped. If there is no such line, it is appended at the end.
			if(isExist == false) {
				String appendLine = "";
				if(Platform.WINDOWS) {
					appendLine = "set " + varName + "=" + value;
				}else {
					appendLine = varName+"=" + value;
				}
				boolean appended = false;
				for(int i=0; i<lines.size(); i++) {
					String line = lines.get(i);
					if(line.contains("SYSLOG_TLS")) {
						lines.add(i+1, appendLine);
						appended = true;
						break;
					}
				}
				if(appended == false) {
					lines.add(appendLine);
				}
			}
				
			//이후 env sh 파일에 기록한다.
			try (FileOutputStream output = new FileOutputStream(cmdConfig)){
				// A null line ending makes commons-io use the platform line separator, and the
				// whole file is rewritten from the list.
				IOUtils.writeLines(lines, null, output, "UTF-8");
			}catch(IOException e1) {
				logger.error(e1.getMessage(), e1);
			}
		
	}
	/**
	 * Returns the file's lines. On an IOException it returns an empty list if the file does not
	 * exist and null if it exists, which is how callers tell "create it" from "leave it alone".
	 */
	private List<String> readFileAsLine(File cmdConfig){

		List<String> lines = Lists.newArrayList();
		try (FileInputStream fis = new FileInputStream(cmdConfig);){
			lines = IOUtils.readLines(fis);
		}catch(IOException e1) {
			logger.error(e1.getMessage(),e1);
			if(cmdConfig.exists()) {
				lines = null;
			}
		}
		return lines;
	}

	@Deprecated
	private void updateSyslogServer(String syslogPort){
		boolean isSyslogChanged = false;
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		for(SyslogServerMgmtVO syslog : syslogList){
			String prevPort = syslog.getPort();
			if(!prevPort.equals(syslogPort)){
				syslog.setPort(syslogPort);
				serverMgmtService.updateSyslog(syslog);
				isSyslogChanged = true;
			}
		}
		if(isSyslogChanged){
			try {
				ServerManager.restartSyslog();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Checks only records whose protocol matches, ignoring case, and only when the port differs
	 * from the stored one. It returns the result for the first differing match. An unchanged port
	 * or no matching record counts as valid.
	 */
	private boolean checkSyslogServerPort(String testProtocol, String syslogPort){
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		for(SyslogServerMgmtVO syslog : syslogList){
			String prevPort = syslog.getPort();
			String protocol = syslog.getProtocol(); 
			if(protocol.equalsIgnoreCase(testProtocol)) {
				if(!prevPort.equals(syslogPort)){
					return checkServerPort(protocol, syslogPort);
				}
			}
		}
		return true;
	}
	
	/**
	 * Probes the socket only when the trap port changes, using the protocol stored for the trap
	 * server.
	 */
	private boolean checkTrapServerPort(String trapPort){
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		SnmpTrapServerMgmtVO trap = serverMgmtService.selectSnmpTrap();
		String prevPort = trap.getPort();
		String protocol = trap.getProtocol();
		
		if(!prevPort.equals(trapPort)){
			return checkServerPort(protocol, trapPort);
		}else {
			return true;
		}		
	}
	
	/**
	 * Same check for the FTP server record, using its stored protocol. An unchanged port passes
	 * without probing.
	 */
	private boolean checkFtpServerPort(String trapPort){
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		FtpServerMgmtVO ftp = serverMgmtService.selectFtp();
		String prevPort = ftp.getPort();
		String protocol = ftp.getProtocol();
		
		if(!prevPort.equals(trapPort)){
			return checkServerPort(protocol, trapPort);
		}else {
			return true;
		}		
	}
	
	//실제 서버 리스닝 체크를 위해 포트에 소켓을 생성하거나 접속해 본다.
	private boolean checkServerPort(String protocol, String port){
		
		if(!isValidPortNumber(port)) {
			return false;
		}
		if(protocol.equalsIgnoreCase("udp")) {
			DatagramSocket socket;
			try {
				// Binding and closing at once tests availability. A SocketException, typically an
				// address already in use, reports the port as taken.
				socket = new DatagramSocket(Integer.parseInt(port));
				socket.close();
				return true;
			} catch (SocketException e) {
				return false;
			}
		}else {//TCP
			if(serverListening("127.0.0.1", port)) {
				return false;
			}else {
				return true;
			}
		}	
	}
	
	/**
	 * Accepts 1 to 5 digits between 0 and 65535. For example "70000" passes the digit pattern but
	 * fails the range, and "-1" or "" fail the pattern.
	 */
	private boolean isValidPortNumber(String port) {
		if(port == null || !port.matches("[0-9]{1,5}")) {
			return false;
		}
		int value = Integer.parseInt(port);
		return value >= 0 && value <= 65535;
	}
	
	/**
	 * Returns true only if a TCP connection to host:port succeeds. Any exception, such as refusal,
	 * counts as not listening, and the socket is always closed.
	 */
	private boolean serverListening(String host, String port){
		Socket s = null;
		try {
			s = new Socket(host, Integer.valueOf(port));
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if(s != null){
	       		try {
	       			s.close();
	       		} catch (Exception e){
	       		}
			}
		}
	}
	
	/**
	 * Updates each stored syslog record whose port changed, keyed by protocol. The env script is
	 * rewritten for every matching record even when unchanged, and syslog is restarted once at the
	 * end only if a record changed.
	 */
	private void updateSyslogServer(String syslogTcpPort, String syslogUdpPort, String syslogTlsPort){
		boolean isSyslogChanged = false;
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		for(SyslogServerMgmtVO syslog : syslogList) {
			String prevPort = syslog.getPort();
			String protocol = syslog.getProtocol(); 
			
			if(protocol.equalsIgnoreCase("tcp")) {
				if(!prevPort.equals(syslogTcpPort)){
					syslog.setPort(syslogTcpPort);
					serverMgmtService.updateSyslog(syslog);
					isSyslogChanged = true;
				}
				changeSbinEnvFileVariables("SYSLOG_TCP", syslogTcpPort);
			}else if(protocol.equalsIgnoreCase("udp")) {
				if(!prevPort.equals(syslogUdpPort)){
					syslog.setPort(syslogUdpPort);
					serverMgmtService.updateSyslog(syslog);
					isSyslogChanged = true;
				}
				changeSbinEnvFileVariables("SYSLOG_UDP", syslogUdpPort);
			}else if(protocol.equalsIgnoreCase("TLS")) {
				if(!prevPort.equals(syslogTlsPort)){
					syslog.setPort(syslogTlsPort);
					serverMgmtService.updateSyslog(syslog);
					isSyslogChanged = true;
				}
				changeSbinEnvFileVariables("SYSLOG_TLS", syslogTlsPort);
			}
		}
		if(isSyslogChanged){
			try {
				ServerManager.restartSyslog();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Stores the new trap port if it changed and always rewrites TRAP_PORT in the env script. The
	 * trap listener is restarted only on a change. It uses the serverMgmtService field, which is
	 * not declared in this class.
	 */
	private void updateTrapServer(String trapPort){
		boolean isTrapChanged = false;
		SnmpTrapServerMgmtVO trapServer = serverMgmtService.selectSnmpTrap();
		String prevPort = trapServer.getPort();
		
		if(!prevPort.equals(trapPort)){
			trapServer.setPort(trapPort);
			serverMgmtService.updateSnmpTrap(trapServer);
			isTrapChanged = true;
		}
		changeSbinEnvFileVariables("TRAP_PORT", trapPort);
		if(isTrapChanged){
			try {
				ServerManager.restartSnmpTrap();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Saves the FTP record every time, but restarts only if the port or passive range changed. It
	 * returns false only when a restart left an FTP server with status "A" not running; restart
	 * exceptions are logged and still return true.
	 */
	private boolean updateFtpServer(String ftpPort, String ftpPasvPort) {
		boolean isFtpChanged = false;
		FtpServerMgmtVO ftpServer = serverMgmtService.selectFtp();
		String prevPort = ftpServer.getPort();
		String prevPasvPort = ftpServer.getPassivePort();
		
		if(!prevPort.equals(ftpPort)){
			ftpServer.setPort(ftpPort);
			isFtpChanged = true;
		}
		changeSbinEnvFileVariables("FTP_PORT", ftpPort);
		if(!prevPasvPort.equals(ftpPasvPort)){
			ftpServer.setPassivePort(ftpPasvPort);
			isFtpChanged = true;
		}
		
		serverMgmtService.updateFtp(ftpServer);
		
		
		if(isFtpChanged){
			try {
				ServerManager.restartFtp();
				if(!ftpServer.getStatus().equals("A") || FtpServerManager.isRunning()) {
					return true;
				}
				else {
					return false;
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				return true;
			} catch (FtpException e) {
				logger.error(e.getMessage(), e);
				return true;
			}
		}
		return true;
	}
	

	/**
	 * Sends a test mail using the form's unsaved SMTP values, so settings can be tried before
	 * saving. Failures append the sender's last error text to the localized prefix.
	 */
	@RequestMapping(value="/env/emailReceiveCheck.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> emailReceiveCheck(HttpServletRequest req, HttpServletResponse resp){
		 
		logger.info("URI : " + req.getRequestURI());
		
		 
		String status = "s";
		String message = "";
		
		String mailName = getParamString(req, "mail_name").trim();
		String mailAddress = getParamString(req, "mail_address").trim();
		String mailId = getParamString(req, "mail_id").trim();
		String mailPassword = getParamString(req, "mail_password").trim();
		String smtpServer = getParamString(req, "smtp_server").trim();
		String targetMail = getParamString(req, "email").trim();
		String ssl_opt = getParamString(req, "ssl_opt").trim();
		String ssl_port = getParamString(req, "mail_ssl_port").trim();
		
	
		try{
			MailSender sender = new MailSender(smtpServer, ssl_opt, ssl_port);
			sender.setSender(mailName, mailAddress);
			sender.setCredentials(mailId, mailPassword);
			sender.setSubject(super.getMessages("lsc.env.test.email.subject", req.getLocale()));
			sender.setContents(super.getMessages("lsc.env.test.email.message", req.getLocale()));
			sender.addTarget(targetMail);
			
			boolean ok = sender.sendHtml();
			if(!ok){
				status = "f";
				message = super.getMessages("lsc.env.test.email.error", req.getLocale()) + sender.getLastError();
			}
 		}catch(Exception e){
 			logger.error(e.getMessage(), e);
 			status = "f";
 			message = e.getMessage();
 		}
		 
		Map<String, Object> model = new HashMap<>();
		model.put("status", status);
		model.put("message", message);
		 
		return model;
	}
	
	
	
	/**
	 * Performs an SNMP set on UDP port 161 of the given IP with the request's version, community,
	 * OID, type and value. A missing version defaults to 0. The response or the error status and
	 * its text are returned as the message.
	 */
	@RequestMapping(value="/env/buzzerSnmpTest.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> buzzerSnmpTest(HttpServletRequest req, HttpServletResponse resp){
		 
		logger.info("URI : " + req.getRequestURI());
		
		 
		String status = "s";
		String message = "";
		
		Integer ver = getParamInteger(req, "ver", 0);
		String community = getParamString(req, "community").trim();
		String ip = getParamString(req, "ip").trim();
		String oid = getParamString(req, "oid").trim();
		String type = getParamString(req, "type").trim();
		String value = getParamString(req, "value").trim();
		
		try{
			
			SnmpUtil snmpUtil = new SnmpUtil("UDP", ver, null);
			snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
			SetData setResult = snmpUtil.snmpset(ip, 161, community, oid, type, value);
			if(!setResult.isSuccess()){
				status = "f";
				message = "errorCode="+setResult.getErrorStatus()+"</br>"+
						"errorMessage="+setResult.getErrorStatusText();
			}
			else {
				message = "message="+setResult.getResponse();
			}
			
 		}catch(Exception e){
 			logger.error(e.getMessage(), e);
 			status = "f";
 			message = "errorMessage="+e.getMessage();
 		}
		 
		Map<String, Object> model = new HashMap<>();
		model.put("status", status);
		model.put("message", message);
		 
		return model;
	}
	
	/**
	 * Fetches the Base64-decoded URL once. Any code other than 200 sets status "f", but the
	 * message reports the code, response message and body in both cases.
	 */
	@RequestMapping(value="/env/buzzerUrlTest.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> buzzerUrlTest(HttpServletRequest req, HttpServletResponse resp){
		 
		logger.info("URI : " + req.getRequestURI());
		
		 
		String status = "s";
		String message = "";
		
		String url = getParamBase64DecodedString(req, "url", "").trim();

		
		try{
			
			HttpResult res = HttpFetcher.fetch(url);
			if(res.getStatusCode() != 200) {
				status = "f";
			}
			message = "sc="+res.getStatusCode()+"</br>"+
					"resMessage="+res.getResMessage()+"</br>"+
					"message="+res.getMessage();
			
 		}catch(Exception e){
 			logger.error(e.getMessage(), e);
 			status = "f";
 			message = e.getMessage();
 		}
		 
		Map<String, Object> model = new HashMap<>();
		model.put("status", status);
		model.put("message", message);
		 
		return model;
	}

	
	/**
	 * Streams a backup archive named lsc_backup_ with a yyyyMMdd stamp and a .bak extension. On
	 * any error the download becomes a text file named error_info.txt holding the error message.
	 */
	@RequestMapping(value="/env/downBackupAndConf.do")
	public void downBackupAndConf(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String str_download_filename = "lsc_backup_" + DateUtil.getCurrentDate("yyyyMMdd") +".bak";
		try {
			ByteArrayOutputStream output = null;
			UpdateFileManager envUtil = new UpdateFileManager();
			try {
				// If a ZipException is thrown, output stays null and the write below throws. The
				// outer catch then sends the error_info.txt response instead.
				output = envUtil.createBackupArchive();
			} catch (ZipException e1) {
				logger.error(e1.getMessage(), e1);
			}

			resp.setHeader("Content-Type", "application/octet-stream;");
			resp.setHeader("Content-Disposition", "attachment; filename=" + str_download_filename);
			resp.setHeader("Content-Description", "Support Info");
			resp.setHeader("X-Frame-Options", "SAMEORIGIN");
			resp.getOutputStream().write(output.toByteArray());
			resp.getOutputStream().flush();
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				resp.setHeader("Content-Type", "application/octet-stream;");
				resp.setHeader("Content-Disposition", "attachment; filename=error_info.txt");
				resp.setHeader("Content-Description", "Support Download Fail");
				resp.setHeader("X-Frame-Options", "SAMEORIGIN");
				resp.getOutputStream().println("Support info download failed.");
				resp.getOutputStream().println("Error:" + e.getMessage());
				resp.getOutputStream().flush();
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
			}
		}
	}
	
	
	/**
	 * Restores settings from the first uploaded file only. The name must contain ".bak" somewhere,
	 * so "conf.bak.zip" also passes. An empty file or a request with no files is answered with
	 * success without restoring anything.
	 */
	@RequestMapping(value="/env/restoreBackupConf.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> restoreBackupConf(MultipartHttpServletRequest req, HttpServletResponse resp){
		logger.info("URI : " + req.getRequestURI());

		Map<String, Object> model = new HashMap<>();
		Iterator<String> itr = req.getFileNames();
		if (itr.hasNext()) {
			MultipartFile mpf = req.getFile(itr.next());
			String uploadedFileName = mpf.getOriginalFilename();

			logger.info("upload file : " + mpf.getOriginalFilename() + ", size :" + mpf.getSize());
			if(uploadedFileName.lastIndexOf(".bak") < 0){
				model.put("status", "f");
				model.put("message", super.getMessages("lsc.env.upload.bak.file.invalid", req.getLocale()));
	 			return model;
			}
		
			// The zero-size guard skips restoreFromArchive. Any restore exception is answered with
			// the same invalid-file message.
			if (mpf.getSize() > 0) {
			    UpdateFileManager envFiles = new UpdateFileManager();
				try {
					envFiles.restoreFromArchive(mpf.getInputStream());
				} catch (IOException e) {
					logger.error("restoreBackupConf IOException : " + e);
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.upload.bak.file.invalid", req.getLocale()));
		 			return model;
				} catch (Exception e) {
					logger.error("restoreBackupConf  Exception: " + e);
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.env.upload.bak.file.invalid", req.getLocale()));
	 				return model;
				}
			}

			
		}
		model.put("status", "s");
		model.put("message", "ok");
		return model;
	}
	
	/**
	 * Checks that the save path exists, is a directory, and is readable, writable and executable,
	 * failing with the first unmet condition. On an unexpected exception, only the message is
	 * replaced with its text.
	 */
	private Map<String, Object> isSaveConfigFileValid(String filePath, Locale locale) {
		Map<String, Object> rtnMap = new HashMap<String, Object>();
		rtnMap.put("status", "s");
		rtnMap.put("message", "");
		try {
			File saveConfFile = new File(filePath);

			if (!saveConfFile.exists()) {
				rtnMap.put("status", "f");
				rtnMap.put("message", getMessages("lsc.env.coll_log_file_save_path.wrongpath_error", locale));
				return rtnMap;
			}

			if (!saveConfFile.isDirectory()) {
				rtnMap.put("status", "f");
				rtnMap.put("message", getMessages("lsc.env.coll_log_file_save_path.wrongpath_error", locale));
				return rtnMap;
			}

			if (!saveConfFile.canRead() || !saveConfFile.canWrite() || !saveConfFile.canExecute()) {
				rtnMap.put("status", "f");
				rtnMap.put("message", getMessages("lsc.env.coll_log_file_save_path.permission_error", locale));
				return rtnMap;
			}

			return rtnMap;
		} catch (Exception e) {
			rtnMap.put("message", e.getMessage());
			return rtnMap;
		}
	}
}
