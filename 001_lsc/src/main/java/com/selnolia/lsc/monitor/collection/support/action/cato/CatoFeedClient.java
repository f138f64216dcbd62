/*
 * Sends GraphQL POST requests for the events or audit feed and turns each response into a
 * CatoAccountPage. fetchEvents and fetchAudit both go through fetchFeed, which builds the body,
 * posts it, checks status and size, reads the body and parses it. One HTTP client, created in the
 * constructor, serves every request until close. Every failure surfaces as CatoFeedException.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CatoFeedClient implements AutoCloseable {

	private static final Logger LOG = LogManager.getLogger(CatoFeedClient.class);

	private static final String CATO_URL = "https://api.catonetworks.com/api/v1/graphql2";

	/**
	 * The events query takes no time frame; the audit query also requires one and returns hasMore.
	 */
	private static final String EVENT_QUERY = "query ($accountIDs: [ID!]!, $marker: String!) { "
			+ "eventsFeed(accountIDs: $accountIDs, marker: $marker)"
			+ " { marker fetchedCount accounts { id records { fieldsMap } } }}";

	private static final String AUDIT_QUERY = "query ($accountIDs: [ID!]!, $marker: String!, $timeFrame: TimeFrame!) { "
			+ "auditFeed(accountIDs: $accountIDs, marker: $marker, timeFrame: $timeFrame)"
			+ " { marker fetchedCount hasMore accounts { id records { fieldsMap } } }}";

	/**
	 * 50 MiB, i.e. 52,428,800 bytes, checked against the declared length and again while
	 * streaming.
	 */
	private static final long MAX_RESPONSE_BYTES = 50L * 1024L * 1024L;

	private final CatoMonitorParameter parameters;

	private final int connectTimeout;

	private final int requestTimeout;

	private final CloseableHttpClient httpClient;

	private final JSONParser parser = new JSONParser();

	public CatoFeedClient(CatoMonitorParameter parameters, int connectTimeout, int requestTimeout) {
		this.parameters = parameters;
		this.connectTimeout = connectTimeout;
		this.requestTimeout = requestTimeout;
		this.httpClient = new URProxyHttpClient().createClient(parameters, connectTimeout, requestTimeout);
	}

	public CatoAccountPage fetchEvents(String marker) throws CatoFeedException {
		return fetchFeed("eventsFeed", marker, null);
	}

	public CatoAccountPage fetchAudit(String marker, String timeFrame) throws CatoFeedException {
		return fetchFeed("auditFeed", marker, timeFrame);
	}

	/**
	 * A timeout is caught before IOException because SocketTimeoutException is a subclass of it
	 * and would otherwise get the generic communication message.
	 */
	protected CatoAccountPage fetchFeed(String feedName, String marker, String timeFrame) throws CatoFeedException {

		JSONObject body = buildRequestBody(feedName, marker, timeFrame);

		try (CloseableHttpResponse response = postQuery(httpClient, body)) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new CatoFeedException(feedName + ": HTTP status " + statusCode);
			}

			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				throw new CatoFeedException(feedName + ": empty HTTP response");
			}
			// getContentLength returns -1 when the length is not declared, which passes this
			// check, so readBody still enforces the limit.
			long contentLength = responseEntity.getContentLength();
			if (contentLength > MAX_RESPONSE_BYTES) {
				throw new CatoFeedException(feedName + ": response is too large");
			}

			String responseBody = readBody(feedName, responseEntity);
			return parseFeedPage(feedName, responseBody);

		} catch (SocketTimeoutException e) {
			throw new CatoFeedException(feedName + ": request timed out", e);
		} catch (CatoFeedException e) {
			throw e;
		} catch (IOException e) {
			throw new CatoFeedException(feedName + ": HTTP communication failed", e);
		}
	}

	@Override
	public void close() {
		try {
			httpClient.close();
		} catch (IOException e) {
			LOG.error("Failed to close Cato HTTP client", e);
		}
	}

	/**
	 * Reads 8 KiB chunks and throws before writing the chunk that would pass the limit, so the
	 * buffer never exceeds 50 MiB. The bytes are decoded as UTF-8.
	 */
	private String readBody(String feedName, HttpEntity responseEntity)
			throws IOException, CatoFeedException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		long totalBytes = 0;
		try (InputStream input = responseEntity.getContent()) {
			int len;
			while ((len = input.read(data)) != -1) {
				totalBytes += len;
				if (totalBytes > MAX_RESPONSE_BYTES) {
					throw new CatoFeedException(feedName + ": response is too large");
				}
				buffer.write(data, 0, len);
			}
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Overridable. Connection-request and socket timeouts both use requestTimeout, circular
	 * redirects are refused, and the API key goes in the x-api-key header.
	 */
	protected CloseableHttpResponse postQuery(CloseableHttpClient client, JSONObject body)
			throws IOException {
		HttpPost request = new HttpPost(CATO_URL);
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(requestTimeout)
				.setSocketTimeout(requestTimeout)
				.setCircularRedirectsAllowed(false)
				.build();
		request.setConfig(requestConfig);
		request.setHeader("Content-Type", "application/json");
		request.setHeader("x-api-key", parameters.getApiKey());
		request.setEntity(new StringEntity(body.toJSONString(), StandardCharsets.UTF_8));
		return client.execute(request);
	}

	/**
	 * Example: fetchEvents("") gives variables with accountIDs holding the one account id and an
	 * empty marker, plus the events query. Any other feed name gets the audit query and a
	 * timeFrame variable.
	 */
	private JSONObject buildRequestBody(String feedName, String marker, String timeFrame) {
		JSONObject variables = new JSONObject();
		JSONArray accountIds = new JSONArray();
		accountIds.add(parameters.getAccountId());
		variables.put("accountIDs", accountIds);
		// The query declares marker as non-null String!, so null is sent as an empty string.
		variables.put("marker", marker == null ? "" : marker);
		if ("auditFeed".equals(feedName)) {
			variables.put("timeFrame", timeFrame);
		}

		String query = "eventsFeed".equals(feedName) ? EVENT_QUERY : AUDIT_QUERY;
		JSONObject body = new JSONObject();
		body.put("query", query);
		body.put("variables", variables);
		return body;
	}

	/**
	 * Checks run in order: JSON syntax, object root, GraphQL errors, data object, then the object
	 * named after the feed. A non-empty errors array throws even when data is also present.
	 */
	CatoAccountPage parseFeedPage(String feedName, String body) throws CatoFeedException {
		Object responseObject;
		try {
			responseObject = parser.parse(body);
		} catch (ParseException e) {
			throw new CatoFeedException(feedName + ": invalid JSON response", e);
		}
		if (!(responseObject instanceof JSONObject)) {
			throw new CatoFeedException(feedName + ": response root is not an object");
		}

		JSONObject response = (JSONObject) responseObject;
		Object errorObject = response.get("errors");
		if (errorObject instanceof JSONArray && !((JSONArray) errorObject).isEmpty()) {
			throw new CatoFeedException(feedName + ": GraphQL errors were returned (count="
					+ ((JSONArray) errorObject).size() + ")");
		}

		Object dataObject = response.get("data");
		if (!(dataObject instanceof JSONObject)) {
			throw new CatoFeedException(feedName + ": response has no data object");
		}
		Object feedObject = ((JSONObject) dataObject).get(feedName);
		if (!(feedObject instanceof JSONObject)) {
			throw new CatoFeedException(feedName + ": response has no feed object");
		}

		JSONObject feed = (JSONObject) feedObject;
		// A missing marker becomes empty, and a marker that is not a string is turned into text.
		String nextMarker = stringOrDefault(feed.get("marker"), "");
		long fetchedCount = parseFetchedCount(feedName, feed.get("fetchedCount"));
		// eventsFeed does not return hasMore, so it defaults to true there
		boolean hasMore = parseHasMore(feedName, feed.get("hasMore"),
				"eventsFeed".equals(feedName));

		// A missing accounts field gives an empty page, but any other non-array value throws.
		Object accountsObject = feed.get("accounts");
		JSONArray accounts;
		if (accountsObject == null) {
			accounts = new JSONArray();
		} else if (accountsObject instanceof JSONArray) {
			accounts = (JSONArray) accountsObject;
		} else {
			throw new CatoFeedException(feedName + ": accounts is not an array");
		}

		return new CatoAccountPage(nextMarker, fetchedCount, hasMore, accounts);
	}

	/**
	 * json-simple parses JSON integers as Long. A fractional value is truncated by longValue, and
	 * a negative count throws.
	 */
	private long parseFetchedCount(String feedName, Object value) throws CatoFeedException {
		if (!(value instanceof Number)) {
			throw new CatoFeedException(feedName + ": fetchedCount is not numeric");
		}
		long fetchedCount = ((Number) value).longValue();
		if (fetchedCount < 0) {
			throw new CatoFeedException(feedName + ": fetchedCount is negative");
		}
		return fetchedCount;
	}

	/**
	 * An absent hasMore takes the caller's default, true for eventsFeed and false for auditFeed,
	 * so a missing hasMore ends an audit range. A present value that is not boolean throws.
	 */
	private boolean parseHasMore(String feedName, Object value, boolean defaultValue)
			throws CatoFeedException {
		if (value == null) {
			return defaultValue;
		}
		if (!(value instanceof Boolean)) {
			throw new CatoFeedException(feedName + ": hasMore is not boolean");
		}
		return (Boolean) value;
	}

	private String stringOrDefault(Object value, String defaultValue) {
		return value == null ? defaultValue : String.valueOf(value);
	}
}
