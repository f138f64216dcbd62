package com.selnolia.lsc.writer;

import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.multilogger.AppenderManager;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Saves monitor results to the storage.
 * 
 *
 */
public class MonitorLogWriter {
	private Logger logger = LogManager.getLogger(MonitorLogWriter.class);

	private static MonitorLogWriter instance = new MonitorLogWriter();

	public static MonitorLogWriter getInstance() {
		return instance;
	}

	/**
	 * Writes monitor event.
	 * 
	 * @param event Event to write.
	 */
	public void writeEvent(MonitorResult event) {
		// A null monitor date becomes an empty "dte" value.
		String dte = formatTimestamp(event.getMonitorDate());
		Integer groupId = event.getGroupId();
		Integer deviceId = event.getDeviceId();
		Integer collectId = event.getCollectId();
		String collectType = event.getCollectType();
		String collectName = event.getCollectName();
		String deviceName = event.getDeviceName();

		// An empty output message falls back to the plain message. A null output message throws
		// here.
		String message = !event.getOutputMessage().isEmpty() ? event.getOutputMessage() : event.getMessage();
		String error = event.getError();

		writeRecord(dte, groupId, deviceId, collectId, collectType, collectName, deviceName, message, error);
	}

	/**
	 * Writes monitor record.
	 * 
	 * @param dte Monitor date
	 */
	public void writeRecord(Date dte, Integer groupId, Integer deviceId, Integer collectId, String collectType,
			String collectName, String deviceName, String message, String error) {
		String dteString = DateUtil.formatDate(dte, "yyyy-MM-dd HH:mm:ss");

		writeRecord(dteString, groupId, deviceId, collectId, collectType, collectName, deviceName, message, error);
	}

	protected void writeRecord(String dte, Integer groupId, Integer deviceId, Integer collectId, String collectType,
			String collectName, String deviceName, String message, String error) {

		// The error is appended to the message, so "timeout" with error "x" gives "timeout,
		// err=x". The message must not be null when an error is present.
		if (error != null && !error.isEmpty()) {
			error = "err=" + error;

			if (message.isEmpty()) {
				message = error;
			} else {
				message += ", " + error;
			}
		}

		// Only date, group, device, collect and message go into the record. The collect type
		// selects the channel, and the names are not stored.
		JSONObject j = new JSONObject();
		j.put("dte", dte);
		j.put("gid", groupId);
		j.put("did", deviceId);
		j.put("cid", collectId);
		j.put("msg", message);

		// Write failures are logged, not thrown, so one bad record does not stop the caller.
		try {
			AppenderManager.getInstance().logChannelInfo(deviceId, collectType, j.toJSONString());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Flushes all opened files.
	 */
	public void flush() {
		// All appenders held by AppenderManager are removed, not only those of this writer.
		AppenderManager.getInstance().removeAllAppenders();
	}

	/**
	 * Removes appender for given device and collect type.
	 * 
	 * @param deviceId Device identifier
	 * @param collectType Collect type
	 */
	public void removeAppender(Integer deviceId, String collectType) {
		// No separator is used, so device 5 with type "ping" gives "5ping".
		String appenderName = deviceId + collectType;

		AppenderManager.getInstance().removeAppender(appenderName);
	}

	/**
	 * Formats a date as a timestamp string.
	 * 
	 * @param logDate Date to format
	 * @return Formatted timestamp, or an empty string if the date is null
	 */
	private String formatTimestamp(Date logDate) {
		if (logDate == null) {
			return "";
		}

		return DateUtil.formatDate(logDate, "yyyy-MM-dd HH:mm:ss");
	}
}
