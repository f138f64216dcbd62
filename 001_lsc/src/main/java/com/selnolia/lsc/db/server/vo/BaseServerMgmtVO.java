/*
 * A plain getter and setter bean with no logic. Every field is a string that starts as "", so a
 * new instance returns null only after a setter has been given null.
 */
package com.selnolia.lsc.db.server.vo;

/**
 * Fields every receiver row of the server table shares.
 */
public class BaseServerMgmtVO {

	private String serverType = "";
	private String protocol = "";
	/**
	 * port is text like the other fields, for example "162", and is neither parsed nor
	 * range-checked here.
	 */
	private String port = "";
	/**
	 * status and errorMsg are stored as given. This class defines no code values for them.
	 */
	private String status = "";
	private String errorMsg = "";
	private String regDate = "";
	private String modDate = "";

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getModDate() {
		return modDate;
	}

	public void setModDate(String modDate) {
		this.modDate = modDate;
	}
}
