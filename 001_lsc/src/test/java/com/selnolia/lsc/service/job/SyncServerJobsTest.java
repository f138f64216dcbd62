/*
 * Runs the jobs that call the sync and licence server against a local HTTPS server started from
 * ../stubs/sync-server, which answers these calls with 403. startStandIn launches that server as a
 * separate java process on a free port and waits for its listening line. A reader thread then
 * copies every further output line into requests, where tests look for the request lines it
 * prints. It also makes a trust store for the server's certificate the HttpsURLConnection default
 * and sets sync_up_url to the server. The tests check what each job does after a refusal, and that
 * proxy credentials answer only the proxy.
 */
package com.selnolia.lsc.service.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.QuartzServiceEngine;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.auth.ConnectionStatus;
import com.selnolia.lsc.utils.proxy.ProxyConnectionFactory;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * Jobs that talk to the sync / licence server, against the stand-in in stubs/sync-server, which
 * refuses every call.
 */
public class SyncServerJobsTest {

	/**
	 * The server process, destroyed after all tests.
	 */
	private static Process server;
	/**
	 * Written by the reader thread and read by test threads, hence a copy-on-write list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startStandIn() throws Exception {
		File home = TestHome.get();
		int port;
		// Binding port 0 gets a free port; the socket is closed again so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = new File("target/sync-server");
		// The java launcher of the running JVM, which can launch a single .java source file
		// directly.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The arguments are the port and the server's directory, which holds the trust.p12 read
		// below. Merging stderr into stdout lets one reader see all output.
		server = new ProcessBuilder(java, "../stubs/sync-server/SyncServer.java", String.valueOf(port), dir.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Blocks until a line starting with "listening". If the process ends first, readLine gives
		// null and the assertion below fails.
		while ((line = out.readLine()) != null && !line.startsWith("listening")) {
		}
		assertNotNull("stand-in did not start", line);
		// A daemon thread keeps draining output after startup, so the process does not stall on a
		// full pipe and the JVM can exit without joining it. A read error simply ends the loop.
		Thread reader = new Thread(() -> {
			try {
				String l;
				while ((l = out.readLine()) != null) {
					requests.add(l);
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();

		// trust the stand-in's self-signed key for HTTPS connections
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "trust.p12"))) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// These trust managers become the JVM-wide default for HttpsURLConnection, so HTTPS calls
		// made in this JVM through it trust the server's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		// point sync_up_url at the stand-in through the site settings
		String url = "https://127.0.0.1:" + port;
		TestHome.siteConfig("sync_up_url", url);
	}

	@AfterClass
	public static void stopStandIn() {
		// server stays null if setup failed before the process started.
		if (server != null) {
			server.destroy();
		}
	}

	@Test
	public void refusedHeartbeatResetsAuthentication() throws Exception {
		Field status = AuthManager.class.getDeclaredField("connectionStatus");
		status.setAccessible(true);
		// connectionStatus is private. Setting a fresh ConnectionStatus makes it non-null, so the
		// test can see the job clear it.
		status.set(AuthManager.getInstance(), new ConnectionStatus());

		new HeartbeatJob().sendHeartbeat();

		// the stand-in prints its line after answering
		for (int i = 0; i < 50 && !requests.contains("POST /ver1_2/heartbeat/0/0/check.do 403"); i++) {
			Thread.sleep(100);
		}
		// The poll before this waits up to 50 times 100 ms, about 5 seconds, for the exact request
		// line with its 403.
		assertTrue(requests.toString(), requests.contains("POST /ver1_2/heartbeat/0/0/check.do 403"));
		// The refused heartbeat must leave connectionStatus null.
		assertTrue(status.get(AuthManager.getInstance()) == null);
	}

	@Test
	public void noticeUpdateOnANewHomeAsksTheServer() throws Exception {
		new NoticeUpdateJob().updateNotice();
		// Same 5-second poll, waiting for the notice request and its 403.
		for (int i = 0; i < 50 && !requests.contains("POST /ver1_3/notice/noticeDelivery.do 403"); i++) {
			Thread.sleep(100);
		}
		assertTrue(requests.toString(), requests.contains("POST /ver1_3/notice/noticeDelivery.do 403"));
	}

	@Test
	public void heartbeatJobOnQuartzEngineWithoutLicenceTakesItsFailurePath() throws Exception {
		Field status = AuthManager.class.getDeclaredField("connectionStatus");
		status.setAccessible(true);
		status.set(AuthManager.getInstance(), new ConnectionStatus());
		QuartzServiceEngine engine = QuartzServiceEngine.getInstance();
		try {
			Method schedule = QuartzServiceEngine.class.getDeclaredMethod("scheduleHeartbeat", int.class);
			schedule.setAccessible(true);
			// The private scheduleHeartbeat is invoked with argument 0, so the heartbeat runs as a
			// Quartz job.
			schedule.invoke(engine, 0);
			// Waits up to 100 times 100 ms, about 10 seconds, for the job to clear the status.
			for (int i = 0; i < 100 && status.get(AuthManager.getInstance()) != null; i++) {
				Thread.sleep(100);
			}
		} finally {
			// Stops the engine even on failure, so no scheduled job keeps running into later
			// tests.
			engine.stop();
		}
		assertTrue(status.get(AuthManager.getInstance()) == null);
	}

	@Test
	public void licenceRefreshWithoutLicenceFilesHidesTheLicencedMenus() throws Exception {
		// the licenced menus shown, as an installed licence left them
		MenuMgmtService menus = new MenuMgmtService();
		// The licenced menus are forced visible first, so the check after the refresh shows that
		// the job itself hid them.
		menus.updateMenuVisibleByLicenseExistence(true);
		UserMgmtVO admin = new UserMgmtVO();
		admin.setUserType("0");
		// For a user of type 0, menu 3002 must be in the sub menus before the refresh.
		assertTrue(menus.searchSubMenuList(admin, new MockHttpServletRequest()).stream().anyMatch(m -> "3002".equals(m.getMenuId())));

		new LicenseRefreshJob().refreshLicense();
		// With no licence files the refresh leaves the service unavailable, and 3002 drops out of
		// the same list.
		assertFalse(LicenseManager.isServiceAvailable());
		assertFalse(menus.searchSubMenuList(admin, new MockHttpServletRequest()).stream().anyMatch(m -> "3002".equals(m.getMenuId())));
	}

	/** The proxy user of the sync calls answers the proxy's requests for credentials, not a server's. */
	@Test
	public void proxyCredentialsAnswerOnlyTheProxy() throws Exception {
		// Reloads the in-memory database from update.sql before the proxy settings are written.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		EnvironmentMgmtService env = new EnvironmentMgmtService();
		Map<String, String> proxy = new HashMap<String, String>();
		proxy.put("proxy_opt", "1");
		proxy.put("proxy_server", "127.0.0.1");
		proxy.put("proxy_port", "3128");
		proxy.put("proxy_user", "puser");
		proxy.put("proxy_password", "ppass");
		// Stores an enabled proxy on port 3128 with a user and password.
		env.updateVariables(proxy);
		try {
			URL url = new URL(ApplicationConfigUtil.getConfigValue("sync_up_url"));
			// Opening a connection here is expected to set the JVM's default Authenticator. The
			// two requests below consult it, and finally clears it.
			new ProxyConnectionFactory().openConnection(url);
			// A SERVER request for the sync URL must get no credentials.
			assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, url.getPort(), "https", "lsc", "basic",
					url, RequestorType.SERVER));
			// A PROXY request from the configured host and port must get the proxy user.
			assertEquals("puser", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http", "proxy",
					"basic", url, RequestorType.PROXY).getUserName());
		} finally {
			// Turns the proxy off and removes the JVM-wide Authenticator, so later tests connect
			// directly and without credentials.
			proxy.put("proxy_opt", "0");
			env.updateVariables(proxy);
			Authenticator.setDefault(null);
		}
	}
}
