/*
 * Stand-in for com.google.api.services.reports.model.Activities of the Google Admin SDK Reports API
 * client, which Maven Central does not serve here: one page of the activity list (items and the token
 * of the next page). Other keys of the answer stay in the map.
 */
package com.google.api.services.reports.model;

import java.util.List;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Getters only; the library's model also has setters and getKind().
 */
public class Activities extends GenericJson {

	@Key
	private List<Activity> items;

	@Key
	private String nextPageToken;

	public List<Activity> getItems() {
		return items;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}
}
