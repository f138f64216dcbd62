/*
 * Holds the validated monitor settings that CatoParameterParser builds, on top of the inherited
 * URL monitor options. The constructor fixes the HTTP behaviour to no basic auth, no redirects and
 * no ignored certificate errors. It configures the proxy from the value at raw parameter position
 * 3.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class CatoMonitorParameter extends UrlMonitorParameter {
	private final int executionIntervalMinutes;
	private final String apiKey;
	private final String accountId;
	private final List<String> feeds;
	private final String timeZoneId;
	private final String timeZoneOffset;

	public CatoMonitorParameter(List<JSONObject> rawParameters, int executionIntervalMinutes, String apiKey,
		String accountId, List<String> feeds, String timeZoneId, String timeZoneOffset) {
		super(rawParameters, true);
		this.executionIntervalMinutes = executionIntervalMinutes;
		this.apiKey = apiKey;
		this.accountId = accountId;
		// An unmodifiable view over the given list, not a copy.
		this.feeds = Collections.unmodifiableList(feeds);
		this.timeZoneId = timeZoneId;
		this.timeZoneOffset = timeZoneOffset;
		setBasicAuthRequired(false);
		setBasicAuthId("");
		setBasicAuthPassword("");
		setRedirectEnabled(false);
		setIgnoreSSLCertError(false);
		applyProxySetting(readProxySetting(rawParameters));
	}

	private static String readProxySetting(List<JSONObject> rawParameters) {
		Object value = rawParameters.get(3).get("mon_para_value");
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * An empty value means no proxy. Otherwise host and port come from the first two
	 * colon-separated fields, and user and password default to empty. parseParameters validates
	 * this same string before construction, which ensures that host and port exist.
	 */
	private void applyProxySetting(String proxyParameter) {
		if (StringUtils.isEmpty(proxyParameter)) {
			setProxyRequired(false);
			return;
		}
		String[] settings = proxyParameter.split(":", -1);
		setProxyRequired(true);
		setProxyServerIp(settings[0]);
		setProxyServerPort(settings[1]);
		setProxyId(settings.length > 2 ? settings[2] : "");
		setProxyPassword(settings.length > 3 ? settings[3] : "");
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public List<String> getFeeds() {
		return feeds;
	}

	public String getTimeZoneOffset() {
		return timeZoneOffset;
	}

}
