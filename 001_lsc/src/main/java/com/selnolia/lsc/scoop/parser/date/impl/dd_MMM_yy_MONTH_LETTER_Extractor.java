/*
 * Recognises a day, month and two-digit year joined by hyphens, where the month digits carry a
 * month character, and parses it as yy-MM-dd.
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

public class dd_MMM_yy_MONTH_LETTER_Extractor implements DateExtractor {

	private static final Logger logger = LogManager.getLogger(dd_MMM_yy_MONTH_LETTER_Extractor.class);
	
	private static String monthLetter = ""; //월 
	
	static {
		// The Japanese character is used only when the default Locale is the very Locale.JAPAN
		// object, since == compares identity; every other default gets the Korean one. The choice
		// is fixed when the class loads.
		if (Locale.getDefault() == Locale.JAPAN) {
			monthLetter = "月";// 일본어월  
		}
		else {
			monthLetter = "월";// 한국어 월 
		}
	}
	
	public dd_MMM_yy_MONTH_LETTER_Extractor() {
	}
	
	/*
	 31-8월-07 형태의 로그 메시지를 처리 
	 */
	@Override
	public Date extract(String log) {
		// Group 1 is a two-digit day starting 0-3, group 2 is the month digits (possibly none),
		// and group 3 is a two-digit year. Only the first match in the line is tried.
		Pattern p = Pattern.compile("([0-3]\\d{1})-(\\d*)" + monthLetter + "-(\\d{2})", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(log);
		if (m.find() == true) {
			String year = m.group(3);
			String month = m.group(2);
			String day = m.group(1);
			// For the sample in main, the groups 31, 8 and 07 are rebuilt as 07-8-31. With no
			// month digits the text becomes 07--31, which fails to parse, so the result is null.
			String finalTime = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
			// SimpleDateFormat resolves the two-digit year relative to the current time.
			Date finalDate = DateUtil2.parseDate(finalTime, "yy-MM-dd", Locale.KOREA);
			return finalDate;				
		}	
		return null;		
	}
	
	public static void main(String[] args) {
		logger.debug(new dd_MMM_yy_MONTH_LETTER_Extractor()
		.extract("31-8월-07 host.example xinetd[13015]: START: cvspserver pid=15377 from=203.0.113.27"));
	}

}
