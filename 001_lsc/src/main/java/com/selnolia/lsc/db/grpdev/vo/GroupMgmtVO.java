/*
 * Holds one device group with its parent, name, device count, icon and display order as a mutable
 * bean.
 */
package com.selnolia.lsc.db.grpdev.vo;

public class GroupMgmtVO {
	
	/**
	 * Null until setParentGroupId is called; isRootGroupId needs it set.
	 */
	private Integer parentGroupId = null;//親グループID
	private Integer groupId = null;
	private String groupName = "";
	/**
	 * Kept as text and starts at "0"; the setter stores whatever string it is given.
	 */
	private String deviceCount = "0";
	private String icon;
	private Integer orderNo;

	private String		iconPath; //デバイスタイプアイコンのパス
	private String regDate;
	private String modDate;
	private String del;
	
	/**
	 * Returns null when never set; setGroupId takes an int, so it cannot be reset to null.
	 */
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getDeviceCount() {
		return deviceCount;
	}
	public void setDeviceCount(String deviceCount) {
		this.deviceCount = deviceCount;
	}

	public String getRegDate() {
		return regDate;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getDel() {
		return del;
	}
	public void setDel(String del) {
		this.del = del;
	}

	public String getModDate() {
		return modDate;
	}
	public void setModDate(String modDate) {
			this.modDate = modDate;
	}

	public Integer getParentGroupId() {
			return parentGroupId;
	}

	public void setParentGroupId(int parentGroupId) {
			this.parentGroupId = parentGroupId;
	}

	public boolean isRootGroupId(){
		// Unboxes parentGroupId, so a group whose parent was never set throws
		// NullPointerException; the method returns true only for -1.
		if(parentGroupId == -1) {
			return true;
		} else {
			return false;
		}
	}

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconPath() {
        return iconPath;
    }
	public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

	public Integer getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(Integer orderNo) {
		this.orderNo = orderNo;
	}
	
}
