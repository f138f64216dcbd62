/*
 * Covers a plugin (PLG) collect from upload to channel log. uploadAndActivate zips a manifest and
 * a JavaScript collect function, sends the zip through PluginController's upload handler and then
 * its activate handler, and requires status s from each. The test then registers a collection that
 * points the plugin at a loopback /items endpoint. collect rebuilds the PluginConfiguration from
 * the stored collection, its plugin option row and the monitoring parameters adapted from that
 * row. The plugin turns each served item into an event, and the test looks for both cpu values in
 * the channel log.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.PluginConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.web.col.PluginController;
import com.sun.net.httpserver.HttpServer;

/**
 * A PLG collect of a plugin uploaded through PluginController runs through MonitorCollector
 * with the configuration MonitorThread.collectPlugin builds, and its events reach the channel log.
 */
public class PluginCollectTest {

	private static HttpServer server;
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void setUp() throws Exception {
		CollectFixture.start();
		device = CollectFixture.device("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/items", ex -> {
			// There are two items, so a correct run yields two events, with cpu 42 and cpu 7, and
			// returns the checkpoint "2".
			byte[] body = "{\"items\":[{\"id\":1,\"cpu\":42},{\"id\":2,\"cpu\":7}]}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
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

	private static void uploadAndActivate(String id) throws Exception {
		// The script parses params as JSON to read url, so pluginConfig must be a JSON object with
		// a url field. The script uses http and events without declaring them, so the plugin
		// runtime must provide both.
		String script = "function collect(params, checkpoint, options) {\n"
				+ "  var res = http.request({ url: JSON.parse(params).url });\n"
				+ "  var items = JSON.parse(res.body).items;\n"
				+ "  for (var i = 0; i < items.length; i++) events.add({ id: items[i].id, cpu: items[i].cpu });\n"
				+ "  return { status: 'ok', nextCheckpoint: String(items.length) };\n"
				+ "}\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Both entries sit under a folder named after the plugin id. The manifest's pluginId
			// and version are the same values the activate request sends below.
			zip.putNextEntry(new ZipEntry(id + "/manifest.json"));
			zip.write(("{\"pluginId\":\"" + id + "\",\"version\":\"1.0.0\",\"timeoutSec\":30,"
					+ "\"name\":{\"ja\":\"t\",\"en\":\"t\",\"ko\":\"t\"}}").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry(id + "/plugin.js"));
			zip.write(script.getBytes(StandardCharsets.UTF_8));
		}
		PluginController controller = new PluginController();
		MockMultipartHttpServletRequest upload = new MockMultipartHttpServletRequest();
		upload.addFile(new MockMultipartFile("file", id + ".zip", "application/zip", bytes.toByteArray()));
		// The upload handler reads the multipart part named file, which holds the zip bytes built
		// above.
		Map<String, Object> up = controller.pluginAdminUpload(upload, new MockHttpServletResponse());
		// The whole response map is the failure message, so a rejected upload shows what the
		// controller returned.
		assertEquals(up.toString(), "s", up.get("status"));
		MockHttpServletRequest activate = new MockHttpServletRequest();
		activate.setParameter("plugin_id", id);
		activate.setParameter("plugin_version", "1.0.0");
		assertEquals("s", controller.pluginAdminActivate(activate, new MockHttpServletResponse()).get("status"));
	}

	/** MonitorThread.collectPlugin's steps from the stored rows. */
	private static ActionResult collect(int collectId) throws Exception {
		PluginMonitoringMgmtVO v = CollectFixture.collectService.selectPluginMonitoring(collectId);
		PluginCollectionOptVO pluginOpt = CollectFixture.collectService.selectCollectPluginOptByCollectId(collectId);
		// The plugin option row is turned into the MonitoringParamMgmtVO that the configuration
		// expects as its monitoring parameters.
		MonitoringParamMgmtVO monParamMgmt = CollectFixture.collectService.adaptPluginCollectionOpt(pluginOpt);
		PluginConfiguration pollingConfiguration = new PluginConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setProtocol(v.getProtocol());
		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
		pollingConfiguration.setMonitorInterval(v.getMonitorInterval());
		pollingConfiguration.setMonitoringParam(monParamMgmt);
		// The plugin id, version and config come from the option row, not the collection row, so a
		// collect registered without an option row would fail at this point.
		pollingConfiguration.setPluginId(pluginOpt.getPluginId());
		pollingConfiguration.setPluginVersion(pluginOpt.getPluginVersion());
		pollingConfiguration.setPluginConfig(pluginOpt.getPluginConfig());
		pollingConfiguration.setProxyHost(pluginOpt.getProxyHost());
		pollingConfiguration.setProxyPort(pluginOpt.getProxyPort());
		pollingConfiguration.setProxyUser(pluginOpt.getProxyUser());
		pollingConfiguration.setProxyPassword(pluginOpt.getProxyPassword());
		pollingConfiguration.setExecIntervalSec(Integer.valueOf(pluginOpt.getExecIntervalSec()));
		pollingConfiguration.setTimezoneOffset(pluginOpt.getTimezoneOffset());
		pollingConfiguration.setTimeout(Integer.valueOf(pluginOpt.getTimeout()));
		pollingConfiguration.setMonAction(pluginOpt.getMonAction());
		return new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();
	}

	@Test
	public void pluginCollectWritesItsEvents() throws Exception {
		// A fresh id on each run keeps the upload from colliding with a plugin that an earlier run
		// uploaded under the same id.
		String id = "e2e-" + UUID.randomUUID().toString().substring(0, 8);
		uploadAndActivate(id);
		PluginMonitoringMgmtVO monitorVo = new PluginMonitoringMgmtVO();
		monitorVo.setCollectType("PLG");
		monitorVo.setDeviceId(device.getDeviceId());
		monitorVo.setGroupId(device.getGroupId());
		monitorVo.setProtocol("TCP");
		monitorVo.setMonitorInterval("60");
		monitorVo.setCollectName(id);
		monitorVo.setTarget("0");
		monitorVo.setRegDate("2024-05-01 10:00:00");
		PluginCollectionOptVO opt = new PluginCollectionOptVO();
		opt.setCollectDispName(id);
		opt.setCollectDispNameMod(id);
		opt.setPluginId(id);
		// The option stores the literal version active rather than the uploaded 1.0.0. The test
		// activates that upload before registering the collection.
		opt.setPluginVersion("active");
		// This config is the JSON the script parses. Its url points at the /items context on the
		// port the server chose.
		opt.setPluginConfig("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/items\"}");
		opt.setExecIntervalSec(60);
		opt.setTimeout(30);
		opt.setMonAction("1");
		opt.setCautionCount(1);
		opt.setWarningCount(1);
		opt.setRegDate("2024-05-01 10:00:00");
		// No alert conditions and no alert mails are registered, so the result depends only on the
		// plugin run. The returned collect id is the key collect uses to read the rows back.
		int collectId = CollectFixture.collectService.registerPluginCollection(monitorVo,
				Collections.<AlertConditionMgmtVO>emptyList(), opt, Collections.<AlertEmailVO>emptyList());

		ActionResult result = collect(collectId);
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		String log = CollectFixture.channelLog(device, "PLG");
		// In the Java source each quote is escaped, so the text searched for is backslash, quote,
		// cpu, backslash, quote, colon, 42. The event JSON appears escaped inside the logged text,
		// so an unescaped search would miss it.
		assertTrue(log, log.contains("\\\"cpu\\\":42") && log.contains("\\\"cpu\\\":7"));
	}
}
