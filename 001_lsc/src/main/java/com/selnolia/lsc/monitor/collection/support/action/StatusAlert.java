/*
 * Pairs the status an alert set with the content of that alert row. Both values can be replaced
 * after construction through the setters, and nothing here checks either for null.
 */
package com.selnolia.lsc.monitor.collection.support.action;

import com.selnolia.lsc.monitor.status.MonitorStatus;

/**
 * ステータスとアラート行内容の組
 */
public class StatusAlert {

	/** アラートにより設定されたステータス */
	private MonitorStatus status;
	/** アラート行の内容 */
	private String alertRowContent;

	public StatusAlert(MonitorStatus status, String alertRowContent) {
		this.status = status;
		this.alertRowContent = alertRowContent;
	}

	public MonitorStatus getStatus() {
		return status;
	}
	public void setStatus(MonitorStatus status) {
		this.status = status;
	}
	public String getAlertRowContent() {
		return alertRowContent;
	}
	public void setAlertRowContent(String alertRowContent) {
		this.alertRowContent = alertRowContent;
	}
}
