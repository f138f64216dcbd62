/*
 * Picks out a bare two-digit hour:minute:second; the word boundaries stop it from matching inside
 * longer digit runs, and the date comes from today.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "16:04:12".
 */
public class HH_mm_ss_Extractor extends PatternDateExtractor {

	public HH_mm_ss_Extractor() {
		super("\\b\\d{2}:\\d{2}:\\d{2}\\b", "HH:mm:ss", Locale.US, "yyyy-MM-dd ");
	}
}
