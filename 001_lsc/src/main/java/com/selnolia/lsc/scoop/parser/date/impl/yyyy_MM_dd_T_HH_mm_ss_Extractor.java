/*
 * Configures PatternDateExtractor for ISO-style local timestamps with a literal T between date and
 * time, read with the US locale.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "2013-11-25T16:04:12".
 */
public class yyyy_MM_dd_T_HH_mm_ss_Extractor extends PatternDateExtractor {

	public yyyy_MM_dd_T_HH_mm_ss_Extractor() {
		// The T is quoted in the layout so that it is read as a literal letter and not as a
		// pattern field.
		super("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}", "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}
}
