/*
 * Plain holder for one alert mail recipient of a collection: its id, the owning collection id, the
 * mail address, a use flag, and registration and modification dates kept as strings. Both ids
 * start null until set, and all string fields start empty.
 */
package com.selnolia.lsc.db.collect.vo;

public class AlertEmailVO {
	private Integer alertEmailId = null;
	private Integer collectId = null;
	private String mailAddress = "";
	private String mailUse = "";
	private String regDate = "";
	private String modDate = "";

	public Integer getAlertEmailId() {
		return alertEmailId;
	}

	public void setAlertEmailId(Integer alertEmailId) {
		this.alertEmailId = alertEmailId;
	}

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getMailUse() {
		return mailUse;
	}

	public void setMailUse(String mailUse) {
		this.mailUse = mailUse;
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
