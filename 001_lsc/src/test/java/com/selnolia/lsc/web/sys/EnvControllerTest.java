/*
 * Exercises environment settings through EnvController in a standalone MockMvc whose message
 * accessor is set by reflection. Before the tests, every receiver is moved to a free port: syslog
 * UDP is enabled and the others disabled. The settings helper then resends the current ports, so
 * each test changes only what it names. Results are checked in the stored environment, the
 * receivers' ports, the env shell file, actual port binding, and SQLite files under the home
 * directory read with plain JDBC. Servers and engines the changes started are stopped after the
 * class.
 */
package com.selnolia.lsc.web.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.monitor.plugin2.ZipPasswordProvider;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.service.QuartzServiceEngine;
import com.selnolia.lsc.service.TimerServiceEngine;
import com.selnolia.lsc.utils.UpdateFileManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

/**
 * Environment settings through EnvController as Spring maps it: saved values are read back and
 * the changed syslog port is in force, a port in use is refused, and a configuration backup
 * restored brings back the values it held.
 */
public class EnvControllerTest {

	private static MockMvc mvc;
	private static File home;
	/**
	 * One service for reading and updating the receiver rows, shared by setup and the helpers.
	 */
	private static final ServerMgmtService servers = new ServerMgmtService();

	@BeforeClass
	public static void setUp() throws Exception {
		home = TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// receivers on ports this test picks: syslog UDP on, the others off
		for (SyslogServerMgmtVO vo : servers.selectSyslogList()) {
			// Each syslog receiver gets its own free UDP port. Only the UDP one is set to "A", and
			// the rest to "D".
			vo.setPort(String.valueOf(freeUdpPort()));
			vo.setStatus("udp".equalsIgnoreCase(vo.getProtocol()) ? "A" : "D");
			servers.updateSyslog(vo);
		}
		// The trap receiver also moves to a free port and is set to "D".
		SnmpTrapServerMgmtVO trap = servers.selectSnmpTrap();
		trap.setPort(String.valueOf(freeUdpPort()));
		trap.setStatus("D");
		servers.updateSnmpTrap(trap);
		// The channel directory must exist, since the form sends it as log_file_save_path.
		new File(ApplicationConfigUtil.getChannelDirectory()).mkdirs();

		EnvController controller = new EnvController();
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// BaseController's private messageSourceAccessor is set by reflection. The "messages"
		// basename resolves the messages bundle on the classpath.
		Field accessor = BaseController.class.getDeclaredField("messageSourceAccessor");
		accessor.setAccessible(true);
		accessor.set(controller, new MessageSourceAccessor(messages));
		mvc = MockMvcBuilders.standaloneSetup(controller).build();
	}

	@AfterClass
	public static void tearDown() {
		ServerManager.stopAll();
		// Each engine is stopped only if an instance was created.
		if (QuartzServiceEngine.isInstanceCreated()) {
			QuartzServiceEngine.getInstance().stop();
		}
		if (TimerServiceEngine.isInstanceCreated()) {
			TimerServiceEngine.getInstance().stop();
		}
	}

	private static int freeUdpPort() throws Exception {
		// Binding port 0 lets the system choose a free port, which is returned after the socket
		// closes.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String port(String protocol) {
		// Returns the port of the first syslog receiver whose protocol matches ignoring case, or
		// null if none does.
		for (SyslogServerMgmtVO vo : servers.selectSyslogList()) {
			if (vo.getProtocol().equalsIgnoreCase(protocol)) {
				return vo.getPort();
			}
		}
		return null;
	}

	private static String b64(String text) throws Exception {
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8));
	}

	/** The settings form as the page sends it, with the current receiver ports unless given. */
	private static MockHttpServletRequestBuilder settings(String smtpServer, String... changes) throws Exception {
		// Insertion order fixes the parameter order, and a change given by key overwrites the
		// default under that key. The current receiver ports are sent unless a change names one.
		Map<String, String> p = new LinkedHashMap<>();
		p.put("log_file_save_path", b64(ApplicationConfigUtil.getChannelDirectory()));
		p.put("time_zone", "Asia/Tokyo");
		p.put("monitor_interval", "60");
		p.put("proxy_opt", "0");
		p.put("mail_alert_opt", "1");
		p.put("mail_name", "LSC");
		p.put("mail_address", "lsc@example.test");
		p.put("smtp_server", smtpServer);
		p.put("ssl_opt", "0");
		p.put("mail_ssl_port", "25");
		p.put("email_1", "ops@example.test");
		p.put("watch_log_keep_days", "45");
		p.put("watch_log_transmission_interval", "5");
		p.put("syslog_tcp_port", port("tcp"));
		p.put("syslog_udp_port", port("udp"));
		p.put("syslog_tls_port", port("tls"));
		p.put("trap_port", servers.selectSnmpTrap().getPort());
		p.put("ftp_port", servers.selectFtp().getPort());
		p.put("ftp_pasv_port", "");
		p.put("hash_tampering_enabled", "0");
		// changes alternates name and value.
		for (int i = 0; i < changes.length; i += 2) {
			p.put(changes[i], changes[i + 1]);
		}
		MockHttpServletRequestBuilder b = post("/env/updateEnvVars.do");
		p.forEach((k, v) -> b.param(k, v));
		return b;
	}

	@Test
	public void settingsAreSavedReadBackAndTheNewSyslogPortIsInForce() throws Exception {
		String newPort = String.valueOf(freeUdpPort());
		// The response must be HTTP 200 with status "s".
		mvc.perform(settings("127.0.0.1", "syslog_udp_port", newPort))
				.andExpect(status().isOk()).andExpect(jsonPath("$.status").value("s"));

		EnvironmentMgmtService env = new EnvironmentMgmtService();
		assertEquals("127.0.0.1", env.getValue("smtp_server"));
		assertEquals("45", env.getValue("watch_log_keep_days"));
		assertEquals("ops@example.test", env.getValue("email_1"));
		assertEquals(newPort, port("udp"));
		assertTrue(FileUtils.readLines(new File(home, "sbin/kallista_env.sh"), StandardCharsets.UTF_8)
				.contains("SYSLOG_UDP=" + newPort));

		// the syslog receiver was restarted on the new port: it is taken
		boolean taken = false;
		// Tries to bind the port up to 50 times, 100 ms apart. A SocketException means something
		// already holds it, which is taken as the restarted receiver.
		for (int i = 0; i < 50 && !taken; i++) {
			try (DatagramSocket s = new DatagramSocket(Integer.parseInt(newPort))) {
				Thread.sleep(100);
			} catch (java.net.SocketException e) {
				taken = true;
			}
		}
		assertTrue("syslog receiver listens on " + newPort, taken);
	}

	@Test
	public void portInUseIsRefused() throws Exception {
		String before = port("tcp");
		// The ServerSocket holds a TCP port for the duration of the request. The answer must be
		// "f" with the English text of lsc.env.syslog.tcp.port.invalid.
		try (ServerSocket busy = new ServerSocket(0)) {
			mvc.perform(settings("127.0.0.1", "syslog_tcp_port", String.valueOf(busy.getLocalPort())))
					.andExpect(jsonPath("$.status").value("f"))
					.andExpect(jsonPath("$.message").value(
							new MessageSourceAccessor(bundle()).getMessage("lsc.env.syslog.tcp.port.invalid", java.util.Locale.ENGLISH)));
		}
		// The refused port is not stored; the TCP receiver keeps its earlier port.
		assertEquals(before, port("tcp"));
	}

	@Test
	public void restoredBackupBringsBackItsValues() throws Exception {
		// the zip password normally comes from the hidden mdk.data, which is not shipped
		Field password = ZipPasswordProvider.class.getDeclaredField("password");
		password.setAccessible(true);
		// The static field is set directly, so the null target is used.
		password.set(null, "test-zip-password");

		// Saves the "before" mail server, flushes it to the file database, then downloads the
		// backup taken at that point.
		mvc.perform(settings("mail-before.example.test")).andExpect(jsonPath("$.status").value("s"));
		// the memory database is written to kallista.data as the sync task does
		new SqliteMemoryDatabase().upsertToFileDatabase(new Date(0));
		byte[] backup = mvc.perform(post("/env/downBackupAndConf.do")).andReturn().getResponse().getContentAsByteArray();

		// Saves a different value and flushes again, so the file now holds the "after" value the
		// restore must undo.
		mvc.perform(settings("mail-after.example.test")).andExpect(jsonPath("$.status").value("s"));
		new SqliteMemoryDatabase().upsertToFileDatabase(new Date(0));
		assertEquals("mail-after.example.test", fileValue("etc/db/kallista.data", "smtp_server"));

		mvc.perform(multipart("/env/restoreBackupConf.do")
				.file(new MockMultipartFile("file", "lsc_backup.bak", "application/octet-stream", backup)))
				.andExpect(jsonPath("$.status").value("s"));
		// the restored files wait in the update folder that the next start puts in place
		// (UpdateFileManager.applyUpdateFiles, before the databases open)
		assertEquals("mail-before.example.test", fileValue("etc/__updateFiles/kallista.data", "smtp_server"));
		// Clears the update folder so the restored files are not left behind.
		new UpdateFileManager().deleteUpdateDirectory();
	}

	@Test
	public void uploadThatIsNotABackupIsRefused() throws Exception {
		// Bytes that are not a backup are answered with "f".
		mvc.perform(multipart("/env/restoreBackupConf.do")
				.file(new MockMultipartFile("file", "lsc_backup.bak", "application/octet-stream", "not a backup".getBytes())))
				.andExpect(jsonPath("$.status").value("f"));
	}

	private static ResourceBundleMessageSource bundle() {
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		return messages;
	}

	private static String fileValue(String db, String name) throws Exception {
		// Opens the SQLite file under the home directory directly and reads the VAL stored for
		// VAR_NM in ODI_ENV. It returns null when no row matches.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(home, db))) {
			PreparedStatement ps = c.prepareStatement("SELECT VAL FROM ODI_ENV WHERE VAR_NM = ?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
