/*
 * Picks out a full timestamp with weekday, zone abbreviation and year, so no part of the date
 * comes from the current clock.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "Mon Nov 25 16:04:12 UTC 2013".
 */
public class EEE_MMM_dd_HH_mm_ss_z_yyyy_Extractor extends PatternDateExtractor {

	public EEE_MMM_dd_HH_mm_ss_z_yyyy_Extractor() {
		super("(Mon|Tue|Wed|Thu|Fri|Sat|Sun) (" + MONTHS + ") [ \\d]\\d \\d{2}:\\d{2}:\\d{2} [A-Z]{2,5} \\d{4}", "EEE MMM d HH:mm:ss z yyyy", Locale.US);
	}
}
