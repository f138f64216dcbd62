package com.selnolia.lsc.writer;

import com.google.common.collect.Sets;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.multilogger.AppenderManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes collect logs in separate files.
 *
 */
public class CollectLogWriter {
	private Logger logger = LogManager.getLogger(CollectLogWriter.class);
	
	private static CollectLogWriter instance = new CollectLogWriter();
	
	/** 
	 * Known appenders for removal.
	 */
	private Set<String> activeAppenders = Sets.newHashSet();
	
	public static CollectLogWriter getInstance() {
		return instance;
	}
	
	/**
	 * Writes appropriate message to appropriate channel.
	 * That will write a set of messages to appropriate file and upload it to repository.
	 * 
	 * @param event
	 */
	public void writeEvent(CollectRecord event) {
		// Nothing is written while the service is unavailable by licence, and no appender is
		// created.
		if (!LicenseManager.isServiceAvailable()) {
			return;
		}
		
		String message = "";
		
		// Missing times are left out rather than left blank. With only an end time the line reads
		// "2024-01-02 03:04:05,text", so field positions shift.
		if (event.getStartTime() != null) {
			String stdString = DateUtil.formatDate(event.getStartTime(), "yyyy-MM-dd HH:mm:ss");
			message = stdString + "," ;
		}
		if (event.getEndTime() != null) {
			String dteString = DateUtil.formatDate(event.getEndTime(), "yyyy-MM-dd HH:mm:ss");
			message += dteString + ",";
		}
		
		message += TextUtils.escapeNewlines(event.getMessage());
		
		writeMessage(event.getDeviceId(), event.getCollectId(), message);		
	}
	
	/**
	 * Null ids become the text "null" through string concatenation. For example, device 5 and
	 * collect 12 give "5_12".
	 */
	protected String buildAppenderName(Integer deviceId, Integer collectId) {
		String appenderName = deviceId + "_" + collectId;
		return appenderName;
	}
	
	/**
	 * Creates required logger and appender for device and collect identifier if
	 * required appender is not available and writes given message to this appender.
	 * 
	 * @param deviceId Device identifier
	 * @param collectId Collect identifier.
	 * @param message
	 */
	protected void writeMessage(Integer deviceId, Integer collectId, String message) {
		String appenderName = buildAppenderName(deviceId, collectId);		
		
		// The check is repeated under the lock, so two threads passing the first check create the
		// appender only once.
		if (AppenderManager.getInstance().isAppenderRegistrationDue(appenderName)) {
			synchronized (activeAppenders) {
				if (AppenderManager.getInstance().isAppenderRegistrationDue(appenderName)) {					
					createAppender(appenderName, deviceId, collectId);
				}
			}
		}
		
		AppenderManager.getInstance().logDebug(appenderName, message);
	}
	
	/**
	 * The logger name has the same "deviceId_collectId" form as the appender name, so each device
	 * and collect pair writes its own file.
	 */
	protected void createAppender(String appenderName, Integer deviceId, Integer collectId) {
		String loggerName = deviceId + "_" + collectId;
		String repositorFoWrite = ApplicationConfigUtil.getRelayLogFileWriteDirectory();
		String repositoryForUpload = ApplicationConfigUtil.getSyncDirectory();
			
		EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
		int rotateIntervalMin = envMgmtService.getInteger("watch_log_transmission_interval", 10);
			
		// An interval of 10 stamps file names down to the minute, with the seconds fixed at "00".
		String fileDatePattern = "_%d{yyyyMMddHHmm}00.log";
			
		// The later test overrides this one, so at 3600 or more the day pattern wins.
		if (rotateIntervalMin >= 60) {
			fileDatePattern = "_%d{yyyyMMddHH}0000.log";
		}
			
		if (rotateIntervalMin >= 60 * 60) {
			fileDatePattern = "_%d{yyyyMMdd}000000.log";
		}
			
		String logFileName = FilenameUtils.concat(repositorFoWrite, loggerName);
		String logRotatedFileName = FilenameUtils.concat(repositoryForUpload, loggerName);
			
		AppenderManager.getInstance().registerDateAppender(appenderName, loggerName, logFileName, logRotatedFileName, fileDatePattern, rotateIntervalMin);
		
		// Only names recorded here can be removed through removeAppender and removeAllAppenders.
		activeAppenders.add(appenderName);
	}
	
	/**
	 * Removes appender for given device and collect identifier.
	 * 
	 * @param deviceId Device identifier
	 * @param collectId Collect identifier
	 */
	public void removeAppender(Integer deviceId, Integer collectId) {
		String appenderName = buildAppenderName(deviceId, collectId);		
		
		synchronized (activeAppenders) {
			if (activeAppenders.contains(appenderName)) {
				activeAppenders.remove(appenderName);
				
				AppenderManager.getInstance().removeAppender(appenderName);
			}
		}
	}
		
	/**
	 * Removes all known appenders.
	 */
	public void removeAllAppenders() {
		// The lock keeps writeMessage from registering an appender while the set is being cleared.
		synchronized (activeAppenders) {
			for(String appenderName : Sets.newHashSet(activeAppenders)) {
				AppenderManager.getInstance().removeAppender(appenderName);
			}
			
			activeAppenders.clear();
		}		
	}
}
