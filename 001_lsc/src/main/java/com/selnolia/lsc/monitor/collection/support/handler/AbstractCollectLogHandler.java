/*
 * Base for monitor handlers that turns a monitoring outcome into one collect-log record and hands
 * it to the shared log data service. setConfig must run before any write method. Every write
 * method reads the device, the collection and the timestamp from the stored configuration, and
 * throws NullPointerException if none is set. The three write methods fill the same identity
 * fields and differ only in which observation, count and analysis fields they set.
 */
package com.selnolia.lsc.monitor.collection.support.handler;

import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.Date;

public abstract class AbstractCollectLogHandler implements MonitorHandler {

	protected MonitorConfiguration config = null;
	/**
	 * One service instance is shared by all handler subclasses and instances. Being static, it is
	 * not part of any serialized handler state.
	 */
	protected static final LogDataManagementService logService = LogDataManagementService.instance();

    /**
     * 設定値を保持する。
     * @param monitorConfig 設定値
     */
    @Override
    public void setConfig(MonitorConfiguration monitorConfig) {
    	config = monitorConfig;
    }
    
	/**
	 * Writes a record with one observed value and a count of 1. The second and third observed
	 * values and the analysis condition are not set on this record.
	 */
	public void writeLog(String data, String observeValue, MonitorStatus status, String errorMsg) {
		Date monitorDatetime = config.getMonitoringDatetime();
		// A null payload becomes empty, so the size below is 0 instead of throwing.
		if (data == null) {
			data = "";
		}
        CollectLogMgmtVO vo = new CollectLogMgmtVO();
        vo.setGroupId(config.getDevice().getGroupId());
        vo.setDeviceId(config.getDevice().getDeviceId());
        vo.setCollectId(config.getCollection().getCollectId());
        vo.setCollectType(config.getCollection().getCollectType());
        // The timestamp is the configured monitoring time, or the current time if none was set,
        // written as a 14-digit string from year down to second.
        vo.setLogDate(DateUtil.formatDate(monitorDatetime, "yyyyMMddHHmmss"));
        vo.setLogData(data);
        vo.setTarget(config.getCollection().getTarget());
        // The size counts the payload's Java characters, not bytes.
        vo.setColDataSize(data.length());
        vo.setObserveVal(observeValue);
        vo.setColCount(1);
        vo.setStatus(status);
        vo.setErrorMsg(errorMsg);
        logService.addLog(vo);
	}
	
	public void writeLogWithAnalysis(String data, String observeValue,
			String observeValue2, String observeValue3, String analysisCond,
			MonitorStatus status, String errorMsg) {
		Date monitorDatetime = config.getMonitoringDatetime();
		if (data == null) {
			data = "";
		}
        CollectLogMgmtVO vo = new CollectLogMgmtVO();
        vo.setGroupId(config.getDevice().getGroupId());
        vo.setDeviceId(config.getDevice().getDeviceId());
        vo.setCollectId(config.getCollection().getCollectId());
        vo.setCollectType(config.getCollection().getCollectType());
        vo.setLogDate(DateUtil.formatDate(monitorDatetime,"yyyyMMddHHmmss"));
        vo.setLogData(data);
        vo.setTarget(config.getCollection().getTarget());
        vo.setColDataSize(data.length());
        vo.setObserveVal(observeValue);
        vo.setObserveVal2(observeValue2);
        vo.setObserveVal3(observeValue3);
        vo.setColCount(1);
        vo.setStatus(status);
        vo.setErrorMsg(errorMsg);
        vo.setAnalysisCond(analysisCond);
        logService.addLog(vo);
		
	}
	/**
	 * Like writeLogWithAnalysis, but the count comes from the caller instead of being 1, and the
	 * second and third observed values are forced to empty strings.
	 */
	public void writeLogWithCount(String data, String observeValue, int logCount, String analysisCond, MonitorStatus status, String errorMsg) {
		Date monitorDatetime = config.getMonitoringDatetime();
		if (data == null) {
			data = "";
		}
        CollectLogMgmtVO vo = new CollectLogMgmtVO();
        vo.setGroupId(config.getDevice().getGroupId());
        vo.setDeviceId(config.getDevice().getDeviceId());
        vo.setCollectId(config.getCollection().getCollectId());
        vo.setCollectType(config.getCollection().getCollectType());
        vo.setLogDate(DateUtil.formatDate(monitorDatetime, "yyyyMMddHHmmss"));
        vo.setLogData(data);
        vo.setTarget(config.getCollection().getTarget());
        vo.setColDataSize(data.length());
        vo.setObserveVal(observeValue);
        vo.setObserveVal2("");
        vo.setObserveVal3("");
        vo.setColCount(logCount);
        vo.setStatus(status);
        vo.setErrorMsg(errorMsg);
        vo.setAnalysisCond(analysisCond);
        logService.addLog(vo);
}
}
