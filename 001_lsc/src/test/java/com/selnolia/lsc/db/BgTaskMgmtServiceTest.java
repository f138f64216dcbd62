/*
 * Tests the background-task table through BgTaskMgmtService, using the shared test-home database.
 * The first test moves one task from status 0 through 1 to 2 and then deletes it. The second
 * checks that a second task with the same user and condition is refused while the first is active,
 * and how failing, canceling and rerunning free that slot. Every task gets a random job id, so
 * repeated runs do not collide on ids.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;

public class BgTaskMgmtServiceTest {

	private static BgTaskMgmtService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = new BgTaskMgmtService();
	}

	/**
	 * Apart from the job id, tasks differ only by user and condition JSON. The kind and target
	 * range are fixed, so two calls with the same arguments give tasks that isDuplicate treats as
	 * the same.
	 */
	private static BgTaskVO task(String user, String condition) {
		BgTaskVO vo = new BgTaskVO();
		vo.setJobId(UUID.randomUUID().toString());
		vo.setJobKind(1);
		vo.setRequestUser(user);
		vo.setConditionJson(condition);
		vo.setTargetStart("2024050100");
		vo.setTargetEnd("2024050123");
		vo.setFileName("");
		return vo;
	}

	@Test
	public void taskGoesThroughItsStatesAndIsPurged() {
		BgTaskVO vo = task("user1", "{\"collectId\":1}");
		// insertTask returns the count of rows written, 1 here, and the new task reads back with
		// status 0.
		assertEquals(1, service.insertTask(vo));
		assertEquals(0, service.selectTask(vo.getJobId()).getStatus());

		assertEquals(1, service.updateStart(vo.getJobId()));
		// The value is above Integer.MAX_VALUE, so the test checks that the progress size comes
		// back unchanged as a long.
		assertEquals(1, service.updateProgress(vo.getJobId(), 5_000_000_000L));
		BgTaskVO running = service.selectTask(vo.getJobId());
		assertEquals(1, running.getStatus());
		assertEquals(5_000_000_000L, running.getDoneSize());

		BgTaskVO complete = new BgTaskVO();
		complete.setJobId(vo.getJobId());
		complete.setFileName("logs.zip");
		complete.setResultDir("/tmp/result");
		complete.setTotalSize(1234);
		complete.setPartTotal(2);
		// With zero retention hours the completed task is due for purging at once; the
		// selectPurgeTargets check below depends on that.
		complete.setRetentionHours(0);
		assertEquals(1, service.updateComplete(complete));

		BgTaskVO done = service.selectTask(vo.getJobId());
		assertEquals(2, done.getStatus());
		assertEquals("logs.zip", done.getFileName());
		assertEquals(2, done.getPartTotal());
		assertNotNull(done.getEndDate());
		// a finished task can no longer be canceled
		assertEquals(0, service.updateCancel(vo.getJobId()));

		assertTrue(service.selectPurgeTargets().stream().anyMatch(t -> t.getJobId().equals(vo.getJobId())));
		assertEquals(1, service.deleteTask(vo.getJobId()));
		assertNull(service.selectTask(vo.getJobId()));
	}

	@Test
	public void sameActiveTaskIsRefusedAndRerunWaitsForIt() {
		BgTaskVO first = task("user2", "{\"collectId\":2}");
		assertEquals(1, service.insertTask(first));

		BgTaskVO second = task("user2", "{\"collectId\":2}");
		assertTrue(service.isDuplicate(second));
		// A refused duplicate returns -1 instead of a row count.
		assertEquals(-1, service.insertTask(second));

		assertEquals(1, service.updateFail(first.getJobId(), "no data"));
		// Once the first task has failed it no longer counts as active, so the same request can
		// now be inserted.
		assertFalse(service.isDuplicate(second));
		assertEquals(1, service.insertTask(second));
		// the failed task may not come back while the same task is waiting
		assertEquals(-1, service.updateRerun(first.getJobId()));
		assertEquals(1, service.updateCancel(second.getJobId()));
		// Canceling the waiting duplicate frees the slot, so the rerun succeeds and puts the first
		// task back at status 0.
		assertEquals(1, service.updateRerun(first.getJobId()));
		assertEquals(0, service.selectTask(first.getJobId()).getStatus());
	}
}
