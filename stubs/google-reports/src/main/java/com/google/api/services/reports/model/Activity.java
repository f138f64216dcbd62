/*
 * Stand-in for com.google.api.services.reports.model.Activity of the Google Admin SDK Reports API
 * client, which Maven Central does not serve here: one activity record. Its id is read as a map (time,
 * uniqueQualifier, ...); actor, events and every other key stay in the map, so toString() gives the
 * whole record as JSON.
 */
package com.google.api.services.reports.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class Activity extends GenericJson {

	@Key
	private Id id;

	public Id getId() {
		return id;
	}

	/** The id of an activity; "time" is the RFC 3339 time of the activity. */
	public static class Id extends GenericJson {
	}
}
