/*
 * Plain mutable record of one collected file's history entry, with getters and setters and no
 * logic.
 */
package com.selnolia.lsc.db.log.vo;

public class FileCollectHistoryVO {
	
	/**
	 * iseq and collectId are primitives and read as 0 until set; the string fields read as null
	 * and keep whatever format the caller supplies.
	 */
	private long iseq;
	private int collectId;
	private String fileName;
	private String targetDate;
	private String regDate;
	private String localFilePath;
	private String writeFilePath;
	/**
	 * Status is free text here; no set of allowed values is checked.
	 */
	private String status;
	
	public long getIseq() {
		return iseq;
	}
	public void setIseq(long iseq) {
		this.iseq = iseq;
	}
	public int getCollectId() {
		return collectId;
	}
	public void setCollectId(int collectId) {
		this.collectId = collectId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTargetDate() {
		return targetDate;
	}
	public void setTargetDate(String targetDate) {
		this.targetDate = targetDate;
	}
	public String getRegDate() {
		return regDate;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
	public String getLocalFilePath() {
		return localFilePath;
	}
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	public String getWriteFilePath() {
		return writeFilePath;
	}
	public void setWriteFilePath(String writeFilePath) {
		this.writeFilePath = writeFilePath;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}	
}
