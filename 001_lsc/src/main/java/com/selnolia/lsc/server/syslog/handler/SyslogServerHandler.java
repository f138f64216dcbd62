/*
 * Handles syslog events received by a syslog4j server: it timestamps each event, matches it to a
 * configured collection application, decodes and trims its text, and writes it to several log
 * writers. event is the main path, and the steps run in a fixed order: date resolution,
 * application lookup, charset decoding, optional header stripping, monitor and syslog writes, then
 * regex keyword matching. The first keyword filter that matches raises a WARNING alert event and a
 * mail, and mails are throttled per filter through lastAlertTimes. Every accepted event ends with
 * a collect record and a database log row, and that row is written on a bounded thread pool. One
 * shared handler instance owns that pool until destroy shuts it down.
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
import com.selnolia.lsc.utils.CollectDisplayUtil;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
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

public class SyslogServerHandler extends AbstractSyslogSessionHandler {
	private static final Logger logger = LogManager.getLogger(SyslogServerHandler.class);
	/**
	 * The single shared handler; getInstance builds it on the first call and destroy clears it.
	 */
	private static SyslogServerHandler instance = null;
	private LogDataManagementService logService = LogDataManagementService.instance();
	private SyslogServerMgmtVO serverConfig;
	private SyslogServerIF 	syslogServer;
	
	/**
	 * Key:アプリ正規表現 Value:前回の外部アラートメール送信時間
	 */
	private Map<String, Long> lastAlertTimes = Maps.newConcurrentMap();
	/**
	 * Minimum gap in seconds between two alert mails for the same filter string, taken from
	 * syslog_alert_interval (default 10).
	 */
	private int alertInterval = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_alert_interval"), 10);
	/**
	 * Any nonzero value of rm_msg_head makes event drop everything up to and including the first
	 * ": " of each message.
	 */
	private int stripHeader = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("rm_msg_head"), 0);
	/**
	 * Despite its name, this value is passed to the executor as the keep-alive time, read in
	 * keepAliveUnit.
	 */
	private final int queueCapacity = 1;
	private final TimeUnit keepAliveUnit = TimeUnit.MINUTES;
	private ExecutorService executor = null;
	/**
	 * キューが空くまでブロックする RejectedExecutionHandler。
	 * 
	 */
	class BlockingRejectionHandler implements RejectedExecutionHandler{
		
		 @Override
		 public void rejectedExecution( Runnable r, ThreadPoolExecutor executor )
	     {
	            try
	            {
	                // The pool hands tasks over through a SynchronousQueue, so put waits until an
	                // idle worker takes the task. This blocks the submitting thread instead of
	                // dropping the task when all workers are busy.
	                executor.getQueue().put( r );
	            }
	            catch ( InterruptedException ex )
	            {
	                throw new RejectedExecutionException( ex );
	            }
	     }
	}
	private SyslogServerHandler() {
	}

	private SyslogServerHandler(SyslogServerIF serverIf, SyslogServerMgmtVO vo) {
		this.syslogServer = serverIf;
		this.serverConfig = vo;
		String protocol = syslogServer.getProtocol().toLowerCase();
		// Pool size is read from a key built from the protocol, such as s_udp_pool_size for a UDP
		// server, and defaults to 3 threads.
		int threadPoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("s_" + protocol + "_pool_size"), 3);
		// Core and maximum sizes are equal, so the pool stays at a fixed number of threads.
		executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, queueCapacity, keepAliveUnit, 
			new SynchronousQueue<Runnable>(), new BlockingRejectionHandler());
	}

	/**
	 * The server and config arguments only take effect on the first call; later calls return the
	 * existing handler and ignore them.
	 */
	public static SyslogServerHandler getInstance(SyslogServerIF serverIf, SyslogServerMgmtVO vo) {
		if (instance == null) {
			synchronized (SyslogServerHandler.class) {
				if (instance == null) {
					instance = new SyslogServerHandler(serverIf, vo);
				}
			}
		}
		return instance;
	}

	public void initialize(SyslogServerIF syslogServer) {
		this.syslogServer = syslogServer;
	}
	@Override
	public void destroy(SyslogServerIF syslogServer) {
		super.destroy(syslogServer);
		if (instance != null) {
			try {
				// Stops new tasks, waits up to 30 seconds for queued database writes to finish,
				// then interrupts whatever is still running.
				executor.shutdown();
				executor.awaitTermination(30, TimeUnit.SECONDS);
				executor.shutdownNow();
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			// Clearing the instance lets the next getInstance call build a new handler with a
			// fresh pool.
			instance = null;
		}
	}

	public Object sessionOpened(SyslogServerIF syslogServer,
			SocketAddress socketAddress) {
		return null;
	}

	public void event(Object session, SyslogServerIF syslogServer,
			SocketAddress socketAddress, SyslogServerEventIF syslogEvent) {

		// A date is only parsed from the message text when syslog4j supplied none; null is passed
		// as the fallback, so a failed parse still leaves the date unset.
		if (syslogEvent.getDate() == null) {
			syslogEvent.setDate(parseSyslogDate(syslogEvent.getMessage(),
					syslogEvent.getDate()));
		}

		// default to current date
		Date std = syslogEvent.getDate();
		Date dte = new Date();
		// std is the event's own time and dte the receive time; dte is used for every write below,
		// while std only becomes the collect record's start time.
		if (std == null) {
			syslogEvent.setDate(dte);
				std = dte;
		}
		
		//見つけない場合は、スキップ
		SyslogApplicationMgmtVO syslogApp = findMatchingApplication(socketAddress, syslogEvent, false);
		// Senders with no matching application are only recorded as excluded; nothing is written
		// or alerted for them.
		if(syslogApp == null){
			recordExclusion(socketAddress, syslogEvent);
			return;
		}
		
		String syslogMessage = "";
		SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();
		int codeset = syslogOpt.getCodeset();
		// Codes 0 and 99 keep syslog4j's own decoding, while codes 1 to 4 re-decode the raw bytes
		// in the named charset. Any other code leaves syslogMessage as the empty string.
		switch (codeset) {
		case 0: // Unknown (Default)
		case 99:
			syslogMessage = formatMessage(null, syslogEvent, null);
			break;
		case 1: // Shift-JIS
			syslogMessage = formatMessage(null, syslogEvent, "Shift-JIS");
			break;
		case 2: // EUC-JP
			syslogMessage = formatMessage(null, syslogEvent, "EUC_JP");
			break;
		case 3: // ISO-2022-JP
			syslogMessage = formatMessage(null, syslogEvent, "ISO-2022-JP-2");
			break;
		case 4: // Windows-31J
			syslogMessage = formatMessage(null, syslogEvent, "Windows-31J");
			break;
		}
		
		// For example, "host app[12]: disk full" becomes "disk full". A ": " at index 0 is left in
		// place because pos must be greater than 0.
		if (stripHeader != 0) {
			int pos = syslogMessage.indexOf(": ");
			if (pos > 0) {
				syslogMessage = syslogMessage.substring(pos + ": ".length());
			}
		}
		
		// The monitor log and raw syslog files are only written when the application keeps
		// collected logs for at least one day.
		if (syslogApp.getCollLogKeepDay() > 0) {
			MonitorLogWriter.getInstance().writeRecord(dte, syslogApp.getGroupId(), syslogApp.getDeviceId(), syslogApp.getCollectId(), 
					syslogApp.getCollectType(), syslogApp.getCollectName(), syslogApp.getDeviceName(), syslogMessage, "");	
			SyslogWriter.getInstance().writeSyslog(syslogApp.getDeviceIp(), syslogApp.getCollectId(), syslogMessage);
		}
		
		MonitorStatus status = MonitorStatus.OK;
		String decisionReason = "";
		String keyword = "";
		if (!StringUtils.isEmpty(syslogOpt.getAppRexp())) {
			List<String> appRexpFilters = syslogOpt.getAppRexpFilters();
			int caseInsensitive = syslogOpt.getAppRexpCaseInsensitive();
			for (String currentAppRexpStr : appRexpFilters) {
				// Each filter string holds a pattern, optionally followed by a no-break-space "::"
				// no-break-space separator and a setting name; only the pattern part is compiled
				// here.
				String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
				String keywordCaseSensitive = tempArray[0];
				if(caseInsensitive == 1){
					// Inline (?i) turns on case-insensitive matching, while keyword keeps the
					// pattern without the prefix for reporting.
					keywordCaseSensitive = "(?i)" + tempArray[0];
				}
				Pattern p = null;
				Matcher m = null;
				try {
					p = Pattern.compile(keywordCaseSensitive, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
				m = p.matcher(syslogMessage);
				// find succeeds on a match anywhere in the message; with DOTALL and MULTILINE, a
				// pattern can span lines and ^ or $ can anchor at each line.
				if (m.find()) {
						keyword = tempArray[0];
					status = MonitorStatus.WARNING;
						Date realAlertDate = new Date();
						decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.syslog.warning.textmatch");
						//アラートイベントを生成する。
						HlogWriter.getInstance().writeEvent(buildAlertEvent(dte, syslogApp, syslogMessage, status, decisionReason, keyword, buildTextMatchJson(keyword)));
					// メール送信を行う。
						sendAlertMail(dte, syslogApp, syslogMessage, status, decisionReason, currentAppRexpStr, realAlertDate);
					// Only the first matching filter raises an alert; later filters are not tried
					// for this message.
					break;
				} 
				}finally{
					p = null;
					m = null;
				}
			}
		}
		
		// Written for every accepted message, whether or not it matched, with the event time as
		// start and the receive time as end.
		CollectRecord collectEventItem = new CollectRecord(syslogApp.getDeviceId(),syslogApp.getCollectId(), syslogMessage);
		collectEventItem.setStartTime(std);
		collectEventItem.setEndTime(dte);
		CollectLogWriter.getInstance().writeEvent(collectEventItem);

		// writeCollectLog-collectdb
		writeCollectLog(dte, syslogApp, syslogMessage, status, decisionReason, keyword);
		// The status, reason and keyword passed to writeCollectLog above stay OK and empty when no
		// filter matched.
		return;
	}

	public void exception(Object session, SyslogServerIF syslogServer,
			SocketAddress socketAddress, Exception exception) {
		logger.error("device(" + socketAddress.toString() + ") " + exception.getMessage());
		// buildExceptionEvent returns null when the failing socket address matches no application.
		HlogWriter.getInstance().writeEvent(buildExceptionEvent(syslogServer, socketAddress, exception));
	}

	public void sessionClosed(Object session, SyslogServerIF syslogServer,
			SocketAddress socketAddress, boolean timeout) {
		return;
	}

	@Override
	protected String formatMessage(String syslogDate, SyslogServerEventIF event,
			String encoding) {
		facilityName(event.getFacility());
		String levelName = SyslogUtility.getLevelString(event.getLevel());

		// The decoded message depends on encoding: null keeps syslog4j's text, and a charset name
		// re-decodes the raw packet.
		String message = getMessageWithEncoding(event, encoding);

		String host = event.getHost();
		// The host derived from the text is never returned; only the trimmed message leaves this
		// method.
		if (host == null) {
			String eventHost = null;
			int pos = message.indexOf(":");
			if (pos > 0) {
				String tmp = message.substring(0, pos);
				String[] parts = tmp.split(" ");
				if (parts.length == 2) {
					eventHost = parts[0];
				}
			}
			host = eventHost;
		} else {
			message = message.trim();
		}
		String syslogMessage = message;

		return syslogMessage.trim();
	}

	protected Date parseSyslogDate(String message, Date defaultDate) {
		Date date = null;
		message = message.trim();
		// "MMM dd HH:mm:ss" 形式の先頭に現在の年を付けて解析する
		if (message.length() >= 16 && message.charAt(3) == ' ' && message.charAt(6) == ' ') {
			String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
			// For example, "Mar  7 12:00:01 host ..." has spaces at indexes 3 and 6, so "Mar  7
			// 12:00:01" plus the current year is parsed with an English locale.
			String originalDate = message.substring(0, 15) + " " + year;
			DateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
			try {
				date = dateFormat.parse(originalDate);
			} catch (ParseException pe) {
				date = defaultDate;
			}
		}
		// Returns null when the message does not have the "MMM dd HH:mm:ss" shape, and defaultDate
		// when the shape fits but parsing fails.
		return date;
	}

	protected String getMessageWithEncoding(SyslogServerEventIF event,
			String encoding) {
		try {
			// Raw bytes are re-decoded only for a non-UTF-8 charset. An unsupported charset name
			// falls back to syslog4j's decoded message.
			if (encoding == null || encoding.equals("UTF-8")) {
				return event.getMessage();
			}
			// The raw packet still starts with its <PRI> field, which stripPriority removes;
			// syslog4j's decoded message does not carry it.
			return stripPriority(new String(event.getRaw(), 0,
					event.getRaw().length, encoding));

		} catch (UnsupportedEncodingException e) {
			// fall through to return default
		}
		return event.getMessage();
	}

	protected String stripPriority(String message) {
		if (message.charAt(0) == '<') {
			int i = message.indexOf(">");
			// The closing '>' must sit at index 4 or lower, which covers priority values of up to
			// three digits. For example, "<134>link down" becomes "link down".
			if (i <= 4 && i > -1) {
				return message.substring(i + 1);
			}
		}
		return message;
	}
	
	protected MonitorResult buildExceptionEvent(SyslogServerIF syslogServer, SocketAddress socketAddress, Exception e) {
		Date sysDate = new Date();
		// The lookup uses only the socket address because no event is available when the exception
		// is reported.
		SyslogApplicationMgmtVO syslogApp = findMatchingApplication(socketAddress, null, false);
		//見つけない場合は、スキップ
		if(syslogApp == null){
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

	
	protected void sendAlertMail(Date sysDate, SyslogApplicationMgmtVO syslogMgmt, String data, 
			MonitorStatus status, String errorMsg, String currentAppRexpStr, Date realAlertDate){
		boolean needToSend = false;
		// The throttle key is the full filter string, so two filters with the same pattern but
		// different setting names are throttled separately.
		if(lastAlertTimes.containsKey(currentAppRexpStr)){
			Long prevSentTime = lastAlertTimes.get(currentAppRexpStr);
			Long curTime = sysDate.getTime();
			// The interval is compared in whole seconds and must be strictly exceeded. With a 10
			// second interval, a gap of 11000 ms sends a mail, while a gap of exactly 10000 ms
			// does not.
			if((curTime - prevSentTime)/1000 > (alertInterval)){
				needToSend = true;
			}
		}else{
			needToSend = true;
		}

		if(needToSend){
			// The send time is recorded before the mail thread starts, so messages arriving while
			// a mail is being built are already throttled.
			lastAlertTimes.put(currentAppRexpStr, sysDate.getTime());
			// The mail is built and sent on a new thread for each alert, so event does not wait
			// for MailSender.
			Thread t =new Thread(){
				@Override
				public void run(){
					String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
					String appRexp = tempArray[0];
					String appRexpSettingName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.syslog.detault.setting.name");
					// Without a setting name after the separator, the localized default setting
					// name is used in the subject and alert record.
					if(tempArray.length > 1){
						appRexpSettingName = tempArray[1];
					}
					
					String deviceName = syslogMgmt.getDeviceName();
					String collectName = syslogMgmt.getCollectName();
					String deviceId = syslogMgmt.getDeviceId().toString();
					String collectId = syslogMgmt.getCollectId().toString();
					String message = data;
					String[] args = {deviceName, collectName, appRexpSettingName};
					String subject = GlobalMessageSourceAccessor.instance().getMessage(
							"lsc.monitor.collect.support.syslog.warning.mail_title", args);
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
					mailVo.setCollectName(CollectDisplayUtil.buildCollectTitle("", "SYS", deviceId, collectName, "", collectName, null, ""));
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
	}
	
	/**
	 * Builds the alert record written to HlogWriter; alertValue becomes the result detail and
	 * matchingText holds the JSON from buildTextMatchJson.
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
	
	protected void writeCollectLog(Date sysDate, SyslogApplicationMgmtVO syslogMgmt, String data, 
			MonitorStatus status, String errorMsg, String observeVal){
		// Submission blocks through BlockingRejectionHandler when every pool thread is busy, so
		// database writes slow the receiving thread instead of being dropped. The Thread object is
		// only used as a Runnable, and its run method executes on a pool worker.
		executor.execute(new Thread() {
			@Override
			public void run() {
				// This renames the pool worker that runs the task, and the worker keeps the name
				// for its later tasks.
				Thread.currentThread().setName("UDP-WriteDB");
				CollectLogMgmtVO vo = new CollectLogMgmtVO();
				vo.setGroupId(syslogMgmt.getGroupId());
				vo.setDeviceId(syslogMgmt.getDeviceId());
				vo.setCollectId(syslogMgmt.getCollectId());
				vo.setCollectType(syslogMgmt.getCollectType());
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
		});
	}
	
	/**
	 * Returns a one-element JSON array that describes a text-matching analysis, with id and type
	 * "2", a localized name, and the matched pattern as value.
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
