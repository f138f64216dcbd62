/*
 * Picks out an hour, minutes and AM or PM; the date comes from today, and no seconds are read.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "4:04 PM".
 */
public class hh_mm_a_US_Extractor extends PatternDateExtractor {

	public hh_mm_a_US_Extractor() {
		super("\\b\\d{1,2}:\\d{2} (AM|PM)", "h:mm a", Locale.US, "yyyy-MM-dd ");
	}
}
