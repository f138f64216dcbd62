/*
 * Picks out a month, day and time written with h, m and s; one- or two-digit parts fit, and the
 * year is the current one.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "Nov 25 16h4m12s".
 */
public class Mon_dd_HHour_mmin_ssec_Extractor extends PatternDateExtractor {

	public Mon_dd_HHour_mmin_ssec_Extractor() {
		super("(" + MONTHS + ") [ \\d]\\d \\d{1,2}h\\d{1,2}m\\d{1,2}s", "MMM d H'h'm'm's's'", Locale.US, "yyyy ");
	}
}
