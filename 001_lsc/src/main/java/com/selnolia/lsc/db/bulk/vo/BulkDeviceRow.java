/*
 * Holds one input row of a bulk device registration: its row number, the raw split tokens and
 * column count, the device, SNMP, log-retention and alert-skip values taken from it, and the
 * validation errors found for it. Errors collect in an internal list through addError or
 * addErrorText and are read back as one comma-joined string, and hasError reports whether any were
 * added. Only the SNMP version setter transforms its input; every other setter stores the value as
 * given.
 */
package com.selnolia.lsc.db.bulk.vo;

import java.util.ArrayList;
import java.util.List;

public class BulkDeviceRow {

	private int rowNo;
	/**
	 * Kept as the array reference passed in, and getRawTokens returns that same array, so edits
	 * made through either side are shared.
	 */
	private String[] rawTokens;
	/**
	 * Stored separately from rawTokens; nothing here checks that it matches rawTokens.length.
	 */
	private int dataColumnLength;
	/**
	 * Final and created with the object, so it is never null; entries keep insertion order and
	 * duplicates are kept.
	 */
	private final List<String> errors = new ArrayList<String>();

	private String groupName;
	private String deviceName;
	private String deviceIp;
	private String community;
	private String icon;
	private String snmpVersion;
	private String snmpUserid;
	private String snmpLevel;
	private String snmpAuthProtocol;
	private String snmpAuthPassword;
	private String snmpPrivProtocol;
	private String snmpPrivPassword;
	private String snmpContextname;
	private String snmpEngineid;
	private String collLogKeepDay;
	private String collLogKeepUnit;
	private String collLogKeepCond;
	private String monitorInterval;

	/**
	 * Boxed Integer that stays null until setGroupId is called, so unboxing it before then throws
	 * NullPointerException.
	 */
	private Integer groupId;
	private String alertSkipPeriodSetting;
	private String alertSkipPeriodStart;
	private String alertSkipPeriodEnd;
	private String alertSkipPeriodType;
	private String alertSkipPeriodWeek;
	private String alertSkipPeriodDow;
	private String alertSkipPeriodDate;

	/**
	 * Stores reg and msg joined by a colon, e.g. addError("ip", "bad") stores "ip:bad"; a null
	 * argument becomes the text null through string concatenation.
	 */
	public void addError(String reg, String msg) {
		errors.add(reg + ":" + msg);
	}

	public boolean hasError() {
		return errors.isEmpty() == false;
	}

	/**
	 * Joins the entries with commas and no spaces in insertion order, e.g. "ip:bad,name:empty";
	 * with no entries the result is an empty string.
	 */
	public String getErrorText() {
		return String.join(",", errors);
	}

	/**
	 * Empties the list in place, so hasError returns false until a new entry is added.
	 */
	public void clearErrors() {
		errors.clear();
	}

	/**
	 * Adds the text unchanged, without the colon format of addError, so a string from getErrorText
	 * can be added back as a single entry.
	 */
	public void addErrorText(String errorText) {
		errors.add(errorText);
	}

	public int getRowNo() {
		return this.rowNo;
	}

	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}

	public String[] getRawTokens() {
		return this.rawTokens;
	}

	public void setRawTokens(String[] rawTokens) {
		this.rawTokens = rawTokens;
	}

	public int getDataColumnLength() {
		return this.dataColumnLength;
	}

	public void setDataColumnLength(int dataColumnLength) {
		this.dataColumnLength = dataColumnLength;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Returns the mapped code stored by setSnmpVersion, not the value that was passed in.
	 */
	public String getSnmpVersion() {
		return snmpVersion;
	}
	/**
	 * Maps the input code to the stored code: "1" becomes "0", "2" becomes "1", "3" stays "3" and
	 * "0" becomes "-1"; any other value, null included, is kept as is. The mapping is not
	 * idempotent: feeding a stored "1" back in stores "0".
	 */
	public void setSnmpVersion(String snmpVersion) {
		if ("1".equals(snmpVersion)) {
			this.snmpVersion = "0";
		} else if ("2".equals(snmpVersion)) {
			this.snmpVersion = "1";
		} else if ("3".equals(snmpVersion)) {
			this.snmpVersion = "3";
		} else if ("0".equals(snmpVersion)) {
			this.snmpVersion = "-1";
		} else {
			this.snmpVersion = snmpVersion;
		}
	}

	public String getSnmpUserid() {
		return snmpUserid;
	}

	public void setSnmpUserid(String snmpUserid) {
		this.snmpUserid = snmpUserid;
	}

	public String getSnmpLevel() {
		return snmpLevel;
	}

	public void setSnmpLevel(String snmpLevel) {
		this.snmpLevel = snmpLevel;
	}

	public String getSnmpAuthProtocol() {
		return snmpAuthProtocol;
	}

	public void setSnmpAuthProtocol(String snmpAuthProtocol) {
		this.snmpAuthProtocol = snmpAuthProtocol;
	}

	public String getSnmpAuthPassword() {
		return snmpAuthPassword;
	}

	public void setSnmpAuthPassword(String snmpAuthPassword) {
		this.snmpAuthPassword = snmpAuthPassword;
	}

	public String getSnmpPrivProtocol() {
		return snmpPrivProtocol;
	}

	public void setSnmpPrivProtocol(String snmpPrivProtocol) {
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

	public String getCollLogKeepDay() {
		return collLogKeepDay;
	}

	public void setCollLogKeepDay(String collLogKeepDay) {
		this.collLogKeepDay = collLogKeepDay;
	}

	public String getCollLogKeepUnit() {
		return collLogKeepUnit;
	}

	public void setCollLogKeepUnit(String collLogKeepUnit) {
		this.collLogKeepUnit = collLogKeepUnit;
	}

	public String getCollLogKeepCond() {
		return collLogKeepCond;
	}

	public void setCollLogKeepCond(String collLogKeepCond) {
		this.collLogKeepCond = collLogKeepCond;
	}

	public String getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(String monitorInterval) {
		this.monitorInterval = monitorInterval;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getAlertSkipPeriodSetting() {
		return alertSkipPeriodSetting;
	}

	public void setAlertSkipPeriodSetting(String alertSkipPeriodSetting) {
		this.alertSkipPeriodSetting = alertSkipPeriodSetting;
	}

	public String getAlertSkipPeriodStart() {
		return alertSkipPeriodStart;
	}

	public void setAlertSkipPeriodStart(String alertSkipPeriodStart) {
		this.alertSkipPeriodStart = alertSkipPeriodStart;
	}

	public String getAlertSkipPeriodEnd() {
		return alertSkipPeriodEnd;
	}

	public void setAlertSkipPeriodEnd(String alertSkipPeriodEnd) {
		this.alertSkipPeriodEnd = alertSkipPeriodEnd;
	}

	public String getAlertSkipPeriodType() {
		return alertSkipPeriodType;
	}

	public void setAlertSkipPeriodType(String alertSkipPeriodType) {
		this.alertSkipPeriodType = alertSkipPeriodType;
	}

	public String getAlertSkipPeriodWeek() {
		return alertSkipPeriodWeek;
	}

	public void setAlertSkipPeriodWeek(String alertSkipPeriodWeek) {
		this.alertSkipPeriodWeek = alertSkipPeriodWeek;
	}

	public String getAlertSkipPeriodDow() {
		return alertSkipPeriodDow;
	}

	public void setAlertSkipPeriodDow(String alertSkipPeriodDow) {
		this.alertSkipPeriodDow = alertSkipPeriodDow;
	}

	public String getAlertSkipPeriodDate() {
		return alertSkipPeriodDate;
	}

	public void setAlertSkipPeriodDate(String alertSkipPeriodDate) {
		this.alertSkipPeriodDate = alertSkipPeriodDate;
	}
}
