/*
 * Turns a syslog line into an Event stamped with its header time. One anchored regex picks the
 * timestamp form, and one of two extractors, each owned by the parser instance, reads the text it
 * captured.
 */
package com.selnolia.lsc.scoop.parser.syslog;

import com.selnolia.lsc.scoop.event.Event;
import com.selnolia.lsc.scoop.parser.BaseParser;
import com.selnolia.lsc.scoop.parser.date.DateExtractor;
import com.selnolia.lsc.scoop.parser.date.impl.MMM_dd_HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_T_HH_mm_ss_Extractor;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a line in syslog form: an optional "&lt;PRI&gt;" (and RFC 5424 version), then the
 * timestamp ("Nov 25 16:04:12" or "2013-11-25T16:04:12…"). Returns null for any other line.
 */
public class SyslogParser extends BaseParser {

	/**
	 * Group 4 holds an RFC 3164 stamp whose day may be space-padded, as in "Nov  5 16:04:12".
	 * Group 5 holds the ISO stamp cut at the seconds, so "<34>1 2013-11-25T16:04:12.003Z host"
	 * yields "2013-11-25T16:04:12". The caret means a timestamp later in the line is never taken.
	 */
	private static final Pattern HEADER = Pattern.compile("^(<\\d{1,3}>(\\d )?)?((\\w{3} [ \\d]\\d \\d{2}:\\d{2}:\\d{2})|(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}))");

	private final DateExtractor rfc3164 = new MMM_dd_HH_mm_ss_Extractor();
	private final DateExtractor rfc5424 = new yyyy_MM_dd_T_HH_mm_ss_Extractor();

	public Event parseEvent(String line) {
		Matcher m = HEADER.matcher(line);
		if (!m.find()) {
			return null;
		}
		// After a match exactly one of groups 4 and 5 is set, so a null group 4 means the ISO
		// branch matched. When the chosen extractor gives no date, the line is dropped.
		Date date = m.group(4) != null ? rfc3164.extract(m.group(4)) : rfc5424.extract(m.group(5));
		return date == null ? null : Event.create(date, line);
	}
}
