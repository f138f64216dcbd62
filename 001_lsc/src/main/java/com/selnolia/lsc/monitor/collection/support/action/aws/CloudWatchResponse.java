/*
 * Mutable holder for one CloudWatch query outcome: success flag, numeric code, metric value, unit
 * and error message. Defaults are false, 0 and empty strings, so an unfilled response reads as a
 * failure with blank texts.
 */
package com.selnolia.lsc.monitor.collection.support.action.aws;

public class CloudWatchResponse {
	private boolean success = false;
	private String errorMessage = "";
	private int code = 0;
	private String value = "";
	private String unit = "";
	
	public String getValue() {
		return value;
	}

	public void setValue(String resultValue) {
		this.value = resultValue;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean isSuccess) {
		this.success = isSuccess;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
}
