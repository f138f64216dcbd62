/*
 * Picks a compact 14-digit timestamp out of a line and parses it as yyyyMMddHHmmss.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.DateExtractor;
import com.selnolia.lsc.scoop.parser.date.DateUtil2;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class yyyyMMddHHmmss_Extractor implements DateExtractor {
	
	private static final Logger logger = LogManager.getLogger(yyyyMMddHHmmss_Extractor.class);
	
	public yyyyMMddHHmmss_Extractor() {
	}
	
	/*
	 20131125160412
	*/
	@Override
	public Date extract(String log) {
		// A year starting 20 with a third digit of 0-2, a month digit of 0-1 and a day digit of
		// 0-3, then seven digits covering the rest of the day and HHmmss.
		Pattern p = Pattern.compile("(20[0-2][0-9][0-1][0-9][0-3]\\d{7})");
		Matcher m = p.matcher(log);
		if (m.find()) {
			String finalTime = m.group(1);
			// The match is exactly 14 digits, so the full-length check in parseDate is met
			// whenever the digits form a valid date.
			Date finalDate = DateUtil2.parseDate(finalTime, "yyyyMMddHHmmss" , Locale.KOREAN);
			return finalDate;				
		}
		return null;
	}
	
	public static void main(String[] args) {
		String log = "20131125160412";
		logger.debug(new yyyyMMddHHmmss_Extractor().extract(log));
	}
}
