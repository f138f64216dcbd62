/*
 * Collection settings whose constructor presets the protocol to HTTP. They also hold a request URL
 * and body.
 */
package com.selnolia.lsc.monitor.configuration;

public class HttpConfiguration extends CollectionConfiguration {
	
	// リクエストURL
	private String requestUrl = "";
	// リクエストボディ
	private String requestBody = "";
	
	public HttpConfiguration() {
		setProtocol("HTTP");
	}
}
