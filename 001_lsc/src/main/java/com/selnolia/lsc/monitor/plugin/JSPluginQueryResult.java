/*
 * Extends the SNMP query response so that a plugin run returns its rows in the same shape. It adds
 * a success flag that starts false and a message that starts empty until the runner sets them.
 */
package com.selnolia.lsc.monitor.plugin;

import com.selnolia.lsc.monitor.func.snmp.SnmpQueryResponse;

import java.util.List;
import java.util.Map;

/**
 * Result of running a .plg1 plugin script: the operation type and rows of SnmpQueryResponse,
 * plus whether the run succeeded and, when it did not, why.
 */
public class JSPluginQueryResult extends SnmpQueryResponse {

	private boolean result = false;
	private String errorMessage = "";

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Both this method and addResult work on the list that getQueryResultList gives; no separate
	 * storage is kept here.
	 */
	public List<Map<String, String>> getResultList() {
		return getQueryResultList();
	}

	public void addResult(Map<String, String> resultObject) {
		getQueryResultList().add(resultObject);
	}
}
