/*
 * Holds the fields of one notice record as a mutable bean with getters and setters. It also keeps
 * a single base URL in a static field that all instances share. That URL changes only through
 * setNoticeBaseUrl, which ignores empty input, and is read with getNoticeBaseUrl. deleteFlg starts
 * at 0 rather than null on every new object.
 */
package com.selnolia.lsc.db.notice.vo;

public class NoticeMgmtVO {

	/**
	 * Static, so every instance and thread sees the same value; it stays "" until setNoticeBaseUrl
	 * receives a non-empty string.
	 */
	private static String noticeBaseUrl = "";

	private Integer lscNoticeId;
	private Integer lscNoticeKind;
	private String lscNoticeTitle;
	private String lscNoticeUrl;
	/**
	 * The time and date fields are kept as plain Strings exactly as given, with no parsing or
	 * format check.
	 */
	private String lscNoticeTime;
	private String lscNoticeClickTime;
	private Integer lscNoticeType;
	private String createUser;
	private String lastupdateUser;
	private String createDate;
	private String lastUpdate;
	private Integer deleteFlg;

	{
		// The instance initializer runs before the constructor body, so each new object has
		// deleteFlg 0; setDeleteFlg can still replace it with any value, including null.
		deleteFlg = 0;
	}

	public NoticeMgmtVO() {
		super();
	}

	public static void setNoticeBaseUrl(String pUrl) {
		// An empty string is ignored, so it cannot overwrite a URL set earlier; a null argument
		// throws NullPointerException because isEmpty is called on it.
		if (!pUrl.isEmpty()) {
			noticeBaseUrl = pUrl;
		}
	}

	public static String getNoticeBaseUrl() {
		return noticeBaseUrl;
	}

	public Integer getLscNoticeId() {
		return lscNoticeId;
	}

	public void setLscNoticeId(Integer lscNoticeId) {
		this.lscNoticeId = lscNoticeId;
	}

	public Integer getLscNoticeKind() {
		return lscNoticeKind;
	}

	public void setLscNoticeKind(Integer lscNoticeKind) {
		this.lscNoticeKind = lscNoticeKind;
	}

	public String getLscNoticeTitle() {
		return lscNoticeTitle;
	}

	public void setLscNoticeTitle(String lscNoticeTitle) {
		this.lscNoticeTitle = lscNoticeTitle;
	}

	public String getLscNoticeUrl() {
		return lscNoticeUrl;
	}

	public void setLscNoticeUrl(String lscNoticeUrl) {
		this.lscNoticeUrl = lscNoticeUrl;
	}

	public String getLscNoticeTime() {
		return lscNoticeTime;
	}

	public void setLscNoticeTime(String lscNoticeTime) {
		this.lscNoticeTime = lscNoticeTime;
	}

	public String getLscNoticeClickTime() {
		return lscNoticeClickTime;
	}

	public void setLscNoticeClickTime(String lscNoticeClickTime) {
		this.lscNoticeClickTime = lscNoticeClickTime;
	}

	public Integer getLscNoticeType() {
		return lscNoticeType;
	}

	public void setLscNoticeType(Integer lscNoticeType) {
		this.lscNoticeType = lscNoticeType;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getLastupdateUser() {
		return lastupdateUser;
	}

	public void setLastupdateUser(String lastupdateUser) {
		this.lastupdateUser = lastupdateUser;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Integer getDeleteFlg() {
		return deleteFlg;
	}

	public void setDeleteFlg(Integer deleteFlg) {
		this.deleteFlg = deleteFlg;
	}

}
