/*
 * Checks URL collects against a loopback JDK server that answers /page with a small HTML body.
 * insert stores a collect through CollectFixture with the item parameters for one URL and one
 * monitor type. collect rebuilds the HttpRequestConfiguration from the stored rows as
 * MonitorThread.collectUrl does. One test reads the status code (ACK) and the response time (ETM)
 * and finds both in the channel log. The other points at a closed port and expects FAIL, with a
 * WARNING alert status left on that collect.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.HttpRequestConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.sun.net.httpserver.HttpServer;

/**
 * URL collects through MonitorCollector with the configuration MonitorThread.collectUrl
 * builds from the stored rows, against a JDK HTTP server on loopback.
 */
public class UrlCollectTest {

	private static HttpServer server;
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void setUp() throws Exception {
		CollectFixture.start();
		device = CollectFixture.device("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", ex -> {
			byte[] body = "<html><body>service up</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/** MonitorThread.collectUrl's steps from the stored rows. */
	static ActionResult collect(int collectId) throws Exception {
		// Reads the collection and its parameter row by id, so the values checked are the ones
		// insert persisted.
		UrlMonitoringMgmtVO v = CollectFixture.collectService.selectUrlMonitoring(collectId);
		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
		HttpRequestConfiguration pollingConfiguration = new HttpRequestConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setProtocol(v.getProtocol());
		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval(v.getMonitorInterval());
		return new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();
	}

	/**
	 * Every collect made here shares the same item parameters except the URL and the monitor type.
	 */
	private static int insert(String url, String type) {
		// url, monitor type, basic auth, proxy, value, client cert, generation:redirect:ignoreCert
		return CollectFixture.insertParamCollect(device, "URL",
				CollectFixture.itemParams(url, type, "", "", "200", "", "1:0:0"), 2);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void urlCollectLogsCodeAndTime() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
		ActionResult code = collect(insert(base, "ACK"));
		assertEquals(MonitorStatus.OK, code.getAction().getStatus());
		// For ACK the first value is the HTTP status code of /page as text.
		assertEquals("200", ((List<ModValueObject>) code.getAction().getValue()).get(0).getValue());
		ActionResult time = collect(insert(base, "ETM"));
		assertEquals(MonitorStatus.OK, time.getAction().getStatus());
		// For ETM the first value is a millisecond count as text. The bound of under 2000 leaves
		// room for a slow loopback request.
		long ms = Long.parseLong(((List<ModValueObject>) time.getAction().getValue()).get(0).getValue());
		assertTrue(ms >= 0 && ms < 2000);
		String log = CollectFixture.channelLog(device, "URL");
		// Both values follow an equals sign in the channel log, for example =200 for the status
		// code and =ms for the measured time.
		assertTrue(log, log.contains("=200") && log.contains("=" + ms));
	}

	@Test
	public void unreachableUrlRaisesAlert() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket straight away leaves a port number with nothing
		// listening, so the request is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		int collectId = insert("http://127.0.0.1:" + closedPort + "/page", "ACK");
		ActionResult result = collect(collectId);
		assertEquals(MonitorStatus.FAIL, result.getAction().getStatus());
		// Alert status is kept per collect id in its status manager, so this WARNING belongs to
		// this collect alone.
		assertEquals(MonitorStatus.WARNING,
				MonitorCollector.getStatusManager(collectId).getAcquireStatusManager().getCurrentAlertStatus());
	}
}
