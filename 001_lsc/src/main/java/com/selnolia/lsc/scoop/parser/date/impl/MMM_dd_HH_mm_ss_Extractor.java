/*
 * Picks out month, day and time; the year is the current one, and a space-padded day such as " 5"
 * also matches.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "Nov 25 16:04:12".
 */
public class MMM_dd_HH_mm_ss_Extractor extends PatternDateExtractor {

	public MMM_dd_HH_mm_ss_Extractor() {
		super("(" + MONTHS + ") [ \\d]\\d \\d{2}:\\d{2}:\\d{2}", "MMM d HH:mm:ss", Locale.US, "yyyy ");
	}
}
