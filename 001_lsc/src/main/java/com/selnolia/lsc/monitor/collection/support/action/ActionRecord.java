/*
 * Holds one collected value with its status, alert row text, decision reason, monitoring window,
 * creation time and SNMP operation type. Dates are copied on every get and set, so a caller cannot
 * change a record's stored times through a returned or passed Date.
 */
package com.selnolia.lsc.monitor.collection.support.action;

import com.selnolia.lsc.monitor.func.snmp.SnmpOperationType;
import com.selnolia.lsc.monitor.status.MonitorStatus;

import java.util.Date;

public class ActionRecord {

	/** 状態 */
	private MonitorStatus status = MonitorStatus.OK;
	
	/** 値 */
	private Object value = null;
	
	private String alertRowContent = "";
	private String  decisionReason = "";
	private Date monitorEnd;
	private Date monitorStart;

	private Date created = null;
	
	private SnmpOperationType snmpOperationType = SnmpOperationType.snmpget;

	/**
	 * Start, end and creation times all start at construction time; start and end can be replaced
	 * later through the setters or markMonitorEndNow, while created cannot.
	 */
	public ActionRecord(MonitorStatus status) {
		monitorEnd   = new Date();
		monitorStart = new Date();
		this.status = status;
		this.created = new Date();
	}

	/** 値の状態を取得します */
	public MonitorStatus getStatus() {
		return status;
	}

	/** オブジェクトを取得します */
	public Object getValue() {
		return value;
	}
	/** オブジェクトを設定します */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new StringBuilder("Status =>")
				.append(getStatus())
				.append(" , Value => ").append(getValue()).toString();
	}
	public String getDecisionReason() {
		return decisionReason;
	}
	public void setDecisionReason(String decisionReason) {
		this.decisionReason = decisionReason;
	}

	// 日時は複製して受け渡す
	public Date getMonitorEnd() {
		return new Date(monitorEnd.getTime());
	}
	public void markMonitorEndNow() {
		this.monitorEnd = new Date();
	}
	/**
	 * Copies the given Date, so passing null throws NullPointerException.
	 */
	public void setMonitorEnd(final Date realMonitorEnd) {
		this.monitorEnd = new Date(realMonitorEnd.getTime());
	}
	public Date getMonitorStart() {
		return new Date(monitorStart.getTime());
	}
	public void setMonitorStart(final Date realMonitorStart) {
		this.monitorStart = new Date(realMonitorStart.getTime());
	}

	public SnmpOperationType getSnmpOperationType() {
		return snmpOperationType;
	}

	public void setSnmpOperationType(final SnmpOperationType snmpType) {
		this.snmpOperationType = snmpType;
	}
	public String getAlertRowContent() {
		return alertRowContent;
	}

	public void setAlertRowContent(String alertRowContent) {
		this.alertRowContent = alertRowContent;
	}
	public Date getCreated() {
		return new Date(created.getTime());
	}

	/**
	 * Copies every field except status and created, so the target keeps its own status and
	 * creation time while taking the source's value, times, SNMP type and texts.
	 */
	public void copyFrom(final ActionRecord source) {
		setValue(source.getValue());
		setAlertRowContent(source.getAlertRowContent());
		setMonitorStart(source.getMonitorStart());
		setMonitorEnd(source.getMonitorEnd());
		setSnmpOperationType(source.getSnmpOperationType());
		setDecisionReason(source.getDecisionReason());
	}
}
