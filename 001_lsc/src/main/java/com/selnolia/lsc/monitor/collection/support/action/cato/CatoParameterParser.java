/*
 * Validates the eight raw monitor parameters and builds a CatoMonitorParameter from them.
 * parseParameters reads the mon_para_value key at positions 1, 2, 3, 5 and 7 and runs one checker
 * per value. It throws CatoParameterException at the first failure. The proxy string is only
 * validated here; CatoMonitorParameter re-reads and applies it.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import com.selnolia.lsc.common.CatoConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public final class CatoParameterParser {
	public static CatoMonitorParameter parseParameters(List<JSONObject> parameters) {
		if (parameters == null || parameters.size() != 8) {
			throw new CatoParameterException("Cato parameter count must be 8");
		}
		String intervalValue = readParameter(parameters, 1);
		int intervalMinutes = parseInterval(intervalValue);
		String credentialValue = readParameter(parameters, 2);
		String[] credential = parseCredentials(credentialValue);
		String proxyValue = readParameter(parameters, 3);
		validateProxy(proxyValue);
		String feedValue = readParameter(parameters, 5);
		List<String> feeds = parseFeeds(feedValue);
		String timeZoneValue = readParameter(parameters, 7);
		String[] timeZone = parseTimeZone(timeZoneValue);
		return new CatoMonitorParameter(parameters, intervalMinutes, credential[0], credential[1], feeds,
			timeZone[0], timeZone[1]);
	}

	private static String readParameter(List<JSONObject> parameters, int index) {
		Object value = parameters.get(index).get("mon_para_value");
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Accepts digits only, then requires a value from 1 to 1440 inclusive. Digit strings too long
	 * for an int, such as 9999999999, fail parseInt and are reported as out of range.
	 */
	private static int parseInterval(String value) {
		if (StringUtils.isEmpty(value) || !value.matches("[0-9]+")) {
			throw new CatoParameterException("Execution interval must be numeric");
		}
		int interval;
		try {
			interval = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new CatoParameterException("Execution interval is out of range", e);
		}
		if (interval < 1 || interval > 1440) {
			throw new CatoParameterException("Execution interval must be between 1 and 1440");
		}
		return interval;
	}

	/**
	 * Expects two colon-separated fields, each Base64 of URL-encoded text. The -1 limit keeps
	 * empty trailing fields, so abc: yields two parts and is rejected for the missing account ID.
	 */
	private static String[] parseCredentials(String value) {
		String[] parts = value.split(":", -1);
		if (parts.length != 2) {
			throw new CatoParameterException("Credential parameter must contain two elements");
		}
		String apiKey = decodeField(parts[0], "API key");
		String accountId = decodeField(parts[1], "account ID");
		if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(accountId)) {
			throw new CatoParameterException("API key and account ID are required");
		}
		return new String[] { apiKey, accountId };
	}

	/**
	 * Each comma-separated feed must be in CatoConstants.ALLOWED_FEEDS and appear once, and input
	 * order is kept. A trailing comma yields an empty entry that faces the same allow-list check.
	 */
	private static List<String> parseFeeds(String value) {
		if (StringUtils.isEmpty(value)) {
			throw new CatoParameterException("At least one feed is required");
		}
		String[] parts = value.split(",", -1);
		List<String> feeds = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String feed : parts) {
			if (!CatoConstants.ALLOWED_FEEDS.contains(feed)) {
				throw new CatoParameterException("Unknown Cato feed");
			}
			if (!seen.add(feed)) {
				throw new CatoParameterException("Duplicate Cato feed");
			}
			feeds.add(feed);
		}
		return feeds;
	}

	/**
	 * Accepts host:port or host:port:user:password with a port from 1 to 65535. In the four-part
	 * form an empty password is allowed, but a password needs a user.
	 */
	private static void validateProxy(String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		String[] parts = value.split(":", -1);
		if (parts.length != 2 && parts.length != 4) {
			throw new CatoParameterException("Unsupported proxy format");
		}
		if (StringUtils.isEmpty(parts[0]) || StringUtils.isEmpty(parts[1])) {
			throw new CatoParameterException("Proxy host and port are required");
		}
		int port;
		try {
			port = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new CatoParameterException("Proxy port must be numeric", e);
		}
		if (port < 1 || port > 65535) {
			throw new CatoParameterException("Proxy port is out of range");
		}
		if (parts.length == 4 && StringUtils.isNotEmpty(parts[3]) && StringUtils.isEmpty(parts[2])) {
			throw new CatoParameterException("Proxy user is required when password is set");
		}
	}

	/**
	 * Expects zoneId;offset. Only the zone ID is checked, by ZoneId.of, and the offset text is
	 * returned as given.
	 */
	private static String[] parseTimeZone(String value) {
		String[] parts = value.split(";", -1);
		if (parts.length != 2 || StringUtils.isEmpty(parts[0])) {
			throw new CatoParameterException("Time zone parameter is invalid");
		}
		try {
			ZoneId.of(parts[0]);
		} catch (Exception e) {
			throw new CatoParameterException("Unknown time zone ID", e);
		}
		return parts;
	}

	/**
	 * An empty field decodes to an empty string, which parseCredentials then rejects. Any Base64
	 * or URL-decoding failure is wrapped together with the field label.
	 */
	private static String decodeField(String encoded, String label) {
		if (StringUtils.isEmpty(encoded)) {
			return "";
		}
		try {
			byte[] bytes = Base64.getDecoder().decode(encoded);
			return urlDecode(bytes);
		} catch (Exception e) {
			throw new CatoParameterException("Invalid encoded " + label, e);
		}
	}

	/**
	 * Plus becomes a space, %XX becomes one byte, and raw bytes above 0x7f are rejected. The bytes
	 * must then form valid UTF-8, so %C3%A9 gives é while a lone %C3 fails.
	 */
	private static String urlDecode(byte[] bytes) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int index = 0; index < bytes.length; index++) {
			int current = bytes[index] & 0xff;
			if (current == '+') {
				output.write(' ');
			} else if (current == '%') {
				// Needs two more bytes after the percent sign, so a value ending in %4 is rejected
				// here.
				if (index + 2 >= bytes.length) {
					throw new IllegalArgumentException("Incomplete URL escape");
				}
				int high = Character.digit((char) bytes[++index], 16);
				int low = Character.digit((char) bytes[++index], 16);
				if (high < 0 || low < 0) {
					throw new IllegalArgumentException("Invalid URL escape");
				}
				output.write((high << 4) + low);
			} else if (current > 0x7f) {
				throw new IllegalArgumentException("URL-encoded value is not ASCII");
			} else {
				output.write(current);
			}
		}
		return StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT)
			.decode(ByteBuffer.wrap(output.toByteArray()))
			.toString();
	}

}
