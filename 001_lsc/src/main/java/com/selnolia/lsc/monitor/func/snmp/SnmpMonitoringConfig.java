/*
 * Mutable settings holder for one SNMP poll: target address, transport, community, the OID or
 * interface name to query, and SNMPv3 credentials. Every field except collectId starts with a
 * non-null default (empty strings, UDP, version 0, security level 1). getSnmpV3Option packs the v3
 * fields into a SnmpV3Option only when the version is 3.
 */
package com.selnolia.lsc.monitor.func.snmp;

public class SnmpMonitoringConfig {

    /**
     * Null until set. SnmpInterfaceManager uses it as part of its history key.
     */
    private Integer collectId = null;
    private String ipAddress = "";
    private String target = "";
    private String protocol = "UDP";
    private String community = "";
    /**
     * The general query path looks this OID up in OID management and walks it. A non-empty value
     * also enables the fallback in SnmpQueryProcessorNetStare after a plugin failure.
     */
    private String oidString = "";          // oid
    /**
     * SnmpInterfaceManager uses this as a case-insensitive interface-name filter, where empty
     * means all interfaces.
     */
    private String oidOptValue = "";        // 조회 대상 인터페이스명 설정 
    
    /**
     * These v3 fields are copied out only by getSnmpV3Option, and only when snmpVersion is 3.
     */
    private String snmpUserId = "";         // V3
    private Integer snmpAuthProtocol = 0;   // V3
    private String snmpAuthPassword = "";   // V3
    private Integer snmpPrivProtocol = 0;   // V3
    private String snmpPrivPassword = "";   // V3
    private String snmpContextname = "";    // V3
    private String snmpEngineid = "";       // V3
    
    /**
     * Only the value 3 is checked here, to decide whether v3 options are built; any other value is
     * passed on to SnmpUtil as given.
     */
    private Integer snmpVersion = 0;        // V3(3)
    private Integer snmpSecurityLevel = 1;  // V3
    private Integer retry = 0;
    
    public SnmpMonitoringConfig(){}

    public Integer getCollectId() {
        return collectId;
    }

    public void setCollectId(Integer collectId) {
        this.collectId = collectId;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    public String getTarget() {
        return target;
    }
    /**
     * A null target is ignored, which keeps the previous value (initially empty).
     */
    public void setTarget(String target) {
        if( target!=null )
            this.target = target;
    }
    public String getCommunity() {
        return community;
    }
    public void setCommunity(String community) {
        this.community = community;
    }

    public String getOidString() {
        return oidString;
    }
    public void setOidString(String oid) {
        this.oidString = oid;
    }
    
    public int getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(int snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    /**
     * Integer.valueOf throws NumberFormatException on a null or non-numeric string, and the
     * version is then left unchanged.
     */
    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = Integer.valueOf(snmpVersion);
    }

    public int getSnmpSecurityLevel() {
        return snmpSecurityLevel;
    }

    public void setSnmpSecurityLevel(int snmpSecurityLevel) {
        this.snmpSecurityLevel = snmpSecurityLevel;
    }

    /**
     * Same parsing rule as the string version setter: a null or non-numeric string throws and
     * leaves the level unchanged.
     */
    public void setSnmpSecurityLevel(String snmpSecurityLevel) {
        this.snmpSecurityLevel = Integer.valueOf(snmpSecurityLevel);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getOidOptValue() {
        return oidOptValue;
    }

    public void setOidOptValue(String oidOptValue) {
        this.oidOptValue = oidOptValue;
    }

    // V3 option setting..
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

    /**
     * Returns null for any version other than 3, so callers must accept a null option. Each call
     * builds a new object from the current values, so later setter calls do not change an option
     * already returned.
     */
    public SnmpV3Option getSnmpV3Option(){
        SnmpV3Option v3Opt = null;
        if (snmpVersion == 3) {
            v3Opt = new SnmpV3Option();
            v3Opt.setSnmpSecurityLevel(this.getSnmpSecurityLevel());
            v3Opt.setSnmpUserId(this.getSnmpUserId());
            v3Opt.setSnmpAuthProtocol(this.getSnmpAuthProtocol());
            v3Opt.setSnmpAuthPassword(this.getSnmpAuthPassword());
            v3Opt.setSnmpPrivProtocol(this.getSnmpPrivProtocol());
            v3Opt.setSnmpPrivPassword(this.getSnmpPrivPassword());
            v3Opt.setSnmpContextname(this.getSnmpContextname());
            v3Opt.setSnmpEngineid(this.getSnmpEngineid());
        }
        return v3Opt;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }
    
    
}
