/*
 * Plain bean carrying the result of automatic device identification: id, OID and name for the
 * maker, the device and the OS, plus an OS type name, the raw sysDescr text and unKnownCode. Each
 * field has a default, so a fresh instance returns 0, an empty string or -1 rather than null until
 * a setter runs. The class has no logic beyond paired getters and setters.
 */
package com.selnolia.lsc.web.col;

/**
 * 장비 자동 판별 연동을 위한 응답 클래스
 */
public class DevAutoJudgeResponse {

    /**
     * The int ids start at 0 and the strings start empty, so a caller reading an unset field gets
     * these defaults instead of null.
     */
    private int makerId = 0;
    private String makerOid = "";
    private String makerName = "";
    private int deviceId = 0;
    private String deviceOid = "";
    private String deviceName = "";
    private int osId = 0;
    private String osOid = "";
    private String osName = "";
    private String osTypeName = "";
    private String sysDescr = "";
    /**
     * Unlike the other int fields this one starts at -1, not 0, so an untouched instance can be
     * told apart from one where a code of 0 was stored.
     */
    private int unKnownCode = -1;
    public int getMakerId() {
        return makerId;
    }
    public void setMakerId(int makerId) {
        this.makerId = makerId;
    }
    public String getMakerOid() {
        return makerOid;
    }
    public void setMakerOid(String makerOid) {
        this.makerOid = makerOid;
    }
    public String getMakerName() {
        return makerName;
    }
    public void setMakerName(String makerName) {
        this.makerName = makerName;
    }
    public int getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
    public String getDeviceOid() {
        return deviceOid;
    }
    public void setDeviceOid(String deviceOid) {
        this.deviceOid = deviceOid;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public int getOsId() {
        return osId;
    }
    public void setOsId(int osId) {
        this.osId = osId;
    }
    public String getOsOid() {
        return osOid;
    }
    public void setOsOid(String osOid) {
        this.osOid = osOid;
    }
    public String getOsName() {
        return osName;
    }
    public void setOsName(String osName) {
        this.osName = osName;
    }
    public String getOsTypeName() {
        return osTypeName;
    }
    public void setOsTypeName(String osTypeName) {
        this.osTypeName = osTypeName;
    }
    public int getUnKnownCode() {
        return unKnownCode;
    }
    public void setUnKnownCode(int unKnownCode) {
        this.unKnownCode = unKnownCode;
    }
    public String getSysDescr() {
        return sysDescr;
    }
    public void setSysDescr(String sysDescr) {
        this.sysDescr = sysDescr;
    }
}
