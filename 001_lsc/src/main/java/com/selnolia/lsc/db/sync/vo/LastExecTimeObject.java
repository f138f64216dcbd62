/*
 * Mutable holder for one last-execution record: a date, a key string, an interval-update flag kept
 * as text, and a last-collect end time.
 */
package com.selnolia.lsc.db.sync.vo;

import java.util.Date;

public class LastExecTimeObject {
	
	/**
	 * Both dates start as null, while the key starts empty and the flag starts as "0".
	 */
	private Date lxtDate = null;
	private String lxtKey = "";
	private String intvUpdFlg = "0";
	private Date lastCollectEndTime = null;
	
	public Date getLxtDate() {
		return lxtDate;
	}
	public void setLxtDate(Date lxtDate) {
		this.lxtDate = lxtDate;
	}
	public String getLxtKey() {
		return lxtKey;
	}
	public void setLxtKey(String lxtKey) {
		this.lxtKey = lxtKey;
	}
	public String getIntvUpdFlg() {
		return intvUpdFlg;
	}
	public void setIntvUpdFlg(String intvUpdFlg) {
		this.intvUpdFlg = intvUpdFlg;
	}
	public Date getLastCollectEndTime() {
		return lastCollectEndTime;
	}
	public void setLastCollectEndTime(Date lastCollectEndTime) {
		this.lastCollectEndTime = lastCollectEndTime;
	}

}
