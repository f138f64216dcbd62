/*
 * Immutable holder for one fetched page: a marker, a fetched count, a more-pages flag and a raw
 * accounts JSON array of the shape CatoRecordExtractor.extractRecords accepts. The array is kept
 * and returned by reference.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import org.json.simple.JSONArray;

public class CatoAccountPage {
	private final String marker;
	private final long fetchedCount;
	private final boolean hasMore;
	private final JSONArray accounts;

	public CatoAccountPage(String marker, long fetchedCount, boolean hasMore, JSONArray accounts) {
		this.marker = marker;
		this.fetchedCount = fetchedCount;
		this.hasMore = hasMore;
		this.accounts = accounts;
	}

	public String getMarker() {
		return marker;
	}

	public long getFetchedCount() {
		return fetchedCount;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public JSONArray getAccounts() {
		return accounts;
	}

}
