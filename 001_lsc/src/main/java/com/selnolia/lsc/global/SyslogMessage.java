package com.selnolia.lsc.global;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.json.simple.JSONObject;

/**
 * Syslog 메시지 JSON 구조체
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SyslogMessage extends JSONObject {

    /**
     * 단말장치 IP 추출
     *
     * @return
     */
    public String getDeviceIp() {
        // Returns null when the key was never put. A non-String value throws ClassCastException.
        return (String) get("deviceIp");
    }

    /**
     * 단말장치 IP 지정
     *
     * @param deviceIp
     */
    public void setDeviceIp(String deviceIp) {
        put("deviceIp", deviceIp);
    }

    /**
     * 로그메시지 추출
     *
     * @return
     */
    public String getMessage() {
        return (String) get("message");
    }

    /**
     * 로그 메시지 지정
     *
     * @param message
     */
    public void setMessage(String message) {
        put("message", message);
    }

    /**
     * 분류 추출
     *
     * @return
     */
    public int getFacility() {
        // Unboxes the stored Integer. An unset facility throws NullPointerException, and another
        // number type throws ClassCastException.
        return (Integer) get("facility");
    }

    /**
     * 분류 지정
     *
     * @param facility
     */
    public void setFacility(int facility) {
        // Boxed as Integer so the cast in getFacility holds.
        put("facility", facility);
    }

    /**
     * 심각도 추출
     *
     * @return
     */
    public int getLevel() {
        // Same unboxing rule as getFacility: throws when level is unset or stored as another
        // number type.
        return (Integer) get("level");
    }

    /**
     * 심각도 지정
     *
     * @param level
     */
    public void setLevel(int level) {
        put("level", level);
    }

    /**
     * 발생시간 추출
     *
     * @return
     */
    public String getTimestamp() {
        return (String) get("timestamp");
    }

    /**
     * 발생시간 지정
     *
     * @param timestamp
     */
    public void setTimestamp(String timestamp) {
        put("timestamp", timestamp);
    }

}
