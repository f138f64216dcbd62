/*
 * Runs SNMP (SNP) collects against an SNMP4J TestAgent bound to a free loopback UDP port. setUp
 * installs an English message source and creates the day's log tables. It then starts the agent,
 * points collect_snmp_port at it, and makes sure sysDescr.0 is in the OID master. insert stores a
 * collect the way the OID register does, and collect builds an SnmpConfiguration from the stored
 * row and the device's SNMP settings. The tests cover a value that is read and logged, an OID
 * missing from the master that fails, and an interface poll answered from scalars registered on
 * the running agent.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.SnmpConfiguration;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtilAgentTest.TestAgent;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

/**
 * An SNP collect registered as the watch screen's OID register stores it (no parameter row,
 * module version "0": SnmpAlertingAction, the standalone processor, the default plg1 plugin and the
 * general query of an OID of the OID master) run through MonitorCollector with the configuration
 * MonitorThread.collectSnmp builds, against an SNMP4J agent on loopback.
 */
public class SnmpCollectTest {

	/**
	 * This OID must be in the OID master or the first test's query would be refused, so setUp adds
	 * it when it is missing.
	 */
	private static final String SYS_DESCR_0 = "1.3.6.1.2.1.1.1.0";

	private static TestAgent agent;
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void setUp() throws Exception {
		CollectFixture.start();
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// Puts English texts from the messages bundle into the shared accessor before any collect
		// in this class runs.
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(messages, Locale.ENGLISH));
		// the day's log table, as the log cleanup job makes it after the start
		LogDataManagementService.instance().createPreservedLogTables();
		int port;
		// Binding port 0 and closing the socket again yields a free UDP port number, which the
		// agent then binds itself.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("snmp-agent").toFile();
		agent = new TestAgent(new File(dir, "boot.cfg"), new File(dir, "agent.cfg"), port);
		agent.start();
		// The site setting collect_snmp_port is set to the agent's port, so the collects in this
		// class poll this agent.
		TestHome.siteConfig("collect_snmp_port", String.valueOf(port));

		device = CollectFixture.device("127.0.0.1");
		device.setCommunity("public");
		device.setSnmpVersion(1);
		OidMgmtService oids = new OidMgmtService();
		// The OID is inserted only when absent, because the master may already hold it from an
		// earlier run. The nanoTime suffix keeps each inserted title distinct.
		if (oids.selectOid(SYS_DESCR_0, true) == null) {
			OidMgmtVO oid = new OidMgmtVO();
			oid.setTitle("sysDescr-" + System.nanoTime());
			oid.setOid(SYS_DESCR_0);
			assertEquals(0, oids.insertOid(oid));
		}
	}

	@AfterClass
	public static void tearDown() {
		// agent is still null if setUp failed before creating it, so this check keeps tearDown
		// from throwing.
		if (agent != null) {
			agent.stop();
		}
	}

	/** An SNP collect as the watch screen's OID register stores it. */
	private static SnmpMonitoringMgmtVO insert(String name, String oid, String optValue) {
		// The alert-condition list is empty, so no conditions are configured. optValue is null for
		// a plain OID and an interface name for the interface poll.
		SnmpMonitoringMgmtVO vo = new SnmpMonitoringMgmtVO("60");
		vo.setGroupId(device.getGroupId());
		vo.setCollectType("SNP");
		vo.setDeviceId(device.getDeviceId());
		vo.setProtocol("UDP");
		vo.setCollectName(name);
		vo.setTarget("");
		vo.setOid(oid);
		vo.setOidOptValue(optValue);
		vo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		vo.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		assertEquals(0, CollectFixture.collectService.insertSnmpMonitoring(vo));
		return vo;
	}

	/** MonitorThread.collectSnmp's steps for a collect without a parameter row. */
	private static ActionResult collect(int collectId) throws Exception {
		SnmpMonitoringMgmtVO v = CollectFixture.collectService.selectSnmpMonitoring(collectId);
		// Version "0" goes into a new parameter object rather than one read from the database,
		// because these collects are stored without a parameter row.
		MonitoringParamMgmtVO paramMgmt = new MonitoringParamMgmtVO();
		paramMgmt.setVersion("0");
		SnmpConfiguration pollingConfiguration = new SnmpConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		// Community, security level and SNMP version come from the device object in memory, so the
		// values set on it in setUp are the ones used.
		pollingConfiguration.setCommunity(device.getCommunity());
		pollingConfiguration.setSnmpSecurityLevel(device.getSnmpSecurityLevel());
		pollingConfiguration.setSnmpVersion(device.getSnmpVersion());
		pollingConfiguration.setOid(v.getOid());
		pollingConfiguration.setProtocol(v.getProtocol());
		pollingConfiguration.setOidOptValue(v.getOidOptValue());
		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
		pollingConfiguration.setSnmpRetryCount(1);
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval(v.getMonitorInterval());
		MonitorConfiguration config = CollectFixture.config(device, pollingConfiguration);
		return new MonitorCollector(config).collect();
	}

	@Test
	public void snmpCollectLogsTheAgentsValue() throws Exception {
		SnmpMonitoringMgmtVO vo = insert("sysDescr", SYS_DESCR_0, null);

		ActionResult result = collect(vo.getCollectId());
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		ModPluginResponseObject response = (ModPluginResponseObject) result.getAction().getValue();
		// lsc test agent is the agent's sysDescr text, and the first value in the response must
		// carry it.
		assertEquals("lsc test agent", response.getValues().get(0).getValue());

		String log = CollectFixture.channelLog(device, "SNP");
		assertTrue(log, log.contains("lsc test agent"));
		// the log database is written by its buffered writer about once a second
		String rows = "";
		// Checks every 200 ms, for up to 10 seconds, until the joined warning-log text holds the
		// agent's value. The assertion runs once afterwards, so a timeout reports the last text
		// read.
		for (long end = System.currentTimeMillis() + 10000; !rows.contains("lsc test agent")
				&& System.currentTimeMillis() < end; Thread.sleep(200)) {
			rows = LogDataManagementService.instance().selectWarningLogList(null, null, vo.getCollectId(), 0, 10, true).stream()
					.map(l -> l.getLogData()).collect(java.util.stream.Collectors.joining());
		}
		assertTrue(rows, rows.contains("lsc test agent"));
	}

	/**
	 * An OID missing from the OID master is not queried: the collect fails with its reason, and its
	 * alerting takes the record without a response.
	 */
	@Test
	public void oidOutsideTheMasterFails() throws Exception {
		SnmpMonitoringMgmtVO vo = insert("unlisted", "1.3.6.1.2.1.1.77.0", null);

		EnvironmentMgmtService env = new EnvironmentMgmtService();
		// The current value is saved, with 0 as the default, so the finally block can put it back
		// for the tests that follow.
		String mailAlertOpt = env.getValue("mail_alert_opt", "0");
		ActionResult result;
		try {
			// The option is changed only for the length of this collect. Restoring it in finally
			// holds even when collect throws.
			env.updateVariables(Collections.singletonMap("mail_alert_opt", "1"));
			result = collect(vo.getCollectId());
		} finally {
			env.updateVariables(Collections.singletonMap("mail_alert_opt", mailAlertOpt));
		}
		assertEquals(MonitorStatus.FAIL, result.getAction().getStatus());
		// The decision reason must name the OID that was refused.
		assertTrue(result.getAction().getDecisionReason(), result.getAction().getDecisionReason().contains("1.3.6.1.2.1.1.77.0"));
	}

	/** An interface status poll (the OID the device page offers per interface) reports the agent's eth0. */
	@Test
	public void interfaceStatusPollReportsTheAgentsInterface() throws Exception {
		// IF-MIB ifDescr, ifType and ifOperStatus of interface 2
		Variable[] row = { new OctetString("eth0"), new Integer32(6), new Integer32(1) };
		String[] columns = { "1.3.6.1.2.1.2.2.1.2.2", "1.3.6.1.2.1.2.2.1.3.2", "1.3.6.1.2.1.2.2.1.8.2" };
		for (int i = 0; i < row.length; i++) {
			// Each column is registered as a read-only scalar on the running agent, with no
			// context. The registrations last as long as the agent, so later tests in this class
			// see them too.
			agent.getServer().register(new MOScalar<Variable>(new OID(columns[i]), MOAccessImpl.ACCESS_READ_ONLY, row[i]), null);
		}
		// The option value eth0 matches the ifDescr registered above, and the assertions expect
		// the poll to report that interface.
		SnmpMonitoringMgmtVO vo = insert("eth0 status", "1.3.6.1.4.1.9999.100.0.4.0", "eth0");

		ActionResult result = collect(vo.getCollectId());
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		ModPluginResponseObject response = (ModPluginResponseObject) result.getAction().getValue();
		assertEquals("eth0", response.getValues().get(0).getName());
		// ifOperStatus was registered as Integer32(1), so the value reported for eth0 is the text
		// 1.
		assertEquals("1", response.getValues().get(0).getValue());
	}
}
