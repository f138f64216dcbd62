/*
 * Settings for collecting files from a device. They cover login, compression and code set, an
 * application filter, and the name pieces of the files to monitor and to save. They also hold date
 * and hour adjustments and conditions on interval, size and times of day. Fields declared as int
 * default to 0, while the Integer fields stay null until set, so readers of those getters must
 * handle null. The transfer target file and date are kept separate from the inherited target.
 */
package com.selnolia.lsc.monitor.configuration;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class FileCollectionConfiguration extends CollectionConfiguration {
	
	// ファイル共通項目
	protected String targetDir;		// 監視対象ディレクトリ
	protected String userId;		// ログインID
	protected String password;		// パスワード
	protected int compressType;		// 圧縮形式
	protected int codeset;			// コードセット
	protected String appRexp;			// アプリ絞込み
	/**
	 * Held as a primitive, so it reads 0 until set even though its accessors use Integer.
	 */
	protected int appRexpCaseInsensitive;			// アプリ絞込み大文字小文字区別
	// 監視対象ファイル
	protected String fileNamePrefix;	// 固定パターン(前方一致)
	protected int fileNameMiddle;			// 固定パターン(中間一致)
	protected String fileNameSuffix;	// 固定パターン(後方一致)
	protected Integer dateDiff;			// 対象日の調整
	protected Integer hourDiff;			// 対象時間の調整
	// 転送先ファイル
	protected String fileSaveNamePrefix;
	protected int fileSaveNameMiddle;
	protected String fileSaveNameSuffix;
	
	// ファイル条件項目
	protected Integer fileIntervalType;		// 収集条件種別
	protected Integer fileIntervalDow;		// 曜日
	protected Integer fileIntervalDom;		// 日にち
	/**
	 * Each size bound is paired with a unit code in the matching Type field; the codes are not
	 * interpreted here.
	 */
	protected Integer fileSizeMax;			// ファイルサイズ値(最大)
	protected Integer fileSizeMaxType;		// ファイルサイズ単位(最大)
	protected Integer fileSizeMin;			// ファイルサイズ値(最小)
	protected Integer fileSizeMinType;		// ファイルサイズ単位(最小)	
	/**
	 * Starts as an empty mutable list; setTimeList replaces it with a fixed-size one.
	 */
	protected List<String> timeList = Lists.newArrayList();		// 時刻一覧
	// 転送対象ファイル
	protected String targetFile;
	protected String targetDate;

	public String getTargetFile() {
		return targetFile;
	}

	/**
	 * Sets the separate transfer file, not the inherited target.
	 */
	public void setTargetFile(String target) {
		this.targetFile = target;
	}

	public String getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(String targetDate) {
		this.targetDate = targetDate;
	}

	public String getFileSaveNamePrefix() {
		return fileSaveNamePrefix;
	}

	public void setFileSaveNamePrefix(String fileSaveNamePrefix) {
		this.fileSaveNamePrefix = fileSaveNamePrefix;
	}

	public int getFileSaveNameMiddle() {
		return fileSaveNameMiddle;
	}

	public void setFileSaveNameMiddle(int fileSaveNameMiddle) {
		this.fileSaveNameMiddle = fileSaveNameMiddle;
	}

	public String getFileSaveNameSuffix() {
		return fileSaveNameSuffix;
	}

	public void setFileSaveNameSuffix(String fileSaveNameSuffix) {
		this.fileSaveNameSuffix = fileSaveNameSuffix;
	}

	public Integer getFileIntervalType() {
		return fileIntervalType;
	}

	public void setFileIntervalType(Integer fileIntervalType) {
		this.fileIntervalType = fileIntervalType;
	}
	public void setFileIntervalDow(Integer fileIntervalDow) {
		this.fileIntervalDow = fileIntervalDow;
	}
	public void setFileIntervalDom(Integer fileIntervalDom) {
		this.fileIntervalDom = fileIntervalDom;
	}
	public Integer getFileSizeMax() {
		return fileSizeMax;
	}
	public void setFileSizeMax(Integer fileSizeMax) {
		this.fileSizeMax = fileSizeMax;
	}
	public Integer getFileSizeMaxType() {
		return fileSizeMaxType;
	}
	public void setFileSizeMaxType(Integer fileSizeMaxType) {
		this.fileSizeMaxType = fileSizeMaxType;
	}
	public Integer getFileSizeMin() {
		return fileSizeMin;
	}
	public void setFileSizeMin(Integer fileSizeMin) {
		this.fileSizeMin = fileSizeMin;
	}
	public Integer getFileSizeMinType() {
		return fileSizeMinType;
	}
	public void setFileSizeMinType(Integer fileSizeMinType) {
		this.fileSizeMinType = fileSizeMinType;
	}
	public List<String> getTimeList() {
		return timeList;
	}
	/**
	 * Splits a comma-separated string without trimming. "09:00,18:00" gives two entries, and "a,
	 * b" keeps the leading space in " b". String.split drops trailing empty pieces, and a null
	 * argument throws NullPointerException. The result is fixed-size, so later add or remove calls
	 * on it fail.
	 */
	public void setTimeList(String timeList) {
		this.timeList = Arrays.asList(timeList.split(","));
	}
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getCompressType() {
		return compressType;
	}
	public void setCompressType(int compressType) {
		this.compressType = compressType;
	}
	public int getCodeset() {
		return codeset;
	}
	public void setCodeset(int codeset) {
		this.codeset = codeset;
	}
	public String getAppRexp() {
		return appRexp;
	}
	public void setAppRexp(String appRexp) {
		this.appRexp = appRexp;
	}
	/**
	 * Boxes the stored primitive, so this never returns null.
	 */
	public Integer getAppRexpCaseInsensitive() {
		return appRexpCaseInsensitive;
	}
	/**
	 * Unboxes its argument, so passing null throws NullPointerException.
	 */
	public void setAppRexpCaseInsensitive(Integer appRexpCaseInsensitive) {
		this.appRexpCaseInsensitive = appRexpCaseInsensitive;
	}
	public void setFileNamePrefix(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}
	public void setFileNameMiddle(int fileNameMiddle) {
		this.fileNameMiddle = fileNameMiddle;
	}
	public void setFileNameSuffix(String fileNameSuffix) {
		this.fileNameSuffix = fileNameSuffix;
	}
	public void setDateDiff(Integer dateDiff) {
		this.dateDiff = dateDiff;
	}
	public void setHourDiff(Integer hourDiff) {
		this.hourDiff = hourDiff;
	}
}
