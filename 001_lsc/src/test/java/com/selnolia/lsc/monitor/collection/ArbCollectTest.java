/*
 * Drives one ARB collect end to end against a local HTTPS server. Class setup uses the JDK keytool
 * to make a key pair and certificate and a trust store holding that certificate, sets the trust
 * store as the JVM default, and starts an HttpsServer on an ephemeral loopback port with a login
 * context and a show-cmd context. The test stores the collect with the server's port in its item
 * parameters, builds the polling configuration from the stored rows, runs MonitorCollector, and
 * checks the status, the returned values and the channel log. Teardown stops the server and clears
 * the trust-store properties.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An Aruba collect (ARB) through MonitorCollector with the configuration
 * MonitorThread.collectMetrics builds: login and "show clients" over HTTPS at the configured
 * device address, a JDK HTTPS server on loopback standing in for the access point. Its
 * certificate (made with keytool) is trusted through javax.net.ssl.trustStore for this class.
 */
public class ArbCollectTest {

	/**
	 * Unique per run; the show-cmd handler accepts only this sid, so the collector must pass on
	 * the sid that login returned.
	 */
	private static final String SID = "sid-" + System.nanoTime();
	private static HttpsServer server;
	private static DeviceMgmtVO device;

	/**
	 * Runs the JDK keytool with stderr merged into stdout, reads all output so the process can't
	 * block on a full pipe, and fails unless the exit code is 0.
	 */
	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File home = CollectFixture.start();
		device = CollectFixture.device("127.0.0.1");
		// A new directory for each run keeps keystores from earlier runs from clashing.
		File dir = new File(home, "tmp/arb-" + System.nanoTime());
		dir.mkdirs();
		String ks = new File(dir, "device.p12").getPath();
		String cert = new File(dir, "device.crt").getPath();
		String trust = new File(dir, "trust.p12").getPath();
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "iap", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "changeit");
		keytool("-exportcert", "-alias", "iap", "-keystore", ks, "-storepass", "changeit", "-file", cert);
		keytool("-importcert", "-noprompt", "-alias", "iap", "-file", cert, "-keystore", trust,
				"-storetype", "PKCS12", "-storepass", "changeit");
		// The JDK builds its default trust manager from these properties once, so they must be set
		// before any default TLS use in this JVM.
		System.setProperty("javax.net.ssl.trustStore", trust);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Server side only: key managers from the generated keystore, with the default trust
		// managers and random source.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which the test reads back.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/rest/login", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Login succeeds only for a POST whose body holds user admin and passwd secret;
			// anything else gets 401 with Status Failed.
			boolean ok = "POST".equals(ex.getRequestMethod()) && body.contains("\"user\":\"admin\"")
					&& body.contains("\"passwd\":\"secret\"");
			reply(ex, ok ? 200 : 401, ok ? "{\"Status\":\"Success\",\"sid\":\"" + SID + "\"}" : "{\"Status\":\"Failed\"}");
		});
		server.createContext("/rest/show-cmd", ex -> {
			// The raw query is decoded before matching, so "cmd=show clients" matches even though
			// the space arrives encoded.
			String query = java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			boolean ok = query.contains("sid=" + SID) && query.contains("cmd=show clients")
					&& query.contains("iap_ip_addr=127.0.0.1");
			// Three client rows in fixed-width columns; two of them share ESSID corp-wifi, and
			// guest-3 is in guest.
			String table = "Client List\n-----------\n"
					+ row("Name", "IP Address", "MAC Address", "ESSID", "Access Point")
					+ row("----", "----------", "-----------", "-----", "------------")
					+ row("phone-1", "10.0.0.11", "aa:bb:cc:00:00:01", "corp-wifi", "ap-floor1")
					+ row("laptop-2", "10.0.0.12", "aa:bb:cc:00:00:02", "corp-wifi", "ap-floor2")
					+ row("guest-3", "10.0.0.13", "AA:BB:CC:00:00:03", "guest", "ap-floor1")
					+ "Number of Clients   :3\n";
			JSONObject out = new JSONObject();
			out.put("Command output", table);
			reply(ex, ok ? 200 : 400, ok ? out.toJSONString() : "{}");
		});
		server.start();
	}

	private static String row(String... cols) {
		// Pads the columns to 12, 14, 20, 12 and 14 characters and ends the row with the platform
		// line separator.
		return String.format("%-12s%-14s%-20s%-12s%-14s%n", (Object[]) cols);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String text) throws java.io.IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		// The exact byte length is sent as the content length before the body is written, and
		// close ends the exchange.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void arubaCollectCountsClientRows() throws Exception {
		// The server's port goes into the item parameters below, whose JSON path selects the
		// corp-wifi entry under By ESSID, with a timeout of 3.
		String port = String.valueOf(server.getAddress().getPort());
		// user:password, type, port, proxy, JSON path, LXT, option, time range
		int collectId = CollectFixture.insertParamCollect(device, "ARB", CollectFixture.itemParams(
				"admin:secret", "arb", port, "", "$['By ESSID']['corp-wifi']", "", "", ""), 3);
		MetricsMonitoringMgmtVO v = CollectFixture.collectService.selectMetricsMonitoring("ARB", collectId);
		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
		// Copies the stored collect and parameter rows into an HttpConfiguration field by field.
		HttpConfiguration pollingConfiguration = new HttpConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setProtocol(v.getProtocol());
		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval(v.getMonitorInterval());

		ActionResult result = new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();

		// The decision reason becomes the failure message when the status isn't OK.
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		List<ModValueObject> values = (List<ModValueObject>) result.getAction().getValue();
		assertEquals("200", values.get(0).getValue());
		// The second value is 2, counting the corp-wifi rows phone-1 and laptop-2.
		assertEquals("2", values.get(1).getValue());
		String log = CollectFixture.channelLog(device, "ARB");
		// The channel log written for this collect type and device holds the same count.
		assertTrue(log, log.contains("=2"));
	}
}
