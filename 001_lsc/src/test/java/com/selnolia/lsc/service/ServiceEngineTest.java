/*
 * Writes one old and one fresh file into the application log directory, then starts a task engine
 * and polls until the cleanup removes the old file. The old file is dated 30 days back, well past
 * the default of 8 keep days, while the fresh one keeps the current time and must survive.
 * tearDown stops whichever engine was created and deletes the fresh file.
 */
package com.selnolia.lsc.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobDataMap;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.service.job.ApplicationLogCleanupJob;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * Both task engines run the application-log cleanup: an "lsc." log older than the keep days
 * (sys_log_keep_days, 8 by default) is deleted, a fresh one stays.
 */
public class ServiceEngineTest {

	private File oldLog;
	private File newLog;

	@Before
	public void setUp() throws Exception {
		TestHome.get();
		File logs = new File(ApplicationConfigUtil.getApplicationLogRootDirectory());
		oldLog = new File(logs, "lsc.old.log");
		newLog = new File(logs, "lsc.new.log");
		FileUtils.writeStringToFile(oldLog, "old", "UTF-8");
		FileUtils.writeStringToFile(newLog, "new", "UTF-8");
		// setLastModified returns false when the time cannot be set, so the test stops here
		// instead of waiting for a deletion that would never happen.
		assertTrue(oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
	}

	@After
	public void tearDown() {
		if (QuartzServiceEngine.isInstanceCreated()) {
			QuartzServiceEngine.getInstance().stop();
		}
		if (TimerServiceEngine.isInstanceCreated()) {
			TimerServiceEngine.getInstance().stop();
		}
		newLog.delete();
	}

	@Test
	public void quartzEngineFiresApplicationLogCleanup() throws Exception {
		QuartzServiceEngine engine = QuartzServiceEngine.getInstance();
		engine.scheduleIntervalJob("wasLogRotateJob", "taskGroup", ApplicationLogCleanupJob.class,
				new JobDataMap(), 3600, 0);
		// waitGone returns quietly after its limit, so a missed deletion is reported by the
		// assertion that follows.
		waitGone(oldLog);
		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
	}

	@Test
	public void timerEngineRunsApplicationLogCleanupTask() throws Exception {
		TimerServiceEngine engine = TimerServiceEngine.getInstance();
		engine.start();
		waitGone(oldLog);
		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
	}

	private static void waitGone(File f) throws InterruptedException {
		// At most 100 checks, 100 ms apart, so about 10 seconds in all.
		for (int i = 0; i < 100 && f.exists(); i++) {
			Thread.sleep(100);
		}
	}
}
