/*
 * Points the stored trap server row at a free UDP port, registers a loopback device with a
 * community-based collect, and restarts the receiver through ServerManager. The tests then send
 * traps and poll the device's channel file for their text and collect id. They cover a wrong
 * community, a v3 user without authentication found after a restart, and a v3 user renamed on the
 * watch page in other letter case taking the new password. port, deviceId and collectId are static
 * and set once in setup. All tests write into the same channel file, so each looks for its own
 * distinct text. The receiver is stopped after the class.
 */
package com.selnolia.lsc.server.snmptrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.col.CollectController;
import com.selnolia.lsc.web.col.WatchPageCollectTest;

/**
 * A v2c trap from 127.0.0.1 to the receiver ServerManager starts from the trap server row,
 * matched by source and community and written out by SnmpTrapProcessor.
 */
public class SnmpTrapReceiveTest {

	/**
	 * Prefix of the trap OID (prefix .0) and of the varbind carrying the text (prefix .1).
	 */
	private static final String ENTERPRISE = "1.3.6.1.4.1.9999.1";

	private static int port;
	private static int deviceId;
	private static int collectId;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// The system picks a free UDP port, released before the receiver binds it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		ServerMgmtService servers = new ServerMgmtService();
		// The existing row is read and only its port changed, so its other settings stay as
		// stored.
		SnmpTrapServerMgmtVO trapServer = servers.selectSnmpTrap();
		trapServer.setPort(String.valueOf(port));
		servers.updateSnmpTrap(trapServer);

		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("trap-src");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		deviceId = new GroupDeviceMgmtService().insertDevice(device);

		TrapOptMgmtVO opt = new TrapOptMgmtVO();
		opt.setSnmpVersion(1);
		opt.setCommunity("trapcomm");
		TrapOptInstance inst = new TrapOptInstance();
		inst.setOid(ENTERPRISE);
		inst.setVal("down");
		inst.setText("link went down");
		opt.setInstances(Collections.singletonList(inst));
		// The returned id is what a written line must carry as "cid".
		collectId = register("link traps", opt);

		// The restart makes the receiver bind the new port and load the collect just stored.
		ServerManager.restartSnmpTrap();
	}

	/** Registered the way CollectController does it: the option carries no collect id yet. */
	private static int register(String name, TrapOptMgmtVO opt) {
		SnmpTrapMonitoringMgmtVO trap = new SnmpTrapMonitoringMgmtVO();
		trap.setDeviceId(deviceId);
		trap.setCollectType("SNT");
		trap.setCollectName(name);
		trap.setRegDate("2024-05-01 10:00:00");
		opt.setOptType("0");
		trap.setTrapOpt(opt);
		// The insert must return 0 and fills in the collect id read on the next line.
		assertEquals(0, new CollectMgmtService().insertSnmpTrapMonitoring(trap));
		return trap.getCollectId();
	}

	@AfterClass
	public static void stop() {
		ServerManager.stopSnmpTrap();
	}

	private static void sendTrap(String community, String text) throws Exception {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			// snmp4j takes the address as host/port.
			CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.setType(PDU.TRAP);
			// sysUpTime and snmpTrapOID come first, as a v2c trap requires, followed by the
			// varbind carrying the text.
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(ENTERPRISE + ".0")));
			pdu.add(new VariableBinding(new OID(ENTERPRISE + ".1"), new OctetString(text)));
			// A trap gets no response, so send returns without waiting for the receiver.
			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}

	private static String channelText() throws Exception {
		File f = new File(ApplicationConfigUtil.getChannelDirectory(), "SNT/" + deviceId + "/lsc");
		// An empty string until the file exists, so polling simply goes on.
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}

	/**
	 * Checks every 100 ms until the deadline and returns false if the text never shows.
	 */
	private static boolean awaitChannel(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (channelText().contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void v2cTrapIsReceivedAndWrittenOut() throws Exception {
		sendTrap("trapcomm", "eth0 down");
		assertEquals(true, awaitChannel("eth0 down", 5000));
		// The cid shows the trap was attributed to the registered collect.
		assertEquals(true, channelText().contains("\"cid\":" + collectId));
	}

	@Test
	public void wrongCommunityIsRefused() throws Exception {
		// The wrong community is sent first. Once the later good trap has landed, the refused one
		// has had its chance, and 300 ms more gives extra margin before checking its absence.
		sendTrap("public", "eth1 down");
		sendTrap("trapcomm", "eth2 down");
		assertEquals(true, awaitChannel("eth2 down", 5000));
		Thread.sleep(300);
		assertFalse(channelText().contains("eth1 down"));
	}

	/** A v3 user registered in lower case is known to a receiver started afresh from the stored users. */
	@Test
	public void v3TrapOfALowerCaseUserLandsAfterARestart() throws Exception {
		TrapOptMgmtVO opt = new TrapOptMgmtVO();
		opt.setSnmpVersion(3);
		opt.setSnmpSecurityLevel(1);
		opt.setSnmpUserId("bv3user");
		opt.setInstances(Collections.emptyList());
		int v3CollectId = register("v3 traps", opt);
		// register leaves the option without a collect id, so it is set here before the v3
		// settings are written.
		opt.setCollectId(v3CollectId);
		assertEquals(0, new CollectMgmtService().updateSnmpTrapMonitoringV3CfgOverwrite(opt));
		// The receiver is started afresh so it loads its users from the stored rows.
		ServerManager.restartSnmpTrap();

		// A null password sends the trap without authentication.
		sendV3Trap("bv3user", null, "v3 eth9 down");
		assertTrue(awaitChannel("v3 eth9 down", 5000));
		assertTrue(channelText().contains("\"cid\":" + v3CollectId));
	}

	/** A v3 trap as user, authenticated by SHA with authPass unless that is null. */
	private static void sendV3Trap(String user, String authPass, String text) throws Exception {
		// the sender keeps its own security models, apart from the receiver's
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		// Without a password, both the auth protocol and the auth key are null; privacy is never
		// set.
		usm.addUser(new OctetString(user), new UsmUser(new OctetString(user), authPass == null ? null : AuthSHA.ID,
				authPass == null ? null : new OctetString(authPass), null, null));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		// The MPv3 model is given only this USM, so the sender's user table is the one built
		// above.
		dispatcher.addMessageProcessingModel(new MPv3(usm.getLocalEngineID().getValue(), null,
				SecurityProtocols.getInstance(), SecurityModels.getCollection(new SecurityModel[] { usm }),
				CounterSupport.getInstance()));
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		try {
			UserTarget target = new UserTarget();
			target.setAddress(new UdpAddress("127.0.0.1/" + port));
			target.setVersion(SnmpConstants.version3);
			target.setSecurityLevel(authPass == null ? SecurityLevel.NOAUTH_NOPRIV : SecurityLevel.AUTH_NOPRIV);
			target.setSecurityName(new OctetString(user));
			ScopedPDU pdu = new ScopedPDU();
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(ENTERPRISE + ".0")));
			pdu.add(new VariableBinding(new OID(ENTERPRISE + ".1"), new OctetString(text)));
			snmp.send(pdu, target);
		} finally {
			snmp.close();
		}
	}

	/** A v3 user updated on the watch page under another spelling: the receiver takes the stored credentials for each spelling at once. */
	@Test
	public void v3UserUpdatedUnderAnotherSpellingTakesTheNewPasswordForBoth() throws Exception {
		int[] ids = new int[2];
		// Two collects share one user name and password, so the receiver holds that user for both.
		for (int i = 0; i < 2; i++) {
			TrapOptMgmtVO opt = new TrapOptMgmtVO();
			opt.setSnmpVersion(3);
			opt.setSnmpSecurityLevel(2);
			opt.setSnmpUserId("cv3user");
			opt.setSnmpAuthProtocol(1);
			opt.setSnmpAuthPassword("authPass02");
			opt.setInstances(Collections.emptyList());
			ids[i] = register("v3 auth traps", opt);
		}
		// The receiver loads both collects before the update, so the new password must reach it
		// without another restart.
		ServerManager.restartSnmpTrap();
		// Only the first collect is updated, under a user name in different case and with a new
		// password.
		MockMvcBuilders.standaloneSetup(new CollectController()).build().perform(WatchPageCollectTest.pageForm(
				"/col/snmpTrapMonitoringUpdate.do", "collect_id", String.valueOf(ids[0]), "choice_type", "0", "snmp_version", "3",
				"snmp_userid", "CV3User", "snmp_level", "2", "snmp_auth_protocol", "1", "snmp_auth_password", "authPass03",
				"inst_count", "0", "mail_addr", "[]")).andExpect(jsonPath("$.status").value("s"));

		// Sent under the original lower-case spelling with the new password; the trap lands only
		// if the receiver took the updated credentials for that spelling too.
		sendV3Trap("cv3user", "authPass03", "v3 eth8 down");
		assertTrue(awaitChannel("v3 eth8 down", 5000));
	}
}
