/*
 * Writes each MonitorResult as a CSV row to one shared log channel named "hlogs", gated by the
 * license check. The constructor registers the channel when the service is available, writeEvent
 * registers it again whenever AppenderManager reports registration is due, and stopAppender
 * removes it. Both writeEvent's registration and stopAppender lock on the instance, so the two
 * cannot interleave.
 */
package com.selnolia.lsc.writer;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.utils.multilogger.AppenderManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HlogWriter extends Thread {
	private Logger logger = LogManager.getLogger(HlogWriter.class);

	private static HlogWriter instance = new HlogWriter();

	public static HlogWriter getInstance() {
		return instance;
	}

	protected HlogWriter() {
		if (LicenseManager.isServiceAvailable()) {
			configureAppender();
		}
	}

	/**
	 * Reads the rotation interval (default 10) to pick the timestamp in rotated file names: 10
	 * gives ".%d{yyyyMMddHHmm}00.log", 60 or more drops minutes, 3600 or more drops hours. The
	 * live file is "hlogs" in the write directory, and rotated files go under the sync directory.
	 */
	public void configureAppender() {
		EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
		int rotateIntervalMin = envMgmtService.getInteger("watch_log_transmission_interval", 10);

		String repositorFoWrite = ApplicationConfigUtil.getRelayLogFileWriteDirectory();
		String repositoryForUpload = ApplicationConfigUtil.getSyncDirectory();

		String loggerName = "hlogs";
		String fileDatePattern = ".%d{yyyyMMddHHmm}00.log";

		if (rotateIntervalMin >= 60) {
			fileDatePattern = ".%d{yyyyMMddHH}0000.log";
		}

		if (rotateIntervalMin >= 60 * 60) {
			fileDatePattern = ".%d{yyyyMMdd}000000.log";
		}

		String logFileName = FilenameUtils.concat(repositorFoWrite, loggerName);
		String logRotatedFileName = FilenameUtils.concat(repositoryForUpload, loggerName);

		AppenderManager.getInstance().registerDateAppender("hlogs", loggerName, logFileName, logRotatedFileName, fileDatePattern, rotateIntervalMin);
	}

	public void stopAppender() {
		synchronized (this) {
			AppenderManager.getInstance().removeAppender("hlogs");
		}
	}

	public void writeEvent(MonitorResult event) {
		if (event == null || !LicenseManager.isServiceAvailable()) {
			return;
		}

		// Checked once without the lock to keep the usual path cheap, then again inside it so
		// concurrent callers register only once.
		if (AppenderManager.getInstance().isAppenderRegistrationDue("hlogs")) {
			synchronized (this) {
				if (!LicenseManager.isServiceAvailable()) {
					return;
				}

				if (AppenderManager.getInstance().isAppenderRegistrationDue("hlogs")) {
					configureAppender();
				}
			}
		}

		// The license may lapse after the first check, so it is checked again before the row is
		// logged.
		if (!LicenseManager.isServiceAvailable()) {
			return;
		}

		AppenderManager.getInstance().logDebug("hlogs", event.toCsvRow());
	}
}
