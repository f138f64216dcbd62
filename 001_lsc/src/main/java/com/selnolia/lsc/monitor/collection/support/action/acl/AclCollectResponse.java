/*
 * Carries one fetch result from collectAclLog to processQuery and processLogging: the event count,
 * the time key of the newest event and the file holding the fetched events.
 */
package com.selnolia.lsc.monitor.collection.support.action.acl;

public class AclCollectResponse {

    /** 取得成否 */
    private boolean success = false;
    /** メッセージ */
    private String message = "";
    /**
     * Number of fetched events. Zero makes processLogging write one no-data event, and it keeps
     * the stored fetch time from moving forward.
     */
    private int rowCount = 0;
    /**
     * Time key of the newest fetched event. It is stored as the next fetch start once a scan
     * succeeds.
     */
    private String lastTime = "";
    /**
     * Path of the fetched event file. processLogging deletes it when done.
     */
    private String fileName = "";
    /**
     * 取得成否を設定
     *
     * @param isSuccess
     *            取得成否
     */
    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTimeStamp) {
        this.lastTime = lastTimeStamp;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * event count を取得
     *
     * @return event count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * event countを設定
     *
     * @param eventCount
     */
    public void setRowCount(int eventCount) {
        this.rowCount = eventCount;
    }

}
