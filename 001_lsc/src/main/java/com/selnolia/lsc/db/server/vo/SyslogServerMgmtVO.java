/*
 * Server-management value object whose constructor fixes the type code to SSYS.
 */
package com.selnolia.lsc.db.server.vo;

public class SyslogServerMgmtVO extends BaseServerMgmtVO {

	public SyslogServerMgmtVO() {
		setServerType("SSYS");
	}
}
