/*
 * Configures PatternDateExtractor for two-digit-year dates with slashes, passing a search pattern,
 * a reading layout and the US locale.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "13/11/25 16:04:12".
 */
public class yy_MM_dd_HH_mm_ss_slash_Extractor extends PatternDateExtractor {

	public yy_MM_dd_HH_mm_ss_slash_Extractor() {
		// The leading word boundary stops a match inside a four-digit year: without it,
		// "2013/11/25 16:04:12" would yield "13/11/25 16:04:12".
		super("\\b\\d{2}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}", "yy/MM/dd HH:mm:ss", Locale.US);
	}
}
