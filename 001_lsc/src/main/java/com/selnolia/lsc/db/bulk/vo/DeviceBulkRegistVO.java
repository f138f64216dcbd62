/*
 * A Lombok bean for one registration job. The two progress setters are written by hand so that
 * callers can pass long counts.
 */
package com.selnolia.lsc.db.bulk.vo;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One bulk device registration job of bulk.data (table DEVICE_BULK_REGIST_HISTORY).
 * status holds a BulkJobManager.JobStatus name; progress and checkProgress are the rows done by
 * the registration and the check, from which an interrupted job resumes.
 */
@Getter
@Setter
public class DeviceBulkRegistVO {
	private String jobId;
	private String status;
	@Setter(AccessLevel.NONE)
	private Integer progress;
	@Setter(AccessLevel.NONE)
	private Integer checkProgress;
	private String originalFileName;
	private String execFileName;
	private String failedFileName;
	private String executor;
	private String modDate;

	/**
	 * Lombok's setter is turned off for this field. The long is narrowed by an int cast, so 1500L
	 * is stored as 1500, and only values within int range keep their value.
	 */
	public void setProgress(long progress) {
		this.progress = (int) progress;
	}

	/**
	 * Narrows the count the same way as setProgress, for the check pass.
	 */
	public void setCheckProgress(long checkProgress) {
		this.checkProgress = (int) checkProgress;
	}
}
