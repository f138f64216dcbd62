/*
 * Holds the values and status text gathered for one SNMP alert as mutable fields, each starting as
 * an empty string so readers never get null unless a setter stores null.
 */
package com.selnolia.lsc.monitor.collection.support.action.snmp;

import org.json.simple.JSONArray;

/**
 * <p>アラート時のステータス・値を保持するクラス</p>
 */
public class SnmpAlertData {

    private String observeValue = "";
    private String extendedObserveValue = "";
    private String observeValueRaw = "";
    private String error = "";
    private String message = "";
    private String outputMessage = "";

    private String observeValueSum = "";
    /**
     * Created with the object; the getter hands back this same instance, so whatever a caller adds
     * to the returned array stays in this object.
     */
    private JSONArray jsonArray = new JSONArray();

    public String getObserveValue() {
        return observeValue;
    }

    public void setObserveValue(String observeValue) {
        this.observeValue = observeValue;
    }

    public String getExtendedObserveValue() {
        return extendedObserveValue;
    }

    public void setExtendedObserveValue(String extendedObserveValue) {
        this.extendedObserveValue = extendedObserveValue;
    }

    /**
     * Only the setter exists for the raw value, so this class gives no way to read it back.
     */
    public void setObserveValueRaw(String observeValueRaw) {
        this.observeValueRaw = observeValueRaw;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the outputMessage
     */
    public String getOutputMessage() {
        return outputMessage;
    }

    /**
     * @param outputMessage [String]
     */
    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    /**
     * @return the observeValueSum
     */
    public String getObserveValueSum() {
        return observeValueSum;
    }

    /**
     * @param observeValueSum the observeValueSum to set
     */
    public void setObserveValueSum(String observeValueSum) {
        this.observeValueSum = observeValueSum;
    }

    /**
     * @return the jsonArray
     */
    public JSONArray getJsonArray() {
        return jsonArray;
    }

}
