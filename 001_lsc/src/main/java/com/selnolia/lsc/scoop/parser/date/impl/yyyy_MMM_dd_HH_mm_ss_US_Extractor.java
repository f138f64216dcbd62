/*
 * Configures PatternDateExtractor for dates that put a four-digit year before an abbreviated month
 * name, read with the US locale.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "2013 Nov 25 16:04:12".
 */
public class yyyy_MMM_dd_HH_mm_ss_US_Extractor extends PatternDateExtractor {

	public yyyy_MMM_dd_HH_mm_ss_US_Extractor() {
		// The month must be one of the names in MONTHS. One or two spaces and a one- or two-digit
		// day are allowed, so a padded day such as "2013 Nov  5 16:04:12" is still found.
		super("\\d{4} (" + MONTHS + ") {1,2}\\d{1,2} \\d{2}:\\d{2}:\\d{2}", "yyyy MMM d HH:mm:ss", Locale.US);
	}
}
