/*
 * Finds a date in a log line by regex and returns either the matched text or a Date parsed with
 * the same layout through AbstractExtractor's stringToDate.
 */
package com.selnolia.lsc.utils.date;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts dates written like "2013-11-25 16:04:12" from a log line.
 */
public class YYYY_MM_DD_HH_MM_SS_Extractor extends AbstractExtractor {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

	/**
	 * @return the first "yyyy-MM-dd HH:mm:ss" date in the line, or null when there is none
	 */
	@Override
	public String extractAsString(String line) {
		if (line == null) return null;

		// The pattern is unanchored and has no word boundary, so "12013-11-25 16:04:12" yields
		// "2013-11-25 16:04:12". Only the first match is used.
		Matcher m = PATTERN.matcher(line);
		if (m.find()) return m.group();

		return null;
	}

	/**
	 * @return the first date in the line, or null when there is none
	 */
	@Override
	public Date extractAsDate(String line) {
		String date = extractAsString(line);
		if (date == null) return null;

		return stringToDate(date, FORMAT);
	}
}
