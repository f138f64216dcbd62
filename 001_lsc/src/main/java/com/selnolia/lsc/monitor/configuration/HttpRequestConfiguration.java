/*
 * Collection settings preset to the HTTP protocol, also holding a request URL, request headers and
 * a request body.
 */
package com.selnolia.lsc.monitor.configuration;

public class HttpRequestConfiguration extends CollectionConfiguration {
	
	// リクエストURL
	private String requestUrl = "";
	// リクエストHeaders
	private String requestHeaders = "";
	// リクエストボディ
	private String requestBody = "";

	public HttpRequestConfiguration() {
		setProtocol("HTTP");
	}
}
