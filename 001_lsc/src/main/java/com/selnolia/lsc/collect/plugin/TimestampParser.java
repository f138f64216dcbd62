/*
 * Finds a timestamp inside a parsed event by a dot-separated key path and converts it to an
 * Instant. Each segment descends one Map level, and the final value must be a string in ISO
 * 8601-like form. Any miss, wrong type or invalid field gives null rather than an error, and a
 * time without an offset is read as UTC.
 */
package com.selnolia.lsc.collect.plugin;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TimestampParser {

	/**
	 * Matches a date, "T" or a space, a time with up to nine fraction digits, and an optional Z,
	 * ±hh:mm or ±hhmm offset; the whole string must match.
	 */
	private static final Pattern TIMESTAMP_PATTERN =
			Pattern.compile("(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?)(Z|[+-]\\d{2}:?\\d{2})?");

	/**
	 * イベントの {@code timeKey} (ドット区切りのキーパス) で指す ISO8601 形式の文字列を、イベントの時刻として解釈する。
	 * 以下の場合は null を返す:
	 * キーが解決できない、値が文字列でない、書式不正。
	 * オフセットがない場合は UTC とみなす。
	 */
	public static java.time.Instant parseEventTime(final Object event, final String timeKey) {
		if (StringUtils.isEmpty(timeKey)) { return null; }
		Object o = event;
		// The limit -1 keeps empty segments, so "a..b" looks up an empty key; "meta.time" reads
		// event.get("meta").get("time").
		for (final String k : timeKey.split("\\.", -1)) {
			if (!(o instanceof Map)) { return null; }
			o = ((Map<?, ?>)o).get(k);
		}
		if (!(o instanceof String)) { return null; }
		final Matcher m = TIMESTAMP_PATTERN.matcher((String)o);
		if (!m.matches()) { return null; }
		try {
			// ZoneOffset.of accepts Z, +hh:mm and +hhmm, and rejects out-of-range offsets such as
			// +25:00 with a DateTimeException.
			final ZoneOffset zone = (m.group(3) == null) ? ZoneOffset.UTC : ZoneOffset.of(m.group(3));
			// Rebuilding with "T" lets the space-separated form parse too; an invalid field such
			// as month 13 throws a DateTimeException, which gives null.
			return LocalDateTime.parse(m.group(1) + "T" + m.group(2)).toInstant(zone);
		} catch (final DateTimeException e) { return null; }
	}
}
