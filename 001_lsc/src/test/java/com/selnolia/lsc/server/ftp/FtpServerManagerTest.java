/*
 * Starts the embedded FTP server from a server row holding a free port and logs in as the user of
 * an FTS file collect. It checks that a non-upload command is refused, that an upload succeeds,
 * that the transfer event reaches the registered handler and that the file content lands under the
 * relay directory. The one-time setup builds the test home and an in-memory SQLite database from
 * update.sql, which every service here uses. The server is stopped in finally so a failed
 * assertion does not leave it bound to the port.
 */
package com.selnolia.lsc.server.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.server.ftp.handler.TransferEventHandler;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * An FTP upload to the embedded server, started as ServerManager.startFtp does once the licence
 * check has passed: the user comes from the FTS collect, a command other than a put is refused and the file lands
 * in its folder.
 */
public class FtpServerManagerTest {

	/**
	 * Registration time text stored on the device and collect rows.
	 */
	private static final String NOW = "2024-05-01 10:00:00";

	@BeforeClass
	public static void start() {
		TestHome.get();
		// The schema path is relative to the working directory, so the tests must run from the
		// module root.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
	}

	@Test
	public void uploadLandsInTheCollectUsersFolder() throws Exception {
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("uploader");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(NOW);
		device.setDel("0");
		// insertDevice returns the new device's id, which links the collect to it.
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);

		FileCollectionMgmtVO fts = new FileCollectionMgmtVO();
		fts.setDeviceId(deviceId);
		fts.setCollectType("FTS");
		fts.setCollectName("ftp pick-up");
		fts.setProtocol("FTP");
		fts.setTarget("");
		fts.setMonitorPattern(PatternType.PATTERN2);
		fts.setMonitorInterval("60");
		fts.setRegDate(NOW);
		// The collect's user id and password become the FTP login checked below.
		fts.setUserId("ftsuser");
		fts.setPassword("fts-Pass1");
		// the schedule fields as the watch page always sends them (its defaults)
		fts.setFileIntervalType(0);
		fts.setFileIntervalDow(0);
		fts.setFileIntervalDom(1);
		fts.setTimeList("00:00");
		// An insert that succeeds returns 0.
		assertEquals(0, new CollectMgmtService().insertFileCollection(fts));

		int port;
		// Binding port 0 lets the system pick a free port, which is released again before the
		// server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerMgmtVO ftp = new FtpServerMgmtVO();
		ftp.setPort(String.valueOf(port));
		ftp.setStatus("A");
		ftp.setPassivePort("");
		// The stored row carries the port and status that the server start reads.
		new ServerMgmtService().updateFtp(ftp);

		// handleEvent counts the latch down, so the await below waits for one dispatched transfer,
		// at most 5 seconds.
		CountDownLatch received = new CountDownLatch(1);
		TransferEventHandler handler = new TransferEventHandler() {
			public void handleEvent(FtpServerManager manager, TransferEvent event) {
				received.countDown();
			}

			// Errors are ignored here; a failure shows up as a missing event or file.
			public void handleError(FtpServerManager manager, Exception exception) {
			}
		};
		FtpServerManager manager = FtpServerManager.getInstance();
		manager.init2(Collections.singletonList(handler));
		try {
			assertTrue(FtpServerManager.isRunning());
			FTPClient client = new FTPClient();
			client.connect("127.0.0.1", port);
			assertTrue(client.login("ftsuser", "fts-Pass1"));
			// put-only (the default) answers any other command with a refusal
			client.setSoTimeout(5000);
			assertEquals(550, client.sendCommand("PWD"));
			// Passive mode makes the client open the data connection; binary type keeps the
			// uploaded bytes as sent.
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			assertTrue(client.storeFile("app_20240501.log",
					new ByteArrayInputStream("uploaded line\n".getBytes(StandardCharsets.UTF_8))));
			client.logout();
			client.disconnect();

			assertTrue("transfer event dispatched", received.await(5, TimeUnit.SECONDS));
			// The file is placed in a folder named after the login user under the relay write
			// directory.
			File landed = new File(ApplicationConfigUtil.getRelayLogFileWriteDirectory(), "ftsuser/app_20240501.log");
			assertEquals("uploaded line\n", FileUtils.readFileToString(landed, StandardCharsets.UTF_8));
		} finally {
			manager.stopServer();
		}
	}
}
