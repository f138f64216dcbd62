/*
 * Recognises a year, a month number followed by a month character, a day and HH:mm:ss, and
 * rebuilds them as yyyy-MM-dd HH:mm:ss for DateUtil2.
 */
package com.selnolia.lsc.scoop.parser.date.impl;

import com.selnolia.lsc.scoop.parser.date.DateExtractor;
import com.selnolia.lsc.scoop.parser.date.DateUtil2;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class yyyy_MMM_dd_HH_mm_ss_MONTH_LETTER_Extractor implements DateExtractor {

	
	private static String monthLetter = ""; //월
	
	static {
		// Uses the same identity test as the day-first extractor: the Japanese character is chosen
		// only for the Locale.JAPAN object itself.
		if (Locale.getDefault() == Locale.JAPAN) {
			monthLetter = "月";// 일본어월  
		}
		else {
			monthLetter = "월";// 한국어 월
		}
	}
	
	public yyyy_MMM_dd_HH_mm_ss_MONTH_LETTER_Extractor() {
	}
	
	/*
	   2013 12월 3 14:58:25 형태의 로그 메시지를 처리 
	*/
	@Override
	public Date extract(String log) {
		// Group 3 absorbs extra whitespace before the day, so a space-padded day still matches; it
		// is dropped when rebuilding. The year, month and day groups use \d* and may be empty, and
		// then the rebuilt text fails to parse and null is returned.
		Pattern p = Pattern.compile("(\\d*) (\\d*)" + monthLetter + " (\\s*)(\\d*) (\\d{2}):(\\d{2}):(\\d{2})",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(log);
		if (m.find()) {
			String year = m.group(1);
			String month = m.group(2);
			String day = m.group(4);
			String hours = m.group(5);
			String minutes = m.group(6);
			String sec = m.group(7);
			// Single-digit months and days are left unpadded, which the MM and dd fields still
			// accept when parsing.
			String finalTime = new StringBuilder().append(year).append("-").append(month).append("-").append(day).append(" ").append(hours)
					.append(":").append(minutes).append(":").append(sec).toString();
			Date finalDate = DateUtil2.parseDate(finalTime, "yyyy-MM-dd HH:mm:ss", Locale.KOREA);
			return finalDate;
		}
		return null;
	}
	
	public static void main(String[] args) {
	}

}
