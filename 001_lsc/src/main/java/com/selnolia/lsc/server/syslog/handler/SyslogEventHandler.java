/*
 * Handles syslog messages received by a syslog4j server: each event is given a date, matched to a
 * configured collection through the inherited findMatchingApplication, decoded with that
 * collection's character set and written to several log writers. The collection's
 * regular-expression filters are then tried in order. The first match produces a WARNING monitor
 * event and an alert mail, which is throttled per filter through the shared lastSentTimes map and
 * sent on its own thread. Every matched message ends with a collect-log row saved through
 * LogDataManagementService, whether its status is OK or WARNING.
 */
package com.selnolia.lsc.server.syslog.handler;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;
import com.selnolia.lsc.writer.SyslogWriter;

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * One handler instance is shared by the server and is obtained through getInstance rather than the
 * private constructors.
 */
public class SyslogEventHandler extends AbstractSyslogSessionHandler {
	
	private static final Logger log = LogManager.getLogger(SyslogEventHandler.class);
	
	/**
	 * Set by getInstance and cleared by destroy, so the next getInstance call after a destroy
	 * builds a fresh handler with fresh settings.
	 */
	private static SyslogEventHandler instance = null;
	
	private LogDataManagementService logService;
	
	private SyslogServerMgmtVO serverMgmt; //Syslogサーバ情報
	
	private SyslogServerIF server;
	
	/**
	 * Keys are the full filter strings, including any setting-name part after the separator;
	 * values are epoch milliseconds of the last mail sent for that filter.
	 */
	private Map<String, Long> lastSentTimes; //MAP for check time last sent in the case of matching with partial text
	
	/**
	 * Falls back to 10 when the config value is missing or not a number; sendAlertMail compares
	 * whole elapsed seconds against it with a strict greater-than.
	 */
	private int alertInterval; //Time interval (seconds) to send mail in the case of matching partial text.
	
	/**
	 * Any nonzero value makes event drop everything up to and including the first ": " of the
	 * message; the default is 0, which keeps the whole message.
	 */
	private int rmMsgHead;

	/**
	 * Leaves server and serverMgmt null; the configuration values are read exactly as in the other
	 * constructor.
	 */
	private SyslogEventHandler() {
		this.logService = LogDataManagementService.instance();
		this.lastSentTimes = Maps.newConcurrentMap();
		this.alertInterval = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_alert_interval"), 10);
		this.rmMsgHead = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("rm_msg_head"), 0);
	}
	
	private SyslogEventHandler(SyslogServerIF server, SyslogServerMgmtVO serverMgmt) {
		this.logService = LogDataManagementService.instance();
		this.lastSentTimes = Maps.newConcurrentMap();
		this.server = server;
		this.serverMgmt = serverMgmt;
		this.alertInterval = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_alert_interval"), 10);
		this.rmMsgHead = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("rm_msg_head"), 0);
	}

	/**
	 * Double-checked lookup: the arguments are used only when no instance exists yet, and later
	 * calls return the existing handler and ignore what they pass.
	 */
	public static SyslogEventHandler getInstance(SyslogServerIF svr, SyslogServerMgmtVO serverMgmt) {
		if (instance == null) {
			synchronized (SyslogEventHandler.class) {
				if (instance == null) {
					instance = new SyslogEventHandler(svr, serverMgmt);
				}
			}
		} 
		return instance;
	}
	
	/**
	 * Replaces only the server reference; the collection settings and throttle map are kept.
	 */
	public void initialize(SyslogServerIF syslogServer) {
		this.server = syslogServer;
	}
	
	@Override
	public void destroy(SyslogServerIF syslogServer) {
		// Dropping the static reference lets getInstance build a new handler afterwards.
		super.destroy(syslogServer);
		if (instance != null) {
			instance = null;
		} 
	}

	public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
		return null;
	}

	/**
	 * Steps run in a fixed order: date, collection lookup, decoding, header removal, raw writes,
	 * filter matching, then queueing and saving. Each later step uses the decoded and trimmed
	 * message.
	 */
	public void event(Object obj, SyslogServerIF server, SocketAddress socketAddress, SyslogServerEventIF event) {
		//set date
		if (event.getDate() == null) {
			// The fallback date passed here is null, so a message without a parsable timestamp
			// leaves the date null and the next block substitutes the receive time.
			event.setDate(this.parseSyslogDate(event.getMessage(), event.getDate()));
		}
		Date std = event.getDate();
		Date dte = new Date();
		if (std == null) {
			event.setDate(dte);
			std = dte;
		}

		//get application
		SyslogApplicationMgmtVO syslogApp = this.findMatchingApplication(socketAddress, event, false);
		// Messages from a sender with no matching collection are only recorded as excluded;
		// nothing is written or saved for them.
		if (syslogApp == null) {
			recordExclusion(socketAddress, event);
			return;
		}
		
		//Process message code set
		String syslogMessage = "";
		SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();
		// A codeset outside 0–4 and 99 matches no case, so the message stays the empty string and
		// is still written, matched and saved as empty.
		int codeset = syslogOpt.getCodeset(); //1→Shift JIS, 2→EUC-JP, 3→ISO-2022-JP-2, 4→Windows-31J, 0 and 99→default decoding
		switch (codeset) {
		case 0:
		case 99:
			syslogMessage = formatMessage(null, event, null);
			break;
		case 1:
			syslogMessage = formatMessage(null, event, "Shift-JIS");
			break;
		case 2:
			syslogMessage = formatMessage(null, event, "EUC_JP");
			break;
		case 3:
			syslogMessage = formatMessage(null, event, "ISO-2022-JP-2");
			break;
		case 4:
			syslogMessage = formatMessage(null, event, "Windows-31J");
			break;
		default:
			break;
		}
		
		// Example: "web01 sshd: login failed" becomes "login failed". Because pos must be greater
		// than 0, a message starting with ": " is left unchanged.
		if (rmMsgHead != 0) {
			int pos = syslogMessage.indexOf(": ");
			if(pos > 0)
				syslogMessage = syslogMessage.substring(pos + ": ".length());
		}
		
		//Write the collected log only when a keep period is set.
		if (syslogApp.getCollLogKeepDay() > 0) {
			//write collected log
			MonitorLogWriter.getInstance().writeRecord(dte, syslogApp.getGroupId(), 
					syslogApp.getDeviceId(), syslogApp.getCollectId(), syslogApp.getCollectType(), 
					syslogApp.getCollectName(), syslogApp.getDeviceName(), syslogMessage, "");
			//write per-device log
			SyslogWriter.getInstance().writeSyslog(syslogApp.getDeviceIp(), syslogApp.getCollectId(), syslogMessage);
		}
		
		//Matching partial text
		MonitorStatus status = MonitorStatus.OK;
		// Both stay empty when no filter matches and are saved that way with status OK.
		String decisionReason = "";
		String keyword = "";
		if (StringUtils.isEmpty(syslogOpt.getAppRexp())) {
			//Nothing to do
		} else {
			// Filters are tried in list order, so an earlier filter takes priority over a later
			// one that would also match.
			List<String> appRexpFilters = syslogOpt.getAppRexpFilters();
			int caseInsensitive = syslogOpt.getAppRexpCaseInsensitive();			
			for (String currentAppRexpStr : appRexpFilters) {
				// Each filter has the form "regex NBSP::NBSP setting name"; only the part before
				// the separator is compiled, while the whole string is passed on as the throttle
				// key.
				String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
				String keywordCaseSensitive = tempArray[0];
				if (caseInsensitive == 1) {
					// The inline (?i) flag applies to the whole user pattern, so the stored
					// keyword stays the unprefixed text.
					keywordCaseSensitive = "(?i)"+tempArray[0];
				}
				Pattern p = null;
				Matcher m = null;
				try {
					// DOTALL lets "." cross line breaks and MULTILINE makes ^ and $ match at each
					// line, so a pattern can span or anchor within multi-line messages.
					p = Pattern.compile(keywordCaseSensitive, Pattern.UNICODE_CHARACTER_CLASS|Pattern.MULTILINE|Pattern.DOTALL);
					m = p.matcher(syslogMessage);
					if (m.find()) {
						keyword = tempArray[0];
						status = MonitorStatus.WARNING;
						// This time is taken at match time and is printed in the alert record,
						// while dte stays the receive time used for the event dates.
						Date realAlertDate = new Date();
						decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.syslog.warning.textmatch");
						HlogWriter.getInstance().writeEvent(buildAlertEvent(dte, syslogApp, syslogMessage, status, decisionReason, keyword, buildTextMatchJson(keyword)));
						sendAlertMail(dte, syslogApp, syslogMessage, status, decisionReason, currentAppRexpStr, realAlertDate);
						// Stopping at the first match limits each message to one warning event and
						// at most one mail.
						break;
					}
				} finally {
					p = null;
					m = null;
				}
			}
		}
		//queue collected event item 
		CollectRecord e = new CollectRecord(
				syslogApp.getDeviceId(), syslogApp.getCollectId(), syslogMessage);
		// The start time is the timestamp from the device or the parsed header; the end time is
		// when this handler received the message.
		e.setStartTime(std); // set server date
		e.setEndTime(dte); // set monitor date
		CollectLogWriter.getInstance().writeEvent(e);
		
		//save collect log
		saveCollectLog(dte, syslogApp, syslogMessage, status, decisionReason, keyword);
	}

	/**
	 * Besides logging, emits a FAIL monitor event; buildErrorEvent returns null when the address
	 * matches no collection, and that null is what gets written.
	 */
	public void exception(Object obj, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
		log.error("device(" + socketAddress.toString() + ") " + exception.getMessage());
		
		//report the failure as a monitor event
		HlogWriter.getInstance().writeEvent(buildErrorEvent(syslogServer, socketAddress, exception));
	}
	
	public void sessionClosed(Object obj, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
		//Nothing to do
	}
	
	/**
	 * Decodes the message and trims it; the facility, level and host values are computed but do
	 * not affect the returned text.
	 */
	@Override
	protected String formatMessage(String logPrefix, SyslogServerEventIF event, String charactorEncoding) {
		String facility = facilityName(event.getFacility()); // result is not used
		String level = SyslogUtility.getLevelString(event.getLevel()); // result is not used

		String message = this.decodeMessage(event, charactorEncoding);

		String host = event.getHost();
		//Host name is blank
		if (host == null) {
			String eventHost = null;
			// When the event carries no host, a prefix such as "web01 sshd:" that splits into
			// exactly two space-separated words yields the host "web01"; any other prefix leaves
			// it null.
			int pos = message.indexOf(":");
			if(pos > 0) {
				String tmp = message.substring(0, pos);
				String[] parts = tmp.split(" ");
				if (parts.length == 2) {
					eventHost = parts[0];
				}
			}
			host = eventHost;
		} else { //Host name is not blank
			message = message.trim(); //Trim text only if host name is not blank.
		}
		
		String syslogMessage = message;
		return syslogMessage.trim();
	}
	
	/**
	 * Reads a header timestamp such as "Mar 15 10:01:02". It requires at least 16 characters and
	 * spaces at positions 3 and 6, and appends the current year because this timestamp format has
	 * none. A parse failure returns the given date.
	 */
	protected Date parseSyslogDate(String message, Date date) {
		
		Date date_ = null;

		message = message.trim();
		
		if(message.length() < 16)
			return date_;
		
		if(message.charAt(3) != ' ' || message.charAt(6) != ' ')
			return date_;
		
		String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		String dateStr = message.substring(0, 15) + " " + year;
		
		DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
		
		try {
			date_ = df.parse(dateStr);
		} catch (ParseException e) {
			date_ = date;
		}
		
		return date_;
	}
	
	/**
	 * Null or "UTF-8" keeps the message as the library decoded it. Any other name re-decodes the
	 * raw bytes in that charset and then removes the priority prefix. An unknown charset name
	 * falls back to the library's text.
	 */
	protected String decodeMessage(SyslogServerEventIF event, String charactorEncoding) {
		try {
			if (charactorEncoding == null || charactorEncoding.equals("UTF-8")) {
				return event.getMessage();
			} else {
				return this.stripPriority(new String(event.getRaw(), 0, event.getRaw().length, charactorEncoding));
			}
		} catch (UnsupportedEncodingException ex) {
			return event.getMessage();
		}
	}
	
	/**
	 * Removes a "<PRI>" prefix only when '>' sits at index 4 or lower, i.e. up to three digits;
	 * for example "<134>Mar ..." has '>' at 4 and keeps text from index 5 on.
	 */
	protected String stripPriority(String message) {
		if (message.charAt(0) == '<') {
		    int i = message.indexOf(">");
		    
		    if (i <= 4 && i > -1)
		      message = message.substring(i + 1);
		  }
		  
		  return message;
	}
	
	protected MonitorResult buildErrorEvent(SyslogServerIF syslogServer, SocketAddress socketAddress, Exception e) {
		
		Date sysDate = new Date();
		
		// No event is passed, so the collection is looked up from the sender address alone.
		SyslogApplicationMgmtVO syslogApp = this.findMatchingApplication(socketAddress, null, false);
		if (syslogApp == null) {
			return null;
		}
		
		MonitorResult event = new MonitorResult();
		
		event.setMonitorDate(sysDate);
		event.setRealMonitorStartDate(sysDate);
		event.setRealMonitorEndDate(sysDate);
		
		event.setGroupId(syslogApp.getGroupId());
		event.setDeviceId(syslogApp.getDeviceId());
		event.setDeviceIp(syslogApp.getDeviceIp());
		event.setDeviceName(syslogApp.getDeviceName());
		event.setCollectId(syslogApp.getCollectId());
		event.setCollectName(syslogApp.getCollectName());
		event.setCollectType(syslogApp.getCollectType());
		event.setTargetName(syslogApp.getDeviceIp());
		event.setLogClass(syslogApp.getOption().getAppId());
		event.setMessage("");
		event.setError(e.getMessage());
		event.setResultDetail("");
		event.setStatus(MonitorStatus.FAIL);
		
		return event;
	}
	
	/**
	 * Sends at most one mail per filter string within the alert interval. With an interval of 10,
	 * a match 10.5 s after the last mail gives 10500/1000 = 10, which is not greater than 10, so
	 * no mail; at 11 s it sends. With -1, every match sends.
	 */
	protected void sendAlertMail(final Date sysDate, final SyslogApplicationMgmtVO syslogMgmt, final String data, 
									final MonitorStatus status, final String errorMsg, final String currentAppRexpStr, final Date realAlertDate) {
		boolean needToSend = false;
		//if alertInterval is set to -1 => mail will be sent every time match.
		if (!lastSentTimes.containsKey(currentAppRexpStr)) {
			needToSend = true;
		} else {
			Long prevSentTime = lastSentTimes.get(currentAppRexpStr);
			Long curTime = sysDate.getTime();
			if ((curTime - prevSentTime)/1000 > alertInterval) {
				needToSend = true;
			}
		}
		
		if (needToSend) {
			// The timestamp is recorded before the thread starts, so the quiet period counts from
			// the send attempt whatever its outcome.
			lastSentTimes.put(currentAppRexpStr, sysDate.getTime());
		} else return;
		
		// A new thread per mail keeps event from waiting on mail delivery.
		Thread t = new Thread() {
			@Override
			public void run() {	
				String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
				String appRexp = tempArray[0];
				String appRexpSettingName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.syslog.detault.setting.name");
				// Without a setting-name part in the filter string, the localized default setting
				// name is used.
				if (tempArray.length > 1) {
					appRexpSettingName = tempArray[1];
				}
				String deviceName = syslogMgmt.getDeviceName();
				String collectName = syslogMgmt.getCollectName();
				String deviceId = syslogMgmt.getDeviceId().toString();
				String collectId = syslogMgmt.getCollectId().toString();
				String message = data;
				String[] args = { deviceName, collectName, appRexpSettingName};
				String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.syslog.warning.mail_title", args);
				AlertRecord alertObject = new AlertRecord();
				alertObject.setAlertDate(DateUtil.formatDate(realAlertDate, "yyyy-MM-dd HH:mm:ss"));
				alertObject.setDeviceInfoLocalId(deviceId);
				alertObject.setBasicSettingLocalId(collectId);
				alertObject.setDeviceName(deviceName);
				alertObject.setCollectName(collectName);
				alertObject.setAlertType("2");
				alertObject.setAlertValue(appRexp);
				alertObject.setAlertInfo(subject);
				alertObject.setAnalysisValue(appRexp);
				alertObject.setAnalysisSettingName(appRexpSettingName);
				alertObject.setAlertFlg(0);
				alertObject.setLog(data);
				AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
				mailVo.setCollectType(syslogMgmt.getCollectType());
				mailVo.setAlertMailEventType("2");
				mailVo.setAlertMailEventDetailType(7);
				mailVo.setDeviceName(deviceName);
				mailVo.setCollectName(com.selnolia.lsc.utils.CollectDisplayUtil.buildCollectTitle("", "SYS", deviceId, collectName, "", collectName, null, ""));
				// The id was converted to a string above and is parsed back into an Integer here.
				mailVo.setCollectId(Integer.valueOf(collectId));
				mailVo.setDeviceIp(syslogMgmt.getDeviceIp());
				mailVo.setSubject(subject);
				mailVo.setMessage(message);
				mailVo.setAcquireJudgeCount(null);
				MailSender.syncAlertStatus(mailVo);
			}
		};
		t.start();
	}
	
	/**
	 * Uses sysDate for all three monitor dates. errorMsg becomes the error text, alertValue (the
	 * matched keyword) becomes the result detail, and matchingText (the JSON from
	 * buildTextMatchJson) becomes the analysis.
	 */
	protected MonitorResult buildAlertEvent(Date sysDate, SyslogApplicationMgmtVO syslogMgmt, String data, 
			MonitorStatus status, String errorMsg, String alertValue, String matchingText) {
		
		MonitorResult event = new MonitorResult();
		
		event.setMonitorDate(sysDate);
		event.setRealMonitorStartDate(sysDate);
		event.setRealMonitorEndDate(sysDate);
		
		event.setGroupId(syslogMgmt.getGroupId());
		event.setDeviceId(syslogMgmt.getDeviceId());
		event.setDeviceIp(syslogMgmt.getDeviceIp());
		event.setDeviceName(syslogMgmt.getDeviceName());
		event.setCollectId(syslogMgmt.getCollectId());
		event.setCollectName(syslogMgmt.getCollectName());
		event.setCollectType(syslogMgmt.getCollectType());
		event.setTargetName(syslogMgmt.getDeviceIp());
		event.setMessage(data);
		event.setError(errorMsg);
		event.setResultDetail(alertValue);
		event.setStatus(status);
		event.setAnalysis(matchingText);
		
		return event;
	}
	
	/**
	 * Stores one row per message with a count of 1; the data size is the message's character count
	 * from String.length, not its encoded byte length.
	 */
	protected void saveCollectLog(Date sysDate, SyslogApplicationMgmtVO syslogMgmt, String data,
			MonitorStatus status, String errorMsg, String observeVal) {
		CollectLogMgmtVO vo = new CollectLogMgmtVO();
		
		vo.setGroupId(syslogMgmt.getGroupId());
		vo.setDeviceId(syslogMgmt.getDeviceId());
		vo.setCollectId(syslogMgmt.getCollectId());
		vo.setCollectType(syslogMgmt.getCollectType());
		// The receive time is stored as a 14-digit yyyyMMddHHmmss string.
		vo.setLogDate(DateUtil.formatDate(sysDate, "yyyyMMddHHmmss"));
		vo.setLogData(data);
		vo.setTarget(syslogMgmt.getDeviceIp());
		vo.setColDataSize(data.length());
		vo.setColCount(1);
		vo.setStatus(status);
		vo.setObserveVal(observeVal);
		vo.setErrorMsg(errorMsg);
		
		logService.addLog(vo);
	}
	
	/**
	 * Returns a JSON array holding one object whose id and type are both the string "2", whose
	 * name is the localized text-matching title and whose value is the matched keyword.
	 */
	private String buildTextMatchJson(String text) {
	    JSONArray jArray = new JSONArray();
	    JSONObject jObject = new JSONObject();
	    jObject.put("id", "2");
	    jObject.put("name", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.textmatching"));
	    jObject.put("type", String.valueOf(2));
	    jObject.put("value", text);
	    jArray.add(jObject);
	    return jArray.toJSONString();
	}
	
	
}
