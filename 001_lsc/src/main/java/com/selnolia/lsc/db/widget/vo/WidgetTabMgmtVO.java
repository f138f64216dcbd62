/*
 * Carries one widget tab's number, name, order number and registration and modification dates as
 * plain get/set properties with no logic of its own.
 */
package com.selnolia.lsc.db.widget.vo;

/**
 * 위젯 탭 매핑 관리 VO
 */
public class WidgetTabMgmtVO {
	/**
	 * Boxed Integer fields stay null until set.
	 */
	private Integer widgetTabOrderNo;
	private Integer widgetTabNo;
	private String widgetTabNm;
	/**
	 * Both dates are plain strings, so nothing here parses or checks their format.
	 */
	private String regDate;
	private String modDate;

	public Integer getWidgetTabOrderNo() {
		return widgetTabOrderNo;
	}
	public void setWidgetTabOrderNo(Integer widgetTabOrderNo) {
		this.widgetTabOrderNo = widgetTabOrderNo;
	}
	public Integer getWidgetTabNo() {
		return widgetTabNo;
	}
	public void setWidgetTabNo(Integer widgetTabNo) {
		this.widgetTabNo = widgetTabNo;
	}
	public String getWidgetTabNm() {
		return widgetTabNm;
	}
	public void setWidgetTabNm(String widgetTabNm) {
		this.widgetTabNm = widgetTabNm;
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
