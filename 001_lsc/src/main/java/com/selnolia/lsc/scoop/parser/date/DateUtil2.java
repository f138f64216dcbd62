/*
 * Formats dates as fixed second-resolution text, and parses text against a caller's pattern,
 * returning null instead of throwing.
 */
package com.selnolia.lsc.scoop.parser.date;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateUtil2 {
	
	private static final Logger logger = LogManager.getLogger(DateUtil2.class);
	
	
	public static String formatDate(Date date) throws Exception {
		FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss" , Locale.KOREA);
		return fastDateFormat.format(date);
	}
	
	public static Date parseDate(String strDate, String pattern, Locale locale) {
		if (strDate == null || pattern == null) {
			return null;
		}
		try {
			SimpleDateFormat parser = new SimpleDateFormat(pattern, locale);

			// For Korean locales the AM/PM markers are replaced with the Korean words, so patterns
			// using 'a' match Korean log text.
			if (locale.equals( Locale.KOREA) || locale.equals(Locale.KOREAN)) {
				DateFormatSymbols _foodDateFormatSymbols = parser.getDateFormatSymbols();
				_foodDateFormatSymbols.setAmPmStrings(new String[] { "오전", "오후" });
				parser.setDateFormatSymbols(_foodDateFormatSymbols);
			}
			
			ParsePosition pos = new ParsePosition(0);
			pos.setIndex(0);

			Date date = parser.parse(strDate, pos);
			// Rejects partial matches. Text left over after the parsed date makes the result null.
			if (date == null || pos.getIndex() != strDate.length()) {
				return null;
			}

			return date;
		} catch (Exception e) {
			// Any exception, such as a malformed pattern or a null locale, is logged and turned
			// into null.
			logger.error(e.getMessage() , e);
			return null;
		}

	}
}
