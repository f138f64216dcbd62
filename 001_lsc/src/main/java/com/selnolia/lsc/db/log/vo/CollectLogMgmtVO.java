/*
 * Mutable row object for a collect's log management data, with defaults that keep most getters
 * from returning null. Text fields start as empty strings, status starts as MonitorStatus.OK and
 * counters start at zero. Status can be set from a MonitorStatus or from text converted by
 * MonitorStatus.fromInteger, and the error and warning accessors share one field.
 */
package com.selnolia.lsc.db.log.vo;

import com.selnolia.lsc.monitor.status.MonitorStatus;

public class CollectLogMgmtVO {
	/**
	 * Only the three ids start as null and stay null until set.
	 */
	private Integer groupId   = null;
	private Integer deviceId  = null;
	private Integer collectId = null;
	private String deviceIp   = "";
	private String deviceName = "";
	private String collectName = "";
	private String collectType = "";
	private String target = "";
	
	private String logDate    = "";
	private String logSec     = "";
	private String logData    = "";
	
	private String observeVal  = "";
	private String observeVal2 = "";
	private String observeVal3 = "";
	
	private MonitorStatus status = MonitorStatus.OK;
	/**
	 * Primitive counts cannot be null; logCount and colCount are int, so a count above 2147483647
	 * cannot be stored, while colDataSize is long.
	 */
	private int logCount         = 0;
	private int colCount         = 0;
	private long colDataSize     = 0;

	private String warnMsg       = "";
	private String analysisCond  = "";
	
	public Integer getCollectId() {
		return collectId;
	}
	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}
	public String getLogData() {
		return logData;
	}
	public void setLogData(String logData) {
		this.logData = logData;
	}
	public int getColCount() {
		return colCount;
	}
	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
	public long getColDataSize() {
		return colDataSize;
	}
	public void setColDataSize(long colDataSize) {
		this.colDataSize = colDataSize;
	}
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	public Integer getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	public String getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getCollectName() {
		return collectName;
	}
	public void setCollectName(String collectName) {
		this.collectName = collectName;
	}
	public String getLogDate() {
		return logDate;
	}
	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}
	/**
	 * Alias of getWarnMsg: both read warnMsg, so setErrorMsg and setWarnMsg overwrite each other.
	 */
	public String getErrorMsg() {
		return warnMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.warnMsg = errorMsg;
	}
	public String getWarnMsg() {
		return warnMsg;
	}
	public void setWarnMsg(String warnMsg) {
		this.warnMsg = warnMsg;
	}
	public MonitorStatus getStatus() {
		return status;
	}
	public void setStatus(MonitorStatus status) {
		this.status = status;
	}
	/**
	 * Converts text through MonitorStatus.fromInteger; how null or non-numeric text is treated is
	 * decided there.
	 */
	public void setStatus(String status) {
		this.status = MonitorStatus.fromInteger(status);
	}
	/**
	 * Same conversion as setStatus(String), so a value supplied under the property name logStatus
	 * lands in status.
	 */
	public void setLogStatus(String status) {
		this.status = MonitorStatus.fromInteger(status);
	}
	public String getCollectType() {
		return collectType;
	}
	public void setCollectType(String collectType) {
		this.collectType = collectType;
	}
	public String getObserveVal() {
		return observeVal;
	}
	/**
	 * Null is ignored and the current value kept, which is the empty string unless set before;
	 * setObserveVal2 and setObserveVal3 follow the same rule.
	 */
	public void setObserveVal(String observeVal) {
		if( observeVal != null )
			this.observeVal = observeVal;
	}
	public String getObserveVal2() {
		return observeVal2;
	}
	public void setObserveVal2(String observeVal2) {
		if( observeVal2 != null )
			this.observeVal2 = observeVal2;
	}
	public String getObserveVal3() {
		return observeVal3;
	}
	public void setObserveVal3(String observeVal3) {
		if( observeVal3 != null )
			this.observeVal3 = observeVal3;
	}
	public String getTarget() {
		return target;
	}
	/**
	 * Unlike the observed-value setters, this and the other plain setters accept null and replace
	 * the empty-string default with it.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	public String getAnalysisCond() {
		return analysisCond;
	}
	public void setAnalysisCond(String analysisCond) {
		this.analysisCond = analysisCond;
	}
	public String getLogSec() {
		return logSec;
	}
	
	public void setLogSec(String logSec) {
		this.logSec = logSec;
	}
	public int getLogCount() {
		return logCount;
	}
	public void setLogCount(int logCount) {
		this.logCount = logCount;
	}
}
