/*
 * Each test runs its own SMTPS server on a free loopback port, started before the test and stopped
 * after it. sender builds a MailSender for a given port with a fixed sender, recipient and
 * subject. Its body is read from the syslog_watch template with its three placeholders filled. One
 * test sends to the live server and checks the message that arrives. The other sends to a port
 * with no listener and expects false, a recorded error and no mail.
 */
package com.selnolia.lsc.utils.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.utils.system.ResourceUtil;

/**
 * Alert mail over SMTPS to a GreenMail server on 127.0.0.1, with the body from the syslog watch
 * template.
 */
public class MailSenderTest {

	private GreenMail greenMail;

	private int port;

	@BeforeClass
	public static void setUpHome() throws Exception {
		// GreenMail's certificate is self-signed.
		TestHome.siteConfig("smtp.verifying.server.identity", "0");
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 yields a free port; the socket closes so the mail server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	private MailSender sender(int smtpPort) {
		MailSender sender = new MailSender("127.0.0.1", "1", String.valueOf(smtpPort));
		sender.setSender("LSC", "lsc@example.com");
		sender.addTarget("admin@example.com");
		sender.setSubject("Syslog watch alert");
		String body = ResourceUtil.readResourceTemplateFile("syslog_watch");
		// replaceAll takes a regex, but ## and the letters and underscores in each placeholder
		// have no special meaning, so each one is replaced literally.
		body = body.replaceAll("##WATCH_INTERVAL##", "5");
		body = body.replaceAll("##DEVICE_NAME##", "router-1");
		body = body.replaceAll("##COLLECT_NAME##", "syslog-app");
		sender.setContents(body);
		return sender;
	}

	@Test
	public void alertMailReachesServerWithTemplateBody() throws Exception {
		assertTrue(sender(port).sendHtml());

		// Waits up to 5 seconds for one message, since delivery can lag behind sendHtml returning.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Syslog watch alert", received[0].getSubject());
		assertEquals("admin@example.com", received[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(received[0]);
		assertTrue(body, body.contains("router-1"));
		assertTrue(body, body.contains("syslog-app"));
		assertFalse(body, body.contains("##"));
	}

	@Test
	public void wrongPortIsReportedAsFailure() throws Exception {
		int closedPort;
		// A port freed at once has no listener, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		MailSender sender = sender(closedPort);

		// The failure comes back as false rather than an exception, with its cause kept in
		// getLastError.
		assertFalse(sender.sendHtml());
		assertNotNull(sender.getLastError());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
