/*
 * Feeds a sequence of acquired statuses into the status managers and checks the alert status after
 * each step, with the judge counts set by hand. One test sends acquisition failures through
 * MonitorStatusTransitionManager's acquire-status manager. The other sends threshold results
 * straight into a MonitorStatusManager.
 */
package com.selnolia.lsc.monitor.status;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Status judging of one collect: failures and threshold results raise the alert status after the
 * configured count and a good result clears it. Judge counts are set directly (initialWatch reads
 * them together with the last logs from the database).
 */
public class MonitorStatusTransitionManagerTest {

	@Test
	public void failuresRaiseWarningAfterJudgeCountAndSuccessClearsIt() {
		MonitorStatusTransitionManager manager = new MonitorStatusTransitionManager();
		manager.getAcquireStatusManager().setFailJudgeCautionCount(2);
		manager.getAcquireStatusManager().setFailJudgeWarningCount(3);

		// Trace with caution count 2 and warning count 3: the 1st FAIL stays OK, the 2nd reaches 2
		// and gives CAUTION, and the 3rd reaches 3 and gives WARNING. Meanwhile getCurrentStatus
		// reports the raw FAIL.
		manager.setAcquireValueStatus(MonitorStatus.FAIL);
		assertEquals(MonitorStatus.OK, manager.getCurrentAlertStatus());
		manager.setAcquireValueStatus(MonitorStatus.FAIL);
		assertEquals(MonitorStatus.CAUTION, manager.getCurrentAlertStatus());
		manager.setAcquireValueStatus(MonitorStatus.FAIL);
		assertEquals(MonitorStatus.WARNING, manager.getCurrentAlertStatus());
		assertEquals(MonitorStatus.FAIL, manager.getCurrentStatus());

		// A single OK clears the alert at once; no run of good results is needed.
		manager.setAcquireValueStatus(MonitorStatus.OK);
		assertEquals(MonitorStatus.OK, manager.getCurrentAlertStatus());
		// The recovery is seen as a change from WARNING, which is what sends the recovery alert.
		assertEquals(MonitorStatus.WARNING, manager.getAcquireStatusManager().getPreviousAlertStatus());
	}

	@Test
	public void cautionRunIsKeptByWarningsUntilWarningCountIsReached() {
		MonitorStatusManager manager = new MonitorStatusManager();
		manager.setMonitorJudgeCautionCount(2);
		manager.setMonitorJudgeWarningCount(3);

		// With caution count 2 and warning count 3, one CAUTION alone stays OK. The first WARNING
		// lifts the alert to CAUTION, so WARNING results count toward the caution run. WARNING
		// itself is asserted only after the third WARNING result.
		manager.setAcquireValueStatus(MonitorStatus.CAUTION);
		assertEquals(MonitorStatus.OK, manager.getCurrentAlertStatus());
		manager.setAcquireValueStatus(MonitorStatus.WARNING);
		assertEquals(MonitorStatus.CAUTION, manager.getCurrentAlertStatus());
		manager.setAcquireValueStatus(MonitorStatus.WARNING);
		manager.setAcquireValueStatus(MonitorStatus.WARNING);
		assertEquals(MonitorStatus.WARNING, manager.getCurrentAlertStatus());
		// A failure to acquire leaves the judged alert as it is.
		manager.setAcquireValueStatus(MonitorStatus.FAIL);
		assertEquals(MonitorStatus.WARNING, manager.getCurrentAlertStatus());
		manager.setAcquireValueStatus(MonitorStatus.OK);
		assertEquals(MonitorStatus.OK, manager.getCurrentAlertStatus());
	}
}
