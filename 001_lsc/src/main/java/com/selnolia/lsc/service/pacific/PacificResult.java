/*
 * A mutable holder for the outcome of a call: a success flag (default false), a response code
 * (default -1), a message (default empty) and string fields keyed by name.
 */
package com.selnolia.lsc.service.pacific;

import com.google.common.collect.Maps;

import java.util.Map;

public class PacificResult {
	private boolean success = false;
	private int responseCode = -1;
	private String message = "";
	private Map<String, String> fields = Maps.newHashMap();
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean result) {
		this.success = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void putField(String field, String value) {
		fields.put(field, value);
	}
	
	/**
	 * Returns null both for an absent key and for a key that was stored with a null value.
	 */
	public String getField(String field) {
		if (fields.containsKey(field)) {
			return fields.get(field);
		}
		return null;
	}
}
