/*
 * Tests Office365MetricsCollector.fetchDataArray against a local HTTP server instead of the real
 * service. setUp inserts an OFA collect, rebuilds its HttpConfiguration from the stored rows, and
 * builds the collector once for the class. The server answers /blob with a two-record array and
 * /error with an error object. The test checks three outcomes: parsed records with CreationTime
 * shifted by the given offset, an empty result for the error body, and null for an offset it
 * cannot read.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.CollectFixture;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.sun.net.httpserver.HttpServer;

/**
 * Office 365 (OFA) calls manage.office.com, which no test reaches; the content blob its
 * content list points at is fetched here from a local server by the collector MonitorCollector
 * builds for an OFA collect, and parsed into records with CreationTime moved to the offset.
 */
public class Office365ContentTest {

	private static HttpServer server;
	/**
	 * Built once in setUp and reused by every fetch, since fetchDataArray takes the client, the
	 * request and the offset as arguments.
	 */
	private static Office365MetricsCollector collector;

	@BeforeClass
	public static void setUp() throws Exception {
		CollectFixture.start();
		DeviceMgmtVO device = CollectFixture.device("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/blob", ex -> {
			byte[] body = ("[{\"Id\":\"a1\",\"Operation\":\"UserLoggedIn\",\"CreationTime\":\"2024-05-01T15:30:00\"},"
					+ "{\"Id\":\"a2\",\"Operation\":\"FileAccessed\",\"CreationTime\":\"2024-05-01T01:00:00\"}]")
					.getBytes(StandardCharsets.UTF_8);
			// The exact byte count is sent as the content length, so the client reads the whole
			// body before close ends the exchange.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/error", ex -> {
			byte[] body = "{\"error\":{\"code\":\"AF20022\"}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The eight item parameters are all empty except the second, giving the minimal row the
		// selects below need.
		int collectId = CollectFixture.insertParamCollect(device, "OFA",
				CollectFixture.itemParams("", "ofa", "", "", "", "", "", ""), 3);
		MetricsMonitoringMgmtVO v = CollectFixture.collectService.selectMetricsMonitoring("OFA", collectId);
		HttpConfiguration pollingConfiguration = new HttpConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setMonitoringParam(CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId));
		pollingConfiguration.setMonitorInterval(v.getMonitorInterval());
		collector = new Office365MetricsCollector(CollectFixture.config(device, pollingConfiguration));
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Test
	public void contentBlobIsParsedIntoRecords() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// With offset +09:00, the first record's time is moved nine hours forward into the
			// next day, 15:30 becoming 00:30. The second's 01:00 becomes 10:00. Both are rewritten
			// in a space-separated form without the T.
			JSONArray rows = collector.fetchDataArray(client, new HttpGet(base + "/blob"), "+09:00");
			assertEquals(2, rows.size());
			assertEquals("UserLoggedIn", ((JSONObject) rows.get(0)).get("Operation"));
			assertEquals("2024-05-02 00:30:00", ((JSONObject) rows.get(0)).get("CreationTime"));
			assertEquals("2024-05-01 10:00:00", ((JSONObject) rows.get(1)).get("CreationTime"));
			// an error object instead of an array gives no records
			assertEquals(0, collector.fetchDataArray(client, new HttpGet(base + "/error"), "+09:00").size());
			// a time that does not match the pattern drops the blob
			assertNull(collector.fetchDataArray(client, new HttpGet(base + "/blob"), "bad"));
		}
	}
}
