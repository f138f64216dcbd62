/*
 * Server-management value object whose constructor fixes the type code to SSNT.
 */
package com.selnolia.lsc.db.server.vo;

public class SnmpTrapServerMgmtVO extends BaseServerMgmtVO {

	public SnmpTrapServerMgmtVO() {
		setServerType("SSNT");
	}
}
