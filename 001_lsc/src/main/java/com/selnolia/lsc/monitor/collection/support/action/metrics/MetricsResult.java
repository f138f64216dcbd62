/*
 * Holds the outcome of one metrics collection as a mutable bean: a success flag, an error message
 * and numeric code, the collected result value, a last-exec-time value, extra info, and a list for
 * when several LXT keys apply. A fresh instance reads as a failure with empty strings, code 0 and
 * an empty key list until the setters fill it.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.collect.Lists;

import java.util.List;

public class MetricsResult {

    private boolean success = false; // true: success
    private String errorMessage = ""; // エラーメッセージ
    private int code = 0;
    private String resultValue = "";
    private String lxtValue = "";
    private String additionalInfo = ""; // 追加情報
    /**
     * Starts as an empty list, never null unless setLxtKeyList is given null. getLxtKeyList
     * returns this same list, so callers can add keys to it in place.
     */
    private List<String> lxtKeyList = Lists.newArrayList(); // 複数のLXTkeyがある場合

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }
    public String getResultValue() {
        return resultValue;
    }
    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }
    public String getLxtValue() {
        return lxtValue;
    }
    public void setLxtValue(String lxtValue) {
        this.lxtValue = lxtValue;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public List<String> getLxtKeyList() {
        return lxtKeyList;
    }

    public void setLxtKeyList(List<String> lxtKeyList) {
        this.lxtKeyList = lxtKeyList;
    }
}
