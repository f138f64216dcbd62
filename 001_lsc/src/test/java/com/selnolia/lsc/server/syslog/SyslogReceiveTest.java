package com.selnolia.lsc.server.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.global.SyslogMessage;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.col.CollectController;
import com.selnolia.lsc.web.col.GroupdevController;

/**
 * Syslog over UDP and TCP as ServerManager starts it from the server rows, from a configured
 * application on 127.0.0.1, into the channel file and the log database. UDP runs through
 * SyslogServerHandler (s_udp_handler_type=1), TCP through SyslogEventHandler (type 0).
 */
public class SyslogReceiveTest {

	/**
	 * Free ports found before the receivers start; the re-port test replaces both with one new
	 * port, so every later send in the class follows it.
	 */
	private static int udpPort;
	private static int tcpPort;
	/**
	 * Ids returned by the inserts in start; the channel path, the log-row filter and the cid and
	 * did values in channel lines are all built from them.
	 */
	private static int deviceId;
	private static int collectId;

	@BeforeClass
	public static void start() throws Exception {
		// Called before anything else, so the services used below find the test home already
		// prepared.
		TestHome.get();
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// Installs an English message source globally, so any lookup through
		// GlobalMessageSourceAccessor resolves from the messages bundle.
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(messages, Locale.ENGLISH));
		// Builds the in-memory SQLite database from the schema script; the syslog server rows read
		// just below come from it.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// Binding port 0 lets the OS choose a free port; both sockets close at once so the
		// receivers can bind those numbers later.
		try (DatagramSocket u = new DatagramSocket(0); ServerSocket t = new ServerSocket(0)) {
			udpPort = u.getLocalPort();
			tcpPort = t.getLocalPort();
		}
		// the environment page stores the ports of the seeded UDP and TCP rows
		ServerMgmtService servers = new ServerMgmtService();
		for (SyslogServerMgmtVO vo : servers.selectSyslogList()) {
			if ("UDP".equals(vo.getProtocol())) {
				vo.setPort(String.valueOf(udpPort));
			} else if ("TCP".equals(vo.getProtocol())) {
				vo.setPort(String.valueOf(tcpPort));
			}
			// Every row is written back, including one of another protocol whose port was left as
			// it was.
			servers.updateSyslog(vo);
		}

		GroupDeviceMgmtService grpdev = new GroupDeviceMgmtService();
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("syslog-src");
		device.setDeviceIp("127.0.0.1");
		device.setCollLogKeepDay(7);
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		// insertDevice returns the new id, used below to link the application and to locate its
		// channel directory.
		deviceId = grpdev.insertDevice(device);

		SyslogApplicationMgmtVO app = new SyslogApplicationMgmtVO();
		app.setDeviceId(deviceId);
		app.setCollectType("SYS");
		app.setCollectName("app log");
		app.setProtocol("UDP");
		app.setRegDate("2024-05-01 10:00:00");
		SyslogOptionMgmtVO opt = new SyslogOptionMgmtVO();
		opt.setAppId("app");
		// The rule the warning test relies on: with case-insensitive matching set to 1, the text
		// "Disk FULL" matches "disk (full|error)".
		opt.setAppRexp("disk (full|error)");
		opt.setCodeset(0);
		// Facility 16 with priorities 3 and 6 fits the PRI values the tests send: 134 is 16*8+6
		// and 131 is 16*8+3.
		opt.setFacilities("16");
		opt.setPriorities("3,6");
		opt.setAppRexpCaseInsensitive(1);
		opt.setWatchUse(0);
		opt.setWatchInterval(0);
		app.setOption(opt);
		// Its return value is the collect id that log rows are filtered by and that channel lines
		// carry as cid.
		collectId = new CollectMgmtService().insertSyslogApplication(app);
		assertTrue(collectId > 0);

		// UDP goes through SyslogServerHandler (type 1), TCP through SyslogEventHandler (type 0)
		TestHome.siteConfig("s_udp_handler_type", "1");
		// Both handler types are stored before the restart below, so the receivers it starts pick
		// them up.
		TestHome.siteConfig("s_tcp_handler_type", "0");
		// Started so received lines are buffered into the log database that logRows reads.
		LogDataManagementService.instance().startService();
		ServerManager.restartSyslog();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the receivers so their ports are released after the class.
		ServerManager.stopSyslog();
	}

	private static void sendUdp(String bindIp, String message) throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(bindIp, 0))) {
			byte[] b = message.getBytes(StandardCharsets.UTF_8);
			// One datagram per message, sent to udpPort as it stands when the call is made.
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
		}
	}

	private static void sendTcp(String message) throws Exception {
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			OutputStream out = s.getOutputStream();
			// The trailing newline ends the line, so each call delivers one complete message
			// before the socket closes.
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private static File channelFile() {
		// Channel file for the device's SYS collection, at SYS/<deviceId>/lsc under the channel
		// directory.
		return new File(ApplicationConfigUtil.getChannelDirectory(), "SYS/" + deviceId + "/lsc");
	}

	/**
	 * Calls found once, then every 100 ms until it returns non-null or millis have passed, so a
	 * null result means timeout; with 5000 ms that is about 51 calls at most.
	 */
	private static <T> T await(Callable<T> found, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		T value = found.call();
		while (value == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			value = found.call();
		}
		return value;
	}

	private static String channelLine(String text) throws Exception {
		return await(() -> {
			File f = channelFile();
			if (!f.exists()) {
				return null;
			}
			// Rereads the whole file on each poll and returns the first line containing text, so a
			// text that repeats matches its earliest line.
			return FileUtils.readLines(f, StandardCharsets.UTF_8).stream().filter(l -> l.contains(text)).findFirst()
					.orElse(null);
		}, 5000);
	}

	/** Rows of today's log table for the application, as the dashboard reads them. */
	private static List<Map<String, Object>> logRows(String status) {
		// The yyyyMMdd date followed by 000000 and 235959 bounds the query to the whole current
		// day.
		String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
		// The filter text is appended to the query, limiting rows to this collect id and the given
		// LOG_STATUS; the tests use 2 for received rows and 5 for warning rows.
		return LogDataManagementService.instance().selectDeviceLogCountList(today + "000000",
				" and COLLECT_ID = '" + collectId + "' and LOG_STATUS = '" + status + "'", today + "000000",
				today + "235959");
	}

	private static long okCount() {
		// Sums the value column over status-2 rows; going through Number accepts whichever numeric
		// type the query returns.
		return logRows("2").stream().mapToLong(m -> ((Number) m.get("value")).longValue()).sum();
	}

	@Test
	public void udpAndTcpMessagesReachChannelFileAndLogDatabase() throws Exception {
		// Baseline taken before sending, so only an increase of at least two from these lines is
		// checked.
		long before = okCount();
		sendUdp("127.0.0.1", "<134>May  1 10:00:00 host app: udp hello");
		sendTcp("<134>May  1 10:00:01 host app: tcp hello");

		String udpLine = channelLine("udp hello");
		assertNotNull("UDP message in the channel file", udpLine);
		// Channel lines are JSON records carrying the collect id as cid and the device id as did.
		assertTrue(udpLine.contains("\"cid\":" + collectId));
		assertTrue(udpLine.contains("\"did\":" + deviceId));
		assertNotNull("TCP message in the channel file", channelLine("tcp hello"));

		// other tests of this class send lines of the same application too
		assertNotNull("buffered writer counted the rows", await(() -> okCount() >= before + 2 ? true : null, 8000));
		// The counted row carries the application's name as collect_name.
		assertEquals("app log", logRows("2").get(0).get("collect_name"));
	}

	@Test
	public void unknownSourceIsCountedAsExcludedAndNotWritten() throws Exception {
		sendUdp("127.0.0.2", "<134>May  1 10:00:00 other app: stranger");
		SyslogMessage excluded = await(() -> {
			@SuppressWarnings("unchecked")
			List<SyslogMessage> list = (List<SyslogMessage>) SharedDataStore.get("syslog-excl");
			return list == null ? null
					: list.stream().filter(m -> "127.0.0.2".equals(m.getDeviceIp())).findFirst().orElse(null);
		}, 5000);
		assertNotNull(excluded);
		assertTrue(excluded.getMessage().contains("stranger"));
		// Passes when the channel file does not exist yet, or when it holds no trace of the
		// message.
		assertTrue(!channelFile().exists()
				|| !FileUtils.readFileToString(channelFile(), StandardCharsets.UTF_8).contains("stranger"));
	}

	@Test
	public void regexRuleRaisesWarningWithItsKeyword() throws Exception {
		// PRI 131 is facility 16 with severity 3, one of the configured priorities, and "Disk
		// FULL" matches the rule case-insensitively.
		sendTcp("<131>May  1 10:00:02 host app: Disk FULL on /var");
		assertNotNull(channelLine("Disk FULL"));
		assertNotNull("warning row stored", await(() -> {
			List<Map<String, Object>> r = logRows("5");
			return r.isEmpty() ? null : r;
		}, 8000));
		// the alert log's row
		CollectLogMgmtVO row = LogDataManagementService.instance().selectWarningLogList(null, deviceId, collectId, 0, 1, true).get(0);
		assertEquals("disk (full|error)", row.getObserveVal());
		assertTrue(row.getLogData().contains("Disk FULL on /var"));
		assertEquals("Warning textmatch", row.getWarnMsg());
	}

	/** The receiver control restarts syslog; TCP must listen again each time. */
	@Test
	public void restartKeepsTcpListening() throws Exception {
		// Three restarts in a row, each of which must leave no TCP error and a listener on the
		// same port.
		for (int i = 0; i < 3; i++) {
			ServerManager.restartSyslog();
			// An empty string means the restart recorded no TCP error for SSYS.
			assertEquals("TCP error after restart " + i, "", new ServerMgmtService().selectServerError("SSYS", "tcp"));
			// Each text carries i, so a line left from an earlier round cannot satisfy the current
			// check.
			sendTcp("<134>May  1 10:00:03 host app: after restart " + i);
			assertNotNull("TCP received after restart " + i, channelLine("after restart " + i));
		}
	}

	/** The log search screen titles each collect from its listed row. */
	@Test
	public void applicationRowGivesItsTitle() {
		// First SYS collect row of the device; the application has an empty target.
		Map<String, String> col = new CollectMgmtService().selectCollectList(null, deviceId, "SYS").get(0);
		assertEquals("", col.get("target"));
		// Only a non-null title is checked, built from the row's own name, module and target
		// columns.
		assertNotNull(CollectDisplayUtil.getCollectTitle(null, "SYS", String.valueOf(deviceId), col.get("collect_name"),
				col.get("module_name"), col.get("target"), Locale.ENGLISH, col.get("module_version")));
	}

	/** The application row is copied to the file database the next start restores. */
	@Test
	public void applicationIsWrittenToTheFileDatabase() throws Exception {
		new SqliteMemoryDatabase().upsertToFileDatabase(new Date(0));
		// The file database sits under the test home at etc/db/kallista.data and is queried
		// directly through the SQLite JDBC driver.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(TestHome.get(), "etc/db/kallista.data"));
				ResultSet rs = conn.createStatement().executeQuery("select count(*) from ODI_COLLECT where COLLECT_ID = " + collectId)) {
			// Exactly one row must exist for the collect id.
			assertEquals(1, rs.getInt(1));
		}
	}

	/** The watch page's receiver control: stop closes the port, a new port and start open it again. */
	@Test
	public void watchPageStopsRePortsAndStartsTheReceiver() throws Exception {
		// Standalone MockMvc runs the controller without a web context, so each request goes
		// straight to the receiver control.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new CollectController()).build();
		// Status D stops the receivers; the JSON answer must carry status s.
		mvc.perform(post("/col/syslogServerControl.do").param("status", "D")).andExpect(jsonPath("$.status").value("s"));
		// The connection must now be refused; reaching fail means the TCP port still accepts
		// connections.
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			fail("TCP still listening after stop");
		} catch (ConnectException expected) {
		}
		try (ServerSocket t = new ServerSocket(0)) {
			// One fresh free port for both fields, so sendTcp and sendUdp use it from here on.
			tcpPort = udpPort = t.getLocalPort();
		}
		// The new port is saved first, and status A then starts the receivers so the TCP send can
		// reach them on it.
		mvc.perform(post("/col/syslogServerUpdate.do").param("port", String.valueOf(tcpPort)))
				.andExpect(jsonPath("$.status").value("s"));
		mvc.perform(post("/col/syslogServerControl.do").param("status", "A")).andExpect(jsonPath("$.status").value("s"));
		sendTcp("<134>May  1 10:00:04 host app: on the new port");
		assertNotNull(channelLine("on the new port"));
	}

	/** A device moved to another group on the device page: its syslog lines are logged under the new group at once. */
	@Test
	public void movedDeviceLogsUnderItsNewGroup() throws Exception {
		GroupMgmtVO group = new GroupMgmtVO();
		group.setParentGroupId(-1);
		group.setGroupName("moved-to");
		group.setIcon("33");
		group.setRegDate("2024-05-01 10:00:00");
		group.setDel("0");
		GroupDeviceMgmtService grpdev = new GroupDeviceMgmtService();
		grpdev.insertGroup(group);
		// The group is looked up by its name to get its id.
		int groupId = grpdev.selectGroupList().stream().filter(g -> "moved-to".equals(g.getGroupName())).findFirst().get().getGroupId();
		GroupdevController groupdev = new GroupdevController();
		// Device ids carry the prefix dev: in the move request, and siblings[] names the same
		// device.
		MockMvcBuilders.standaloneSetup(groupdev).build().perform(post("/col/deviceMove.do").param("device_id", "dev:" + deviceId)
				.param("group_id", String.valueOf(groupId)).param("siblings[]", "dev:" + deviceId)).andExpect(jsonPath("$.status").value("s"));

		long before = okCount();
		sendTcp("<134>May  1 10:00:05 host app: after the move");
		// The channel line already carries the new group id as gid, with no restart in between.
		assertTrue(channelLine("after the move").contains("\"gid\":" + groupId));
		assertNotNull("row logged under the new group", await(() -> okCount() > before ? true : null, 8000));
	}
}
