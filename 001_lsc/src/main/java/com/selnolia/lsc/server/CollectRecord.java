/*
 * Holds the outcome of one collection run for a device: its ids, a message and optional start and
 * end times. Dates are copied on every get and set, so callers never share the stored Date object.
 */
package com.selnolia.lsc.server;

import java.util.Date;

public class CollectRecord {
	private Integer deviceId;
	private Integer collectId;
	private String message = "";
	private Date startTime = null;
	private Date endTime = null;
	
	public CollectRecord(int deviceId, int collectId, String message) {
		this.deviceId = deviceId;
		this.collectId = collectId;
		this.message = message;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public Integer getCollectId() {
		return collectId;
	}

	public String getMessage() {
		return message;
	}

	public Date getStartTime() {
		if(startTime != null) return new Date(startTime.getTime());
		return null;
	}

	/**
	 * Precondition: the argument must be non-null, because its time is read to make the copy.
	 * setEndTime has the same rule.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = new Date(startTime.getTime());
	}

	public Date getEndTime() {
		if(endTime != null) return new Date(endTime.getTime());
		return null;
	}

	public void setEndTime(Date endTime) {
		this.endTime = new Date(endTime.getTime());
	}
}
