/*
 * Starts an SMTPS mail server on a free loopback port and points the stored mail settings at it,
 * saving the earlier values so they can be restored afterwards. The test registers a device and an
 * application with watching on and an interval of 1. It runs the watch job, moves the
 * application's last-received time two minutes back, and runs the job twice more. Mail is matched
 * by the collect name in its body. Names made unique with System.nanoTime keep repeated runs
 * against the same database apart.
 */
package com.selnolia.lsc.service.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

/**
 * The syslog watch (SyslogWatchJob) mails an application that has been silent longer than its
 * watch interval, once, to the environment's alert address over SMTPS (GreenMail on loopback).
 */
public class SyslogWatchJobTest {

	/** The mail settings this test changes, with the value each has when it is not stored. */
	private static final String[][] SETTINGS = { { "mail_alert_opt", "0" }, { "smtp_server", "" },
			{ "ssl_opt", "0" }, { "mail_ssl_port", "465" }, { "mail_address", "" }, { "email_1", "" } };

	/**
	 * Values restored in stop: each stored value, or the default from SETTINGS when none was
	 * stored.
	 */
	private static final Map<String, String> saved = new HashMap<>();
	private static GreenMail greenMail;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		// Server identity checks are turned off because the mail server's certificate is
		// self-signed.
		TestHome.siteConfig("smtp.verifying.server.identity", "0");
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// the day's log table, as the log cleanup job makes it after the start
		LogDataManagementService.instance().createPreservedLogTables();
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(messages, Locale.ENGLISH));

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();

		EnvironmentMgmtService envService = new EnvironmentMgmtService();
		Map<String, String> stored = envService.selectVariables();
		for (String[] s : SETTINGS) {
			// A setting missing from the store is saved as its default, so the restore writes a
			// definite value for every key.
			saved.put(s[0], stored.containsKey(s[0]) ? stored.get(s[0]) : s[1]);
		}
		Map<String, String> env = new HashMap<>();
		env.put("mail_alert_opt", "1");
		env.put("smtp_server", "127.0.0.1");
		env.put("ssl_opt", "1");
		env.put("mail_ssl_port", String.valueOf(port));
		env.put("mail_address", "lsc@example.com");
		env.put("email_1", "watch@example.com");
		// ssl_opt 1 together with mail_ssl_port sends over SMTPS to the local server, and email_1
		// is the recipient the test expects.
		envService.updateVariables(env);
	}

	@AfterClass
	public static void stop() {
		// Puts every changed setting back, including those that had no stored value before.
		new EnvironmentMgmtService().updateVariables(saved);
		if (greenMail != null) {
			greenMail.stop();
		}
	}

	/**
	 * Scans all mail received so far on each call, so the counts include anything sent earlier
	 * under the same collect name.
	 */
	private static List<MimeMessage> mailsOf(String collectName) {
		List<MimeMessage> found = new ArrayList<>();
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			if (GreenMailUtil.getBody(m).contains(collectName)) {
				found.add(m);
			}
		}
		return found;
	}

	@Test
	public void silentApplicationIsMailedOnce() throws Exception {
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		// nanoTime makes the device and collect names unique for each run.
		device.setDeviceName("watch-src-" + System.nanoTime());
		device.setDeviceIp("127.0.0.1");
		device.setCollLogKeepDay(7);
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);

		String collectName = "silent-app-" + System.nanoTime();
		SyslogApplicationMgmtVO app = new SyslogApplicationMgmtVO();
		app.setDeviceId(deviceId);
		app.setCollectType("SYS");
		app.setCollectName(collectName);
		app.setProtocol("UDP");
		app.setRegDate("2024-05-01 10:00:00");
		SyslogOptionMgmtVO opt = new SyslogOptionMgmtVO();
		opt.setAppId("silent");
		opt.setAppRexp("");
		opt.setCodeset(0);
		opt.setFacilities("16");
		opt.setPriorities("3,6");
		opt.setAppRexpCaseInsensitive(0);
		opt.setWatchUse(1);
		// An interval of 1, one minute per the test's comments, which the two minutes of silence
		// set below exceeds.
		opt.setWatchInterval(1);
		app.setOption(opt);
		int collectId = new CollectMgmtService().insertSyslogApplication(app);
		assertTrue(collectId > 0);

		SyslogWatchJob job = new SyslogWatchJob();
		// watched from now on: silent for less than its 1 minute interval, no mail
		job.watchSyslogs();
		assertTrue(mailsOf(collectName).isEmpty());

		// nothing received since two minutes ago
		SyslogApplicationManager.instance().updateWatch(collectId, new Date(System.currentTimeMillis() - 120000), 0);
		job.watchSyslogs();
		List<MimeMessage> mails = mailsOf(collectName);
		assertEquals(1, mails.size());
		// The recipient comes from the email_1 setting stored in start.
		assertEquals("watch@example.com", mails.get(0).getAllRecipients()[0].toString());
		// The subject comes from the message bundle under the default locale, so it is compared
		// against the same lookup.
		assertEquals(GlobalMessageSourceAccessor.instance().getMessage("lsc.sys.alert.subject.syslogwatch", Locale.getDefault()),
				mails.get(0).getSubject());
		String body = GreenMailUtil.getBody(mails.get(0));
		assertTrue(body, body.contains(device.getDeviceName()));
		// No ## left in the body means every template placeholder was filled.
		assertFalse(body, body.contains("##"));

		// once alerted, it is not mailed again until a log arrives
		job.watchSyslogs();
		// A count still at one shows that the third run sent nothing.
		assertEquals(1, mailsOf(collectName).size());
	}
}
