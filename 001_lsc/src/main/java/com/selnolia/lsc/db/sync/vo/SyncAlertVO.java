/*
 * Mutable bean holding the data of one alert and its notification mail: ids, device and collect
 * names, alert type, values and log text, mail status, subject and body, and detail fields.
 * Numeric ids have String overloads that parse leniently, and the alert flag has an int overload
 * that stores text. Every String field starts empty, not null.
 */
package com.selnolia.lsc.db.sync.vo;

import org.apache.commons.lang.math.NumberUtils;

public class SyncAlertVO {

	/**
	 * Integer ids default to 0, which is also what the String setters produce for input they
	 * cannot parse.
	 */
	private int alertMailId = 0;
	private int deviceInfoLocalId = 0;
	private int basicSettingLocalId = 0;
	private String deviceName = "";
	private String collectName = "";
	private String alertType = "";
	private String alertValue = "";
	private String alertValueDisplay = "";
	private String alertInfo = "";
	private String analysisValue = "";
	/**
	 * Kept as text; the int overload below converts its argument to decimal form.
	 */
	private String alertFlg = "";
	private String log = "";
	/**
	 * Numeric mail status, defaulting to 0 like the ids.
	 */
	private int alertMailStat = 0;
	private String subject = "";
	private String message = "";
	private String deviceIp = "";
	/**
	 * The event type defaults to the text "9999" and the detail type to the number 9999, so a new
	 * instance carries these values rather than empty or zero ones.
	 */
	private String alertMailEventType = "9999";                                  /* アラートメールイベント種別 */
    private int alertMailEventDetailType = 9999;                              /* アラートメールイベント詳細種別 */
    private String alertConditions = "";                                     /* 一部条件一致検知時のアラート条件 */
    private String detailMatchList = "";                                     /* 詳細情報(一致項目リスト) */
    private String detailList = "";                                          /* 詳細情報(詳細リスト) */
    private int incidentTime = 0;                                            /* 発生時間 */
    private String response = "";                                            /* 対応 */
    private String alertDate = "";                                           /* アラート日時 */
    private String alertContents = "";                                       /* アラート内容 */
    private String originalLogDisplay = ""; // メール本文用アラートログに表示オリジナルログ

	
	public int getAlertMailId() {
		return alertMailId;
	}
	public void setAlertMailId(int alertMailId) {
		this.alertMailId = alertMailId;
	}
	public int getDeviceInfoLocalId() {
		return deviceInfoLocalId;
	}
	public void setDeviceInfoLocalId(int deviceInfoLocalId) {
		this.deviceInfoLocalId = deviceInfoLocalId;
	}
	/**
	 * Parses with NumberUtils.toInt, so null, blank or non-numeric text such as "12a" sets 0
	 * instead of throwing, while "42" sets 42.
	 */
	public void setDeviceInfoLocalId(String deviceInfoLocalId) {
		this.deviceInfoLocalId = NumberUtils.toInt(deviceInfoLocalId);
	}
	public int getBasicSettingLocalId() {
		return basicSettingLocalId;
	}
	public void setBasicSettingLocalId(int basicSettingLocalId) {
		this.basicSettingLocalId = basicSettingLocalId;
	}
	/**
	 * Same lenient parsing as the device id overload: bad input becomes 0.
	 */
	public void setBasicSettingLocalId(String basicSettingLocalId) {
		this.basicSettingLocalId = NumberUtils.toInt(basicSettingLocalId);
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getCollectName() {
		return collectName;
	}
	public void setCollectName(String collectName) {
		this.collectName = collectName;
	}
	public String getAlertType() {
		return alertType;
	}
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}
	public String getAlertValue() {
		return alertValue;
	}
	public void setAlertValue(String alertValue) {
		this.alertValue = alertValue;
	}
	public String getAlertValueDisplay() {
		return alertValueDisplay;
	}
	public void setAlertValueDisplay(String alertValueDisplay) {
		this.alertValueDisplay = alertValueDisplay;
	}
	public String getAlertInfo() {
		return alertInfo;
	}
	public void setAlertInfo(String alertInfo) {
		this.alertInfo = alertInfo;
	}
	public String getAnalysisValue() {
		return analysisValue;
	}
	public void setAnalysisValue(String analysisValue) {
		this.analysisValue = analysisValue;
	}
	public String getAlertFlg() {
		return alertFlg;
	}
	public void setAlertFlg(String alertFlg) {
		this.alertFlg = alertFlg;
	}
	/**
	 * Stores the decimal string, so setAlertFlg(1) makes getAlertFlg return "1" and both overloads
	 * fill the same field.
	 */
	public void setAlertFlg(int alertFlg) {
		this.alertFlg = String.valueOf(alertFlg);
	}
	public String getLog() {
		return log;
	}
	/**
	 * Setters store what they are given, including null, so the empty defaults hold only until a
	 * caller passes null.
	 */
	public void setLog(String log) {
		this.log = log;
	}
	public int getAlertMailStat() {
		return alertMailStat;
	}
	public void setAlertMailStat(int alertMailStat) {
		this.alertMailStat = alertMailStat;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

public String getAlertDate() {
	return alertDate;
}
public void setAlertDate(String alertDate) {
	this.alertDate = alertDate;
}
/**
 * Returns the String form, whereas the detail type is an int, so code comparing the two must
 * convert between them.
 */
public String getAlertMailEventType() {
	return alertMailEventType;
}
public void setAlertMailEventType(String alertMailEventType) {
	this.alertMailEventType = alertMailEventType;
}
public int getAlertMailEventDetailType() {
	return alertMailEventDetailType;
}
public void setAlertMailEventDetailType(int alertMailEventDetailType) {
	this.alertMailEventDetailType = alertMailEventDetailType;
}
public String getAlertConditions() {
	return alertConditions;
}
public void setAlertConditions(String alertConditions) {
	this.alertConditions = alertConditions;
}
public String getDetailMatchList() {
	return detailMatchList;
}
public void setDetailMatchList(String detailMatchList) {
	this.detailMatchList = detailMatchList;
}
public String getDetailList() {
	return detailList;
}
/**
 * The accessors here are not in field order; setDetailList comes after the incident-time pair.
 */
public int getIncidentTime() {
	return incidentTime;
}
public void setIncidentTime(int incidentTime) {
	this.incidentTime = incidentTime;
}
public void setDetailList(String detailList) {
	this.detailList = detailList;
}
public String getResponse() {
	return response;
}
public void setResponse(String response) {
	this.response = response;
}
public String getAlertContents() {
	return alertContents;
}
public void setAlertContents(String alertContents) {
	this.alertContents = alertContents;
}
/**
 * Read and written independently of log; nothing in this class derives one from the other.
 */
public String getOriginalLogDisplay() {
	return originalLogDisplay;
}
public void setOriginalLogDisplay(String originalLogDisplay) {
	this.originalLogDisplay = originalLogDisplay;
}
}
