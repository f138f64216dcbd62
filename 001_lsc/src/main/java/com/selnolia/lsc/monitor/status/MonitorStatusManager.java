/*
 * Counts consecutive CAUTION and WARNING readings for one collection target and raises the alert
 * status once a configured number of them is reached. initialWatch loads both thresholds from the
 * alert conditions and, on its first run only, replays the last stored monitor result so the
 * restored alert is raised again. After that, each reading passes through setAcquireValueStatus,
 * which saves the prior statuses, lets a per-state handler update the counters and alert status,
 * and then records the new status.
 */
package com.selnolia.lsc.monitor.status;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorStatusManager implements IStatusManager {
	/** ロガーインスタンス */
	private static final Logger logger = LogManager.getLogger(MonitorStatusManager.class);
	/**
	 * Lookback in days for stored logs; initialWatch passes the literal 7 rather than this field.
	 */
	private static final int SCAN_PERIOD_DAYS = 7;
	private MonitorStatus currentMonitorStatus = MonitorStatus.OK;
	private MonitorStatus currentAlertStatus = MonitorStatus.OK;
	private MonitorStatus previousMonitorStatus = MonitorStatus.OK;
	private MonitorStatus previousAlertStatus = MonitorStatus.OK;

	private int monitorJudgeCautionCount = 0;
	private int monitorJudgeWarningCount = 0;
	private int monitorCautionCount = 0;
	private int monitorWarningCount = 0;

	/**
	 * Becomes true after the first initialWatch, so later calls only refresh the thresholds and
	 * never replay stored history.
	 */
	private boolean initStatus = false;

	public void initialWatch(Integer collectId, List<AlertConditionMgmtVO> alertConditions) {
		for (AlertConditionMgmtVO cond : alertConditions) {
			int judgeCount = cond.getJudgeCount();
			// Alert type "2" sets the warning threshold; any other type sets the caution
			// threshold, and a later condition of the same kind overwrites an earlier one.
			if (cond.getAlertType().equals("2")) {
				this.setMonitorJudgeWarningCount(judgeCount);

			} else {
				this.setMonitorJudgeCautionCount(judgeCount);
			}
		}

		if (!initStatus) {
			try {
				CacheItem cache = LogStatusCache.instance().selectCollectLastLog(collectId);
				if (cache != null) {
					CacheItem monitorCache = null;

					int logStatus = cache.getLogStatus();
					// A FAIL entry, or a CAUTION/WARNING entry with no observed value, says
					// nothing about the monitored value, so it looks back for the latest log that
					// has one.
					if (isAcquireFailureLike(cache)) {
						CacheItem lastMonitorCache = LogDataManagementService.instance()
								.selectLastNonEmptyObserveValLogAsCacheObject(collectId, 7);
						if (isMonitorFailure(lastMonitorCache)) {
							monitorCache = lastMonitorCache;
							logStatus = monitorCache.getLogStatus();
						}
					} else if (isMonitorFailure(cache)) {
						monitorCache = cache;
					}

					// The stored status is replayed as many times as the threshold, so the counter
					// reaches it and the alert is raised again; with a threshold of 0 nothing is
					// replayed.
					if (monitorCache != null) {
						if (logStatus == MonitorStatus.WARNING.getValue()) {
							for (int i = 0; i < this.monitorJudgeWarningCount; i++) {
								setAcquireValueStatus(MonitorStatus.WARNING);
							}
							return;
						}if (logStatus == MonitorStatus.CAUTION.getValue()) {
							for (int i = 0; i < this.monitorJudgeCautionCount; i++) {
								setAcquireValueStatus(MonitorStatus.CAUTION);
							}
							return;
						}
					}
				}
			}
			catch (Exception e) {
				logger.error("MonitorStatusManager -> " + e.getMessage(), e);
			}
			finally {
				// Set in finally so that even a failed lookup is not retried on later calls.
				this.initStatus = true;
			}
		}
	}

	public int getMonitorCautionCount() {
		return this.monitorCautionCount;
	}

	public int getMonitorWarningCount() {
		return this.monitorWarningCount;
	}

	public void setWarningCountReset() {
		this.monitorWarningCount = 0;
	}

	public MonitorStatus getCurrentStatus() {
		return this.currentMonitorStatus;
	}

	public MonitorStatus getCurrentAlertStatus() {
		return this.currentAlertStatus;
	}

	public MonitorStatus getPreviousStatus() {
		return this.previousMonitorStatus;
	}

	@Override
	public MonitorStatus getPreviousAlertStatus() {
		return this.previousAlertStatus;
	}

	public void setAcquireValueStatus(MonitorStatus aquireValueStatus) {
		// The previous statuses are captured before any handler runs, because setOk, setCaution
		// and setWarning overwrite currentAlertStatus.
		this.previousMonitorStatus = MonitorStatus.fromInteger(this.currentMonitorStatus.getValue());
		this.previousAlertStatus = MonitorStatus.fromInteger(this.currentAlertStatus.getValue());

		switch (aquireValueStatus) {
		case UNKNOWN:
			setUnknown();
			break;
		case FAIL:
			setFail();
			break;
		case OK:
			setOk();
			break;
		case CAUTION:
			setCaution();
			break;
		case WARNING:
			setWarning();
			break;
		case JUDGE_SKIP:
			setJudgeHalt();
			break;
		case HALT:
			setHalt();
		}

		// The status is stored after the handler, so handlers still see the old value in
		// currentMonitorStatus.
		this.currentMonitorStatus = aquireValueStatus;
	}

	/**
	 * UNKNOWN, FAIL, JUDGE_SKIP and HALT leave the counters and alert status untouched, so a
	 * streak continues across them.
	 */
	protected void setUnknown() {
	}

	protected void setFail() {
	}

	protected void setOk() {
		this.currentAlertStatus = MonitorStatus.OK;
		this.monitorCautionCount = 0;
		this.monitorWarningCount = 0;
	}

	/**
	 * A caution breaks any warning streak. Example: with a caution threshold of 3, three cautions
	 * in a row give counts 1, 2, 3, and the alert turns CAUTION on the third.
	 */
	protected void setCaution() {
		this.currentAlertStatus = MonitorStatus.OK;
		this.monitorCautionCount += 1;
		this.monitorWarningCount = 0;
		if (this.monitorCautionCount >= this.monitorJudgeCautionCount) {
			this.currentAlertStatus = MonitorStatus.CAUTION;
		}

	}

	/**
	 * A warning also counts toward caution when a caution threshold exists. Example: warning
	 * threshold 3, caution threshold 2: the first warning leaves the alert OK, the second gives
	 * CAUTION (caution count 2), and the third gives WARNING.
	 */
	protected void setWarning() {
		this.currentAlertStatus = MonitorStatus.OK;
		if (this.monitorJudgeCautionCount > 0) {
			this.monitorCautionCount += 1;
		}
		this.monitorWarningCount += 1;
		if (this.monitorWarningCount >= this.monitorJudgeWarningCount) {
			this.currentAlertStatus = MonitorStatus.WARNING;
		} else if ((this.monitorJudgeCautionCount > 0)
				&& (this.monitorCautionCount >= this.monitorJudgeCautionCount)) {
			this.currentAlertStatus = MonitorStatus.CAUTION;
		}
	}

	protected void setJudgeHalt() {
	}

	protected void setHalt() {
	}

	public int getMonitorJudgeCautionCount() {
		return this.monitorJudgeCautionCount;
	}

	public void setMonitorJudgeCautionCount(int monitorJudgeCautionCount) {
		this.monitorJudgeCautionCount = monitorJudgeCautionCount;
	}

	public int getMonitorJudgeWarningCount() {
		return this.monitorJudgeWarningCount;
	}

	public void setMonitorJudgeWarningCount(int monitorJudgeWarningCount) {
		this.monitorJudgeWarningCount = monitorJudgeWarningCount;
	}

	public void setInitAcquireCautionWarningCount(int val) {
		this.monitorCautionCount = val;
		this.monitorWarningCount = val;
	}

	/**
	 * True for FAIL, or for CAUTION/WARNING without an observed value; a null item is false.
	 */
	private boolean isAcquireFailureLike(CacheItem cache) {
		if (cache == null) {
			return false;
		}
		int logStatus = cache.getLogStatus();

		if (logStatus == MonitorStatus.FAIL.getValue()) {
			return true;
		}

		if ((logStatus == MonitorStatus.CAUTION.getValue()) || (logStatus == MonitorStatus.WARNING.getValue())) {
			String observeVal = cache.getObserveVal();
			if ((observeVal == null) || (observeVal.isEmpty())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The complement case: CAUTION or WARNING with a non-empty observed value.
	 */
	private boolean isMonitorFailure(CacheItem cache) {
		if (cache == null) {
			return false;
		}
		int logStatus = cache.getLogStatus();

		if ((logStatus == MonitorStatus.CAUTION.getValue()) || (logStatus == MonitorStatus.WARNING.getValue())) {
			String observeVal = cache.getObserveVal();
			if ((observeVal != null) && (!observeVal.isEmpty())) {
				return true;
			}
		}
		return false;
	}

	public void trace() {
		logger.debug(
				"currentStatus : " + getCurrentStatus() + ", " + "previousStatus : " + getPreviousStatus() + ", " +
						"monitorCautionCount : " + getMonitorCautionCount() + ", " + "monitorWarningCount : " +
						getMonitorWarningCount());
	}
}
