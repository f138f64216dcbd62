/*
 * Creates one device and one port-monitoring collect in a fresh memory database, then starts the
 * singleton log service. The first test adds a row with addLog and polls the count query for up to
 * eight seconds before checking it. The second test calls addLog repeatedly while another thread
 * keeps reading the status cache, and records every write whose cached last log did not match
 * right after the call. Both tests use the device and collect ids created once in start.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;

/**
 * Log rows through the buffered writer of LogDataManagementService, found by date range and keyword,
 * and the last status each write leaves in LogStatusCache.
 */
public class LogDataManagementServiceTest {

	private static LogDataManagementService service;
	private static int deviceId;
	private static int collectId;

	@BeforeClass
	public static void start() {
		TestHome.get();
		// The constructor loads update.sql into the shared memory database, so the device and
		// collect rows below go into the schema the services read.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("web-1");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		// insertDevice returns the generated id; every collect and log row below points to it.
		deviceId = new GroupDeviceMgmtService().insertDevice(device);
		collectId = insertPort("http port", "80");
		service = LogDataManagementService.instance();
		service.startService();
	}

	private static int insertPort(String name, String target) {
		PortMonitoringMgmtVO port = new PortMonitoringMgmtVO();
		port.setDeviceId(deviceId);
		port.setCollectType("PMT");
		port.setCollectName(name);
		port.setProtocol("TCP");
		port.setTarget(target);
		port.setMonitorPattern(PatternType.PATTERN2);
		port.setMonitorInterval("60");
		port.setRegDate("2024-05-01 10:00:00");
		port.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		new CollectMgmtService().insertPortMonitoring(port);
		// The id is read from the VO after the insert, so insertPortMonitoring must have filled it
		// in.
		return port.getCollectId();
	}

	private static List<Map<String, Object>> find(String day, String keyword) {
		// The range runs from the day's 000000 to its 235959 in the yyyyMMddHHmmss form used
		// below. The extra SQL narrows the count to this test's collect and to a LIKE match on the
		// log text.
		return service.selectDeviceLogCountList(day + "000000",
				" and COLLECT_ID = '" + collectId + "' and LOG_DATA LIKE '%" + keyword + "%'", day + "000000", day + "235959");
	}

	@Test
	public void bufferedRowsAreFoundByDateRangeAndKeyword() throws Exception {
		String now = DateUtil.formatDate(new Date(), "yyyyMMddHHmmss");
		CollectLogMgmtVO vo = new CollectLogMgmtVO();
		vo.setGroupId(0);
		vo.setDeviceId(deviceId);
		vo.setCollectId(collectId);
		vo.setCollectType("PMT");
		vo.setLogDate(now);
		vo.setLogData("reply from 127.0.0.1 time=3ms, host's answer");
		vo.setTarget("127.0.0.1");
		vo.setStatus(MonitorStatus.OK);
		vo.setColCount(1);
		// The data size is the number of characters in the log text.
		vo.setColDataSize(vo.getLogData().length());
		service.addLog(vo);

		String today = now.substring(0, 8);
		// the keyword is SQL text, so the stored quote is written doubled here
		List<Map<String, Object>> rows = find(today, "time=3ms, host''s answer");
		// The table row may not be readable right after addLog returns, so the query is retried
		// every 200 ms until a row appears or 8000 ms have passed.
		long end = System.currentTimeMillis() + 8000;
		while (rows.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			rows = find(today, "time=3ms, host''s answer");
		}
		assertEquals(1, rows.size());
		assertEquals("http port", rows.get(0).get("collect_name"));
		assertTrue(String.valueOf(rows.get(0).get("log_date")).startsWith(now));
		assertEquals(1, ((Number) rows.get(0).get("value")).intValue());
		assertTrue(find(today, "time=9ms").isEmpty());
		assertTrue("another day holds no such row", find("20000101", "time=3ms").isEmpty());
		// The cache is checked after the table poll has already waited; the second test checks it
		// with no wait at all.
		assertEquals(vo.getLogData(), LogStatusCache.instance().selectCollectLastLog(collectId).getLogData());
	}

	/** A collect's last status, written while a screen reads the status cache, is never lost to a table lock. */
	@Test
	public void lastStatusIsKeptWhileTheCacheIsRead() throws Exception {
		int sshId = insertPort("ssh port", "22");
		LogStatusCache cache = LogStatusCache.instance();
		AtomicBoolean reading = new AtomicBoolean(true);
		// The reader keeps querying the same collect's cache entries, so that its reads overlap
		// the writes below.
		Thread screen = new Thread(() -> {
			while (reading.get()) {
				cache.selectCollectLastLogList(sshId, 2);
			}
		});
		screen.start();
		List<String> lost = new ArrayList<>();
		try {
			// 300 writes give the reader many chances to overlap a write.
			for (int i = 0; i < 300; i++) {
				CollectLogMgmtVO vo = new CollectLogMgmtVO();
				vo.setGroupId(0);
				vo.setDeviceId(deviceId);
				vo.setCollectId(sshId);
				vo.setCollectType("PMT");
				vo.setLogDate(DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));
				vo.setLogData("ssh answer " + i);
				vo.setStatus(MonitorStatus.OK);
				service.addLog(vo);
				// The read comes right after addLog with no waiting, so the test requires addLog
				// to have updated the cache before it returns.
				CacheItem last = cache.selectCollectLastLog(sshId);
				if (last == null || !vo.getLogData().equals(last.getLogData())) {
					lost.add(vo.getLogData());
				}
			}
		} finally {
			// Runs in finally, so the reader stops and is joined even when a write throws, and the
			// thread never outlives the test.
			reading.set(false);
			screen.join();
		}
		// The message lists every log text whose cached last log differed, so a failure shows
		// which writes went missing.
		assertTrue(lost.toString(), lost.isEmpty());
	}
}
