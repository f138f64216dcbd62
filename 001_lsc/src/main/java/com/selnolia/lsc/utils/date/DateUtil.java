/*
 * Static date and time helpers built on SimpleDateFormat, Calendar and java.time. They format
 * Dates in the JVM default zone, a named zone or UTC, and parse strictly by checking that a
 * ParsePosition reached the end of the text. They shift a Date or the current moment with
 * Calendar.add, measure gaps in seconds or days, and build and parse offset strings, including a
 * CIM-style minutes suffix. Each call makes its own formatter or calendar; the only shared state
 * is the pattern list, filled once by the static initializer and read by
 * parseTimestampWithTimezone. The diff helpers parse through stringToDate, the relative-date
 * helpers format through formatDate or calendarToString, and convertDateByTimeZoneOffset chains
 * getConvertDateToUtcTime into convertUtcDateByOffset.
 */
package com.selnolia.lsc.utils.date;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has only static members and no instance fields, so every method can be called without creating
 * an object.
 */
public class DateUtil {

	/* 로거 */
	protected static final Logger logger = LogManager.getLogger(DateUtil.class);

	/**
	 * Pattern strings passed to SimpleDateFormat or DateTimeFormatter by callers and by some
	 * methods here.
	 */
	public static final String FORMAT_YYYYMMDD_NONDELIMITER = "yyyyMMdd";
	public static final String FORMAT_YYYYMMDD = "yyyy-MM-dd";
	public static final String FORMAT_YYYYMMDDHH = "yyyyMMddHH";
	public static final String FORMAT_YYYYMMDDHHMM = "yyyyMMddHHmm";
	public static final String FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	public static final String FORMAT_YYYYMMDDHHMMSSMS = "yyyyMMddHHmmssSSS";
	public static final String FORMAT_YYYYMMDD_HHMMSS = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_YYYYMMDD_SLASHES = "yyyy/MM/dd";
	public static final String GENERIC_DISPLAY_FORMAT = "E, dd MMM yyyy";
	public static final String TIME_DISPLAY_FORMAT = "HH mm ss";

	/**
	 * Holds the same pattern text as FORMAT_YYYYMMDD_HHMMSS, so the two names give identical
	 * output.
	 */
	public static final String FORMAT_YYYYMMDDHHMMSS_HYPHEN = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_YYYYMMDDHHMMSSMS_HYPHEN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * X prints the formatter's zone offset, or Z when it is zero; the next pattern writes a
	 * literal Z whatever the zone, so it means UTC only when the formatter runs in UTC.
	 */
	public static final String FORMAT_YYYYMMDD_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
	public static final String FORMAT_YYYYMMDD_ISO_8601_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Command codes read by getDateRange; any other value makes both ends of the range today.
	 */
	public static final int LAST_WEEK = 1;
	public static final int LAST_MONTH = 2;

	/**
	 * Patterns are tried first to last. SimpleDateFormat.parse(String) ignores trailing text, so
	 * the longer patterns must come first: if "yyyy-MM-dd'T'HH:mm:ss" were tried earlier,
	 * "…T14:25:46.272+09:00" would succeed with the millis and offset left unread.
	 */
	private static final List<String> TIMESTAMP_PATTERNS = new ArrayList<>();

	static {
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); // 2024-11-11T14:25:46.272+09:00
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss.SSSXX"); // 2024-11-11T14:25:46.272+0900
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // 2024-11-11T05:18:02.393Z
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss.SSS");
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ssXXX"); // 2024-11-11T14:25:46+09:00
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ssXX"); // 2024-11-11T14:25:46+0900
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ssX"); // 2024-11-11T14:25:46+09
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss'Z'"); // 2024-11-11T05:18:02Z
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd'T'HH:mm:ss");
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd HH:mm:ss.SSS");
		TIMESTAMP_PATTERNS.add("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * @param Date dt - 일자 및 시간
	 * @param String format - 타겟 포멧
	 * @return String - 일자에 대한 포멧 스트링
	 */
	public static final String formatDate(Date dt, String format) {
		// The calendar round trip returns the same instant as dt, so the output is simply dt
		// rendered in the JVM default zone.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dt);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(cal.getTime());
	}

	public static final String formatTimeZoneDate(Date dt, String format, String timezone) {
		// A null date gives an empty string rather than an exception, and an empty zone ID falls
		// back to Asia/Tokyo.
		if (dt == null) {
			return "";
		}
		String settingTimezone = timezone;
		if (settingTimezone.equals("")) {
			settingTimezone = "Asia/Tokyo";
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dt);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone(settingTimezone));
		return sdf.format(cal.getTime());
	}

	/**
	 * 
	 * @return 현재 날자를 yyyy-MM-dd 형태로 String 값을 반환
	 */
	public static final String getCurrentDate() {
		return getCurrentDate("yyyy-MM-dd");
	}

	/**
	 * 
	 * @param format
	 * @return format 형태로 현재 날자를 알려줌
	 */
	public static final String getCurrentDate(String format) {
		// The calendar's zone only affects its fields; the instant is now, and the formatter's
		// zone decides the wall-clock text.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getDefault());

		return sdf.format(cal.getTime());
	}

	/**
	 * Return the Date value of pass to the param
	 * 
	 * @param strDate
	 * @param pattern
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static final Date stringToDate(String strDate, String pattern, Locale locale) throws Exception {

		if (strDate == null || pattern == null) {
			throw new IllegalArgumentException("Date and Patterns must not be null");
		}

		// The locale controls month and weekday names, and the next lines replace its AM/PM
		// markers with fixed Korean words, so an "a" field in the pattern matches only those
		// words.
		SimpleDateFormat parser = new SimpleDateFormat(pattern, locale);

		DateFormatSymbols symbols = parser.getDateFormatSymbols();
		symbols.setAmPmStrings(new String[] { "오전", "오후" });
		parser.setDateFormatSymbols(symbols);

		ParsePosition pos = new ParsePosition(0);
		pos.setIndex(0);

		// parse(String, ParsePosition) returns null on failure instead of throwing. Success also
		// requires the index to reach the end, so "2013-07-29 22:10:31x" stops at 19 of 20
		// characters and is rejected. The parser is lenient by default, so an out-of-range day
		// such as 30 February rolls into March.
		Date date = parser.parse(strDate, pos);

		// 1. strDate = 2013-07-29 22:10:31
		// 2. pattern = yyyy-M-d H:m:s
		// 3. strDate.length() = 19
		if (date == null || pos.getIndex() != strDate.length()) {
			throw new Exception("Unable to parse the date: " + strDate);
		}

		return date;
	}

	/**
	 * Return the Date value of pass to the param
	 * 
	 * @param strDate
	 * @param pattern
	 * @return
	 * @throws Exception
	 */
	public static final Date stringToDate(String strDate, String pattern) throws Exception {

		if (strDate == null || pattern == null) {
			throw new IllegalArgumentException("Date and Patterns must not be null");
		}

		// Uses the default locale, its own AM/PM markers and the default zone.
		SimpleDateFormat parser = new SimpleDateFormat(pattern);

		ParsePosition pos = new ParsePosition(0);
		pos.setIndex(0);

		Date date = parser.parse(strDate, pos);

		if (date == null || pos.getIndex() != strDate.length()) {
			throw new Exception("Unable to parse the date: " + strDate);
		}

		return date;
	}
	
	/**
	 * Return the Date value of pass to the param
	 * 
	 * @param strDate
	 * @param pattern
	 * @return
	 * @throws Exception
	 */
	public static final Date stringToDate(String strDate, String pattern, String timezone) throws Exception {

		if (strDate == null || pattern == null) {
			throw new IllegalArgumentException("Date and Patterns must not be null");
		}

		SimpleDateFormat parser = new SimpleDateFormat(pattern);
		// The zone applies to text without an offset: "12:00" parsed with "UTC" and with
		// "Asia/Tokyo" gives instants nine hours apart.
		parser.setTimeZone(TimeZone.getTimeZone(timezone));

		ParsePosition pos = new ParsePosition(0);
		pos.setIndex(0);

		Date date = parser.parse(strDate, pos);

		if (date == null || pos.getIndex() != strDate.length()) {
			throw new Exception("Unable to parse the date: " + strDate);
		}

		return date;
	}

	/**
	 * Return the Date value of pass to the param
	 * 
	 * @param strDate
	 * @param pattern
	 * @param am
	 * @param pm
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static final Date stringToDate(String strDate, String pattern, String am, String pm, Locale locale) throws Exception {

		if (strDate == null || pattern == null) {
			throw new IllegalArgumentException("Date and Patterns must not be null");
		}

		SimpleDateFormat parser = new SimpleDateFormat(pattern, locale);

		DateFormatSymbols symbols = parser.getDateFormatSymbols();
		// The caller's markers replace the locale's, so "a" accepts exactly am or pm.
		symbols.setAmPmStrings(new String[] { am, pm });
		parser.setDateFormatSymbols(symbols);

		ParsePosition pos = new ParsePosition(0);
		pos.setIndex(0);

		Date date = parser.parse(strDate, pos);

		// 1. strDate = 2013-07-29 22:10:31
		// 2. pattern = yyyy-M-d H:m:s
		// 3. strDate.length() = 19
		if (date == null || pos.getIndex() != strDate.length()) {
			throw new Exception("Unable to parse the date: " + strDate);
		}

		return date;
	}

	/**
	 * 
	 * @param strDate     yyyy/MM/dd HH:mm:ss
	 * @param ori_pattern yyyy/MM/dd HH:mm:ss
	 * @return
	 */
	public static final String convertToTargetFormatDateStringByPattern(String strDate, String ori_pattern, String target_pattern) throws Exception {
		// The null check throws IllegalArgumentException, which the ParseException catch does not
		// handle, so it reaches the caller. A ParseException is logged and turned into "". An
		// empty target pattern selects FORMAT_YYYYMMDDHHMMSS_HYPHEN. Unlike stringToDate, df.parse
		// accepts trailing text after the pattern.
		DateFormat target = null;
		Date date = null;
		try {
			if (strDate == null || ori_pattern == null) {
				throw new IllegalArgumentException("Date and Patterns must not be null");
			}

			DateFormat df = new SimpleDateFormat(ori_pattern);

			if (target_pattern.equals("")) {
				target = new SimpleDateFormat(FORMAT_YYYYMMDDHHMMSS_HYPHEN);
			} else {
				target = new SimpleDateFormat(target_pattern);
			}

			date = df.parse(strDate);

		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
			return "";
		}

		return target.format(date);
	}

	public static final String getTimeFromDate(Date dt) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		StringBuffer ret = new StringBuffer();
		// Calendar.HOUR is the 12-hour field (0 to 11) and no AM/PM marker is added; both numbers
		// are appended unpadded.
		ret.append(cal.get(Calendar.HOUR));
		ret.append(":");
		ret.append(cal.get(Calendar.MINUTE));
		return ret.toString();
	}

	public static final String getTimeFromDate(Date dt, String tzString) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(dt);
		// Setting the zone after the time keeps the instant and recomputes the fields in that
		// zone. TimeZone.getTimeZone gives GMT for an ID it does not recognize.
		gc.setTimeZone(TimeZone.getTimeZone(tzString));

		StringBuffer ret = new StringBuffer();
		ret.append(gc.get(Calendar.HOUR));
		ret.append(":");
		ret.append(gc.get(Calendar.MINUTE));
		ret.append(" ");
		if (gc.get(Calendar.AM_PM) == Calendar.AM) {
			ret.append("AM");
		} else {
			ret.append("PM");
		}
		return ret.toString();
	}

	public static final String getDateTimeFromDate(Date dt, String tzString) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(dt);
		gc.setTimeZone(TimeZone.getTimeZone(tzString));

		StringBuffer ret = new StringBuffer();
		ret.append(gc.get(Calendar.YEAR));
		ret.append("-");
		// Calendar.MONTH counts from 0, hence the +1.
		ret.append((gc.get(Calendar.MONTH) + 1));
		ret.append("-");
		ret.append(gc.get(Calendar.DATE));
		ret.append(" ");
		ret.append(gc.get(Calendar.HOUR));
		ret.append(":");
		ret.append(gc.get(Calendar.MINUTE));
		ret.append(" ");
		if (gc.get(Calendar.AM_PM) == Calendar.AM) {
			ret.append("AM");
		} else {
			ret.append("PM");
		}
		return ret.toString();
	}

	public static final String calendarToString(Calendar cal, String dateformat) {
		StringBuffer ret = new StringBuffer();
		// Only the exact text "yyyy-MM-dd" is handled; any other format returns an empty string.
		// Month and day are zero-padded, e.g. month index 2 becomes "03".
		if (dateformat.equals("yyyy-MM-dd")) {
			ret.append(cal.get(Calendar.YEAR));
			ret.append("-");
			String month = null;
			int mo = cal.get(Calendar.MONTH) + 1;
			if (mo < 10) {
				month = new StringBuilder().append("0").append(mo).toString();
			} else {
				month = "" + mo;
			}
			ret.append(month);
			ret.append("-");
			String date = null;
			int dt = cal.get(Calendar.DAY_OF_MONTH);
			if (dt < 10) {
				date = new StringBuilder().append("0").append(dt).toString();
			} else {
				date = dt + "";
			}
			ret.append(date);
		}
		return ret.toString();
	}

	public static final GregorianCalendar getCurrentCalendar(String utimezonestring) {

		// An unrecognized ID yields a GMT calendar from TimeZone.getTimeZone, not the catch
		// branch; the catch returns a default-zone calendar.
		try {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeZone(TimeZone.getTimeZone(utimezonestring));
			return gc;
		} catch (Exception e) {
			return new GregorianCalendar();
		}
	}

	public static String[] getDateRange(int cmd) {
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String[] ret = new String[2];
		// Index 1 is the end of the range (today) and index 0 the start, both as yyyy-MM-dd in the
		// default zone.
		ret[1] = sdf.format(gc.getTime());

		if (cmd == LAST_WEEK) {
			// Seven one-day steps give the same result as a single add of -7 days.
			for (int i = 0; i < 7; i++) {
				gc2.add(Calendar.DATE, -1);
			}
		}

		if (cmd == LAST_MONTH) {
			// Month subtraction clamps to the shorter month, so the 31st minus one month lands on
			// the previous month's last day.
			gc2.add(Calendar.MONTH, -1);
		}

		ret[0] = sdf.format(gc2.getTime());

		return ret;
	}

	/**
	 * Expects Calendar.DAY_OF_WEEK values 1 (Sunday) to 7; anything else gives "".
	 */
	public static final String getDayString(int day) {
		switch (day) {
		case Calendar.SUNDAY:
			return "SUNDAY";
		case Calendar.MONDAY:
			return "MONDAY";
		case Calendar.TUESDAY:
			return "TUESDAY";
		case Calendar.WEDNESDAY:
			return "WEDNESDAY";
		case Calendar.THURSDAY:
			return "THURSDAY";
		case Calendar.FRIDAY:
			return "FRIDAY";
		case Calendar.SATURDAY:
			return "SATURDAY";
		default:
			return "";
		}
	}

	public static String getCurrentUTCTime() {
		// The literal Z is accurate here because getUTCTime formats in UTC.
		return getUTCTime(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	public static String getCurrentUTCTime(String format) {
		return getUTCTime(new Date(), format);
	}

	public static String getUTCTime(Date dt, String format) {
		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		lv_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String lv_dateFormateInUTC = lv_formatter.format(dt);
		return lv_dateFormateInUTC;
	}

	public static Date getConvertDateToUtcTime(Date date) throws ParseException {
		// The instant is formatted as UTC wall-clock text and re-parsed in the default zone, which
		// moves the instant. With a +09:00 default zone, 12:00 local becomes the text 03:00, and
		// the returned Date reads 03:00 local. Both formatters use the default locale for MMM, so
		// the text parses back.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

		return localDateFormat.parse(simpleDateFormat.format(date));
	}

	public static Date convertUtcDateByOffset(Date date, String offset, String outformatPattern) {
		// The default-zone wall clock is read as UTC and moved to the given offset. A date reading
		// 03:00 with offset "+09:00" gives a Timestamp reading 12:00 in the default zone.
		LocalDateTime ldt = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		java.time.Instant instant = ldt.toInstant(ZoneOffset.of("+00:00"));

		OffsetDateTime zdt = instant.atOffset(ZoneOffset.of(offset));

		return Timestamp.valueOf(zdt.toLocalDateTime());
	}

	public static Date convertDateByTimeZoneOffset(Date date, String offset, String outformatPattern) {
		try {
			// The two steps together turn the default-zone wall clock into the wall clock at the
			// offset. With a +09:00 default zone, 12:00 becomes 03:00, then 08:30 for "+05:30".
			// Any failure, such as a malformed offset rejected by ZoneOffset.of, is logged and the
			// input is returned unchanged.
			Date utcDate = getConvertDateToUtcTime(date);
			return convertUtcDateByOffset(utcDate, offset, outformatPattern);

		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		return date;
	}

	public static Date getUTC2LocaTimeAsDate(String utcDate, String format) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		// The text is parsed in the default zone, then that zone's offset at that instant (DST
		// included) is added. With a +09:00 default zone, the text "03:00" gives a Date reading
		// 12:00.
		Date dateUtcTime = dateFormat.parse(utcDate);

		long longUtcTime = dateUtcTime.getTime();

		TimeZone zone = TimeZone.getDefault();
		int offset = zone.getOffset(longUtcTime);
		long longLocalTime = longUtcTime + offset;

		Date dateLocalTime = new Date();
		dateLocalTime.setTime(longLocalTime);
		return dateLocalTime;
	}

	public static String getUTC2LocaTime(Date utcDate, String format) {
		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		// Formats only; the instant is left unchanged and rendered in the default zone.
		lv_formatter.setTimeZone(TimeZone.getDefault());
		final String lv_dateFormateLocal = lv_formatter.format(utcDate);
		return lv_dateFormateLocal;
	}

	public static Date getUTC2LocaTime(Date utcDate) {
		// Adds the raw offset, which leaves out daylight saving, unlike getOffset in
		// getUTC2LocaTimeAsDate.
		Date localDate = new Date(utcDate.getTime() + TimeZone.getDefault().getRawOffset());
		return localDate;
	}

	/**
	 * 
	 * @param dt
	 * @return
	 * @throws Exception
	 */
	public static Calendar dateToCalendar(Date dt) throws Exception {
		TimeZone tz = TimeZone.getDefault();
		Calendar c = Calendar.getInstance(tz);
		c.setTime(dt);

		return c;
	}

	/**
	 * The Calendar.add helpers below work in the default zone; a negative amount moves the other
	 * way, so getDayAfterSecond(d, -5) is five seconds earlier.
	 */
	public static Date getDayAfterSecond(Date date, int sec) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, sec);

		return cal.getTime();
	}

	public static Date getDayAfterMilliSecond(Date date, int milliSec) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MILLISECOND, milliSec);

		return cal.getTime();
	}

	public static Date getDayAfterDate(Date date, int day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding DATE keeps the wall-clock time across a DST change, so a day step can be 23 or 25
		// elapsed hours.
		cal.add(Calendar.DATE, day);

		return cal.getTime();
	}

	public static Date getDayAfterDate(int day) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, day);
		return cal.getTime();
	}

	public static String getDayAfterDate(int day, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, day);
		return formatDate(cal.getTime(), format);
	}

	/**
	 * 
	 * @param dayAgo
	 * @param format
	 * @return
	 */
	public static String getDayBeforeDate(int dayAgo, String format) {
		Calendar cal = Calendar.getInstance();
		// Gives the same result as getDayAgoDate(int, String).
		cal.add(Calendar.DATE, -dayAgo);
		return formatDate(cal.getTime(), format);
	}

	/**
	 * 기준 날자 -N시간 날자
	 * 
	 * @param hourAgo
	 * @return
	 */
	public static Date getHourAgoDate(Date date, int hourAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// For add, HOUR and HOUR_OF_DAY both step whole elapsed hours.
		cal.add(Calendar.HOUR, -hourAgo);
		return cal.getTime();
	}
	
	/**
	 * 기준 날자 -N min 날자
	 * 
	 * @param minAgo
	 * @return
	 */
	public static Date getMinAgoDate(Date date, int minAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MINUTE, -minAgo);
		return cal.getTime();
	}
	
	/**
	 * 기준 날자 -N sec 전 날자
	 * 
	 * @param secAgo
	 * @return
	 */
	public static Date getSecondAgoDate(Date date, int secAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, -secAgo);
		return cal.getTime();
	}

	/**
	 * n개월 전 날자
	 * 
	 * @param monthAgo
	 * @return
	 */
	public static Date getMonthAgoDate(int monthAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -monthAgo);
		return cal.getTime();
	}

	public static String getDayAgoDate(int dayAgo, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -dayAgo);
		return formatDate(cal.getTime(), format);
	}

	/**
	 * 기준 날자 -N일 날자
	 * 
	 * @param date
	 * @param dayAgo
	 * @return
	 */
	public static Date getDayAgoDate(Date date, int dayAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -dayAgo);
		return cal.getTime();
	}

	/**
	 * N일 전으로
	 * 
	 * @param dayAgo
	 * @return
	 */
	public static Date getDayAgoDate(int dayAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -dayAgo);
		return cal.getTime();
	}

	public static Date getNextMonthLastDate(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, so a 1-based month selects the following month: month 1
		// gives February, whose last day is 28 or 29. Month 12 rolls into January of the next
		// year. The time of day comes from the current moment.
		cal.set(year, month, 1);
		int lastDay = cal.getActualMaximum(Calendar.DATE);
		cal.set(Calendar.DATE, lastDay);

		return cal.getTime();
	}

	public static Date getNextMonthLastDate(String year, String month) {
		// NumberUtils.toInt returns 0 for null or non-numeric text, which selects January in the
		// integer overload.
		return getNextMonthLastDate(NumberUtils.toInt(year), NumberUtils.toInt(month));
	}

	public static String getDayAgoDate() {
		Calendar cal = Calendar.getInstance();
		// calendarToString is given FORMAT_YYYYMMDD, so the result is zero-padded yyyy-MM-dd.
		cal.add(Calendar.DATE, -1);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	/**
	 * 현재 날자 -6일 날자를 yyyy-MM-dd 문자열로 반환하는 메소드
	 * 
	 * @return
	 */
	public static String getWeekAgoDate() {
		Calendar cal = Calendar.getInstance();
		// Stepping back six days makes a seven-day window that includes today.
		cal.add(Calendar.DATE, -6);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	/**
	 * 현재 날자 -6일 날자를 format 형태로 반환
	 * 
	 * @return
	 */
	public static String getWeekAgoDate(String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -6);
		return formatDate(cal.getTime(), format);
	}

	/**
	 * 현재 날자 -1개월 날자를 yyyy-MM-dd 문자열로 반환하는 메소드
	 * 
	 * @return
	 */
	public static String getMonthAgoDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	public static String getMonthAgoDate(String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		return formatDate(cal.getTime(), format);
	}

	/**
	 * N시간 전으로 날자 포멧 스틀ㄹ
	 * 
	 * @param hour
	 * @param format
	 * @return
	 */
	public static String getHourAgoDate(int hour, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -hour);
		return formatDate(cal.getTime(), format);
	}

	public static String getMinAgoDate(int min, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -min);
		return formatDate(cal.getTime(), format);
	}

	public static String getSecAgoDate(int second, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, -second);
		return formatDate(cal.getTime(), format);
	}

	public static String getSecAgoDate(int second, Date targetDate, String format) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(targetDate);
		cal.add(Calendar.SECOND, -second);
		return formatDate(cal.getTime(), format);
	}

	public static long getSecAgoLongDate(int second, Date targetDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(targetDate);
		cal.add(Calendar.SECOND, -second);

		// Returns epoch milliseconds, not a Date.
		return cal.getTime().getTime();
	}

	public static String getMinAgoUTCDate(int min, String format) {
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		// The calendar's UTC zone does not change the instant a minute step produces; the UTC
		// formatter decides the text.
		Calendar cal = Calendar.getInstance(tzUTC);
		cal.add(Calendar.MINUTE, -min);

		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		lv_formatter.setTimeZone(tzUTC);
		final String lv_dateFormateInUTC = lv_formatter.format(cal.getTime());

		return lv_dateFormateInUTC;
	}

	public static String getHourAgoUTCDate(String format) {
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tzUTC);
		cal.add(Calendar.HOUR, -1);

		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		lv_formatter.setTimeZone(tzUTC);
		final String lv_dateFormateInUTC = lv_formatter.format(cal.getTime());

		return lv_dateFormateInUTC;
	}

	public static String getDayAgoUTCDate(String format) {
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tzUTC);
		// UTC has no DST, so one DAY_OF_YEAR step is always exactly 24 hours.
		cal.add(Calendar.DAY_OF_YEAR, -1);

		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		lv_formatter.setTimeZone(tzUTC);
		final String lv_dateFormateInUTC = lv_formatter.format(cal.getTime());

		return lv_dateFormateInUTC;
	}

	public static String getMonthAgoUTCDate(String format) {
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tzUTC);
		// As with other month steps, the day clamps to the shorter month.
		cal.add(Calendar.MONTH, -1);

		SimpleDateFormat lv_formatter = new SimpleDateFormat(format);
		lv_formatter.setTimeZone(tzUTC);
		final String lv_dateFormateInUTC = lv_formatter.format(cal.getTime());

		return lv_dateFormateInUTC;
	}

	/**
	 * 현재 날자 -3개월 날자를 yyyy-MM-dd 문자열로 반환하는 메소드
	 * 
	 * @return
	 */
	public static String getThreeMonthAgoDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	/**
	 * 현재 날자 -6개월 날자를 yyyy-MM-dd 문자열로 반환하는 메소드
	 * 
	 * @return
	 */
	public static String getHalfYearAgoDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -6);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	/**
	 * 현재 날자 -1년 날자를 yyyy-MM-dd 문자열로 반환하는 메소드
	 * 
	 * @return
	 */
	public static String getYearAgoDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);
		return calendarToString(cal, FORMAT_YYYYMMDD);
	}

	/**
	 * @param begin
	 * @param end
	 * @param pattern
	 * @return 서로 다른 날자 차이를 초 단위로 반환한다.
	 */
	public static long diffSecondsOfDate(String begin, String end, String pattern) {
		long diffSeconds = 0;
		try {
			// Parses through the Locale overload, which also installs the Korean AM/PM markers. A
			// parse failure is logged and returns 0, the same value as two equal times.
			Date date_begin = stringToDate(begin, pattern, Locale.getDefault());
			Date date_end = stringToDate(end, pattern, Locale.getDefault());
			long diff = date_end.getTime() - date_begin.getTime();
			// Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
			diffSeconds = diff / 1000;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return diffSeconds;
	}

	public static long diffSecondsOfDate(Date date_begin, Date date_end) {
		long diffSeconds = 0;
		try {
			// A null argument throws NullPointerException here; it is caught, logged, and 0 is
			// returned.
			long diff = date_end.getTime() - date_begin.getTime();
			diffSeconds = diff / 1000;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return diffSeconds;
	}

	public static long diffDaysOfDate(String begin, String end, String pattern) {

		try {
			Date date_begin = stringToDate(begin, pattern, Locale.getDefault());
			Date date_end = stringToDate(end, pattern, Locale.getDefault());

			// A failure in either parse skips this call and falls through to return 0.
			return diffDaysOfDate(date_begin, date_end);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return 0;
	}

	public static long diffDaysOfDate(Date begin, Date end) {
		long diffDays = 0;
		// 86,400,000 fits in an int. Division truncates: 47 hours gives 1 day, and a 23-hour DST
		// day gives 0.
		final long oneDay = (1000 * 60 * 60 * 24); // 하루
		try {
			long diff = end.getTime() - begin.getTime();
			diffDays = diff / oneDay;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return diffDays;
	}

	public static String utcOffsetString(int offsetMinutes) {
		StringBuilder sb = new StringBuilder();
		// Positive or negative hours
		int hours = offsetMinutes / 60;
		// Examples: -330 gives hours 5 and minutes 30, so "-530"; 540 gives "+900"; -30 gives
		// "-030". There is no colon and the hours are not padded.
		if (offsetMinutes < 0) {
			sb.append('-');
			hours = 0 - hours;
		} else {
			sb.append('+');
		}
		int minutes = Math.abs(offsetMinutes % 60);
		sb.append(hours);
		if (minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes);
		return sb.toString();
	}

	public static String getCurrentTimezoneOffset() {

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		// getOffset includes daylight saving at the current instant.
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		// 아래처럼 07:00, -03:00 과 같이 직접 코딩해서 StringBuilder를 사용해도 되고
		// String을 사용해도 된다.
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));

		// Examples: 32,400,000 ms gives "+09:00", and -12,600,000 ms gives hours 3 and minutes 30,
		// so "-03:30".
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	public static String getCurrentTimezoneOffsetAsCIM_DATETIME() {

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		// 아래처럼 60분, 180분으로 직접 코딩해서 StringBuilder를 사용해도 되고
		// String을 사용해도 된다.
		String offset = String.format("%03d", Math.abs(offsetInMillis / 1000 / 60));

		// The offset is a signed three-digit minute count: 540 gives ".000000+540", 60 gives
		// ".000000+060", and -180 gives ".000000-180".
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		offset = ".000000" + offset;
		return offset;
	}

	public static Date convertCID_DATETIME_TO_Date(String cidDateTimeStr) {
		// First, extract offset string and modify it to match with the pattern 'ZZZZZ'
		String offsetInMinutesAsString = cidDateTimeStr.substring(22);

		// The layout is 14 digits, a dot and 6 digits (21 characters), with the sign at index 21,
		// so substring(22) takes the minutes and substring(0, 22) keeps the sign. For example, 540
		// becomes LocalTime 09:00, printed "09:00", giving "+09:00". LocalTime wraps at 24 hours.
		long offsetInMinutes = Long.parseLong(offsetInMinutesAsString);
		LocalTime offsetAsLocalTime = LocalTime.MIN.plusMinutes(offsetInMinutes);
		String offsetAsString = offsetAsLocalTime.format(DateTimeFormatter.ISO_LOCAL_TIME);

		String inputModified = cidDateTimeStr.substring(0, 22) + offsetAsString;

		// Now convert modified string to Date object
		// Notice that capital 'S' is used. This means fraction of second.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSSZZZZZ", Locale.US);
		// ZZZZZ reads the rebuilt "+09:00" form; Date.from then keeps only millisecond precision.
		OffsetDateTime odt = OffsetDateTime.parse(inputModified, formatter);

		// OffsetDateTime to Instant
		Instant instant = odt.toInstant();

		// Intant to Date
		Date utilDate = Date.from(instant);

		return utilDate;
	}

	public static boolean isCID_DATETIME_String(String input) {

		// RegEx pattern of ".(digit).*[+|-](digit)" to check regex matching with that
		// pattern
		String pattern = "^[0-9]*\\.[0-9]*[\\+|-][0-9]*$";

		// The match covers the whole input: digits, a dot, digits, one character from + | -, then
		// digits. Every digit run may be empty, and the 14.6 layout is not checked.
		boolean result = Pattern.matches(pattern, input);

		return result;
	}

	public static String convertDateOffset(String date, String offset, String informatPattern) {

		// ZonedDateTime.parse needs ISO text with an offset or zone, otherwise
		// DateTimeParseException reaches the caller. "…T05:18:02.393Z" with "+09:00" formats as
		// 14:18:02.393.
		ZoneOffset zoneOffset = ZoneOffset.of(offset);

		ZonedDateTime zdt = ZonedDateTime.parse(date).withZoneSameInstant(zoneOffset);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(informatPattern);
		return zdt.format(formatter);
	}

	public static String convertDateOffsetByZoneId(String date, ZoneId zoneId, String informatPattern) {

		// A ZoneId applies that region's DST rules at the instant, unlike a fixed offset.
		ZonedDateTime zdt = ZonedDateTime.parse(date).withZoneSameInstant(zoneId);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(informatPattern);
		return zdt.format(formatter);
	}

	public static String convertToUTCString(Date date, String timeZomeOffset) {
		// Convert java.util.Date to LocalDateTime
		LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), java.time.ZoneId.systemDefault());

		// Return local time instance which has given time-zone offset
		ZoneOffset offset = ZoneOffset.of(timeZomeOffset);
		// The default-zone wall clock is reinterpreted as local time at the given offset, whatever
		// the default zone's own offset is: 12:00 with "+09:00" gives "…T03:00:00.000Z".
		ZonedDateTime offsetZonedDateTime = ZonedDateTime.of(localDateTime, offset);

		// Return UTC instance which corresponds to given time instance (which has
		// time-zone
		// so we can convert offset string to UTC string)
		ZonedDateTime utcZonedDateTime = offsetZonedDateTime.withZoneSameInstant(ZoneOffset.UTC);

		// Format the UTC time as a string
		DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return utcZonedDateTime.format(outputFormatter);
	}

	/*
	 * UnixTime 형식과 일반적인 형식의 Timestamp 를 java.util.Date 형식으로 변환해주는 메서드timezoneId
	 * 예시: "2024-11-11T14:28:45.089+09:00" || "2024-11-18T00:20:00.000Z" "17354526480000"
	 */
	public static Date parseTimestampWithTimezone(String dateString, String timezoneId) {

		/* 날자가 timestamp 나 unixtime 일 경우... */
		if (dateString.matches("\\d{13}")) {
			// Exactly 13 digits are read as epoch milliseconds.
			long unixMilliseconds = Long.parseLong(dateString);

			return new Date(unixMilliseconds);
		} else if (dateString.matches("\\d{10}")) {
			// Exactly 10 digits are read as epoch seconds; the long multiply cannot overflow for
			// 10 digits.
			long unixTime = Long.parseLong(dateString);

			return new Date(unixTime * 1000);
		}

		for (String pattern : TIMESTAMP_PATTERNS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);

				// The zone matters only for patterns with a literal Z or no offset; X patterns
				// take the offset from the text. So with "UTC" a trailing-Z string is read as UTC,
				// and with no ID it is read in the JVM default zone.
				if (StringUtils.isNotEmpty(timezoneId)) {
					try {
						sdf.setTimeZone(TimeZone.getTimeZone(timezoneId));
					} catch (DateTimeException e) {
						// param timeZoneId error.
					}
				}

				// The first pattern that parses wins; when every pattern throws ParseException the
				// loop ends and null is returned.
				return sdf.parse(dateString);
			} catch (ParseException e) {
				// Try the next pattern
			}
		}
		return null; // 유효한 포맷을 찾지 못하면 null 리턴
	}

	/*
	 * 예시: "yyyy-mm-dd HH:mm:ss"
	 */
	public static boolean isTodayInRange(String startDate, String endDate) {
		// 날짜 및 시간 형식 지정
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// 날짜 및 시간 파싱
		LocalDateTime startDateTime = LocalDateTime.parse(startDate, fmt);
		// Text in any other shape throws DateTimeParseException to the caller.
		LocalDateTime endDateTime = LocalDateTime.parse(endDate, fmt);

		// 날짜 추출
		LocalDate start = startDateTime.toLocalDate();
		LocalDate end = endDateTime.toLocalDate();
		// Only dates are compared and both ends are inclusive, so the time parts make no
		// difference. Today comes from the system clock in the default zone.
		LocalDate today = LocalDate.now();

		// 현재 날짜가 범위 안에 있는지 확인
		return !today.isBefore(start) && !today.isAfter(end);
	}
}
