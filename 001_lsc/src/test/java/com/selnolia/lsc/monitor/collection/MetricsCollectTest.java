/*
 * Runs a metrics (MTR) collect whose auth field holds an OAuth client-credentials setup. The
 * collector must first POST to the loopback /token context, then call /metrics with the bearer
 * token it got back, and pick 37.5 out of the JSON with the path $.value.cpu. The server, the
 * device and the token counter are static, created once in setUp and shared by the class. The
 * collect helper copies the stored rows into an HttpConfiguration, so the test checks what was
 * persisted.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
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
import com.sun.net.httpserver.HttpServer;

/**
 * A metrics collect (MTR) through MonitorCollector with the configuration
 * MonitorThread.collectMetrics builds: a token from the collect's token_url, then the JSON value
 * behind it picked by the configured JSONPath.
 */
public class MetricsCollectTest {

	private static HttpServer server;
	/**
	 * This counts every request to /token, good or bad. Because it is static it spans every test
	 * in the class, so the single test can expect exactly 1.
	 */
	private static final AtomicInteger tokenCalls = new AtomicInteger();
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void setUp() throws Exception {
		CollectFixture.start();
		device = CollectFixture.device("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", ex -> {
			tokenCalls.incrementAndGet();
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Only a POST whose form body holds the client-credentials grant gets 200 and a token.
			// Anything else gets 400 and an empty JSON object.
			boolean ok = "POST".equals(ex.getRequestMethod()) && form.contains("grant_type=client_credentials");
			byte[] body = (ok ? "{\"access_token\":\"tok-1\",\"expires_in\":3600}" : "{}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 400, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/metrics", ex -> {
			// The Authorization header must carry exactly the token /token issues, or the reply is
			// 401 with an empty object. A 200 here therefore shows the token made the full round
			// trip.
			boolean ok = "Bearer tok-1".equals(ex.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (ok ? "{\"value\":{\"cpu\":37.5}}" : "{}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 401, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/** MonitorThread.collectMetrics's steps from the stored rows. */
	private static ActionResult collect(String collectType, int collectId) throws Exception {
		// Reads the collection and its parameter row by collect id, so the configuration reflects
		// what the insert stored.
		MetricsMonitoringMgmtVO v = CollectFixture.collectService.selectMetricsMonitoring(collectType, collectId);
		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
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
		return new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void metricsValueIsReadBehindToken() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String oauth = "{\"token_url\":\"" + base + "/token\",\"req_type\":\"0\",\"param_array\":"
				+ "[{\"name\":\"grant_type\",\"value\":\"client_credentials\"}]}";
		// The auth field ends with the Base64 of the OAuth JSON above. The colon-separated fields
		// before it are passed as they stand.
		String auth = "id:pw:2:" + Base64.encodeBase64String(oauth.getBytes(StandardCharsets.UTF_8));
		// url, type, auth, proxy, JSON path, LXT, option, time range
		int collectId = CollectFixture.insertParamCollect(device, "MTR",
				CollectFixture.itemParams(base + "/metrics", "mtr", auth, "", "$.value.cpu", "", "", ""), 2);
		ActionResult result = collect("MTR", collectId);
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		// The cast holds because an MTR action's value is a list of ModValueObject, as the
		// assertions below expect.
		List<ModValueObject> values = (List<ModValueObject>) result.getAction().getValue();
		// The first value is the HTTP status code of /metrics, and the second is the number the
		// JSON path picked.
		assertEquals("200", values.get(0).getValue());
		assertEquals(37.5, Double.parseDouble(values.get(1).getValue()), 0.0);
		String log = CollectFixture.channelLog(device, "MTR");
		assertTrue(log, log.contains("37.5"));
		// A count of exactly one shows the token was fetched once for the whole collect.
		assertEquals(1, tokenCalls.get());
	}
}
