/*
 * Plain mutable bean of search settings, with one getter and one setter per field and no logic
 * between them. Object and boxed fields start as null and the two booleans start as false, so a
 * partly filled request leaves the other settings unset rather than given defaults. clone makes a
 * field-by-field copy: changing a scalar or String field in a clone does not touch the original,
 * but the two lists are the same objects in both.
 */
package com.selnolia.lsc.web.log;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A log search as the log screen sends it. Stored as JSON with background tasks and cloned for each part of a search.
 */
public class RequestParams implements Cloneable {

	private String viewType;
	/**
	 * Kept as its name stands; like the other Integer fields it may be null.
	 */
	private Integer ctpFlg;
	private String orderDirection;
	private String nodeKey;
	private String searchTypeSelect;
	private String searchNormalKeywords;
	private String searchKeyword;
	/**
	 * Same shape as FindTarget's condition list, string maps with one map per condition. It is
	 * shared between a request and its clones.
	 */
	private List<Map<String, String>> conditionList;
	/**
	 * File names and line numbers for the previous and next positions are boxed or object types,
	 * so each can be null when no position has been set.
	 */
	private String prevProcessedFileName;
	private String nextProcessedFileName;
	private Integer nextLineNumber;
	private Integer prevLineNumber;
	/**
	 * Both ends of the date range are kept as strings; no format is checked here.
	 */
	private String startDate;
	private String endDate;
	/**
	 * Paging values are boxed Integers, so null is possible and callers must handle it before
	 * unboxing.
	 */
	private Integer pageNum;
	/**
	 * Primitive boolean, so a missing value reads as false and never as null.
	 */
	private boolean next;
	private Integer rowNum;
	private Integer startNum;
	private Integer draw;
	/**
	 * Primitive boolean like next: false unless it is set.
	 */
	private boolean csvDteYn;
	private Integer groupId;
	private Integer deviceId;
	private Integer collectId;
	/**
	 * The setter stores the caller's list by reference, and clone shares it too, so adding an id
	 * in one copy shows in every copy.
	 */
	private List<Integer> subGroupIds;
	private Locale locale;

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Integer getCtpFlg() {
		return ctpFlg;
	}

	public void setCtpFlg(Integer ctpFlg) {
		this.ctpFlg = ctpFlg;
	}

	public String getOrderDirection() {
		return orderDirection;
	}

	public void setOrderDirection(String orderDirection) {
		this.orderDirection = orderDirection;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getSearchTypeSelect() {
		return searchTypeSelect;
	}

	public void setSearchTypeSelect(String searchTypeSelect) {
		this.searchTypeSelect = searchTypeSelect;
	}

	public String getSearchNormalKeywords() {
		return searchNormalKeywords;
	}

	public void setSearchNormalKeywords(String searchNormalKeywords) {
		this.searchNormalKeywords = searchNormalKeywords;
	}

	public String getSearchKeyword() {
		return searchKeyword;
	}

	public void setSearchKeyword(String searchKeyword) {
		this.searchKeyword = searchKeyword;
	}

	public List<Map<String, String>> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<Map<String, String>> conditionList) {
		this.conditionList = conditionList;
	}

	public String getPrevProcessedFileName() {
		return prevProcessedFileName;
	}

	public void setPrevProcessedFileName(String prevProcessedFileName) {
		this.prevProcessedFileName = prevProcessedFileName;
	}

	public String getNextProcessedFileName() {
		return nextProcessedFileName;
	}

	public void setNextProcessedFileName(String nextProcessedFileName) {
		this.nextProcessedFileName = nextProcessedFileName;
	}

	public Integer getNextLineNumber() {
		return nextLineNumber;
	}

	public void setNextLineNumber(Integer nextLineNumber) {
		this.nextLineNumber = nextLineNumber;
	}

	public Integer getPrevLineNumber() {
		return prevLineNumber;
	}

	public void setPrevLineNumber(Integer prevLineNumber) {
		this.prevLineNumber = prevLineNumber;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Integer getPageNum() {
		return pageNum;
	}

	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}

	public boolean isNext() {
		return next;
	}

	public void setNext(boolean next) {
		this.next = next;
	}

	public Integer getRowNum() {
		return rowNum;
	}

	public void setRowNum(Integer rowNum) {
		this.rowNum = rowNum;
	}

	public Integer getStartNum() {
		return startNum;
	}

	public void setStartNum(Integer startNum) {
		this.startNum = startNum;
	}

	public Integer getDraw() {
		return draw;
	}

	public void setDraw(Integer draw) {
		this.draw = draw;
	}

	public boolean isCsvDteYn() {
		return csvDteYn;
	}

	public void setCsvDteYn(boolean csvDteYn) {
		this.csvDteYn = csvDteYn;
	}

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

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public List<Integer> getSubGroupIds() {
		return subGroupIds;
	}

	public void setSubGroupIds(List<Integer> subGroupIds) {
		this.subGroupIds = subGroupIds;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Makes the protected Object.clone public. Since the class implements Cloneable, super.clone
	 * cannot throw here even though the signature still declares the exception. The copy is
	 * shallow: conditionList and subGroupIds stay shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
