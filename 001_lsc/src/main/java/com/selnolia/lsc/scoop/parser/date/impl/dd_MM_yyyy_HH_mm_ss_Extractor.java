/*
 * Picks out an all-numeric day-month-year with a time; the full year is present, so nothing is
 * taken from today's date.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "25-11-2013 16:04:12".
 */
public class dd_MM_yyyy_HH_mm_ss_Extractor extends PatternDateExtractor {

	public dd_MM_yyyy_HH_mm_ss_Extractor() {
		super("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}", "dd-MM-yyyy HH:mm:ss", Locale.US);
	}
}
