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
 * The SNMP jobs against an SNMP4J agent on 127.0.0.1 (port from collect_snmp_port): R19 bulk judging,
 * J39 troubleshooting SNMP test and the buzzer SET.
 */
public class SnmpAgentJobsTest {

	private static TestAgent agent;
	private static int port;
	private static MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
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
		var.put("buzzer_snmp_alert_opt", "1");
		var.put("buzzer_ver01", "1");
		var.put("buzzer_community01", "public");
		var.put("buzzer_ip01", "127.0.0.1");
		var.put("buzzer_oid01", "1.3.6.1.2.1.1.5.0");
		var.put("buzzer_type01", "s");
		var.put("buzzer_value01", "cpu-buzzer");
		new EnvironmentMgmtService().updateVariables(var);
		ResourceMonitor.raiseCpuBuzzer(true);

		try {
			new BuzzerAlertTask().run();
		} finally {
			var.put("buzzer_snmp_alert_opt", "0");
			new EnvironmentMgmtService().updateVariables(var);
		}

		SnmpUtil snmp = new SnmpUtil("UDP", 1, null);
		snmp.setTimeout(2000);
		assertEquals("cpu-buzzer", snmp.snmpget("127.0.0.1", port, "public", "1.3.6.1.2.1.1.5.0").getValue());
	}
}
