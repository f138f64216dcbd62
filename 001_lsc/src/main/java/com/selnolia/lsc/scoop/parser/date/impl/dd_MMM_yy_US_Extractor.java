/*
 * Picks out a day, English month and two-digit year joined by hyphens; word boundaries keep it
 * from matching inside longer tokens.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "25-Nov-13".
 */
public class dd_MMM_yy_US_Extractor extends PatternDateExtractor {

	public dd_MMM_yy_US_Extractor() {
		super("\\b\\d{1,2}-(" + MONTHS + ")-\\d{2}\\b", "dd-MMM-yy", Locale.US);
	}
}
