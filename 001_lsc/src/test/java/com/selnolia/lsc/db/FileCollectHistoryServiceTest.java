/*
 * Tests the file-collect history rows of FileCollectHistoryService, which are keyed by collect id
 * and target date. Each test uses its own collect id, 501 or 502. Because both share the singleton
 * service and the test-home database, this keeps one test's rows out of the other's queries.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;

public class FileCollectHistoryServiceTest {

	private static FileCollectHistoryService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = FileCollectHistoryService.instance();
	}

	private static FileCollectHistoryVO history(int collectId, String targetDate, String status) {
		FileCollectHistoryVO vo = new FileCollectHistoryVO();
		vo.setCollectId(collectId);
		// The file name is built from the target date, so each row of a collect gets its own name.
		vo.setFileName("app_" + targetDate + ".log");
		vo.setTargetDate(targetDate);
		vo.setRegDate("2024-05-01 10:00:00");
		vo.setStatus(status);
		return vo;
	}

	@Test
	public void historyRowIsWrittenUpdatedAndRead() {
		int iseq = service.insertHistory(history(501, "20240501", "R"));
		assertTrue("generated id comes back", iseq > 0);

		// Both updates address the row by collect id and target date; the read below confirms they
		// reached the row carrying the generated iseq.
		service.updateReceiveFileInfo(501, "app_20240501.log", "20240501", "/local/app_20240501.log", "C");
		service.updateWriteLogFileInfo(501, "20240501", "/write/app_20240501.log");

		FileCollectHistoryVO read = service.selectHistory(501, "20240501");
		assertEquals(iseq, read.getIseq());
		assertEquals("C", read.getStatus());
		assertEquals("/local/app_20240501.log", read.getLocalFilePath());
		assertEquals("/write/app_20240501.log", read.getWriteFilePath());
		// A target date with no row gives null rather than an empty object.
		assertNull(service.selectHistory(501, "20240502"));
	}

	@Test
	public void statusFilterSelectsAndRemovesOnlyThoseRows() {
		service.insertHistory(history(502, "20240501", "F"));
		service.insertHistory(history(502, "20240502", "C"));

		// Of the F row and the C row, only the F row passes the status filter.
		List<FileCollectHistoryVO> failed = service.selectHistoryList(502, "F");
		assertEquals(1, failed.size());
		assertEquals("20240501", failed.get(0).getTargetDate());

		// removeHistory keeps the newest MAX_HISTORY_COUNT rows of the given statuses, so nothing
		// is deleted here.
		service.removeHistory(502, "F");
		assertEquals(2, service.selectHistoryList(502).size());
		assertEquals("20240502", service.selectLastHistory(502).getTargetDate());
	}
}
