/*
 * A read-only bean. Both fields have getters but no setters, so they stay null unless something
 * writes the fields directly.
 */
package com.selnolia.lsc.db.grpdev.vo;

/**
 * One device type row of devtype.info: the type number stored on a device and its name.
 */
public class DevTypeMgmtVO {
	private String typeNo;
	private String typeName;

	public String getTypeNo() {
		return typeNo;
	}

	public String getTypeName() {
		return typeName;
	}
}
