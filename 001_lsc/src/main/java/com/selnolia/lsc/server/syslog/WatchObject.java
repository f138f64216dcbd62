/*
 * Mutable pair of a last-receive time and a watch status, where status starts as
 * WATCH_STATUS_NORMAL.
 */
package com.selnolia.lsc.server.syslog;

import java.util.Date;

public class WatchObject {

	public static final int WATCH_STATUS_NORMAL = 0;
	public static final int WATCH_STATUS_ALERT = 1;
	
	private Date lastRcvDate = null;
	private int status = WATCH_STATUS_NORMAL;
	
	/**
	 * Private, so every caller must supply the starting receive time.
	 */
	private WatchObject() {
		lastRcvDate = new Date();
	}
	
	public WatchObject(Date currentDate) {
		lastRcvDate = currentDate;
	}
	
	public Date getLastRcvDate() {
		return lastRcvDate;
	}
	
	public void setLastRcvDate(Date lastRcvDate) {
		this.lastRcvDate = lastRcvDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
}
