/*
 * Holds one widget mapping row as plain get/set properties: group and device ids and names, tab
 * and order numbers, widget id, number and info, dates, title and periods. Only two members carry
 * logic: getMonItemListAsList turns the stored comma-joined item string into a list, and
 * setDatePeriod normalizes its input to at least three comma parts before storing it.
 */
package com.selnolia.lsc.db.widget.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 위젯 매핑 관리 VO
 */
public class WidgetMgmtVO {
	private Integer groupId;
	private Integer deviceId;
	private Integer widgetTabNo;
	private String widgetId;
	private String widgetNo;
	private String widgetInfo;
	private Integer widgetOrderNo;
	/**
	 * Registration and modification dates are kept as strings, so no parsing or format check
	 * happens here.
	 */
	private String regDate;
	private String modDate;
	private String groupName;
	private String deviceName;
	private String deviceTitle;
	private String deviceTruncTitle;
	/**
	 * Comma-joined item string; getMonItemListAsList is the only member here that splits it.
	 */
	private String monItemList;

	private String title;
	/**
	 * Starts null and stays null until setDatePeriod runs, since that setter never stores null.
	 */
	private String datePeriod = null;
	private String refreshPeriod = null;

	
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	public Integer getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	public Integer getWidgetTabNo() {
		return widgetTabNo;
	}
	public void setWidgetTabNo(Integer widgetTabNo) {
		this.widgetTabNo = widgetTabNo;
	}
	public String getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}
	public String getWidgetNo() {
		return widgetNo;
	}
	public void setWidgetNo(String widgetNo) {
		this.widgetNo = widgetNo;
	}
	
	public String getWidgetInfo() {
		return widgetInfo;
	}
	public void setWidgetInfo(String widgetInfo) {
		this.widgetInfo = widgetInfo;
	}
	public Integer getWidgetOrderNo() {
		return widgetOrderNo;
	}
	public void setWidgetOrderNo(Integer widgetOrderNo) {
		this.widgetOrderNo = widgetOrderNo;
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
	public String getDeviceTitle() {
		return deviceTitle;
	}
	public void setDeviceTitle(String deviceTitle) {
		this.deviceTitle = deviceTitle;
	}
	public String getDeviceTruncTitle() {
		return deviceTruncTitle;
	}
	public void setDeviceTruncTitle(String deviceTruncTitle) {
		this.deviceTruncTitle = deviceTruncTitle;
	}
	/**
	 * Null or empty input yields a new mutable ArrayList, while any other value yields the
	 * fixed-size Arrays.asList view, where add or remove throws UnsupportedOperationException.
	 */
	public List<String> getMonItemListAsList() {
		if (StringUtils.isEmpty(monItemList)) {
			return new ArrayList<>();
		}
	// split(",") drops trailing empty parts and trims no spaces, so "a, b," gives ["a", " b"].
	return Arrays.asList(monItemList.split(","));
}

	public String getMonItemList() {
		return monItemList;
	}
	public void setMonItemList(String monItemList) {
		this.monItemList = monItemList;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDatePeriod() {
		return datePeriod;
	}
	/**
	 * Pads or replaces the value by its comma-separated part count. One part gets ",," appended,
	 * so "7" becomes "7,,". Two parts are replaced by "1,,". Three or more are kept. Trailing
	 * empty parts are counted, so a value such as "7,," counts as three parts and is kept.
	 */
	public void setDatePeriod(String datePeriod) {
		// Null or empty input becomes "1,,", which splits into three parts below and is stored
		// unchanged.
		if (StringUtils.isEmpty(datePeriod))
			datePeriod = "1,,";
		// The limit -1 is what keeps trailing empty parts in the count; without it "7,," would
		// count as one part and become "7,,,,".
		String[] items = datePeriod.split(",", -1);
		if (items.length == 1) {
			datePeriod += ",,";
		} else if (items.length < 3) {
			datePeriod = "1,,";
		}
		this.datePeriod = datePeriod;
	}
	public String getRefreshPeriod() {
		return refreshPeriod;
	}
	public void setRefreshPeriod(String refreshPeriod) {
		this.refreshPeriod = refreshPeriod;
	}
}
