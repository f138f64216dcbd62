/*
 * Typed accessors over a JSON map describing one log collection setting's state: each setter puts
 * its value under a fixed key, and getCollectId reads the collectId entry back.
 */
package com.selnolia.lsc.global;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.json.simple.JSONObject;

/**
 * 로그 수집 설정 JSON Object
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CollectParamJson extends JSONObject {

    public int getCollectId() {
        // Unboxing the cast throws NullPointerException if collectId was never put, and
        // ClassCastException if a non-Integer value sits under that key.
        return (Integer) get("collectId");
    }

    public void setCollectId(int collectId) {
        put("collectId", collectId);
    }

    public void setDeviceName(String deviceName) {
        put("deviceName", deviceName);
    }

    public void setSettingName(String settingName) {
        put("settingName", settingName);
    }

    public void setStartDate(String startDate) {
        put("startDate", startDate);
    }

    public void setEndDate(String endDate) {
        put("endDate", endDate);
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public void setError(String error) {
        put("error", error);
    }

    public void setTimestamp(String timestamp) {
        put("timestamp", timestamp);
    }

}
