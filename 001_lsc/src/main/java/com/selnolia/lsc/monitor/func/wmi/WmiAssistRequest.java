/*
 * Carries one assist WMI request as a plain bean that the endpoint fills and reads back. No field
 * is checked, defaulted or converted here, so each getter returns exactly what was last set, or
 * null if nothing was.
 */
package com.selnolia.lsc.monitor.func.wmi;

/**
 * Request body for the assist WMI endpoints (/mon/wmi, /mon/wmm): the target, its credentials,
 * the WQL to run, the row limit and the watchdog timeout.
 */
public class WmiAssistRequest {

	/**
	 * These are boxed Integer rather than int, so collectId, maxRowCount and watchDogTimeout stay
	 * null when absent, and callers must handle that before unboxing.
	 */
	private Integer collectId;
	private String userId;
	private String userPassword;
	private String domain;
	private String serverIp;
	private String wql;
	private Integer maxRowCount;
	private Integer watchDogTimeout;

	/**
	 * The no-argument constructor leaves every field null; values arrive only through the setters.
	 */
	public WmiAssistRequest() {

	}

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getWql() {
		return wql;
	}

	public void setWql(String wql) {
		this.wql = wql;
	}

	public Integer getMaxRowCount() {
		return maxRowCount;
	}

	public void setMaxRowCount(Integer maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	public Integer getWatchDogTimeout() {
		return watchDogTimeout;
	}

	public void setWatchDogTimeout(Integer watchDogTimeout) {
		this.watchDogTimeout = watchDogTimeout;
	}
}
