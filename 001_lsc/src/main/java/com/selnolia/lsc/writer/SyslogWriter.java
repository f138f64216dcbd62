/*
 * Copies syslog messages into per-device, per-collect export files that rotate into gzip archives.
 * This happens only when the "syslog_export" setting, read once at construction, is non-zero;
 * otherwise both writing and removal do nothing. getInstance is synchronized and builds the
 * singleton on first use.
 */
package com.selnolia.lsc.writer;

import com.selnolia.lsc.utils.multilogger.AppenderManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogWriter {
	private Logger logger = LogManager.getLogger(SyslogWriter.class);

	private static SyslogWriter instance = null;

	private int syslogExport = 0;

	/**
	 * @return Instance object of SyslogWriter.
	 */
	public static synchronized SyslogWriter getInstance() {
		if (instance == null) {
			instance = new SyslogWriter();
		}

		return instance;
	}

	private SyslogWriter() {
		syslogExport = ApplicationConfigUtil.getIntValue("syslog_export", 0);
	}

	/**
	 * Write syslog into separate file
	 * 
	 * @param deviceIp
	 * @param collectId Id of collect
	 * @param message Syslog message
	 */
	public void writeSyslog(String deviceIp, Integer collectId, String message) {
		if (syslogExport == 0) {
			return;
		}

		try {
			String appenderName = deviceIp + "_" + collectId;

			if (!AppenderManager.getInstance().isAppenderOperational(appenderName)) {
				String loggerName = "syslog_" + collectId + "_" + deviceIp.replaceAll("\\.", "_");
				String exportHome = ApplicationConfigUtil.getExportDirectory();
				String pattern = ApplicationConfigUtil.getSysLogPattern();

				String logFileName = FilenameUtils.concat(exportHome, loggerName);
				String fileDatePattern = "";

				// The configured pattern goes inside %d{...}, so each rotation period gets its own
				// .log.gz file beside the live file, which is why the rotated name equals the live
				// one.
				fileDatePattern = ".%d{" + pattern + "}.log.gz";

				String logRotatedFileName = logFileName;

				AppenderManager.getInstance().registerPolicyAppender(appenderName,
						loggerName,
						logFileName,
						logRotatedFileName,
						fileDatePattern);
			}

			AppenderManager.getInstance().logDebug(appenderName, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Remove the appender for specified device and collect.
	 * 
	 * @param deviceIp
	 */
	public void removeAppender(String deviceIp, Integer collectId) {
		if (syslogExport == 0) {
			return;
		}

		String appenderName = deviceIp + "_" + collectId;

		AppenderManager.getInstance().removeAppender(appenderName);
	}
}
