/*
 * Stand-in for com.google.api.services.reports.Reports of the Google Admin SDK Reports API client
 * (google-api-services-admin-reports), which Maven Central does not serve here. Only the members LSC
 * calls: Reports.Builder, activities().list(userKey, applicationName) with its paging and time range
 * settings, and execute(), which sends the GET to the Reports REST endpoint through google-http-client.
 */
package com.google.api.services.reports;

import java.io.IOException;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.escape.CharEscapers;

public class Reports {

	/** Root of the Admin SDK Reports API, version 1. */
	public static final String DEFAULT_BASE_URL = "https://admin.googleapis.com/admin/reports/v1/";

	private final HttpRequestFactory requestFactory;
	private final JsonFactory jsonFactory;
	private final String applicationName;

	Reports(Builder builder) {
		this.requestFactory = builder.transport.createRequestFactory(builder.initializer);
		this.jsonFactory = builder.jsonFactory;
		this.applicationName = builder.applicationName;
	}

	public Activities activities() {
		return new Activities();
	}

	public class Activities {

		/** Activities of the given user ("all" for every user) in the given application. */
		public List list(String userKey, String applicationName) {
			return new List(userKey, applicationName);
		}

		public class List {
			private final String userKey;
			private final String applicationName;
			private Integer maxResults;
			private String startTime;
			private String endTime;
			private String pageToken;

			List(String userKey, String applicationName) {
				this.userKey = userKey;
				this.applicationName = applicationName;
			}

			public List setMaxResults(Integer maxResults) {
				this.maxResults = maxResults;
				return this;
			}

			public List setStartTime(String startTime) {
				this.startTime = startTime;
				return this;
			}

			public List setEndTime(String endTime) {
				this.endTime = endTime;
				return this;
			}

			public List setPageToken(String pageToken) {
				this.pageToken = pageToken;
				return this;
			}

			/** Sends the GET and parses the JSON answer; a non-2xx answer throws HttpResponseException. */
			public com.google.api.services.reports.model.Activities execute() throws IOException {
				GenericUrl url = new GenericUrl(DEFAULT_BASE_URL + "activity/users/" + CharEscapers.escapeUriPath(userKey)
						+ "/applications/" + CharEscapers.escapeUriPath(applicationName));
				// Only these four query parameters are sent; the library's Activities.List also
				// has setters such as setEventName and setFilters.
				if (maxResults != null) {
					url.put("maxResults", maxResults);
				}
				if (startTime != null) {
					url.put("startTime", startTime);
				}
				if (endTime != null) {
					url.put("endTime", endTime);
				}
				if (pageToken != null) {
					url.put("pageToken", pageToken);
				}
				HttpRequest request = requestFactory.buildGetRequest(url);
				request.setParser(new JsonObjectParser(jsonFactory));
				// The application name becomes the whole User-Agent, whereas the library's client
				// appends its own identifier after the name.
				if (Reports.this.applicationName != null) {
					request.getHeaders().setUserAgent(Reports.this.applicationName);
				}
				return request.execute().parseAs(com.google.api.services.reports.model.Activities.class);
			}
		}
	}

	public static final class Builder {
		private final HttpTransport transport;
		private final JsonFactory jsonFactory;
		private final HttpRequestInitializer initializer;
		private String applicationName;

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
			this.transport = transport;
			this.jsonFactory = jsonFactory;
			this.initializer = initializer;
		}

		public Builder setApplicationName(String applicationName) {
			this.applicationName = applicationName;
			return this;
		}

		public Reports build() {
			return new Reports(this);
		}
	}
}
