/*
 * A plain getter and setter bean with no logic or checks. Setters store each value unchanged, null
 * included.
 */
package com.selnolia.lsc.db.collect.vo;

/**
 * Fields every collect setting shares: its collect, device and group, protocol and dates.
 */
public class BaseMgmtVO {

	/**
	 * The ids are boxed and start as null. Every text field starts as "", so a new instance
	 * returns null text only after a setter has been given null.
	 */
	private Integer collectId;
	private String collectName = "";
	private String collectType = "";
	private Integer deviceId;
	/**
	 * The address is kept as text and is not checked as an address here.
	 */
	private String deviceIp = "";
	private String deviceName = "";
	private Integer groupId;
	private String groupName = "";
	private String protocol = "";
	private String sysObjectId = "";
	/**
	 * Dates are kept as strings, and no format is applied or checked here.
	 */
	private String regDate = "";
	private String modDate = "";

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getCollectName() {
		return collectName;
	}

	public void setCollectName(String collectName) {
		this.collectName = collectName;
	}

	public String getCollectType() {
		return collectType;
	}

	public void setCollectType(String collectType) {
		this.collectType = collectType;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSysObjectId() {
		return sysObjectId;
	}

	public void setSysObjectId(String sysObjectId) {
		this.sysObjectId = sysObjectId;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getModDate() {
		return modDate;
	}

	public void setModDate(String modDate) {
		this.modDate = modDate;
	}
}
