/*
 * Runs WmiCollector over one WQL event-log window, using the wmic program found on PATH, and
 * checks what it produces. A configuration with credentials and an application pattern is built,
 * and the window runs from two minutes ago to ten seconds ago. The test then reads the JSON-lines
 * output file, the status and the matched messages. Finally it stores the window end for the
 * collect id and reads it back from the database.
 */
package com.selnolia.lsc.monitor.func.wmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.log.service.WmiEventLogPollingTimeRecordService;
import com.selnolia.lsc.monitor.collection.support.action.wmi.ErrorHandlingStrategy;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;

/**
 * A WMI event log (WEL) query through wmic, answered by the stand-in in
 * stubs/wmic (put on PATH by the surefire configuration).
 */
public class WmiCollectorTest {

	@BeforeClass
	public static void home() {
		TestHome.get();
	}

	private static WmiConfiguration config(int collectId) {
		WmiConfiguration cfg = new WmiConfiguration();
		cfg.setCollectId(collectId);
		cfg.setUserId("monitor");
		cfg.setPassword("secret");
		cfg.setDomain("WORKGROUP");
		cfg.setCaseInsensitive(0);
		cfg.setExcCaseInsensitive(0);
		cfg.setAppRexpCaseInsensitive(1);
		return cfg;
	}

	/** The window WmiCollectionSupport.buildWql asks for: from the saved time (else wmi_getlog_time minutes ago) to now - 10 s. */
	private static String wql(String from, String to) {
		return String.format(" select * from Win32_NTLogEvent Where TimeWritten >= '%s' and TimeWritten <= '%s' ", from, to);
	}

	@Test
	public void eventLogWindowIsCollectedAndItsEndRemembered() throws Exception {
		String offset = DateUtil.getCurrentTimezoneOffsetAsCIM_DATETIME();
		WmiEventLogPollingTimeRecordService records = new WmiEventLogPollingTimeRecordService();
		// Precondition: collect 7301 has no saved polling record, so the value checked at the end
		// can only come from this test.
		assertEquals(null, records.getLastWmiPollingRecord(7301));

		// Both bounds use yyyyMMddHHmmss plus the local CIM offset, the CIM_DATETIME form. The
		// window spans from 120 s ago to 10 s ago, 110 s in all.
		String from = DateUtil.getMinAgoDate(2, "yyyyMMddHHmmss") + offset;
		String to = DateUtil.getSecAgoDate(10, new Date(), "yyyyMMddHHmmss") + offset;
		WmiConfiguration cfg = config(7301);
		cfg.setAppRexp("bad block");
		WmiCollector collector = new WmiCollector("127.0.0.1", cfg, 20000, ErrorHandlingStrategy.SKIP);
		collector.query(wql(from, to));

		assertTrue(collector.getErrorMessage(), !collector.isFailed());
		// one record every 10 s in a 110 s window, one in six of them a disk error
		assertTrue(collector.getRecordCount() >= 10);
		List<String> lines = FileUtils.readLines(collector.getOutputFile(), StandardCharsets.UTF_8);
		// The output holds one JSON object per line, so the line count must equal the record
		// count.
		assertEquals(collector.getRecordCount(), lines.size());
		JSONObject first = (JSONObject) new JSONParser().parse(lines.get(0));
		assertNotNull(first.get("RecordNumber"));
		// TimeWritten is rewritten as yyyy-MM-dd HH:mm:ss with six zero fraction digits, then a
		// signed three-digit offset.
		assertTrue(((String) first.get("TimeWritten")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000000[+-]\\d{3}"));
		// WARNING and a first matched message containing "bad block" show that records matching
		// the application pattern set above raised the status.
		assertEquals(MonitorStatus.WARNING, collector.getStatus());
		assertTrue(collector.getMatchedMessages().get(0).contains("bad block"));
		// Deleted so that output files do not pile up across runs.
		collector.getOutputFile().delete();

		records.insertWmiPollingRecord(7301, 0L, to);
		assertEquals(to, records.getLastWmiPollingRecord(7301).getLastedExecuteTimeStr());
	}
}
