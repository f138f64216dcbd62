package com.selnolia.lsc.monitor.collection.support.action.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.sun.net.httpserver.HttpServer;

/**
 * R09: UR01MontoringActionSupport still waits on the MonitorCollector cycle, so the URL check is
 * run here on the client it builds (URProxyHttpClient from a UrlMonitorParameter).
 */
public class UrlCheckTest {

	private static HttpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.get();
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

	private static UrlMonitorParameter param(String url) {
		// url, monitor type, basic auth, proxy, value, client cert, generation:redirect:ignoreCert
		String[] values = { url, "ack", "", "", "200", "", "1:0:0" };
		List<JSONObject> params = new ArrayList<>();
		for (String v : values) {
			JSONObject o = new JSONObject();
			o.put("mon_para_value", v);
			params.add(o);
		}
		return new UrlMonitorParameter(params);
	}

	@Test
	public void urlCheckGivesCodeTimeAndContent() throws Exception {
		UrlMonitorParameter p = param("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
		long start = System.currentTimeMillis();
		try (CloseableHttpClient client = new URProxyHttpClient().createClient(p, 2000, 2000);
				CloseableHttpResponse res = client.execute(new HttpGet(p.getUrl()))) {
			long elapsed = System.currentTimeMillis() - start;
			assertEquals(200, res.getStatusLine().getStatusCode());
			assertTrue(EntityUtils.toString(res.getEntity()).contains("service up"));
			assertTrue(elapsed >= 0 && elapsed < 2000);
		}
	}

	@Test
	public void unreachableUrlFails() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		UrlMonitorParameter p = param("http://127.0.0.1:" + closedPort + "/page");
		try (CloseableHttpClient client = new URProxyHttpClient().createClient(p, 2000, 2000)) {
			client.execute(new HttpGet(p.getUrl())).close();
			fail("a closed port must not answer");
		} catch (IOException expected) {
			// connection refused
		}
	}
}
