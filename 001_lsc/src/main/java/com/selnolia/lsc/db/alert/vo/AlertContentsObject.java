package com.selnolia.lsc.db.alert.vo;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;

/**
 * アラート内容VO
 */
public class AlertContentsObject {

	/**
	 * Every field starts non-null, so unset strings read as "" and unset counts read as 0, never
	 * null.
	 */
	private int alertType = 0;
	private int alertDetailType = 0;
	private String alertValueForDisplay = "";
	/**
	 * analysisType is the only field with a non-empty default, "1".
	 */
	private String analysisType = "1";
	private String cautionMatchingValue = "";
	private String cautionConditionValue = "";
	private String warningMatchingValue = "";
	private String warningConditionValue = "";
	private int cautionJudgeCount = 0;
	private int warningJudgeCount = 0;
	
	private String txtMatName = "";
	/**
	 * The LinkedHashMap keeps keys in first-insertion order, so detail entries come back in the
	 * order they were first added.
	 */
	private LinkedHashMap<String, Object> detailList = Maps.newLinkedHashMap();
	private String traceRoute = "";
	
	/**
	 * @return the alertType
	 */
	public int getAlertType() {
		return alertType;
	}
	/**
	 * @param alertType the alertType to set
	 */
	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}
	/**
	 * @return the alertDetailType
	 */
	public int getAlertDetailType() {
		return alertDetailType;
	}
	/**
	 * @param alertDetailType the alertDetailType to set
	 */
	public void setAlertDetailType(int alertDetailType) {
		this.alertDetailType = alertDetailType;
	}
	/**
	 * @return the alertValueForDisplay
	 */
	public String getAlertValueForDisplay() {
		return alertValueForDisplay;
	}
	/**
	 * @param alertValueForDisplay the alertValueForDisplay to set
	 */
	public void setAlertValueForDisplay(String alertValueForDisplay) {
		this.alertValueForDisplay = alertValueForDisplay;
	}
	/**
	 * @return the analysisType
	 */
	public String getAnalysisType() {
		return analysisType;
	}
	/**
	 * @param analysisType the analysisType to set
	 */
	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
	}

	/**
	 * @return the traceRoute
	 */
	public String getTraceRoute() {
		return traceRoute;
	}
	/**
	 * @param traceRoute the traceRoute to set
	 */
	public void setTraceRoute(String traceRoute) {
		this.traceRoute = traceRoute;
	}

	/**
	 * @return the cautionJudgeCount
	 */
	public int getCautionJudgeCount() {
		return cautionJudgeCount;
	}
	
	/**
	 * @param cautionJudgeCount the cautionJudgeCount to set
	 */
	public void setCautionJudgeCount(int cautionJudgeCount) {
		this.cautionJudgeCount = cautionJudgeCount;
	}
	
	/**
	 * @return the warningJudgeCount
	 */
	public int getWarningJudgeCount() {
		return warningJudgeCount;
	}
	
	/**
	 * @param warningJudgeCount the warningJudgeCount to set
	 */
	public void setWarningJudgeCount(int warningJudgeCount) {
		this.warningJudgeCount = warningJudgeCount;
	}
	
	/**
	 * @return the cautionMatchingValue
	 */
	public String getCautionMatchingValue() {
		return cautionMatchingValue;
	}
	
	/**
	 * @param cautionMatchingValue the cautionMatchingValue to set
	 */
	public void setCautionMatchingValue(String cautionMatchingValue) {
		this.cautionMatchingValue = cautionMatchingValue;
	}

	/**
	 * @return the cautionConditionValue
	 */
	public String getCautionConditionValue() {
		return cautionConditionValue;
	}
	
	/**
	 * @param cautionConditionValue the cautionConditionValue to set
	 */
	public void setCautionConditionValue(String cautionConditionValue) {
		this.cautionConditionValue = cautionConditionValue;
	}

	/**
	 * @return the warningMatchingValue
	 */
	public String getWarningMatchingValue() {
		return warningMatchingValue;
	}
	
	/**
	 * @param warningMatchingValue the warningMatchingValue to set
	 */
	public void setWarningMatchingValue(String warningMatchingValue) {
		this.warningMatchingValue = warningMatchingValue;
	}

	/**
	 * @return the warningConditionValue
	 */
	public String getWarningConditionValue() {
		return warningConditionValue;
	}
	
	/**
	 * @param warningConditionValue the warningConditionValue to set
	 */
	public void setWarningConditionValue(String warningConditionValue) {
		this.warningConditionValue = warningConditionValue;
	}

	/**
	 * @return the detailList
	 */
	public LinkedHashMap<String, Object> getDetailList() {
		// This returns the internal map itself, so changes made through it alter this object.
		return detailList;
	}
	
	/**
	 * An entry whose key already exists replaces the value but keeps its original position. A null
	 * map throws NullPointerException.
	 */
	public void addDetailList(LinkedHashMap<String, Object> detailMap) {
		this.detailList.putAll(detailMap);
	}

	/**
	 * Adding an existing key again overwrites its value without moving it.
	 */
	public void addDetailList(String key, Object value) {
		this.detailList.put(key, value);
	}
	
	public String getTxtMatName() {
		return txtMatName;
	}
	public void setTxtMatName(String txtMatName) {
		this.txtMatName = txtMatName;
	}
		
}
