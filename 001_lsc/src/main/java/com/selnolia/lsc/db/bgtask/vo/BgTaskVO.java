/*
 * A plain bean for one background task row, with a Lombok getter and setter for every field.
 */
package com.selnolia.lsc.db.bgtask.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * One background task row of bgtask.data (table BG_TASK).
 * jobKind: 1 = CSV download, 2 = cloud resend.
 * status: 0 = waiting, 1 = running, 2 = complete, 3 = failed, 4 = canceled.
 * retentionHours is only a parameter of the complete update; it sets the purge date.
 */
@Getter
@Setter
public class BgTaskVO {
	private String jobId;
	private int jobKind;
	private String requestUser;
	/**
	 * A new instance has status 0, which is waiting by the class comment, and jobKind 0, which
	 * matches neither kind.
	 */
	private int status;
	private String conditionJson;
	private String targetStart;
	private String targetEnd;
	private long totalSize;
	private long doneSize;
	private int partTotal;
	private String fileName;
	private String resultDir;
	private String errorMessage;
	private String regDate;
	private String endDate;
	private int retentionHours;
}
