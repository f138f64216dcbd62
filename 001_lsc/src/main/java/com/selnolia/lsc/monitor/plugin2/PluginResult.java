/*
 * Carries the outcome of one plugin run: a success flag, error text, the SNMP operation type and
 * the response object. Every field starts non-null (walk, false, empty text, an empty response),
 * so a freshly built result reads as a plain failure with no message until a caller fills it in.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.selnolia.lsc.monitor.func.snmp.SnmpOperationType;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;

public class PluginResult {

	private SnmpOperationType operationType = SnmpOperationType.snmpwalk;
	private boolean success = false;
	private String errorMessage = "";
	private ModPluginResponseObject response = new ModPluginResponseObject();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean result) {
		this.success = result;
	}

	public ModPluginResponseObject getResponse() {
		return response;
	}

	public void setResponse(ModPluginResponseObject response) {
		this.response = response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SnmpOperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(SnmpOperationType snmpType) {
		this.operationType = snmpType;
	}
	
	
}
