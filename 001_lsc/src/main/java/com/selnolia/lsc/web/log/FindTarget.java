/*
 * Mutable bean with three independent fields and no checks. Any field may be null, and nothing
 * here decides how the keyword and the condition list combine.
 */
package com.selnolia.lsc.web.log;

import java.util.List;
import java.util.Map;

/**
 * What a log line must hold to be found: its collect id, and a keyword or a list of conditions.
 */
public class FindTarget {

	private Integer collectId;
	private String keyword;
	/**
	 * Each map is one condition made of string pairs. The setter stores the caller's list itself,
	 * not a copy.
	 */
	private List<Map<String, String>> conditionList;

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public List<Map<String, String>> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<Map<String, String>> conditionList) {
		this.conditionList = conditionList;
	}
}
