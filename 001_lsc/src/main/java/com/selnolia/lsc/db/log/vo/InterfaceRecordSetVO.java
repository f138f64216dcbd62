/*
 * Adds a string collect id, empty by default, and a long registration time, zero by default, to
 * the interface values inherited from InterfaceInfoVO.
 */
package com.selnolia.lsc.db.log.vo;

public class InterfaceRecordSetVO extends InterfaceInfoVO {

	private String collectId = "";
	private long regTime = 0;
	
	public String getCollectId() {
		return collectId;
	}
	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}
	public long getRegTime() {
		return regTime;
	}
	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
	
	
}
