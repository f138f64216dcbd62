/*
 * Has the assist service run a traceroute: builds a TraceAssistRequest with the timeout left in
 * seconds, posts it as JSON to the service's /mon/trace path and returns the "traceResponse" text
 * from the reply body. Non-200 replies and any exception are logged and return null, so callers
 * must handle a null result.
 */
package com.selnolia.lsc.monitor.func.icmp.trace;

import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.utils.https.RestClient;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class TraceAssistClient {
	private final Logger logger = LogManager.getLogger(TraceAssistClient.class);

	public TraceAssistClient() {

	}

	/**
	 * Call endPoint with 'assist'
	 */
	public String requestTraceFromAssist(String ipAddress, long timeoutSec, int maxHop) {
		TraceAssistRequest request = new TraceAssistRequest();
		request.setHost(ipAddress);
		request.setTimeout(timeoutSec);
		request.setMaxHop(maxHop);

		try {
			String endPoint = String.format("%s/mon/trace", AssistService.getInstance().getServiceUrl());

			HttpHeaders headers = new HttpHeaders();
			MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
			headers.setContentType(mediaType);

			RestClient restApiCaller = new RestClient();
			ResponseEntity<Map> response = restApiCaller.exchange(endPoint, request, headers,
					HttpMethod.POST);

			// Only HTTP 200 counts as success; the body map is wrapped as a JSONObject to read its
			// traceResponse entry, cast to String.
			if (response.getStatusCode() == HttpStatus.OK) {

				logger.info("devip=" + ipAddress + ", endPoint=trace, sc=" + response.getStatusCode());

				JSONObject resBody = new JSONObject((Map) response.getBody());
				String traceResponse = (String) resBody.get("traceResponse");
				return traceResponse;
			} else {

				// The body's "message" entry is read only for the error log.
				String message = (String) ((Map) response.getBody()).get("message");

				logger.error("devip=" + ipAddress + ", sc=" + response.getStatusCode() + ", endPoint=trace, message="
						+ message);
				return null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("devip=" + ipAddress + ", endPoint=trace, error=" + e.getClass() + ", message="
					+ e.getMessage());
			return null;
		}
	}
}
