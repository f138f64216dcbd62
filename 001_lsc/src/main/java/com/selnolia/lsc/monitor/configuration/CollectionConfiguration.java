/*
 * Abstract holder for one collection's settings, shared by every protocol-specific subclass. Most
 * fields start with non-null defaults: empty protocol and target, pattern off, empty mutable lists
 * and an interval of 180. The id, type, name and monitoring parameters stay null until set.
 * Subclasses preset the protocol in their constructors, and one overrides the protocol accessors
 * to use its own field.
 */
package com.selnolia.lsc.monitor.configuration;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.pattern.PatternType;

import java.util.List;

/**
 * 監視設定情報
 *
 */
public abstract class CollectionConfiguration {

    // 収集ID
    protected Integer collectId;
    // 収集種別
    protected String collectType;
    
    // 収集名
    protected String collectName;
    
    // プロトコル
    protected String protocol = "";
    // 監視対象
    protected String target = "";
    // 監視方法種別
    protected PatternType pattern = PatternType.PATTERN_OFF;
    // 監視条件のリスト
    protected List<AlertConditionMgmtVO> alertConditions = Lists.newArrayList();
	// アラーム通知先
    protected List<AlertEmailVO> alertEmails = Lists.newArrayList();
	// 定期監視のパラメータ
    protected MonitoringParamMgmtVO monitoringParams;
    // 監視間隔
    protected String monitorInterval = "180";

	/**
	 * 監視対象を取得します。
	 *
	 * @return 監視対象
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * 監視対象を設定します。
	 *
	 * @param target 監視対象
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * プロトコルを取得します。
	 *
	 * @return プロトコル
	 */

	public String getProtocol() {
		return protocol;
	}

	/**
	 * プロトコルを設定します。
	 *
	 * @param protocol プロトコル
	 */

	public void setProtocol(String protocol) {
		// Subclass constructors call this, so an override changes where their preset value is
		// stored.
		this.protocol = protocol;
	}
	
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

	/**
	 * Returns the live list, so changes made by the caller alter this configuration.
	 */
	public List<AlertConditionMgmtVO> getAlertConditions() {
		return alertConditions;
	}

	/**
	 * Replaces the list reference rather than copying it. A null argument makes the getter return
	 * null.
	 */
	public void setAlertConditionList(List<AlertConditionMgmtVO> conditionList) {
		this.alertConditions = conditionList;
	}

	public void setMonitorPattern(PatternType pattern) {
		this.pattern = pattern;
	}

	public MonitoringParamMgmtVO getMonitoringParams() {
		return monitoringParams;
	}

	/**
	 * Stored by reference and null until set.
	 */
	public void setMonitoringParam(MonitoringParamMgmtVO monitoringParamMgmt) {
		this.monitoringParams = monitoringParamMgmt;
	}

    public String getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(String monitorInterval) {
		this.monitorInterval = monitorInterval;
	}
}
