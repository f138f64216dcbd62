/*
 * Checks port monitoring in two ways. The first is a port collect built directly from a
 * ServiceConfiguration and run through MonitorCollector, expected OK on a listening loopback port
 * and FAIL on a closed one. The second drives CollectController's ping, traceroute and service
 * endpoints through MockMvc and checks the result flags in their JSON replies. start opens one
 * listening socket and records a closed port, and both test methods share them.
 */
package com.selnolia.lsc.monitor.collection.support.action.port;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;

import org.hamcrest.CoreMatchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.web.col.CollectController;

/**
 * Port monitoring and the watch page's ping and port tests. MonitorThread runs port collects only behind LicenseManager.isProLicense(),
 * which stays in force, so the port collect starts beneath that check: the configuration
 * MonitorThread.collectPort builds, handed to MonitorCollector (PortActionSupport, version 0).
 * The test endpoints of the watch page answer with real ping, traceroute and connect results.
 */
public class PortAndPingTestEndpointsTest {

	/**
	 * Stays open and listening on loopback for the whole class, with a backlog of 50; stop closes
	 * it.
	 */
	private static ServerSocket open;
	private static int closedPort;
	private static MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The socket is bound and closed at once, leaving a port number on which nothing listens,
		// so connects to it are refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		// standaloneSetup builds MockMvc around this one controller without a web application
		// context, so only its own request mappings are reachable.
		mvc = MockMvcBuilders.standaloneSetup(new CollectController()).build();
	}

	@AfterClass
	public static void stop() throws Exception {
		open.close();
	}

	/**
	 * Builds the device, parameter and polling configuration by hand rather than from the
	 * database, so no stored rows are needed. The parameter version "0" and the target port are
	 * what route the collect to the port check. Pattern matching is turned off and the alert list
	 * is empty, so the status comes from the connect result alone.
	 */
	private static MonitorStatus portCollect(int collectId, int port) throws Exception {
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceId(0);
		device.setDeviceName("e2ea-port");
		device.setDeviceIp("127.0.0.1");
		MonitoringParamMgmtVO param = new MonitoringParamMgmtVO();
		param.setVersion("0");
		ServiceConfiguration polling = new ServiceConfiguration();
		polling.setCollectType("PMT");
		polling.setCollectId(collectId);
		polling.setCollectName("port");
		polling.setTarget(String.valueOf(port));
		polling.setProtocol("TCP");
		polling.setMonitorPattern(PatternType.PATTERN_OFF);
		polling.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		polling.setMonitoringParam(param);
		polling.setMonitorInterval("60");
		MonitorConfiguration config = new MonitorConfiguration();
		config.setDeviceConfiguration(device);
		config.setPollingConfiguration(polling);
		config.setMonitoringDatetime(new Date());
		return new MonitorCollector(config).collect().getAction().getStatus();
	}

	@Test
	public void portCollectFindsOpenAndClosedPort() throws Exception {
		// Negative collect ids keep these collects apart from any rows that real inserts number
		// from the database.
		assertEquals(MonitorStatus.OK, portCollect(-9101, open.getLocalPort()));
		assertEquals(MonitorStatus.FAIL, portCollect(-9102, closedPort));
	}

	@Test
	public void pingTraceAndPortTestEndpointsAnswer() throws Exception {
		mvc.perform(post("/col/selectPingResult.do").param("device_ip", "127.0.0.1").param("timeout", "2"))
				.andExpect(jsonPath("$.pingResult.result").value(true))
				.andExpect(jsonPath("$.pingResult.message", CoreMatchers.containsString("127.0.0.1")));
		// Names under .invalid are reserved never to resolve, so this ping must fail regardless of
		// the network.
		mvc.perform(post("/col/selectPingResult.do").param("device_ip", "unreachable.invalid").param("timeout", "1"))
				.andExpect(jsonPath("$.pingResult.result").value(false));
		mvc.perform(post("/col/getTraceResult.do").param("device_ip", "127.0.0.1").param("timeout", "2"))
				.andExpect(jsonPath("$.traceResult.result").value(true))
				.andExpect(jsonPath("$.traceResult.message", CoreMatchers.containsString("127.0.0.1")));
		// The service test connects to the given port, so the open socket answers true and the
		// closed port answers false.
		mvc.perform(post("/col/selectServiceResult.do").param("device_ip", "127.0.0.1")
				.param("port", String.valueOf(open.getLocalPort())).param("collect_type", "PMT"))
				.andExpect(jsonPath("$.svcResult.result").value(true));
		mvc.perform(post("/col/selectServiceResult.do").param("device_ip", "127.0.0.1")
				.param("port", String.valueOf(closedPort)).param("collect_type", "PMT"))
				.andExpect(jsonPath("$.svcResult.result").value(false));
	}
}
