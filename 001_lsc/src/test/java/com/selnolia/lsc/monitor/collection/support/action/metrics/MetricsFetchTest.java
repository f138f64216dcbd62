package com.selnolia.lsc.monitor.collection.support.action.metrics;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jayway.jsonpath.JsonPath;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.utils.https.HttpRequests;
import com.sun.net.httpserver.HttpServer;

/**
 * R10: MetricsCollector still waits on the MonitorCollector cycle, so its fetch steps are run here
 * on the classes it rests on: UrlMetricsParameter, URProxyHttpClient, AccessTokenProvider
 * (token from token_url) and HttpRequests, then the configured JSONPath.
 */
public class MetricsFetchTest {

	private static HttpServer server;
	private static final AtomicInteger tokenCalls = new AtomicInteger();

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.get();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", ex -> {
			tokenCalls.incrementAndGet();
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ok = "POST".equals(ex.getRequestMethod()) && form.contains("grant_type=client_credentials");
			byte[] body = (ok ? "{\"access_token\":\"tok-1\",\"expires_in\":3600}" : "{}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 400, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/metrics", ex -> {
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

	private static UrlMetricsParameter param() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String oauth = "{\"token_url\":\"" + base + "/token\",\"req_type\":\"0\",\"param_array\":"
				+ "[{\"name\":\"grant_type\",\"value\":\"client_credentials\"}]}";
		String auth = "id:pw:2:" + Base64.encodeBase64String(oauth.getBytes(StandardCharsets.UTF_8));
		// url, type, auth, proxy, JSON path, LXT, option, time range
		String[] values = { base + "/metrics", "mtr", auth, "", "$.value.cpu", "", "", "" };
		List<JSONObject> params = new ArrayList<>();
		for (String v : values) {
			JSONObject o = new JSONObject();
			o.put("mon_para_value", v);
			params.add(o);
		}
		return new UrlMetricsParameter(null, params);
	}

	@Test
	public void metricsValueIsReadBehindToken() throws Exception {
		UrlMetricsParameter p = param();
		assertEquals("2", p.getAuthType());
		try (CloseableHttpClient client = new URProxyHttpClient().createClient(p, 2000, 2000)) {
			HttpRequestBase request = HttpRequests.createRequest(p);
			request.setHeader("Authorization", "Bearer " + new AccessTokenProvider().getAccessToken(client, 1, p));
			HttpRequests.applyRequest(request, p);
			try (CloseableHttpResponse res = client.execute(request)) {
				assertEquals(200, res.getStatusLine().getStatusCode());
				Object value = JsonPath.parse(EntityUtils.toString(res.getEntity())).read(p.getJsonPath());
				assertEquals(37.5, ((Number) value).doubleValue(), 0.0);
			}
			// the second request takes the cached token
			assertEquals("tok-1", new AccessTokenProvider().getAccessToken(client, 1, p));
			assertEquals(1, tokenCalls.get());
		}
	}
}
