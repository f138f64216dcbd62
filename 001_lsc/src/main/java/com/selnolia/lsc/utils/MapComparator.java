/*
 * Comparator for sorting lists of map rows by one key, comparing the values' toString() text.
 */
package com.selnolia.lsc.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map rows (chart data of the dashboard widgets) by the text of one key, ascending.
 * Dates such as "yyyy-MM-dd HH:mm:ss" sort in time order this way; rows without the key come first.
 */
public class MapComparator implements Comparator<Map<String, ?>> {

	private final String key;

	public MapComparator(String key) {
		this.key = key;
	}

	@Override
	public int compare(Map<String, ?> o1, Map<String, ?> o2) {
		Object v1 = o1.get(key);
		Object v2 = o2.get(key);
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		// Text order is not numeric order. 9 and 10 compare as "9" > "10", so "2013-11-25 9:00:00"
		// sorts after "2013-11-25 10:00:00" unless hours are zero-padded.
		return v1.toString().compareTo(v2.toString());
	}
}
