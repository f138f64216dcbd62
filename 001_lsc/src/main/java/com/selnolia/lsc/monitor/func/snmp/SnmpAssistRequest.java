/*
 * Carries the settings for one SNMP request: target address and OID, protocol version, community,
 * user security settings, timeout and retry count, a cache flag, and a request id with a
 * timestamp. Every field starts non-null with a default, and the setters store values as given,
 * without checks.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.common.SnmpMonitorConstants;

public class SnmpAssistRequest {
	
	private Integer collectId = Integer.valueOf(0);
	/**
	 * Kept as an Integer flag rather than a boolean, with a default of 0.
	 */
	private Integer useCache = Integer.valueOf(0);
	/**
	 * The default is taken from the shared SNMP constants instead of a literal.
	 */
	private Integer retryCount = SnmpMonitorConstants.DEFAULT_RETRY_COUNT;
	private Integer snmpVersion = Integer.valueOf(0);
	/**
	 * Default community string, used until another is set.
	 */
	private String community = "public";
    /**
     * These two field names start with a capital letter, but their accessors follow the usual
     * getOidString and getIpAddress form.
     */
    private String OidString = "";                                    
    private String IpAddress = "";
    /**
     * Boxed Long with a default of 3000; the class attaches no unit to it.
     */
    private Long timeout = Long.valueOf(3000);
    
    /**
     * User-based security settings: the protocols are integer codes, and the passwords are kept as
     * plain strings in this object.
     */
    private String snmpUserId = "";
    private Integer snmpAuthProtocol = Integer.valueOf(0);
    private String snmpAuthPassword = "";
    private Integer snmpPrivProtocol = Integer.valueOf(0);
    private String snmpPrivPassword = "";
    private String snmpContextname = "";                     
    private String snmpEngineid = "";
    /**
     * The only user security field whose default is neither empty nor zero.
     */
    private Integer snmpSecurityLevel = Integer.valueOf(1);
    
    /**
     * The request id defaults to 0 and the timestamp to empty text; the timestamp is kept as a
     * string and never parsed.
     */
    private Long requestId = Long.valueOf(0L);
    private String timeStamp = "";
    
	public Integer getCollectId() {
		return collectId;
	}
	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}
	public Integer getSnmpVersion() {
		return snmpVersion;
	}
	public void setSnmpVersion(Integer snmpVersion) {
		this.snmpVersion = snmpVersion;
	}
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String community) {
		this.community = community;
	}
	public String getOidString() {
		return OidString;
	}
	public void setOidString(String oidString) {
		OidString = oidString;
	}
	public String getIpAddress() {
		return IpAddress;
	}
	public void setIpAddress(String ipAddress) {
		IpAddress = ipAddress;
	}
	public Long getTimeout() {
		return timeout;
	}
	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}
	public String getSnmpUserId() {
		return snmpUserId;
	}
	public void setSnmpUserId(String snmpUserId) {
		this.snmpUserId = snmpUserId;
	}
	public Integer getSnmpAuthProtocol() {
		return snmpAuthProtocol;
	}
	public void setSnmpAuthProtocol(Integer snmpAuthProtocol) {
		this.snmpAuthProtocol = snmpAuthProtocol;
	}
	public String getSnmpAuthPassword() {
		return snmpAuthPassword;
	}
	public void setSnmpAuthPassword(String snmpAuthPassword) {
		this.snmpAuthPassword = snmpAuthPassword;
	}
	public Integer getSnmpPrivProtocol() {
		return snmpPrivProtocol;
	}
	public void setSnmpPrivProtocol(Integer snmpPrivProtocol) {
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
	public Integer getSnmpSecurityLevel() {
		return snmpSecurityLevel;
	}
	public void setSnmpSecurityLevel(Integer snmpSecurityLevel) {
		this.snmpSecurityLevel = snmpSecurityLevel;
	}
	public Integer getUseCache() {
		return useCache;
	}
	public void setUseCache(Integer useCache) {
		this.useCache = useCache;
	}
	public Long getRequestId() {
		return requestId;
	}
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public Integer getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}
}
