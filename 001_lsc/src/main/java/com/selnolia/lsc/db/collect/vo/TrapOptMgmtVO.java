/*
 * Carries one trap collection option set. That set has ids, an option type, per-instance entries,
 * an SNMP community string and the user-based SNMP security settings. Every field has a non-null
 * default, so a fresh object can be read without null checks until a setter stores null. The ids
 * start at -1, the option type at "0", the version and security level at 1, and the protocol codes
 * at 0. The string fields start empty.
 */
package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * TrapOptMgmtのVO.
 */
public class TrapOptMgmtVO {

    private Integer collectId = -1;
    private Integer optId = -1;
    private String optType = "0";
    /**
     * Starts as an empty mutable list; setInstances replaces it with the caller's list rather than
     * copying it.
     */
    private List<TrapOptInstance> instances = Lists.newArrayList();

    private String community = "";

    private int snmpVersion = 1;

    // user base model
    private int snmpSecurityLevel = 1;
    /**
     * The user name, passwords, context name and engine id start as empty strings. Unlike the Wmi
     * setters, these setters accept null and store it.
     */
    private String snmpUserId = "";
    /**
     * The auth and privacy protocol codes default to 0 and are plain ints, so they can never be
     * null.
     */
    private int snmpAuthProtocol = 0;
    private String snmpAuthPassword = "";
    private int snmpPrivProtocol = 0;
    private String snmpPrivPassword = "";
    private String snmpContextname = "";
    private String snmpEngineid = "";

    public Integer getCollectId() {
        return collectId;
    }

    public void setCollectId(Integer collectId) {
        this.collectId = collectId;
    }

    public Integer getOptId() {
        return optId;
    }

    public void setOptId(Integer optId) {
        this.optId = optId;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(int snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public int getSnmpSecurityLevel() {
        return snmpSecurityLevel;
    }

    public void setSnmpSecurityLevel(int snmpSecurityLevel) {
        this.snmpSecurityLevel = snmpSecurityLevel;
    }

    public String getSnmpUserId() {
        return snmpUserId;
    }

    public void setSnmpUserId(String snmpUserId) {
        this.snmpUserId = snmpUserId;
    }

    public int getSnmpAuthProtocol() {
        return snmpAuthProtocol;
    }

    public void setSnmpAuthProtocol(int snmpAuthProtocol) {
        this.snmpAuthProtocol = snmpAuthProtocol;
    }

    public String getSnmpAuthPassword() {
        return snmpAuthPassword;
    }

    public void setSnmpAuthPassword(String snmpAuthPassword) {
        this.snmpAuthPassword = snmpAuthPassword;
    }

    public int getSnmpPrivProtocol() {
        return snmpPrivProtocol;
    }

    public void setSnmpPrivProtocol(int snmpPrivProtocol) {
        this.snmpPrivProtocol = snmpPrivProtocol;
    }

    public String getSnmpPrivPassword() {
        return snmpPrivPassword;
    }

    public void setSnmpPrivPassword(String snmpPrivPassword) {
        this.snmpPrivPassword = snmpPrivPassword;
    }

    public String getSnmpContextname() {
        return snmpContextname;
    }

    public void setSnmpContextname(String snmpContextname) {
        this.snmpContextname = snmpContextname;
    }

    public String getSnmpEngineid() {
        return snmpEngineid;
    }

    public void setSnmpEngineid(String snmpEngineid) {
        this.snmpEngineid = snmpEngineid;
    }

    public List<TrapOptInstance> getInstances() {
        return instances;
    }

    /**
     * Keeps the given list by reference, so later changes by the caller are visible through
     * getInstances.
     */
    public void setInstances(List<TrapOptInstance> instances) {
        this.instances = instances;
    }

}
