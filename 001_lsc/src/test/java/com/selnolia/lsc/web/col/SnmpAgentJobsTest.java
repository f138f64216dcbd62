/*
 * Picks a free UDP port by binding a DatagramSocket and releasing it. The SNMP4J TestAgent is
 * started on that port with its config files in a temp folder, and the port is stored as the
 * collect_snmp_port site setting so the jobs under test reach the agent. All tests share the agent
 * and the in-memory database. Each test drives one job, directly or through MockMvc, and checks
 * what the agent answered or now holds. The agent is stopped after the class, but only if it was
 * created.
 */
package com.selnolia.lsc.web.col;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtilAgentTest.TestAgent;
import com.selnolia.lsc.service.bulk.BulkDeviceAutoJudger;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.service.task.BuzzerAlertTask;
import com.selnolia.lsc.web.sys.TroubleshootingController;

/**
 * The SNMP jobs against an SNMP4J agent on 127.0.0.1 (port from collect_snmp_port): bulk judging,
 * troubleshooting SNMP test, the buzzer SET and the device auto-scan of a module item read over SNMP.
 */
public class SnmpAgentJobsTest {

	private static TestAgent agent;
	private static int port;
	private static MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// Closing the socket frees the port before the agent binds it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("snmp-agent").toFile();
		agent = new TestAgent(new File(dir, "boot.cfg"), new File(dir, "agent.cfg"), port);
		agent.start();
		TestHome.siteConfig("collect_snmp_port", String.valueOf(port));

		mvc = MockMvcBuilders.standaloneSetup(GroupdevControllerTest.withMessages(new TroubleshootingController())).build();
	}

	@AfterClass
	public static void stop() {
		// The null check covers a failure in start before the agent was assigned, so teardown does
		// not add a NullPointerException on top of it.
		if (agent != null) {
			agent.stop();
		}
	}

	@Test
	public void bulkImportJudgesTheDeviceOverSnmp() {
		DeviceMgmtVO vo = new DeviceMgmtVO();
		vo.setDeviceIp("127.0.0.1");
		vo.setCommunity("public");
		vo.setSnmpVersion("1");
		// Empty lists and maps are passed for the judger's other arguments. Only the sysObjectId
		// written into vo is checked, against the value that the test agent reports.
		new BulkDeviceAutoJudger(new DeviceQueryService()).autoJudgeDevice(vo, false, new ArrayList<>(),
				new HashMap<>(), new HashMap<>());
		assertEquals("1.3.6.1.4.1.9999.1", vo.getSysObjectId());
	}

	@Test
	public void troubleshootingSnmpTestWalksTheAgent() throws Exception {
		MvcResult r = mvc.perform(post("/sys/snmpTest.html").param("device_ip", "127.0.0.1").param("community", "public")
				.param("snmp_version", "1").param("snmp_level", "1").param("oid", "1.3.6.1.2.1.1").param("timeout", "2")).andReturn();
		Map<String, Object> model = r.getModelAndView().getModel();
		assertEquals("s", model.get("status"));
		assertTrue(String.valueOf(model.get("testResult")).contains("lsc test agent"));
	}

	@Test
	public void buzzerAlertSetsTheConfiguredObject() throws Exception {
		Map<String, String> var = new HashMap<>();
		// These settings fill buzzer slot 01 with the version, community, agent address, OID, type
		// and value. buzzer_snmp_alert_opt set to "1" switches the SNMP alert on.
		var.put("buzzer_snmp_alert_opt", "1");
		var.put("buzzer_ver01", "1");
		var.put("buzzer_community01", "public");
		var.put("buzzer_ip01", "127.0.0.1");
		var.put("buzzer_oid01", "1.3.6.1.2.1.1.5.0");
		var.put("buzzer_type01", "s");
		var.put("buzzer_value01", "cpu-buzzer");
		new EnvironmentMgmtService().updateVariables(var);
		// The CPU buzzer condition is raised before run, so the task has something to act on.
		ResourceMonitor.raiseCpuBuzzer(true);

		try {
			new BuzzerAlertTask().run();
		} finally {
			// The finally turns the alert option back to "0" in the shared database, whether or
			// not run threw, so later tests start with it off. The other keys are written again
			// unchanged.
			var.put("buzzer_snmp_alert_opt", "0");
			new EnvironmentMgmtService().updateVariables(var);
		}

		// A separate SnmpUtil reads the object back from the agent. Finding "cpu-buzzer" there
		// shows that the task's SET reached the agent.
		SnmpUtil snmp = new SnmpUtil("UDP", 1, null);
		snmp.setTimeout(2000);
		assertEquals("cpu-buzzer", snmp.snmpget("127.0.0.1", port, "public", "1.3.6.1.2.1.1.5.0").getValue());
	}
	@Test
	public void autoScanReturnsWhatTheAgentAnswers() throws Exception {
		File plugins = new File(TestHome.get(), "etc/plugins");
		// Writes AS01.plg2 into the home's etc/plugins folder with a single entry named after the
		// module. Its one line refers to module parameter 1 through the SNMPGET placeholder.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(plugins, "AS01.plg2")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("AS01"));
			zip.write("_addValue('sysname', 'name', '{MON_ITEM_PARAM::1::SNMPGET}', 1, '2');\n".getBytes("UTF-8"));
			zip.closeEntry();
		}
		// Plugins are loaded only after the archive is written, so the registry sees AS01.
		com.selnolia.lsc.monitor.plugin2.PluginRegistry.loadPlugins();
		// The parameter is escaped twice over in Java. It sits inside another JSON string below,
		// so its quotes arrive as \" within mon_mod_param and mon_item_param, and parameter 1
		// carries the OID to read.
		String param = "[{\\\"mon_para_id\\\":\\\"1\\\",\\\"mon_para_value\\\":\\\"1.3.6.1.2.1.1.5.0\\\"}]";
		com.selnolia.lsc.service.pacific.PacificResult data = new com.selnolia.lsc.service.pacific.PacificResult();
		// The remaining lists are empty arrays, so the data holds only the AS01 module, its item
		// and one setting.
		for (String list : new String[] { "makerList", "deviceList", "osList", "collectSettingList" }) {
			data.putField(list, "[]");
		}
		data.putField("moduleList", "[{\"id_mon_module\":\"AS01\",\"collect_type\":\"SNP\",\"mon_mod_param\":\"" + param + "\",\"timeout\":\"2\"}]");
		data.putField("itemList", "[{\"id_mon_item\":\"MIAS01\",\"id_mon_module\":\"AS01\",\"collect_type\":\"SNP\",\"collect_name\":\"sysname\",\"collect_disp_name\":\"System name\",\"mon_item_param\":\"" + param + "\"}]");
		data.putField("settingList", "[{\"device_maker_id\":-1,\"device_code_id\":-1,\"id_mon_item\":\"MIAS01\"}]");
		new com.selnolia.lsc.db.module.service.ModuleMgmtService().upsertModuleLatestData(data);

		GroupdevController groupdev = new GroupdevController();
		org.springframework.test.util.ReflectionTestUtils.setField(groupdev, "deviceAutoJudgeService", new DeviceQueryService());
		MockMvc gd = MockMvcBuilders.standaloneSetup(GroupdevControllerTest.withMessages(groupdev)).build();
		DeviceMgmtVO dev = new DeviceMgmtVO();
		// A nanoTime suffix keeps the device name unique, because registering a duplicate name is
		// refused.
		dev.setDeviceName("scan-" + System.nanoTime());
		dev.setDeviceIp("127.0.0.1");
		dev.setCommunity("public");
		dev.setGroupId(0);
		int deviceId = new com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService().registerDevice(dev);
		MvcResult r = gd.perform(post("/col/autoScan.html").param("device_id", String.valueOf(deviceId)).param("device_ip", "127.0.0.1")
				.param("community", "public").param("snmp_version", "1").param("snmp_level", "1")).andReturn();
		Map<String, Object> model = r.getModelAndView().getModel();
		assertEquals("s", model.get("status"));
		// The scan result must name the item id MIAS01 and the SNMP type of the value that the
		// agent answered.
		assertTrue(String.valueOf(model.get("scannedCollector")).contains("MIAS01"));
		assertTrue(String.valueOf(model.get("scannedCollector")).contains("OCTET STRING"));
	}
}
