/*
 * Carries the outcome of one FileDownloader call: on success the absolute file path and the bytes
 * written, on failure a message ready for display.
 */
package com.selnolia.lsc.utils.https;

public class DownloadResult {
	private boolean success;
	/**
	 * Stays 0 on failure; on success holds the number of bytes copied from the response.
	 */
	private long fileSize;
	private String downloadFile; // Download File Path
	private String error;

	public boolean getSuccess() {
		return this.success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDownloadFile() {
		return this.downloadFile;
	}
	public void setDownloadFile(String downloadFile) {
		this.downloadFile = downloadFile;
	}

	public String getError() {
		return this.error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}


}
