/*
 * Base settings shared by collection types: a target, a monitoring pattern that starts off, the
 * interval in seconds as a string (180 unless the constructor supplies the device default), a list
 * of alert conditions, and an action type starting at 1. The pattern can be set from a
 * PatternType, a string or an int.
 */
package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.pattern.PatternType;

import java.util.List;

public class BaseCollectMgmtVO extends BaseMgmtVO {
	
	private String target = "";
	
	private PatternType monitorPattern = PatternType.PATTERN_OFF;
	private String monitorInterval = "180"; // 監視間隔（秒）
	private List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

	private int monAction = 1; // 監視タイプ

	/**
	 * @param monitorIntervalOfDevice デバイスデフォルト監視間隔
	 */
	public BaseCollectMgmtVO(String monitorIntervalOfDevice) {
		this.monitorInterval = monitorIntervalOfDevice;
	}
	
	public BaseCollectMgmtVO() {
	}

	
	public List<AlertConditionMgmtVO> getAlertConditionList() {
		return alertConditionList;
	}
	public void setAlertConditionList(List<AlertConditionMgmtVO> alertConditionList) {
		// Passing null clears the current list in place rather than storing null, so the getter
		// never returns null. A list that a caller passed in earlier is emptied by this call too.
		if(alertConditionList != null){
			this.alertConditionList = alertConditionList;
		}else{
			this.alertConditionList.clear();
		}
	}
	
	public PatternType getMonitorPattern() {
		return monitorPattern;
	}
	public void setMonitorPattern(final String pattern) {
		// Converted through PatternType.fromString, just as the int overload below uses
		// PatternType.fromValue.
		this.monitorPattern = PatternType.fromString(pattern);
	}
	public void setMonitorPattern(final PatternType monitorPattern) {
		this.monitorPattern = monitorPattern;
	}
	public void setMonitorPattern(final int pattern) {
		this.monitorPattern = PatternType.fromValue(pattern);
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getMonitorInterval() {
		return monitorInterval;
	}
	public void setMonitorInterval(String monitorInterval) {
		this.monitorInterval = monitorInterval;
	}
	public int getMonAction() {
		return monAction;
	}
	public void setMonAction(int monAction) {
		this.monAction = monAction;
	}
	
}
