/*
 * Fetches one known log file over three transports from servers started inside the test. Each test
 * gets its own collect id, because config also inserts a history row keyed by that id and
 * TARGET_DATE. assertFetched then checks three things: the downloaded bytes, the row's status
 * moving from "Y" to "I", and the recorded local path. FTP and SFTP read from remoteRoot, while
 * HTTP serves CONTENT from a handler. SFTP depends on user.home being redirected during setup so
 * that the known-hosts file lives under the test home.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.FileCollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.sun.net.httpserver.HttpServer;

/**
 * One file fetched over HTTP, FTP and SFTP from servers on loopback through the methods
 * FileCollectAction picks by collect type (FileCollectAction itself waits on the MonitorCollector
 * cycle), each transfer recorded in the collect's history row.
 */
public class FileCollectMethodTest {

	/**
	 * Every server serves exactly these bytes, so assertFetched can compare the local file with
	 * this constant.
	 */
	private static final String CONTENT = "2024-05-01 10:00:00 app started\n2024-05-01 10:00:01 ERROR disk full\n";
	/**
	 * Used both for the configuration and the history lookup, so the row written in config is the
	 * one read back in assertFetched.
	 */
	private static final String TARGET_DATE = "202405011000";

	private static File remoteRoot;
	/**
	 * Holds the JVM's user.home so that end can put it back after the class; other tests in the
	 * same JVM would otherwise see the redirected home.
	 */
	private static String savedUserHome;

	@BeforeClass
	public static void start() throws Exception {
		File home = TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		remoteRoot = new File(home, "remote");
		// Writes the file FTP and SFTP serve from, at logs/app.log under remoteRoot, matching the
		// /logs/app.log path in every configuration.
		FileUtils.writeStringToFile(new File(remoteRoot, "logs/app.log"), CONTENT, StandardCharsets.UTF_8);
		// As at start-up, user.home points at <home>/tmp, where SftpClient looks for known hosts.
		savedUserHome = System.getProperty("user.home");
		System.setProperty("user.home", new File(home, "tmp").getAbsolutePath());
	}

	@AfterClass
	public static void end() {
		System.setProperty("user.home", savedUserHome);
	}

	private static MonitorConfiguration config(int collectId, String collectType, int port, String user, String pass) {
		FileCollectionConfiguration file = new FileCollectionConfiguration();
		file.setCollectId(collectId);
		file.setCollectType(collectType);
		file.setCollectName(collectType + " collect");
		// For these methods the target field carries the server port, so the port each test chose
		// reaches the client through it.
		file.setTarget(String.valueOf(port));
		file.setUserId(user);
		file.setPassword(pass);
		file.setTargetFile("/logs/app.log");
		file.setTargetDate(TARGET_DATE);
		file.setFileSaveNamePrefix("app_");
		file.setFileSaveNameSuffix(".log");
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setDeviceId(1);
		device.setDeviceIp("127.0.0.1");
		MonitorConfiguration config = new MonitorConfiguration();
		config.setDeviceConfiguration(device);
		config.setPollingConfiguration(file);

		// The history row MonitorThread writes before it starts the collect.
		FileCollectHistoryVO vo = new FileCollectHistoryVO();
		vo.setCollectId(collectId);
		vo.setFileName("/logs/app.log");
		vo.setTargetDate(TARGET_DATE);
		vo.setStatus("Y");
		vo.setRegDate("20240501100000");
		// The row is inserted with status "Y" before the transfer, so a later status of "I" shows
		// the method updated it.
		FileCollectHistoryService.instance().insertHistory(vo);
		return config;
	}

	private static void assertFetched(int collectId, FileDownloadResponse response) throws Exception {
		assertTrue(response.getError(), response.isSuccess());
		assertEquals(CONTENT, FileUtils.readFileToString(response.getLocalFile(), StandardCharsets.UTF_8));
		FileCollectHistoryVO history = FileCollectHistoryService.instance().selectHistory(collectId, TARGET_DATE);
		assertEquals("I", history.getStatus());
		// Backslashes are turned into forward slashes before comparing, so the check holds on
		// Windows, where getAbsolutePath uses backslashes.
		assertEquals(response.getLocalFile().getAbsolutePath().replace('\\', '/'), history.getLocalFilePath());
	}

	/**
	 * Binds port 0 to let the system choose a free port, then closes the socket so a server can
	 * bind to that port next.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void fileIsFetchedOverHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logs/app.log", exchange -> {
			byte[] body = CONTENT.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, so a HEAD request gets headers
			// only, while GET gets the declared length and the bytes.
			exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!"HEAD".equals(exchange.getRequestMethod())) out.write(body);
			}
		});
		server.start();
		try {
			MonitorConfiguration config = config(701, "HTP", server.getAddress().getPort(), "", "");
			assertFetched(701, new HttpFileMethod(config, false).execute());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fileIsFetchedOverActiveFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The FTP listener needs a fixed port before createListener, so a free one is probed first
		// rather than asking for port 0.
		int port = freePort();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("collector");
		user.setPassword("secret");
		user.setHomeDirectory(remoteRoot.getAbsolutePath());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			MonitorConfiguration config = config(702, "FPT", port, "collector", "secret");
			assertFetched(702, new FtpFileMethod(config).execute());

			// A wrong password is reported as an authentication failure (the server's 530).
			MonitorConfiguration wrong = config(703, "FPT", port, "collector", "wrong");
			// A separate collect id keeps the failed attempt's history row apart from the
			// successful one above.
			FileDownloadResponse refused = new FtpFileMethod(wrong).execute();
			assertFalse(refused.isSuccess());
			assertEquals(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.auth.fail"),
					refused.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	public void fileIsFetchedOverSftpFromAKnownHost() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair hostKey = generator.generateKeyPair();
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		// Only the collector/secret pair passes, so the configuration's credentials must match
		// these exactly.
		server.setPasswordAuthenticator((user, pass, session) -> "collector".equals(user) && "secret".equals(pass));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system roots SFTP paths at remoteRoot, so /logs/app.log resolves to the
		// file written in start.
		server.setFileSystemFactory(new VirtualFileSystemFactory(remoteRoot.toPath()));
		server.start();
		try {
			int port = server.getPort();
			// StrictHostKeyChecking stays on: an unknown host is refused first.
			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			FileUtils.deleteQuietly(knownHosts);
			// With known_hosts deleted, the transfer must fail on host verification alone, because
			// the credentials are correct.
			assertFalse(new ScpFileDownloadAction(config(704, "SCP", port, "collector", "secret")).execute().isSuccess());

			// The entry uses the known_hosts form [host]:port key, which is required when the port
			// is not 22, so the client matches this server's key on its random port.
			FileUtils.writeStringToFile(knownHosts, "[127.0.0.1]:" + port + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n",
					StandardCharsets.UTF_8);
			MonitorConfiguration config = config(705, "SCP", port, "collector", "secret");
			assertFetched(705, new ScpFileDownloadAction(config).execute());
		} finally {
			server.stop(true);
		}
	}
}
