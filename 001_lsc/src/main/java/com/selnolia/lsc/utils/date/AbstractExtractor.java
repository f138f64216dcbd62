package com.selnolia.lsc.utils.date;

import com.google.common.collect.Maps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class AbstractExtractor {
	public static final String MONTHS = "January|February|March|April|May|June|July|August|September|October|November|December|"
			+ "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec";
	public static final String DAYS = "Mon|Tue|Wed|Thu|Fri|Sat|Sun";

	/**
	 * One formatter is cached per pattern string and created on first use, so later calls with the
	 * same pattern reuse it.
	 */
	protected Map<String, DateFormat> dateFomatterMap = Maps.newConcurrentMap();

	public AbstractExtractor() {
		super();
	}
	
	/**
	 * Interface to extract date as String from each device log.
	 * 
	 * @param line
	 *            one line log
	 * @return date extracted from log
	 */
	public abstract String extractAsString(String line);

	/**
	 * Interface to extract date from each device log.
	 * 
	 * @param line
	 *            one line log
	 * @return date extracted from log
	 */
	public abstract Date extractAsDate(String line);
	
	/**
	 * Converts to Date from String based on pattern.
	 * 
	 * @param strDate string representation of time
	 * @param format the pattern string
	 * @return time after conversion, or the current time if parsing fails
	 */
	protected Date stringToDate(String strDate, String format) {
		Date dRtn = null;

		try {
			DateFormat formatter = dateFomatterMap.get(format);
			if (formatter == null) {
				formatter = new SimpleDateFormat(format);
				// Strict parsing: out-of-range fields such as month 13 fail here and fall back to
				// the current time.
				formatter.setLenient(false);
				dateFomatterMap.put(format, formatter);
			}
			synchronized (formatter) {
				dRtn = formatter.parse(strDate);
			}
		} catch (Exception e) {
			// Any failure, including a null string or an invalid pattern, yields the current time,
			// so this method never returns null.
			dRtn = new Date();
		}

		return dRtn;
	}
}
