/*
 * Holds one timezone row as filled by the timezone mapper, adding timezone columns to the common
 * fields inherited from BaseMgmtVO.
 */
package com.selnolia.lsc.db.timezone.vo;

import com.selnolia.lsc.db.collect.vo.BaseMgmtVO;

public class TimezoneMgmtVO extends BaseMgmtVO {

	private String timezone;      //timezone
	/**
	 * Boxed, so a missing sort value stays null rather than 0.
	 */
	private Integer orderbyNo;
	private String basicSelectYn;   //기본 TimeZone여부
	private String timezoneName;  //TimeZone명
	private String timezoneDesc;  //TimeZone설명
	/**
	 * Kept as text; this class never parses it into a numeric offset.
	 */
	private String timezoneInterval;  //TimeZone차이

	/**
	 * The accessors do no validation, so any field may be null until the mapper sets it.
	 */
	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Integer getOrderbyNo() {
		return orderbyNo;
	}

	public void setOrderbyNo(Integer orderbyNo) {
		this.orderbyNo = orderbyNo;
	}

	public String getBasicSelectYn() {
		return basicSelectYn;
	}

	public void setBasicSelectYn(String basicSelectYn) {
		this.basicSelectYn = basicSelectYn;
	}

	public String getTimezoneName() {
		return timezoneName;
	}

	public void setTimezoneName(String timezoneName) {
		this.timezoneName = timezoneName;
	}

	public String getTimezoneDesc() {
		return timezoneDesc;
	}

	public void setTimezoneDesc(String timezoneDesc) {
		this.timezoneDesc = timezoneDesc;
	}

	public String getTimezoneInterval() {
		return timezoneInterval;
	}

	public void setTimezoneInterval(String timezoneInterval) {
		this.timezoneInterval = timezoneInterval;
	}
}
