/*
 * Mutable holder of one collect's log state, device identity and observed values, exposed through
 * plain getters and setters with no logic or validation. Every field is a reference type, so
 * anything not set reads back as null.
 */
package com.selnolia.lsc.db.log.vo;

public class CacheItem {

    /**
     * Integer and Long are used instead of primitives, so a null getter result must be checked
     * before unboxing into int or long arithmetic.
     */
    private Integer collectId;
    /**
     * Date and second values are kept as strings exactly as set; no format is parsed or enforced.
     */
    private String logDate, logSec;
    /**
     * Status is held as a raw Integer here, while CollectLogMgmtVO converts its status text
     * through MonitorStatus.
     */
    private Integer logStatus;
    private String target;
    private Long logCount;
    private Long colCount;
    private Long colDataSize;

    /**
     * The three observed values, the condition and the message are free text, copied in and out
     * unchanged; unlike CollectLogMgmtVO, a null passed to setObserveVal here replaces the
     * previous value.
     */
    private String observeVal, observeVal2, observeVal3;
    private String analysisCond, warnMsg;
    private String logData;

    /**
     * Device name, IP and collect name are independent strings; nothing in this class ties them to
     * collectId.
     */
    private String deviceName, deviceIp, collectName;


    public Integer getCollectId() {
        return collectId;
    }
    public void setCollectId(Integer collectId) {
        this.collectId = collectId;
    }
    public String getLogSec() {
        return logSec;
    }
    public void setLogSec(String logSec) {
        this.logSec = logSec;
    }
    public String getLogDate() {
        return logDate;
    }
    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }
    public Integer getLogStatus() {
        return logStatus;
    }
    public void setLogStatus(Integer logStatus) {
        this.logStatus = logStatus;
    }
    public String getTarget() {
        return target;
    }
    public void setTarget(String target) {
        this.target = target;
    }

    public Long getLogCount() {
        return logCount;
    }

    public void setLogCount(Long logCount) {
        this.logCount = logCount;
    }

    public Long getColCount() {
        return colCount;
    }

    public void setColCount(Long colCount) {
        this.colCount = colCount;
    }

    public Long getColDataSize() {
        return colDataSize;
    }

    public void setColDataSize(Long colDataSize) {
        this.colDataSize = colDataSize;
    }

    public String getObserveVal() {
        return observeVal;
    }

    public void setObserveVal(String observeVal) {
        this.observeVal = observeVal;
    }

    public String getObserveVal2() {
        return observeVal2;
    }

    public void setObserveVal2(String observeVal2) {
        this.observeVal2 = observeVal2;
    }

    public String getObserveVal3() {
        return observeVal3;
    }

    public void setObserveVal3(String observeVal3) {
        this.observeVal3 = observeVal3;
    }

    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public String getLogData() {
        return logData;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    public String getAnalysisCond() {
        return analysisCond;
    }

    public void setAnalysisCond(String analysisCond) {
        this.analysisCond = analysisCond;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getCollectName() {
        return collectName;
    }

    public void setCollectName(String collectName) {
        this.collectName = collectName;
    }
}
