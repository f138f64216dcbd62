/*
 * The mutable result of one SET, filled by SnmpUtil.snmpset. Its defaults make a fresh instance
 * read as failed, with errorStatus 0 and empty texts.
 */
package com.selnolia.lsc.monitor.func.snmp;

/**
 * Result of one SNMP SET. Success means a response arrived with error status 0; errorStatus and
 * errorStatusText then stay 0 and "". Without a response errorStatus is
 * SnmpConstants.SNMP_ERROR_TIMEOUT (-1).
 */
public class SetData {

	/**
	 * success comes from the response's error status alone, so a timeout leaves it false.
	 */
	private boolean success = false;
	private int errorStatus = 0;
	private String errorStatusText = "";
	/**
	 * response stays "" when no response arrived, because it is set only from a received PDU.
	 */
	private String response = "";

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getErrorStatusText() {
		return errorStatusText;
	}

	public void setErrorStatusText(String errorStatusText) {
		this.errorStatusText = errorStatusText;
	}

	/**
	 * The variable bindings of the response as "oid = value" text, joined by "; ".
	 */
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
