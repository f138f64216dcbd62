/*
 * Plain holder for one collect's last recorded execution: an int collect id, a long registration
 * time and the execution time text, the type returned by
 * WmiEventLogPollingTimeRecordService.getLastWmiPollingRecord.
 */
package com.selnolia.lsc.db.log.vo;

public class LastedExecTimeVO {
    private int  collectId;
    private long regTm;
    private String lastedExecuteTimeStr;

    public int getCollectId() {
        return collectId;
    }
    public void setCollectId(int collectId) {
        this.collectId = collectId;
    }
    public long getRegTm() {
        return regTm;
    }
    public void setRegTm(long regTm) {
        this.regTm = regTm;
    }
    public String getLastedExecuteTimeStr() {return lastedExecuteTimeStr;}
    public void setLastedExecuteTimeStr(String s) {lastedExecuteTimeStr = s;}
}
