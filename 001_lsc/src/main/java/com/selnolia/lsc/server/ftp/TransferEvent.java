/*
 * Holds one completed FTP upload: the stored file path fixed at construction, plus start time, end
 * time and client IP that FtpServerManager.createEvent fills in afterwards.
 */
package com.selnolia.lsc.server.ftp;

import java.util.Date;

public class TransferEvent {
	private String filePath;
	private Date startTime;
	private Date endTime;
	private String sourceIp;
	
	@SuppressWarnings("unused")
	private TransferEvent() {
	}
	
	public TransferEvent(String filePath) {
		this.filePath = filePath;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}
}
