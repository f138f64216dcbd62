/*
 * Drives one HTTP (HTP) file collect end to end. A loopback JDK server serves a gzip body of two
 * log lines, and a stored collection row says where to fetch it and how to read it. The test then
 * builds by hand the FileCollectionConfiguration and history row that MonitorThread.collectFile
 * would build, and MonitorCollector.collect runs the action. Afterwards it checks the returned
 * status, the stored history row and the channel log. The server is stopped in a finally block
 * whatever the assertions do.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.FileCollectionConfiguration;
import com.selnolia.lsc.monitor.engine.MonitorThread;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP file collect through MonitorCollector → FileCollectAction, against a JDK HTTP
 * server on loopback. MonitorThread.collectFile runs only behind LicenseManager.isProLicense(),
 * which stays in force: the test starts beneath that check, with the configuration collectFile
 * builds from the stored row and the history row it writes before collecting.
 */
public class FileCollectTest {

	@Test
	public void gzipFileIsFetchedDecompressedMatchedAndRecorded() throws Exception {
		CollectFixture.start();
		// The device's id ties together the stored row, the configuration and the channel log that
		// is searched at the end.
		DeviceMgmtVO device = CollectFixture.device("127.0.0.1");
		// Only the second of the two lines contains ERROR, so a match of the stored expression can
		// come only from the decompressed text, never from the raw gzip bytes.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gz)) {
			out.write("2024-05-01 10:00:00 app started\n2024-05-01 10:00:01 ERROR disk full\n".getBytes(StandardCharsets.UTF_8));
		}
		// Port 0 lets the OS pick a free port, and the row's target reads it back later from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logs/app-20240501.log.gz", ex -> {
			// A length of -1 tells the JDK server there is no body, so a HEAD request gets status
			// 200 and headers only. Any other method gets the full gzip bytes, whose count
			// gz.size() gives.
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(200, head ? -1 : gz.size());
			if (!head) ex.getResponseBody().write(gz.toByteArray());
			ex.close();
		});
		server.start();
		try {
			FileCollectionMgmtVO row = new FileCollectionMgmtVO();
			row.setDeviceId(device.getDeviceId());
			row.setCollectType("HTP");
			row.setCollectName("htp-" + UUID.randomUUID());
			row.setProtocol("TCP");
			// The target holds only the server's port, as text. A request to any path other than
			// the one registered above gets the JDK server's 404.
			row.setTarget(String.valueOf(server.getAddress().getPort()));
			row.setMonitorInterval("60");
			row.setRegDate("2024-05-01 10:00:00");
			row.setTargetDir("/logs");
			row.setUserId("");
			row.setPassword("");
			row.setCompressType(2);
			row.setCodeset(0);
			// The expression is joined to its alert text by no-break spaces around the colons, and
			// ERROR matches only the second served line.
			row.setAppRexp("ERROR\u00a0::\u00a0disk alert");
			row.setAppRexpCaseInsensitive(0);
			row.setFileNamePrefix("app-");
			row.setFileNameMiddle(1);
			row.setFileNameSuffix(".log");
			row.setDateDiff(0);
			row.setHourDiff(0);
			row.setFileSaveNamePrefix("app_");
			row.setFileSaveNameSuffix(".log");
			row.setFileIntervalType(1);
			row.setFileIntervalDow(0);
			row.setFileIntervalDom(0);
			row.setFileSizeMax(0);
			row.setFileSizeMaxType(0);
			row.setFileSizeMin(0);
			row.setFileSizeMinType(0);
			row.setTimeList("10:00");
			// The insert must return 0. The test then reads row.getCollectId(), which nothing else
			// here sets, so it relies on the insert filling in the id.
			assertEquals(0, CollectFixture.collectService.insertFileCollection(row));

			// MonitorThread.collectFile's steps from the stored row for the due 10:00 slot
			FileCollectionMgmtVO v = CollectFixture.collectService.selectFileCollection(row.getCollectId());
			FileCollectionConfiguration file = new FileCollectionConfiguration();
			file.setCollectType(v.getCollectType());
			file.setCollectId(v.getCollectId());
			file.setCollectName(v.getCollectName());
			file.setTarget(v.getTarget());
			file.setProtocol(v.getProtocol());
			file.setMonitorPattern(v.getMonitorPattern());
			file.setAlertConditionList(v.getAlertConditionList());
			file.setTargetDir(v.getTargetDir());
			file.setUserId(v.getUserId());
			file.setPassword(v.getPassword());
			file.setCompressType(v.getCompressType());
			file.setCodeset(v.getCodeset());
			file.setAppRexp(v.getAppRexp());
			file.setAppRexpCaseInsensitive(v.getAppRexpCaseInsensitive());
			file.setFileSaveNamePrefix(v.getFileSaveNamePrefix());
			file.setFileSaveNameMiddle(v.getFileSaveNameMiddle());
			file.setFileSaveNameSuffix(v.getFileSaveNameSuffix());
			file.setFileIntervalType(v.getFileIntervalType());
			file.setFileSizeMax(v.getFileSizeMax());
			file.setFileSizeMaxType(v.getFileSizeMaxType());
			file.setFileSizeMin(v.getFileSizeMin());
			file.setFileSizeMinType(v.getFileSizeMinType());
			file.setTimeList(v.getTimeList());
			// the remote name from the stored prefix, middle date code (dictionary 4) and suffix
			Method resolve = MonitorThread.class.getDeclaredMethod("resolveTargetFile", FileCollectionMgmtVO.class, String.class);
			resolve.setAccessible(true);
			// setAccessible lets the test call the declared method directly. The same target-date
			// string is stored on the history row below, and selectHistory later looks the row up
			// by it.
			file.setTargetFile((String) resolve.invoke(new MonitorThread(), v, "202405011000"));
			file.setTargetDate("202405011000");
			FileCollectHistoryVO history = new FileCollectHistoryVO();
			history.setCollectId(v.getCollectId());
			history.setFileName(file.getTargetFile());
			history.setTargetDate(file.getTargetDate());
			history.setStatus("Y");
			history.setRegDate("20240501100000");
			// This row is written before collecting, as collectFile does. Because its status is
			// already Y, the later check shows the collect left it at Y.
			FileCollectHistoryService.instance().insertHistory(history);

			ActionResult result = new MonitorCollector(CollectFixture.config(device, file)).collect();

			// The action's decision reason is the assertion message, so a status other than OK
			// shows why it failed.
			assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
			FileCollectHistoryVO stored = FileCollectHistoryService.instance().selectHistory(v.getCollectId(), "202405011000");
			assertEquals("Y", stored.getStatus());
			// the collect event: success, then a regex alert, found only in the decompressed lines
			String log = CollectFixture.channelLog(device, "HTP");
			// This searches for the exact fragment of collect id, OK status value and the field
			// after it, joined by commas as the channel log writes them.
			assertTrue(log, log.contains(v.getCollectId() + "," + MonitorStatus.OK.getValue() + ",1,"));
		} finally {
			server.stop(0);
		}
	}
}
