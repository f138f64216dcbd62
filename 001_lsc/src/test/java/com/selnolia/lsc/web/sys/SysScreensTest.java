/*
 * Builds one MockMvc shared by all tests over fresh environment, licence and support controllers,
 * with an in-memory SQLite database built from update.sql and a messages bundle. The bundle is set
 * by reflection because standalone setup does no injection into the controller instances. Each
 * test drives one endpoint: the SMTP check sends to a local GreenMail server, the licence upload
 * gets bytes that are not a licence, and the metrics endpoint is polled after the syslog receivers
 * are reconfigured and restarted. The receivers started by that last test are stopped once, after
 * all tests.
 */
package com.selnolia.lsc.web.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.web.cmm.BaseController;

/**
 * The SMTP test mail, a licence file that does not validate, the machine API's receiver
 * metrics, through their controllers as Spring maps them.
 */
public class SysScreensTest {

	private static MockMvc mvc;
	private static File home;

	@BeforeClass
	public static void setUp() throws Exception {
		home = TestHome.get();
		// Only constructed; the reference is never used again in this class.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		MessageSourceAccessor accessor = new MessageSourceAccessor(messages);
		Object[] controllers = { new EnvController(), new LicController(), new SupportController() };
		for (Object c : controllers) {
			// Writes the messageSourceAccessor field declared on BaseController into each
			// controller. Passing the field type lets ReflectionTestUtils match the field by both
			// name and type.
			ReflectionTestUtils.setField(c, BaseController.class, "messageSourceAccessor", accessor, MessageSourceAccessor.class);
		}
		mvc = MockMvcBuilders.standaloneSetup(controllers).build();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Stops the receivers that machineApiAnswersTheSyslogReceiverMetrics restarts, so their
		// sockets do not outlive the test class.
		ServerManager.stopSyslog();
	}

	/**
	 * Binding port 0 makes the OS pick an unused TCP port. The socket is closed before returning,
	 * so GreenMail can bind the same port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void smtpTestSendsARealMailAndAnEmptyServerIsRefused() throws Exception {
		int port = freePort();
		// plain SMTP always goes to port 25; SMTPS takes the port the page sends
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		// Written before the request so the check reads it; GreenMail's SMTPS server presents its
		// own test certificate.
		TestHome.siteConfig("smtp.verifying.server.identity", "0");
		smtp.start();
		try {
			// ssl_opt 1 together with mail_ssl_port selects SMTPS on the free port. A status of
			// "s" is what the JSON answer must hold on success, and "f" on refusal.
			mvc.perform(post("/env/emailReceiveCheck.do").param("mail_name", "LSC").param("mail_address", "lsc@example.test")
					.param("mail_id", "").param("mail_password", "").param("smtp_server", "127.0.0.1")
					.param("email", "ops@example.test").param("ssl_opt", "1").param("mail_ssl_port", String.valueOf(port)))
					.andExpect(jsonPath("$.status").value("s"));
			// Waits up to 5000 ms for one message, so a success status without a delivered mail
			// still fails the test.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("ops@example.test", mail.getAllRecipients()[0].toString());

			// Sends the same form with an empty smtp_server; it must be refused without sending,
			// which the unchanged count of 1 below confirms.
			mvc.perform(post("/env/emailReceiveCheck.do").param("mail_name", "LSC").param("mail_address", "lsc@example.test")
					.param("mail_id", "").param("mail_password", "").param("smtp_server", "")
					.param("email", "ops@example.test").param("ssl_opt", "1").param("mail_ssl_port", String.valueOf(port)))
					.andExpect(jsonPath("$.status").value("f"));
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void licenceFileThatDoesNotValidateIsRefusedAndUnlocksNothing() throws Exception {
		// Records the licence state before the upload, so the test holds whichever licence the
		// test home already has.
		boolean pro = LicenseManager.isProLicense();
		mvc.perform(multipart("/acc/addLicenseFileCallback.do")
				.file(new MockMultipartFile("file", "license.dat", "text/plain", "not a licence".getBytes()))
				.param("license_type", "lsc"))
				.andExpect(jsonPath("$.status").value("f"));
		// A refused file must neither be written to etc/license_lsc.dat under the test home nor
		// change isProLicense().
		assertFalse(new File(home, "etc/license_lsc.dat").exists());
		assertEquals(pro, LicenseManager.isProLicense());
	}

	@Test
	public void machineApiAnswersTheSyslogReceiverMetrics() throws Exception {
		// Every udp receiver gets a port that the OS just reported free and status A; every other
		// receiver gets status D. This way only UDP receivers are set apart, and none clash with
		// ports already in use.
		ServerMgmtService servers = new ServerMgmtService();
		for (SyslogServerMgmtVO vo : servers.selectSyslogList()) {
			boolean udp = "udp".equalsIgnoreCase(vo.getProtocol());
			if (udp) {
				try (DatagramSocket s = new DatagramSocket(0)) {
					vo.setPort(String.valueOf(s.getLocalPort()));
				}
			}
			vo.setStatus(udp ? "A" : "D");
			servers.updateSyslog(vo);
		}
		// Written before restartSyslog(), so the restarted receivers start with a tick of 1.
		TestHome.siteConfig("syslog_metric_tick", "1");
		ServerManager.restartSyslog();
		String body = "";
		// Polls up to 40 times at 100 ms, about 4 s, until the body holds receivedCountPerSec. The
		// last body read is what the assert checks.
		for (int i = 0; i < 40 && !body.contains("receivedCountPerSec"); i++) {
			Thread.sleep(100);
			body = mvc.perform(get("/rest/v1/metrics.do")).andReturn().getResponse().getContentAsString();
		}
		// The body is the failure message; udp-syslog must be present as well as the metric name.
		assertTrue(body, body.contains("udp-syslog") && body.contains("receivedCountPerSec"));
	}
}
