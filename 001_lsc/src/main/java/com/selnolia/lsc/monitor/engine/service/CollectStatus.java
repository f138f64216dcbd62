package com.selnolia.lsc.monitor.engine.service;

import java.util.Date;

/**
 * Scheduling state for one collect item, held by CollectScheduler and keyed by collect ID.
 */
public class CollectStatus {
	private Integer deviceInfoId;
	private String collectId;
	private String settingName;	
	private Date startTime;
	/**
	 * 0 is the value updateStatus treats as "keep the existing start time" for an entry that
	 * already exists.
	 */
	private int processStatus = 0;
	
	public void setDeviceInfoId(Integer deviceInfoId) {
		this.deviceInfoId = deviceInfoId;
	}
	/**
	 * 
	 * 수집 ID를 설정한다.
	 * 
	 * @param collectId 수집 ID
	 */
	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}
	/**
	 * 
	 * 설정 이름을 설정한다.
	 * 
	 * @param settingName 설정 이름
	 */
	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}
	
	/**
	 * 
	 * 시작 시간를 리턴한다.
	 * 
	 * @return 시작 시간
	 */
	public Date getStartTime() {
		return startTime;
	}
	/**
	 * 
	 * 시작 시간을 설정한다.
	 * 
	 * @param startTime 시작 시간
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * 프로세스 상태를 리턴한다.
	 * @return 프로세스 상태
	 */
	public int getProcessStatus() {
		return processStatus;
	}

	/**
	 * 프로세스 상태를 설정한다.
	 * @param processStatus 프로세스 상태
	 */
	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

}
