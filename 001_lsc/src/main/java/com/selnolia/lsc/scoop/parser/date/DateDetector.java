/*
 * Finds the first timestamp in a log line by trying a fixed list of format-specific extractors in
 * turn. It returns the first non-null result. The list is filled once in the static block and only
 * read afterwards, so its order is the priority: an earlier extractor that matches any part of the
 * line wins, even when a later one would fit better. Null means no extractor in the list
 * recognised the line.
 */
package com.selnolia.lsc.scoop.parser.date;

import com.selnolia.lsc.scoop.parser.date.impl.EEE_MMM_dd_HH_mm_ss_z_yyyy_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.MMM_dd_HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.Mon_dd_HHour_mmin_ssec_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.dd_MMM_yy_MONTH_LETTER_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.dd_MMM_yy_US_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.dd_MMM_yyyy_HH_mm_ss_Z_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.dd_MM_yyyy_HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.hh_mm_a_US_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yy_MM_dd_HH_mm_ss_slash_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyyMMddHHmmss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MMM_dd_HH_mm_ss_MONTH_LETTER_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MMM_dd_HH_mm_ss_US_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_HH_mm_ss_slash_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_T_HH_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_a_hh_mm_ss_Extractor;
import com.selnolia.lsc.scoop.parser.date.impl.yyyy_MM_dd_comma_HH_mm_ss_Extractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateDetector {

	private static final Logger logger = LogManager.getLogger(DateDetector.class);
	
	
	/**
	 * Shared by all calls. It is only added to in the static block below.
	 */
	private static List<DateExtractor> extractors = new ArrayList<DateExtractor>(); 
	
	static {
		// Order matters here. The bare time-of-day formats sit at the end, so fuller date-time
		// formats get the first chance at each line. A new extractor's place must be chosen with
		// this in mind.
		extractors.add(new dd_MMM_yyyy_HH_mm_ss_Z_Extractor());
		extractors.add(new dd_MM_yyyy_HH_mm_ss_Extractor());
		extractors.add(new yyyy_MM_dd_HH_mm_ss_slash_Extractor());
		extractors.add(new yyyy_MM_dd_HH_mm_ss_Extractor());
		extractors.add(new MMM_dd_HH_mm_ss_Extractor());
		extractors.add(new yyyyMMddHHmmss_Extractor());
		extractors.add(new yyyy_MMM_dd_HH_mm_ss_US_Extractor());
		extractors.add(new yyyy_MMM_dd_HH_mm_ss_MONTH_LETTER_Extractor());
		extractors.add(new yyyy_MM_dd_a_hh_mm_ss_Extractor());
		extractors.add(new Mon_dd_HHour_mmin_ssec_Extractor());
		extractors.add(new yyyy_MM_dd_T_HH_mm_ss_Extractor());
		extractors.add(new yyyy_MM_dd_comma_HH_mm_ss_Extractor());
		extractors.add(new EEE_MMM_dd_HH_mm_ss_z_yyyy_Extractor());
		extractors.add(new dd_MMM_yy_US_Extractor());
		extractors.add(new dd_MMM_yy_MONTH_LETTER_Extractor());
		extractors.add(new hh_mm_a_US_Extractor());
		extractors.add(new yy_MM_dd_HH_mm_ss_slash_Extractor());
		extractors.add(new HH_mm_ss_Extractor());
	}
	
	
	
	/**
	 * Walks the list in order and stops at the first extractor that returns a date. If every
	 * extractor returns null, null is returned.
	 */
	public static Date detectDate(String log) throws Exception {
		for (DateExtractor extractor : extractors) {
			Date dt = extractor.extract(log);
			if (dt != null) {
				return dt;
			}
		}
		return null;
	}


	/**
	 * Manual check that runs detection on a sample 14-digit timestamp and logs the result or the
	 * exception.
	 */
	public static void main(String[] args) {
		String log = "20131125160412";
		
		try {
			Date dt = detectDate(log);
			logger.debug(dt);
		} catch (Exception e) {
			logger.error(e.getMessage() , e);
		}
	}


}
