/*
 * Builds a form body from a map, in the map's iteration order.
 */
package com.selnolia.lsc.utils.https;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form body (application/x-www-form-urlencoded) from request parameters.
 */
public class UrlEncoder {

	/**
	 * "k1=v1&k2=v2", keys and values encoded as UTF-8; a null value is sent empty.
	 */
	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			// {"a": "x y", "b": null} gives "a=x+y&b=", since URLEncoder turns a space into '+'.
			// An empty map gives "". A LinkedHashMap keeps the caller's order.
			sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
				.append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
