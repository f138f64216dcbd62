/*
 * Tracks consecutive data-acquisition failures for one collection item and turns that count into
 * an alert level. The level is OK, becomes CAUTION once the count reaches the caution threshold,
 * and becomes WARNING once it reaches the warning threshold. initialWatch loads the thresholds on
 * every call, but only on its first call does it rebuild the failure count from the log cache and
 * recent log rows. setAcquireValueStatus then takes each acquisition outcome, copying the current
 * statuses into the previous ones before updating. FAIL adds one to the count and any other status
 * resets it to zero.
 */
package com.selnolia.lsc.monitor.status;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 *	取得状態の管理
 *
 */
public class AcquireStatusManager implements IStatusManager {
    private static final Logger logger = LogManager.getLogger(AcquireStatusManager.class);

    /**
     * Passed to the log service as the look-back period in days and the row cap for the one-time
     * history scan.
     */
    private static final int SCAN_PERIOD_DAYS = 7;
    private static final int SCAN_MAX_ROW_COUNT = 10;

	/**
	 * The previous fields hold the values the current fields had before the latest
	 * setAcquireValueStatus call.
	 */
	private MonitorStatus currentMonitorStatus = MonitorStatus.OK;
	private MonitorStatus currentAlertStatus = MonitorStatus.OK;
	private MonitorStatus previousMonitorStatus = MonitorStatus.OK;
	private MonitorStatus previousAlertStatus = MonitorStatus.OK;

    private int acquireFailCount = 0;
	private int failJudgeCautionCount = 0;
	private int failJudgeWarningCount = 0;
    /**
     * Set in a finally block, so the history scan runs at most once even when it throws.
     */
    private boolean initStatus = false;

	
	public AcquireStatusManager() {
	}
	
	public void initialWatch(MonitoringParamMgmtVO monitoringParam) {
		// Thresholds are refreshed on every call, unlike the history scan below.
		setFailJudgeCautionCount(monitoringParam.getCautionCount());
		setFailJudgeWarningCount(monitoringParam.getWarningCount());

        if (!initStatus) {
            try {
                CacheItem cache = LogStatusCache.instance().selectCollectLastLog(monitoringParam.getCollectId());
                if (cache != null && isAcquireFailure(cache)) {
                    // scan last logs
                    List<CacheItem> cacheList = LogDataManagementService.instance().selectLastLogListAsCacheObject(
                            monitoringParam.getCollectId(), SCAN_PERIOD_DAYS, SCAN_MAX_ROW_COUNT);
                    if (cacheList.size() > 0) {
                        // Counts rows from the start of the list up to the first one that is not a
                        // failure; for example FAIL, FAIL, OK, FAIL adds two.
                        for (CacheItem curCache : cacheList) {
                            if (isConsecutiveAcquireFailure(curCache)) {
                                setFail();
                            } else {
                                break;
                            }
                        }
                    } else {
                        // With no history rows, the count is raised straight to the warning
                        // threshold, so the alert starts at WARNING whenever that threshold is at
                        // least 1.
                        for (int i = 0; i < failJudgeWarningCount; i++) {
                            setFail();
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("AcquireStatusManager -> " + e.getMessage(), e);
            } finally {
                initStatus = true;
            }
        }
	}
	public int getAcquireFailCount() {
		return acquireFailCount;
	}
	public MonitorStatus getCurrentStatus() {
		return currentMonitorStatus;
	}
	public MonitorStatus getCurrentAlertStatus() {
		return currentAlertStatus;
	}
	public MonitorStatus getPreviousStatus() {
		return previousMonitorStatus;
	}
    @Override
	public MonitorStatus getPreviousAlertStatus() {
		return previousAlertStatus;
	}
	public void setAcquireValueStatus(MonitorStatus aquireValueStatus) {
		// Previous values are taken before the update; the round trip through the integer code
		// returns the same constant.
		previousMonitorStatus = MonitorStatus.fromInteger(currentMonitorStatus.getValue());
		previousAlertStatus = MonitorStatus.fromInteger(currentAlertStatus.getValue());
		
		// Only FAIL counts as a failure; every other status, including UNKNOWN or CAUTION, resets
		// the streak.
		switch (aquireValueStatus) {
		case FAIL:
			setFail();
			currentMonitorStatus = MonitorStatus.FAIL;
			break;
		default:
			setOk();
			currentMonitorStatus = MonitorStatus.OK;
			break;
		}
	}
	protected void setUnknown() {
        // do nothing
	}
	/**
	 * WARNING is tested first, so it wins once both thresholds are reached. Example with caution 2
	 * and warning 4: fail counts 1, 2, 3 and 4 give OK, CAUTION, CAUTION and WARNING.
	 */
	protected void setFail() {
        currentAlertStatus = MonitorStatus.OK;
        acquireFailCount++;
        if (acquireFailCount >= failJudgeWarningCount) {
            currentAlertStatus = MonitorStatus.WARNING;
        } else if (acquireFailCount >= failJudgeCautionCount) {
            currentAlertStatus = MonitorStatus.CAUTION;
        }
	}
	protected void setOk() {
        currentAlertStatus = MonitorStatus.OK;
        acquireFailCount  = 0;
	}
	protected void setCaution() {
	}
	protected void setWarning() {
	}
	protected void setJudgeHalt() {
	}
	protected void setHalt() {
	}

	public int getFailJudgeCautionCount() {
		return failJudgeCautionCount;
	}

	public void setFailJudgeCautionCount(int failJudgeCautionCount) {
		this.failJudgeCautionCount = failJudgeCautionCount;
	}
	public int getFailJudgeWarningCount() {
		return failJudgeWarningCount;
	}

	public void setFailJudgeWarningCount(int failJudgeWarningCount) {
		this.failJudgeWarningCount = failJudgeWarningCount;
	}
	
	/**
	 * Sets the count directly without recomputing currentAlertStatus, which only follows on the
	 * next setFail or setOk.
	 */
	public void setInitAcquireFailCount(int val) {
        acquireFailCount = val;
	}

    /**
     * A FAIL row, or a CAUTION or WARNING row without an observed value, counts as a failed
     * acquisition; all other statuses do not.
     */
    private boolean isAcquireFailure(CacheItem cache) {
        if (cache == null) {
            return false;
        }
        int logStatus = cache.getLogStatus();
        if (logStatus == MonitorStatus.FAIL.getValue()) {
            return true;
        } else if (logStatus == MonitorStatus.CAUTION.getValue() || logStatus == MonitorStatus.WARNING.getValue()) {
            String observeVal = cache.getObserveVal();
            if ((observeVal == null) || observeVal.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broader than isAcquireFailure: a row with any status other than FAIL also counts when its
     * observed value is null or empty, OK included.
     */
    private boolean isConsecutiveAcquireFailure(CacheItem cache) {
        if (cache == null) {
            return false;
        }
        if (cache.getLogStatus() == MonitorStatus.FAIL.getValue()) {
            // consecutive FAIL
            return true;
        } else {
            String observeVal = cache.getObserveVal(); // null or empty?
            if ((observeVal == null) || observeVal.isEmpty()) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Logged at debug level; the alert statuses are not included.
	 */
	public void trace() {
        logger.debug("currentStatus : " + getCurrentStatus() + ", "
                        + "previousStatus : " + getPreviousStatus() + ", " + "acquireFailCount : " + getAcquireFailCount() + ", "
                        + "failJudgeCautionCount : "	+ getFailJudgeCautionCount()	+ ", "
                        + "failJudgeWarningCount : "	+ getFailJudgeWarningCount()
        );
	}
}
