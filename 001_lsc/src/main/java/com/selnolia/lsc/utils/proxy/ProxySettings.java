/*
 * Holds proxy on/off, host, port and credentials as plain values; the user and password getters
 * return an empty string instead of null, so callers can call isEmpty or toCharArray without a
 * null check.
 */
package com.selnolia.lsc.utils.proxy;

public class ProxySettings {
	private boolean enabled;
	private String server;
	/**
	 * ProxyConfigBase sets this to 0 when the stored port is missing or not a number.
	 */
	private int port;
	private String user;
	private String password;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean proxyOpt) {
		this.enabled = proxyOpt;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String proxyServer) {
		this.server = proxyServer;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int proxyPort) {
		this.port = proxyPort;
	}

	public String getUser() {
		if(this.user == null) {
			return "";
		}
		
		return user;
	}

	public void setUser(String proxyUser) {
		this.user = proxyUser;
	}

	public String getPassword() {
		if(this.password == null) {
			return "";
		}
		
		return password;
	}

	public void setPassword(String proxyPassword) {
		this.password = proxyPassword;
	}

	
}
