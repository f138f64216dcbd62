/*
 * Holds one alert condition for a collection: its level type, operator, condition value, month,
 * weekday, day and hour fields, judge count, priority, group number and detect flag. It can be
 * turned into a JSON object or JSON text, and a linked condition of the same group is nested
 * inside it. String fields start empty and Integer fields start null, which changes what the JSON
 * output contains.
 */
package com.selnolia.lsc.db.collect.vo;

import org.json.simple.JSONObject;

public class AlertConditionMgmtVO {
	private String alertId;
	private Integer collectId = null;
	private String operator = "";
	private String alertType = "";
	private String condValue = "";
	private String month = "";
	private String dayOfWeek = "";
	private String day = "";
	private String hour = "";
	private Integer judgeCount = null;
	private Integer priority = null;
	private Integer groupNum = null;
	private String detectUse = "";
	/**
	 * Optional link to another condition of the same group, serialized as a nested object by
	 * toJSONObject.
	 */
	private AlertConditionMgmtVO sameGroupVo = null;

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public Integer getJudgeCount() {
		return judgeCount;
	}

	/**
	 * Parses the text with Integer.parseInt, so "3" stores 3, while null, empty or non-numeric
	 * text throws NumberFormatException and leaves the old count in place.
	 */
	public void setJudgeCount(String judgeCount) {
		this.judgeCount = Integer.parseInt(judgeCount);
	}

	public void setJudgeCount(Integer judgeCount) {
		this.judgeCount = judgeCount;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getGroupNum() {
		return groupNum;
	}

	public void setGroupNum(Integer groupNum) {
		this.groupNum = groupNum;
	}

	public AlertConditionMgmtVO getSameGroupVo() {
		return sameGroupVo;
	}

	public void setSameGroupVo(AlertConditionMgmtVO sameGroupVo) {
		this.sameGroupVo = sameGroupVo;
	}

	public String getCondValue() {
		return condValue;
	}

	public void setCondValue(String condValue) {
		this.condValue = condValue;
	}

	public String getDetectUse() {
		return detectUse;
	}

	public void setDetectUse(String detectUse) {
		this.detectUse = detectUse;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		// Only non-null fields are written, so an Integer field that was never set is left out,
		// while a string field that was never set is written as "". alertId has no default and is
		// left out until it is set.
		JSONObject o = new JSONObject();
		if(alertId != null) o.put("alertId", alertId);
		if(collectId != null) o.put("collectId", collectId);
		if(operator != null) o.put("operator", operator);
		if(alertType != null) o.put("alertType", alertType);
		if(condValue != null) o.put("condValue", condValue);
		if(month != null) o.put("month", month);
		if(dayOfWeek != null) o.put("dayOfWeek", dayOfWeek);
		if(day != null) o.put("day", day);
		if(hour != null) o.put("hour", hour);
		if(judgeCount != null) o.put("judgeCount", judgeCount);
		if(priority != null) o.put("priority", priority);
		if(groupNum != null) o.put("groupNum", groupNum);
		if(detectUse != null) o.put("detectUse", detectUse);
		// The linked condition goes through its own toJSONObject, so a chain of links nests one
		// object per link.
		if(sameGroupVo != null){
			o.put("sameGroupVo", sameGroupVo.toJSONObject());
		}
		return o;
	}
	
	public String toJSONString(){
		// Returns the compact JSON text of the same map that toJSONObject builds.
		return this.toJSONObject().toJSONString();
	}
}
