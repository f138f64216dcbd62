/*
 * The extract method returns the first text anywhere in the log line that matches the regex,
 * parsed with the format. When a prefix format is set, the current date written with it goes in
 * front of both the text and the format. For example, "16:04:12" with the prefix "yyyy-MM-dd " is
 * parsed with "yyyy-MM-dd HH:mm:ss" as today at that time.
 */
package com.selnolia.lsc.scoop.parser.date;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Base of the extractors that find their date with one regular expression and parse the matched
 * text with one date pattern. A format without a year or a day takes them from the current date
 * through the prefix pattern.
 */
public abstract class PatternDateExtractor implements DateExtractor {

	/**
	 * These month abbreviations are English, matching Locale.US, which every subclass that uses
	 * them passes.
	 */
	protected static final String MONTHS = "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec";

	private final Pattern pattern;
	private final String format;
	private final Locale locale;
	private final String prefixFormat;

	protected PatternDateExtractor(String regex, String format, Locale locale, String prefixFormat) {
		this.pattern = Pattern.compile(regex);
		this.format = format;
		this.locale = locale;
		this.prefixFormat = prefixFormat;
	}

	protected PatternDateExtractor(String regex, String format, Locale locale) {
		this(regex, format, locale, null);
	}

	@Override
	public Date extract(String log) {
		Matcher m = pattern.matcher(log);
		// No match gives null rather than throwing.
		if (!m.find()) {
			return null;
		}
		if (prefixFormat == null) {
			return DateUtil2.parseDate(m.group(), format, locale);
		}
		// The prefix comes from the clock at call time, so a line parsed just after midnight takes
		// the new day.
		String prefix = DateFormatUtils.format(new Date(), prefixFormat, locale);
		return DateUtil2.parseDate(prefix + m.group(), prefixFormat + format, locale);
	}
}
