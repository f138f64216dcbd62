/*
 * Collection settings that add one display-name string, which starts empty, to the base collect
 * settings. The one-argument constructor passes the device's default monitoring interval up to the
 * base class.
 */
package com.selnolia.lsc.db.collect.vo;

public class AclCloudWatchVO extends BaseCollectMgmtVO {
	
	protected String collectDispNameMod = "";

	
	public AclCloudWatchVO() {
	}

	public AclCloudWatchVO(String monitorIntervalOfDevice) {
		super(monitorIntervalOfDevice);
	}

	public String getCollectDispNameMod() {
		return collectDispNameMod;
	}
	public void setCollectDispNameMod(String collectDispNameMod) {
		this.collectDispNameMod = collectDispNameMod;
	}
	
	
}
