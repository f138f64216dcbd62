/*
 * Starts a JDK HttpServer on a free local port whose /items handler counts hits and answers with
 * fixed JSON. PluginController is then driven in-process. A zip is built in memory holding a
 * manifest and a script under a folder named by the plugin id. It is uploaded, activated at
 * version 1.0.0, and test-run as "active" with a config that points at the server. One test checks
 * the model of that run: the event count, the first event and the next checkpoint. The other
 * checks that a script looping without HTTP calls is stopped with a matching message.
 */
package com.selnolia.lsc.web.col;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import com.selnolia.lsc.TestHome;
import com.sun.net.httpserver.HttpServer;

/**
 * Plugin administration and plugin collects: a plugin zip is uploaded and activated through PluginController, and its test run
 * (PluginLoader, PluginExecutor) calls http.request against a local server and writes events.
 */
public class PluginControllerTest {

	private static HttpServer server;
	/**
	 * Static and atomic because the handler runs on the server's thread, not the test's. Tests
	 * read the count before a run and compare it afterwards.
	 */
	private static final AtomicInteger hits = new AtomicInteger();
	private final PluginController controller = new PluginController();

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.get();
		// Port 0 lets the system pick a free port, and uploadAndActivate reads it back through
		// getAddress(). A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/items", ex -> {
			hits.incrementAndGet();
			byte[] body = "{\"items\":[{\"id\":1,\"cpu\":42},{\"id\":2,\"cpu\":7}]}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			// The handler adds "Content-Type", but the script reads headers['content-type']. The
			// expected "application/json" therefore requires header names to reach the script in
			// lower case.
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

	private static byte[] zip(String id, String script) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(id + "/manifest.json"));
			// The version written here is the one that the activate request names below.
			zip.write(("{\"pluginId\":\"" + id + "\",\"version\":\"1.0.0\",\"timeoutSec\":30,"
					+ "\"name\":{\"ja\":\"t\",\"en\":\"t\",\"ko\":\"t\"}}").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry(id + "/plugin.js"));
			zip.write(script.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private Map<String, Object> uploadAndActivate(String id, String script) throws Exception {
		MockMultipartHttpServletRequest upload = new MockMultipartHttpServletRequest();
		upload.addFile(new MockMultipartFile("file", id + ".zip", "application/zip", zip(id, script)));
		Map<String, Object> up = controller.pluginAdminUpload(upload, new MockHttpServletResponse());
		assertEquals(up.toString(), "s", up.get("status"));
		// Each upload is expected to report checkpointCompat "NEW". The two tests pass distinct
		// ids, "t-http" and "t-loop".
		assertEquals("NEW", up.get("checkpointCompat"));

		MockHttpServletRequest activate = new MockHttpServletRequest();
		activate.setParameter("plugin_id", id);
		activate.setParameter("plugin_version", "1.0.0");
		assertEquals("s", controller.pluginAdminActivate(activate, new MockHttpServletResponse()).get("status"));

		MockHttpServletRequest run = new MockHttpServletRequest();
		run.setParameter("plugin_id", id);
		run.setParameter("plugin_version", "active");
		run.setParameter("plugin_config", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/items\"}");
		return controller.pluginCollectTest(run, new MockHttpServletResponse());
	}

	@Test
	public void uploadedPluginCallsHttpAndWritesEvents() throws Exception {
		String script = "function collect(params, checkpoint, options) {\n"
				+ "  var p = JSON.parse(params);\n"
				+ "  var res = http.request({ url: p.url, headers: { Accept: 'application/json' } });\n"
				+ "  if (res.status != 200) throw new Error('status ' + res.status);\n"
				+ "  var items = JSON.parse(res.body).items;\n"
				+ "  for (var i = 0; i < items.length; i++) events.add({ id: items[i].id, cpu: items[i].cpu, type: res.headers['content-type'] });\n"
				+ "  return { status: 'ok', nextCheckpoint: String(items.length) };\n"
				+ "}\n";
		// The counter is read before the run, so the check below looks only at the hits that this
		// run added.
		int before = hits.get();
		Map<String, Object> model = uploadAndActivate("t-http", script);

		assertEquals(model.toString(), "s", model.get("status"));
		assertEquals(before + 1, hits.get());
		assertEquals(2, model.get("eventCount"));
		JSONObject first = (JSONObject) model.get("sampleEvent");
		// The value is read through Number.longValue, since the parsed JSON number need not be an
		// Integer. 42 is the cpu of the first item served.
		assertEquals(42L, ((Number) first.get("cpu")).longValue());
		assertEquals("application/json", first.get("type"));
		// The script returns String(items.length), and the server sends two items, so the
		// checkpoint is "2".
		assertEquals("2", model.get("nextCheckpoint"));
	}

	/**
	 * The 90 s JUnit timeout bounds the test in case the idle stop never fires.
	 */
	@Test(timeout = 90000)
	public void pluginLoopingWithoutHttpIsStoppedByIdleTimeout() throws Exception {
		Map<String, Object> model = uploadAndActivate("t-loop",
				"function collect(params, checkpoint, options) { var n = 0; while (true) { n++; } }\n");

		assertEquals("f", model.get("status"));
		// The message must name the missing http.request call, which tells the idle stop apart
		// from other failures.
		assertTrue(String.valueOf(model.get("message")), String.valueOf(model.get("message")).contains("without calling http.request"));
	}
}
