/*
 * Holds one HttpFetcher outcome; statusCode -1 means no response status was read, and both texts
 * start empty rather than null.
 */
package com.selnolia.lsc.utils.https;

public class HttpResult {
    private int statusCode = -1;
    private String resMessage = "";
    private String message = "";

	public int getStatusCode() {
		return this.statusCode;
	}
	public void setStatusCode(int resCode) {
		this.statusCode = resCode;
	}
    public String getResMessage() {
		return this.resMessage;
	}
	public void setResMessage(String resMessage) {
		this.resMessage = resMessage;
	}
	public String getMessage() {
		return this.message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
