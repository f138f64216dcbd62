/*
 * Picks out a slash-joined date and time with a numeric offset, which the Z in the format reads
 * into the parsed instant.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.PatternDateExtractor;

import java.util.Locale;

/**
 * Finds dates written like "25/Nov/2013:16:04:12 +0900".
 */
public class dd_MMM_yyyy_HH_mm_ss_Z_Extractor extends PatternDateExtractor {

	public dd_MMM_yyyy_HH_mm_ss_Z_Extractor() {
		super("\\d{2}/(" + MONTHS + ")/\\d{4}:\\d{2}:\\d{2}:\\d{2} [+-]\\d{4}", "dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
	}
}
