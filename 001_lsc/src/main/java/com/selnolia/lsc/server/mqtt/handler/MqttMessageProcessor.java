/*
 * Handles each MQTT message for one monitoring entry. When the entry has a regular expression that
 * is found in the message, the status becomes WARNING, an event goes to the hlog and an alert mail
 * may be sent. Matched or not, the message is then written to the monitor status log, the collect
 * data log and the collect log table, in that order. Mails are throttled per topic through
 * lastSentTimes, state shared by every message this instance handles, and each mail is sent on a
 * new thread.
 */
package com.selnolia.lsc.server.mqtt.handler;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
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

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MqttMessageProcessor implements MqttMessageHandler {

	private LogDataManagementService logDataService = LogDataManagementService.instance();
	/**
	 * Maps an MQTT topic to the message time, in milliseconds, of the last alert mail sent for it;
	 * entries are never removed.
	 */
	private Map<String, Long> lastSentTimes = Maps.newConcurrentMap();
	/**
	 * Minimum gap in seconds between mails for one topic; NumberUtils.toInt falls back to 10 when
	 * the setting is missing or not a whole number.
	 */
	private int alertIntervalSeconds = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("mqtt_alert_interval"), 10);
	
	@Override
	public void handleMessage(MqttMgmtVO monitoring, Date mqttDate, String mqttMessage) {
		MonitorStatus status = MonitorStatus.OK;
		String decisionReason = "";
		
		if (!StringUtils.isEmpty(monitoring.getAppRexp())) {
			// Compiled anew for every message; UNICODE_CHARACTER_CLASS lets classes such as \w and
			// \d match Unicode letters and digits, not just ASCII.
			Pattern p = Pattern.compile(monitoring.getAppRexp(), Pattern.UNICODE_CHARACTER_CLASS);
			Matcher m = p.matcher(mqttMessage);
		    // find() looks anywhere in the text, so the expression needs no surrounding .* to
		    // match part of a message.
		    if (m.find()) {
		    	status = MonitorStatus.WARNING;
		    	decisionReason = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mqtt.warning.textmatch");
		    	// Wall-clock time of detection, shown on the alert record; throttling and every
		    	// log use mqttDate instead.
		    	Date realAlertDate = new Date();
		    	// write hlog
		    	HlogWriter.getInstance().writeEvent(createMonitorEvent(mqttDate, monitoring, mqttMessage, status, decisionReason, buildTextMatchJson(monitoring.getAppRexp())));
		    	
		    	// send mail
		    	sendAlertMail(mqttDate, monitoring, mqttMessage, status, decisionReason, monitoring.getAppRexp(), realAlertDate);
		    }
		}
		
		// write status log
		MonitorLogWriter.getInstance().writeRecord(mqttDate, monitoring.getGroupId(), monitoring.getDeviceId(), monitoring.getCollectId(), 
				monitoring.getCollectType(), monitoring.getCollectName(), monitoring.getDeviceName(), mqttMessage, "");
		
		// write data log
		CollectRecord collectEventItem = new CollectRecord(monitoring.getDeviceId(), monitoring.getCollectId(), mqttMessage);
		collectEventItem.setStartTime(mqttDate);
		collectEventItem.setEndTime(mqttDate);
		CollectLogWriter.getInstance().writeEvent(collectEventItem); 
		
		// write data to DB
		saveCollectLog(mqttDate, monitoring, mqttMessage, status, decisionReason, status == MonitorStatus.WARNING ? MonitorStatus.toDisplayString(status, Locale.getDefault()) : "");
	}
	
	/**
	 * Sends at most one mail per topic per interval: the first match on a topic always sends, and
	 * later ones send only when the message time has moved past the interval since that topic's
	 * last mail.
	 */
	protected void sendAlertMail(final Date sysDate, final MqttMgmtVO mqttMgmt, final String data, MonitorStatus status, final String errorMsg, final String appRexp, final Date realAlertDate) {
		String topic = mqttMgmt.getMqttTopic();
		boolean needToSend = false;
		
		if (!lastSentTimes.containsKey(topic)) {
			needToSend = true;
		} else {
			Long prevSentTime = lastSentTimes.get(topic);
			Long curTime = sysDate.getTime();
			// Whole seconds by long division: with the default 10 and a previous mail at 1,000,000
			// ms, 1,010,999 ms gives 10 and is skipped, while 1,011,000 ms gives 11 and sends. An
			// earlier message time gives a negative gap and no mail.
			if ((curTime - prevSentTime) / 1000 > alertIntervalSeconds) {
				needToSend = true;
			}
		}
		
		if (needToSend) {
			// Stored before the thread starts, so the window runs from this message even if the
			// mail itself fails.
			lastSentTimes.put(topic, sysDate.getTime());
			
			// Runs the mail work off the caller's thread so handleMessage returns without waiting
			// for it.
			Thread t = new Thread() {
				@Override
				public void run() {
					String deviceName = mqttMgmt.getDeviceName();
					String topic = mqttMgmt.getMqttTopic();
					String collectName = mqttMgmt.getCollectName();
					String deviceId = mqttMgmt.getDeviceId().toString();
					String collectId = mqttMgmt.getCollectId().toString();
					String message = data;
					String[] args = new String[]{topic};
					String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mqtt.warning.mail_title", args);
					
					AlertRecord alertObject = new AlertRecord();
					alertObject.setAlertDate(DateUtil.formatDate(realAlertDate, "yyyy-MM-dd HH:mm:ss"));
					alertObject.setDeviceInfoLocalId(deviceId);
					alertObject.setBasicSettingLocalId(collectId);
					alertObject.setDeviceName(deviceName);
					alertObject.setCollectName(collectName);
					alertObject.setAlertType("2");
					// The matching regular expression is recorded both as the alert value and as
					// the analysis value.
					alertObject.setAlertValue(appRexp);
					alertObject.setAlertInfo(errorMsg);
					alertObject.setAnalysisValue(appRexp);
					alertObject.setAlertFlg(0);
					alertObject.setLog(data);
					
					AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
					mailVo.setCollectType(mqttMgmt.getCollectType());
					mailVo.setAlertMailEventType("2");
					mailVo.setAlertMailEventDetailType(7);
					mailVo.setDeviceName(deviceName);
					String deviceGroup = "";
					mailVo.setCollectName(CollectDisplayUtil.buildCollectTitle(deviceGroup, "SYS", deviceId, collectName, "", collectName, null, ""));
					mailVo.setCollectId(Integer.valueOf(collectId));
					mailVo.setDeviceIp(mqttMgmt.getDeviceIp());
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
	 * Monitor, start and end dates are all the message time, the device IP doubles as target name,
	 * and matchingText goes into the analysis field.
	 */
	protected MonitorResult createMonitorEvent(Date mqttDate, MqttMgmtVO mqttMgmt, String data, MonitorStatus status, String errorMsg, String matchingText) {
		MonitorResult event = new MonitorResult();
		event.setMonitorDate(mqttDate);
		event.setRealMonitorStartDate(mqttDate);
		event.setRealMonitorEndDate(mqttDate);
		event.setGroupId(mqttMgmt.getGroupId());
		event.setDeviceId(mqttMgmt.getDeviceId());
		event.setDeviceIp(mqttMgmt.getDeviceIp());
		event.setDeviceName(mqttMgmt.getDeviceName());
		event.setCollectId(mqttMgmt.getCollectId());
		event.setCollectName(mqttMgmt.getCollectName());
		event.setCollectType(mqttMgmt.getCollectType());
		event.setTargetName(mqttMgmt.getDeviceIp());
		event.setMessage(data);
		event.setError(errorMsg);
		
		event.setResultDetail(MonitorStatus.toDisplayString(status, Locale.getDefault()));
		event.setStatus(status);
		
		event.setAnalysis(matchingText);
		
		return event;
	}

	/**
	 * Stores one table row: the date is formatted as yyyyMMddHHmmss, data size is the String
	 * length in UTF-16 chars rather than bytes, and the count is 1 per message.
	 */
	protected void saveCollectLog(final Date sysDate, final MqttMgmtVO mqttMgmt, final String data, MonitorStatus status, final String errorMsg, String observeVal) {
		CollectLogMgmtVO vo = new CollectLogMgmtVO();
		vo.setGroupId(mqttMgmt.getGroupId());
		vo.setDeviceId(mqttMgmt.getDeviceId());
		vo.setCollectId(mqttMgmt.getCollectId());
		vo.setCollectType(mqttMgmt.getCollectType());
		vo.setLogDate(DateUtil.formatDate(sysDate, "yyyyMMddHHmmss"));
		vo.setLogData(data);
		vo.setTarget(mqttMgmt.getDeviceIp());
		vo.setColDataSize(data.length());
		vo.setColCount(1);
		vo.setStatus(status);
		vo.setObserveVal(observeVal);
		vo.setErrorMsg(errorMsg);
		
		logDataService.addLog(vo);
	}
	
	/**
	 * Returns a one-element JSON array as text, holding the text-matching entry with a localized
	 * name and the expression as its value.
	 */
	private String buildTextMatchJson(String text) {
		JSONArray jArray = new JSONArray();
		
		JSONObject jObject = new JSONObject();
		jObject.put("id", "2");
		jObject.put("name", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.textmatching"));
		jObject.put("type", String.valueOf(2)); // 텍스트 매칭
		jObject.put("value", text);
		
		jArray.add(jObject);
		
		return jArray.toJSONString();
	}

}
