/*
 * Server-management value object that adds a passive port string and an active-mode flag to the
 * base fields, and tags itself with server type SFTP.
 */
package com.selnolia.lsc.db.server.vo;

public class FtpServerMgmtVO extends BaseServerMgmtVO {

	protected String passivePort = "";
	protected boolean activeEnabled = false;

	
	
	public boolean isActiveEnabled()
	{
		return activeEnabled;
	}

	public void setActiveEnabled( boolean activeEnabled )
	{
		this.activeEnabled = activeEnabled;
	}

	/**
	 * Fixes the type code at construction, so callers need not set it.
	 */
	public FtpServerMgmtVO() {
		setServerType("SFTP");
	}
	
	public String getPassivePort() {
		return passivePort;
	}

	public void setPassivePort(String passivePort) {
		this.passivePort = passivePort;
	}

	
}
