/*
 * Writes two plugin scripts into the test home's etc/plugins folder as zipped .plg2 files, loads
 * them once through PluginRegistry, and then runs them through ScriptMonitor and PortMonitor with
 * parameters built by params. A script reads parameter values through {MON_ITEM_PARAM::n::...}
 * placeholders and reports results with _addValue. Those results come back in call order in the
 * result's response. A module id with no plugin file must fail, and its error message must name
 * that id.
 */
package com.selnolia.lsc.monitor.plugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;

/**
 * plugin2: .plg2 plugins written into the home's plugin folder, found by PluginRegistry and run with
 * the js_module header and extra_func modules.
 */
public class Plugin2Test {

	@BeforeClass
	public static void plugins() throws Exception {
		File dir = new File(TestHome.get(), "etc/plugins");
		// The result of mkdirs is ignored because the folder may already exist in the shared test
		// home.
		dir.mkdirs();
		// the value of parameter 1, checked against parameter 2 with a helper from the header
		writePlugin(dir, "TS01", "// test plugin\n"
				+ "var text = '{MON_ITEM_PARAM::1::VAR}';\n"
				+ "_addValue('length', 'len', StringHelper.concat(text, '!').length(), 1, '1');\n"
				+ "_addValue('matched', 'match', StringHelper.isContain(text, '{MON_ITEM_PARAM::2::VAR}') ? 'yes' : 'no', 2, '0');\n");
		// the scan of the ports in parameter 1
		writePlugin(dir, "TS02", "var scan = {MON_ITEM_PARAM::1::PORT};\n"
				+ "_addValue('total', 'total', scan[0].total, 1, '1');\n"
				+ "_addValue('refused', 'refused', scan[0].roresError, 1, '0');\n");
		// Called only after both files are written, so the registry scan can find them.
		PluginRegistry.loadPlugins();
	}

	private static void writePlugin(File dir, String id, String script) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, id + ".plg2")))) {
			// Each archive holds a single entry named after the plugin id, containing the script
			// as UTF-8.
			zip.putNextEntry(new ZipEntry(id));
			zip.write(script.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	private static MonitoringParamMgmtVO params(String monModId, String value1, String value2) {
		MonitoringParamMgmtVO vo = new MonitoringParamMgmtVO();
		vo.setMonitoringId(1);
		vo.setCollectId(7401);
		vo.setMonModId(monModId);
		vo.setIpAddress("127.0.0.1");
		vo.setTimeout(3);
		// MonModParam declares parameter ids 1 and 2, and MonItemParam gives their values. The
		// values are pasted into the JSON unescaped, so they must not contain a double quote or a
		// backslash.
		vo.setMonModParam("[{\"mon_para_id\":\"1\"},{\"mon_para_id\":\"2\"}]");
		vo.setMonItemParam("[{\"mon_para_id\":\"1\",\"mon_para_value\":\"" + value1 + "\"},"
				+ "{\"mon_para_id\":\"2\",\"mon_para_value\":\"" + value2 + "\"}]");
		return vo;
	}

	@Test
	public void pluginScriptRunsAndItsResponseIsReadBack() {
		// Trace for TS01: text is "it's up", and concat with "!" gives "it's up!", which is 8
		// characters, hence "8". The expected "yes" requires StringHelper.isContain to accept
		// "it's up" against the pattern "(?i)UP".
		PluginResult result = new ScriptMonitor(new MonitorParamConfig(params("TS01", "it's up", "(?i)UP"))).execute();
		assertTrue(result.getErrorMessage(), result.isSuccess());
		// Values are read back by index in the order the script called _addValue: index 0 is
		// length, index 1 is matched.
		ModValueObject length = result.getResponse().getValues().get(0);
		assertEquals("len", length.getSndName());
		assertEquals("8", length.getValue());
		assertEquals("yes", result.getResponse().getValues().get(1).getValue());
	}

	@Test
	public void unknownPluginIsReported() {
		// No TS99.plg2 was written, so the registry has no script for this id.
		PluginResult result = new ScriptMonitor(new MonitorParamConfig(params("TS99", "", ""))).execute();
		assertFalse(result.isSuccess());
		assertTrue(result.getErrorMessage().contains("TS99"));
	}

	@Test
	public void portPluginGetsTheScanOfItsPorts() throws Exception {
		// This socket stays open for the whole test, so a connect to its port succeeds.
		try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int port = open.getLocalPort();
			int closed;
			// This socket is closed as soon as its port is read, so nothing listens there and a
			// connect is refused.
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closed = free.getLocalPort();
			}
			// The PORT placeholder receives "open,closed". The script reports total as 2 and
			// roresError as 1, the refused port.
			MonitoringParamMgmtVO vo = params("TS02", port + "," + closed, "");
			ServiceConfiguration service = new ServiceConfiguration();
			service.setCollectId(7402);
			service.setMonitoringParam(vo);
			// PortMonitor takes a ServiceConfiguration holding the same parameter object as the
			// MonitorParamConfig.
			PluginResult result = new PortMonitor(new MonitorParamConfig(vo), service).execute();
			assertTrue(result.getErrorMessage(), result.isSuccess());
			assertEquals("2", result.getResponse().getValues().get(0).getValue());
			assertEquals("1", result.getResponse().getValues().get(1).getValue());
		}
	}
}
