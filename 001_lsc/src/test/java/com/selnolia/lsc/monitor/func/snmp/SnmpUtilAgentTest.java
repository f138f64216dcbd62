/*
 * Starts a real SNMP4J agent on a free loopback UDP port once for the whole class and drives
 * SnmpUtil against it over v1, v2c and v3. The agent serves only BaseAgent's standard MIBs, with a
 * fixed sysDescr and sysObjectID. It maps the community "public" to a view covering everything and
 * holds one USM user built with SnmpUtil's own protocol codes, so client and agent resolve the
 * same algorithms. The tests cover GET, WALK, each fallback, the end of the MIB, a missing object
 * and rejected credentials, and the agent is stopped after the last test.
 */
package com.selnolia.lsc.monitor.func.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnolia.lsc.TestHome;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SnmpUtil against an SNMP4J agent on 127.0.0.1 (SNMPv2-MIB system group; community "public",
 * v3 user "shaaes" with SHA/AES).
 */
public class SnmpUtilAgentTest {

	private static final String SYSTEM = "1.3.6.1.2.1.1";
	/**
	 * Instance 0 of the first object under SYSTEM; the agent answers it with the sysDescr set in
	 * TestAgent.
	 */
	private static final String SYS_DESCR_0 = "1.3.6.1.2.1.1.1.0";

	/**
	 * Shared by every test: assigned in startAgent before start() runs, read by addCommunities
	 * during init, and stopped in stopAgent.
	 */
	private static TestAgent agent;
	private static int port;

	@BeforeClass
	public static void startAgent() throws Exception {
		TestHome.get();
		// Binding to port 0 lets the operating system pick a free UDP port; the socket is closed
		// at once so the agent can bind that same port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		// A fresh temporary directory means each run starts without boot-counter or configuration
		// files left from an earlier run.
		File dir = Files.createTempDirectory("snmp-agent").toFile();
		agent = new TestAgent(new File(dir, "boot.cfg"), new File(dir, "agent.cfg"), port);
		agent.start();
	}

	@AfterClass
	public static void stopAgent() {
		// agent stays null if startAgent failed before creating it.
		if (agent != null) {
			agent.stop();
		}
	}

	/** GET and WALK as the monitors make them: through SnmpUtilFactory (SnmpUtilEx, v2c). */
	@Test
	public void getAndWalkThroughFactory() throws Exception {
		SnmpUtil snmpUtil = SnmpUtilFactory.createSnmpUtility("1", null, 2000);

		List<QueryData> walk = snmpUtil.snmpwalkOnErrorGet("127.0.0.1", port, "public", SYSTEM);
		// The first row must be sysDescr.0 and every row must lie under SYSTEM, so the walk
		// neither starts late nor runs past the subtree.
		assertTrue(walk.size() >= 5);
		assertEquals(SYS_DESCR_0, walk.get(0).getOid());
		assertEquals("lsc test agent", walk.get(0).getValue());
		for (QueryData r : walk) {
			assertTrue(r.getOid().startsWith(SYSTEM + "."));
		}

		List<QueryData> get = snmpUtil.snmpgetOnErrorWalk("127.0.0.1", port, "public", "1.3.6.1.2.1.1.2.0");
		assertEquals(1, get.size());
		// sysObjectID comes back as the dotted string of TestAgent.SYS_OID.
		assertEquals(TestAgent.SYS_OID.toDottedString(), get.get(0).getValue());
	}

	/** Each fallback: a GET of a subtree walks it, a WALK of a scalar instance gets it. */
	@Test
	public void onErrorFallbacks() throws Exception {
		// Built directly rather than through the factory, so the timeout has to be set before the
		// first request.
		SnmpUtil snmpUtil = new SnmpUtil("UDP", 1, null);
		snmpUtil.setTimeout(2000);

		// The subtree OID itself has no instance, so the GET fails and the fallback walks the
		// whole group instead.
		List<QueryData> walked = snmpUtil.snmpgetOnErrorWalk("127.0.0.1", port, "public", SYSTEM);
		assertTrue(walked.size() >= 5);

		List<QueryData> got = snmpUtil.snmpwalkOnErrorGet("127.0.0.1", port, "public", SYS_DESCR_0);
		assertEquals(1, got.size());
		assertEquals("lsc test agent", got.get(0).getValue());
		// The text sysDescr and the numeric sysUpTime below report different value type codes; the
		// uptime value must also parse as a long.
		assertEquals(1, got.get(0).getValueType());

		QueryData upTime = snmpUtil.snmpget("127.0.0.1", port, "public", "1.3.6.1.2.1.1.3.0");
		assertEquals(0, upTime.getValueType());
		assertTrue(Long.parseLong(upTime.getValue()) >= 0);
	}

	/** v1 walks with GETNEXT; past the agent's last object it ends empty, not with noSuchName. */
	@Test
	public void v1WalkEndsAtEndOfMib() throws Exception {
		SnmpUtil snmpUtil = new SnmpUtil("UDP", 0, null);
		snmpUtil.setTimeout(2000);

		assertTrue(snmpUtil.snmpwalk("127.0.0.1", port, "public", SYSTEM).size() >= 5);
		assertTrue(snmpUtil.snmpwalk("127.0.0.1", port, "public", "1.3.6.1.9").isEmpty());
	}

	@Test
	public void wrongCommunityGetsNoAnswer() throws Exception {
		SnmpUtil snmpUtil = new SnmpUtil("UDP", 1, null);
		// The agent sends no answer to an unknown community, so each call waits out the full
		// timeout; 500 ms keeps the test short.
		snmpUtil.setTimeout(500);

		// With no answer, snmpget returns null and snmpwalk returns an empty list rather than
		// throwing.
		assertNull(snmpUtil.snmpget("127.0.0.1", port, "wrong", SYS_DESCR_0));
		assertTrue(snmpUtil.snmpwalk("127.0.0.1", port, "wrong", SYSTEM).isEmpty());
	}

	/**
	 * The agent serves nothing at the OID used below, so snmpget must throw
	 * SnmpNoSuchObjectException rather than return null.
	 */
	@Test(expected = SnmpNoSuchObjectException.class)
	public void getOfMissingObjectThrows() throws Exception {
		SnmpUtil snmpUtil = new SnmpUtil("UDP", 1, null);
		snmpUtil.setTimeout(2000);
		snmpUtil.snmpget("127.0.0.1", port, "public", "1.3.6.1.2.1.1.99.0");
	}

	/** v3 authPriv with code 1 (SHA) and 1 (AES); a wrong password gets no answer. */
	@Test
	public void v3AuthPriv() throws Exception {
		SnmpV3Option v3Opt = new SnmpV3Option();
		// Level 3 with both an auth and a priv protocol set; the agent's v3group access entry
		// accepts only AUTH_PRIV.
		v3Opt.setSnmpSecurityLevel(3);
		v3Opt.setSnmpUserId("shaaes");
		v3Opt.setSnmpAuthProtocol(1);
		v3Opt.setSnmpAuthPassword("authpass123");
		v3Opt.setSnmpPrivProtocol(1);
		v3Opt.setSnmpPrivPassword("privpass123");
		SnmpUtil snmpUtil = new SnmpUtil("UDP", 3, v3Opt);
		snmpUtil.setTimeout(2000);

		// The community argument is empty because v3 requests are authorised by the USM user in
		// v3Opt.
		QueryData r = snmpUtil.snmpget("127.0.0.1", port, "", SYS_DESCR_0);
		assertNotNull(r);
		assertEquals("lsc test agent", r.getValue());

		// The same option object is changed and then passed to a new SnmpUtil, so the first
		// instance is not reused with the wrong key.
		v3Opt.setSnmpAuthPassword("wrongpass123");
		SnmpUtil wrongUser = new SnmpUtil("UDP", 3, v3Opt);
		wrongUser.setTimeout(500);
		// The agent cannot authenticate the request, sends nothing back, and the call returns null
		// after the timeout.
		assertNull(wrongUser.snmpget("127.0.0.1", port, "", SYS_DESCR_0));
	}

	/**
	 * Agent serving the SNMP4J standard MIBs on one loopback UDP port.
	 */
	public static class TestAgent extends BaseAgent {

		/**
		 * Served as sysObjectID; getAndWalkThroughFactory compares its dotted form with the value
		 * the client reads.
		 */
		static final OID SYS_OID = new OID("1.3.6.1.4.1.9999.1");
		private final int port;

		public TestAgent(File bootCounterFile, File configFile, int port) {
			// The engine ID created here is the local engine ID that addUsmUser registers the v3
			// user under.
			super(bootCounterFile, configFile, new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
			this.port = port;
			// Both fields are set before start() calls init(), which builds the system group that
			// serves them.
			this.sysDescr = new OctetString("lsc test agent");
			this.sysOID = SYS_OID;
		}

		/**
		 * The order matters: init() builds the MIBs and transports and runs the add* hooks; the
		 * "public" context must be added before finishInit(); run() then starts answering
		 * requests.
		 */
		public void start() throws IOException {
			init();
			server.addContext(new OctetString("public"));
			finishInit();
			run();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void initTransportMappings() throws IOException {
			// Binds only the loopback address, on the port chosen in startAgent.
			transportMappings = new TransportMapping[] {
				new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)) };
		}

		/**
		 * Left empty, so the agent serves only the MIBs BaseAgent registers itself.
		 */
		@Override
		protected void registerManagedObjects() {
		}

		@Override
		protected void unregisterManagedObjects() {
		}

		@Override
		protected void addUsmUser(USM usm) {
			// Uses SnmpUtil's mapping of code 1 to an auth and a priv protocol, the same codes the
			// v3 test passes to the client, so both sides change together if that mapping changes.
			UsmUser user = new UsmUser(new OctetString("shaaes"), SnmpUtil.getSnmpAuthProtocol(1),
					new OctetString("authpass123"), SnmpUtil.getSnmpPrivProtocol(1), new OctetString("privpass123"));
			// Registered under the agent's own engine ID, which v3 discovery reports to the
			// client.
			usm.addUser(user.getSecurityName(), usm.getLocalEngineID(), user);
		}

		@Override
		protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
		}

		@Override
		protected void addViews(VacmMIB vacm) {
			// Security name "cpublic", which the community row below maps "public" to, joins
			// v1v2group for both v1 and v2c; the v3 user joins v3group.
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString("cpublic"),
					new OctetString("v1v2group"), StorageType.nonVolatile);
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString("cpublic"),
					new OctetString("v1v2group"), StorageType.nonVolatile);
			vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString("shaaes"),
					new OctetString("v3group"), StorageType.nonVolatile);
			// v1v2group gets the "full" view for read, write and notify in context "public"
			// without authentication; v3group gets it only in the default context and only with
			// authPriv.
			vacm.addAccess(new OctetString("v1v2group"), new OctetString("public"),
					SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
					new OctetString("full"), new OctetString("full"), new OctetString("full"),
					StorageType.nonVolatile);
			vacm.addAccess(new OctetString("v3group"), new OctetString(),
					SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
					new OctetString("full"), new OctetString("full"), new OctetString("full"),
					StorageType.nonVolatile);
			// The "full" view includes every OID under 1.3, with an empty mask.
			vacm.addViewTreeFamily(new OctetString("full"), new OID("1.3"), new OctetString(),
					VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
		}

		@Override
		protected void addCommunities(SnmpCommunityMIB communityMIB) {
			// The values follow the community entry's columns: community "public", security name
			// "cpublic", context engine ID, context "public", an empty transport tag, storage type
			// and an active row status. The static agent field is read here; startAgent assigns it
			// before start() runs init(), so it already refers to this agent.
			Variable[] com2sec = new Variable[] {
				new OctetString("public"), new OctetString("cpublic"), agent.getContextEngineID(),
				new OctetString("public"), new OctetString(), new Integer32(StorageType.nonVolatile),
				new Integer32(RowStatus.active) };
			SnmpCommunityMIB.SnmpCommunityEntryRow row = communityMIB.getSnmpCommunityEntry()
					.createRow(new OctetString("public2public").toSubIndex(true), com2sec);
			communityMIB.getSnmpCommunityEntry().addRow(row);
		}
	}
}
