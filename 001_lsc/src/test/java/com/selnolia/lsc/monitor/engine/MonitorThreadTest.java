/*
 * Runs a real MonitorThread against a ping collect stored in the in-memory database, then watches
 * the alert state change from outside. start does five things: it configures site settings and
 * messages, points the mail settings at a GreenMail SMTPS server, registers a device and a ping
 * collect with a one-second interval and a mail recipient, and only then starts the thread so that
 * it finds the collect. The test rewrites the collect's parameter row to switch targets. It then
 * polls the status manager, the log tables, the channel files and the received mail with waitFor
 * until each expected effect appears. stop shuts the thread down and turns mail alerts back off.
 */
package com.selnolia.lsc.monitor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

/**
 * Ping monitoring and its alert mail from the engine: a ping collect (module version 1, PingMonitorAction) registered in the
 * database as the watch page does is run by a started MonitorThread at its 1 s interval. The reply
 * of 127.0.0.1 is logged (channel file and log database); with its target switched to a name
 * under .invalid, which never resolves, the acquire failures raise the
 * alert to WARNING at the configured count, and the warning mail reaches GreenMail; switched back,
 * the status clears to OK with a recovery mail.
 */
public class MonitorThreadTest {

	/**
	 * Used both as the parameter row's warning count and as the least fail count the test expects
	 * once WARNING is reached.
	 */
	private static final int WARNING_COUNT = 2;

	private static GreenMail greenMail;
	private static MonitorThread thread;
	private static int collectId;
	/**
	 * May be replaced in start by an existing device's name, and mail subjects are matched against
	 * whichever name is finally used.
	 */
	private static String deviceName;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		TestHome.siteConfig("smtp.verifying.server.identity", "0");
		TestHome.siteConfig("mon.cache.expiry.sec", "1");
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
		source.setBasename("classpath:messages");
		source.setDefaultEncoding("UTF-8");
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(source));

		// Probes a free port and closes it so that GreenMail can bind to it and the mail settings
		// can name the same port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();
		Map<String, String> env = new HashMap<>();
		env.put("mail_alert_opt", "1");
		env.put("smtp_server", "127.0.0.1");
		env.put("ssl_opt", "1");
		env.put("mail_ssl_port", String.valueOf(port));
		env.put("mail_address", "lsc@example.com");
		// The engine reads these environment values to send mail. They turn mail alerts on and
		// point them at GreenMail over SSL on the probed port, with the given sender address.
		new EnvironmentMgmtService().updateVariables(env);
		LogDataManagementService.instance().startService();

		String now = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		// nanoTime makes the name unique per run, so mail left in GreenMail by an earlier device
		// cannot match mailWith.
		deviceName = "e2ea-ping-" + System.nanoTime();
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName(deviceName);
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(now);
		device.setDel("0");
		GroupDeviceMgmtService devices = new GroupDeviceMgmtService();
		int deviceId = devices.registerDevice(device);
		// Without a pro licence the engine monitors only the first ten devices by id
		// (selectAvailDeviceList); when other tests' devices fill them, the collect goes on the first.
		if (!DeviceCache.getInstance().isDeviceAvailable(deviceId)) {
			// Falls back to the first available device and adopts its id and name, so the collect
			// below is attached to a device the engine will monitor.
			device = devices.selectDevice(Integer.valueOf(String.valueOf(devices.selectAvailDeviceList().get(0).get("device_id"))));
			deviceId = device.getDeviceId();
			deviceName = device.getDeviceName();
		}

		CollectMgmtService collects = new CollectMgmtService();
		PingMonitoringMgmtVO ping = new PingMonitoringMgmtVO("1");
		ping.setCollectType("PNG");
		ping.setGroupId(device.getGroupId());
		ping.setDeviceId(deviceId);
		ping.setCollectName("ping-e2ea");
		ping.setMonitorInterval("1");
		ping.setRegDate(now);
		ping.setModDate(now);
		ping.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		// insertPingMonitoring returns 0 on success and assigns the collect id read next; param
		// uses that static id, so it must run after this line.
		assertEquals(0, collects.insertPingMonitoring(ping));
		collectId = ping.getCollectId();

		assertEquals(0, collects.insertCollectMonitoringParam(param("127.0.0.1", now)));
		AlertEmailVO mail = new AlertEmailVO();
		mail.setMailAddress("ops@example.com");
		mail.setMailUse("1");
		mail.setRegDate(now);
		assertEquals(0, collects.insertCollectAlertEmail(collectId, Collections.singletonList(mail)));

		// The thread is started last, after the device, collect, parameter and mail rows exist, so
		// its first cycle already finds the collect.
		thread = new MonitorThread();
		thread.start();
	}

	/**
	 * Builds the parameter row for the current collectId, so only the ip differs between the up
	 * and down versions. Caution count 1 and warning count WARNING_COUNT set the failure counts at
	 * which the alert levels apply.
	 */
	private static MonitoringParamMgmtVO param(String ip, String now) {
		MonitoringParamMgmtVO p = new MonitoringParamMgmtVO();
		p.setCollectId(collectId);
		p.setCollectDispName("ping");
		p.setCollectDispNameMod("ping-e2ea");
		p.setIpAddress(ip);
		p.setMonAction("1");
		p.setMonModId("PNG");
		p.setMonItemId("PNG");
		p.setMonModParam("[]");
		p.setMonItemParam("[]");
		p.setTimeout("1");
		p.setVersion("1");
		p.setAnalysisType("1");
		p.setCautionCount(1);
		p.setWarningCount(WARNING_COUNT);
		p.setDel("0");
		p.setRegDate(now);
		p.setModDate(now);
		return p;
	}

	@AfterClass
	public static void stop() {
		if (thread != null) {
			thread.shutdown();
		}
		Map<String, String> env = new HashMap<>();
		// Mail alerts are switched off again after the class so that later tests sharing the
		// database do not try to send mail.
		env.put("mail_alert_opt", "0");
		new EnvironmentMgmtService().updateVariables(env);
		if (greenMail != null) {
			greenMail.stop();
		}
	}

	/**
	 * Polls the condition every 100 ms for up to 15 s and throws AssertionError naming what was
	 * awaited, so a hang fails the test rather than blocking it.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	private static List<Map<String, Object>> logRows() {
		String day = DateUtil.formatDate(new Date(), "yyyyMMdd");
		// Covers today from 000000 to 235959 and filters on this collect's id, so rows from other
		// collects are not counted.
		return LogDataManagementService.instance().selectDeviceLogCountList(day + "000000",
				" and COLLECT_ID = '" + collectId + "'", day + "000000", day + "235959");
	}

	private static int lastLogStatus() {
		CacheItem last = LogStatusCache.instance().selectCollectLastLog(collectId);
		// Returns -1 when the cache holds no last log for the collect, so a wait for a real status
		// value keeps polling.
		return last == null ? -1 : last.getLogStatus();
	}

	private static MimeMessage mailWith(String subjectPart) {
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			try {
				// Requires both the device name and the subject part, because GreenMail keeps
				// every message received since the class started, warnings and recoveries alike.
				if (m.getSubject().contains(deviceName) && m.getSubject().contains(subjectPart)) {
					return m;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	private static boolean channelHolds(String text) {
		for (File f : FileUtils.listFiles(TestHome.get(), null, true)) {
			try {
				// Searches every file under the test home, skipping files of 5,000,000 bytes or
				// more; a file that cannot be read is treated as not holding the text.
				if (f.length() < 5_000_000 && FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(text)) {
					return true;
				}
			} catch (Exception e) {
				// a file being rolled over
			}
		}
		return false;
	}

	@Test
	public void pingCollectIsRunLoggedAndItsAlertRaisedAndCleared() throws Exception {
		CollectMgmtService collects = new CollectMgmtService();
		String now = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// the reply of 127.0.0.1 is logged in the channel file and the log database
		waitFor("a logged reply", () -> !logRows().isEmpty());
		// The channel entry is found by the collect id written as "cid":<id>, which ties it to
		// this collect among all files under the test home.
		waitFor("the channel record", () -> channelHolds("\"cid\":" + collectId));
		assertEquals(MonitorStatus.OK, MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus());

		// an unanswered target: failures raise the alert to WARNING at the configured count
		MonitoringParamMgmtVO down = param("unreachable.invalid", now);
		down.setCollectId(collectId);
		assertEquals(0, collects.updateCollectMonitoringParam(down));
		// Switching the ip in the stored parameter row is enough; the running thread picks up the
		// change without a restart.
		waitFor("the warning", () -> MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus() == MonitorStatus.WARNING);
		assertTrue(MonitorCollector.getStatusManager(collectId).getAcquireStatusManager().getAcquireFailCount() >= WARNING_COUNT);
		// Waits up to 10 s for at least one message, and the loop below then picks out the warning
		// by subject.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		waitFor("the warning mail", () -> mailWith("Warning") != null);
		MimeMessage warning = mailWith("Warning");
		assertEquals("ops@example.com", warning.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(warning);
		assertTrue(body, body.contains(deviceName));
		assertTrue(body, !body.contains("#__"));
		// Waits for the log cache to record the WARNING level as well, not only the status
		// manager.
		waitFor("a logged warning", () -> lastLogStatus() == MonitorStatus.WARNING.getValue());

		// back to 127.0.0.1: the alert clears, with a recovery mail
		assertEquals(0, collects.updateCollectMonitoringParam(param("127.0.0.1", now)));
		waitFor("the recovery", () -> MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus() == MonitorStatus.OK);
		waitFor("the recovery mail", () -> mailWith("Recovery") != null);
		waitFor("a logged recovery", () -> lastLogStatus() == MonitorStatus.OK.getValue());
	}
}
