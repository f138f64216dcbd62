/*
 * Expands bracketed time placeholders such as "[yyyyMMdd,plusDays,-1]" into formatted date strings
 * or epoch seconds. Each public replace method strips the brackets, splits the rest on commas and
 * picks a base time: the current clock, or the key or date held by a LastExecTimeObject. An
 * optional offset is applied by reflectively calling the named method of LocalDateTime or
 * ZonedDateTime. The result is formatted with the given pattern and can then be turned into epoch
 * seconds. All members are static, and the logger is the only shared state.
 */
package com.selnolia.lsc.utils.date;

import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

public class LocalTimeFormatter {
	private static final Logger logger = LogManager.getLogger(LocalTimeFormatter.class);

	/** Replace [xxx] with datetime string. */
	public static String replaceTimeParameter(String paramStr) throws Exception {
		// Passes no zone and no last-execution object, so downstream formatting falls back to the
		// system default zone or to plain DateUtil formatting.
		return (replaceTimeParameter(paramStr, null, null));
	}

	/** Replace [xxx] with datetime string, using the last execution time. */
	public static String replaceTimeParameter(String paramStr, LastExecTimeObject lxtObj) throws Exception {
		return (replaceTimeParameter(paramStr, null, lxtObj));
	}

	/** Replace [xxx] with datetime string, using the given zone and last execution time. */
	public static String replaceTimeParameter(String paramStr, ZoneId zoneId, LastExecTimeObject lxtObj)
			throws Exception {
		// Either bracket is enough to mark a placeholder, and then every bracket anywhere in the
		// string is removed. For example, "[yyyy-MM-dd,plusDays,-1]" splits into {"yyyy-MM-dd",
		// "plusDays", "-1"}. A string with neither bracket comes back unchanged.
		if (paramStr.startsWith("[") || paramStr.endsWith("]")) {
			paramStr = paramStr.replaceAll("\\[", "");
			paramStr = paramStr.replaceAll("\\]", "");
			String[] parts = paramStr.split(",");
			String lxtFlg = parts[0];

			// Only an exact, case-sensitive "LXT" first field selects the last-execution path; any
			// other first field is taken as the date pattern itself.
			if (lxtFlg.equals("LXT")) {
				return replaceTimeParameterWithLXT(parts, paramStr, zoneId, lxtObj);
			} else {
				return replaceTimeParameterStandard(parts, paramStr, zoneId);
			}
		} else {
			return (paramStr);
		}
	}

	/**
	 * Expects parts laid out as [0]="LXT", [1]=pattern (default "unixtime"), [2]=method name,
	 * [3]=parameter and [4]="unixtime". The pattern picks one of three modes: "timestamp",
	 * "unixtime", or an ordinary date pattern.
	 */
	private static String replaceTimeParameterWithLXT(String[] parts, String paramStr, ZoneId zoneId,
			LastExecTimeObject lxtObj) throws Exception {
		String replacedString = paramStr;
		String datePattern = "unixtime";
		String methodName = "";
		String parameter = "";

		// The fallback zone is used only to convert instants to local or zoned values; the
		// zone-less formatting branch below still tests zoneId itself.
		ZoneId currentZoneId = ObjectUtils.defaultIfNull(zoneId, ZoneId.systemDefault());

		if (parts.length >= 2) {
			datePattern = parts[1];
		}

		// A method name without a parameter, as in a three-part placeholder, is ignored: an offset
		// needs both fields.
		if (parts.length >= 4) {
			methodName = parts[2];
			parameter = parts[3];
		} else {
			methodName = "";
			parameter = "";
		}

		// The raw key is returned untouched, and no offset is applied in this mode.
		if (datePattern.equals("timestamp")) {
			replacedString = lxtObj.getLxtKey();
		} else if (datePattern.equals("unixtime")) {
			// Brackets are stripped from the key before it is parsed as a long. A non-numeric or
			// empty key parses to 0, and 0 falls back to the stored date's milliseconds divided by
			// 1000. For example, "[1700000000]" gives 1700000000.
			String lxtKey = lxtObj.getLxtKey();
			lxtKey = lxtKey.replaceAll("\\[|\\]", "");
			long lxtKeyUnixtime = NumberUtils.toLong(lxtKey, 0);
			if (lxtKeyUnixtime == 0) {
				lxtKeyUnixtime = lxtObj.getLxtDate().getTime() / 1000;
			}
			if (StringUtils.isEmpty(methodName)) {
				replacedString = new StringBuilder().append(lxtKeyUnixtime).toString();
			} else {
				long milliseconds = lxtKeyUnixtime * 1000;
				Date tmpDate = new Date(milliseconds);
				LocalDateTime localDateTime = tmpDate.toInstant().atZone(currentZoneId).toLocalDateTime();

				// An unparseable parameter becomes 0, and an unknown method name matches no
				// branch, so either way the time is left unchanged. plusMillis is done in
				// nanoseconds: 500 becomes 500,000,000 ns.
				Long variationValue = NumberUtils.toLong(parameter, 0L);
				if (methodName.equalsIgnoreCase("plusMonths")) {
					localDateTime = localDateTime.plusMonths(variationValue);
				} else if (methodName.equalsIgnoreCase("plusDays")) {
					localDateTime = localDateTime.plusDays(variationValue);
				} else if (methodName.equalsIgnoreCase("plusHours")) {
					localDateTime = localDateTime.plusHours(variationValue);
				} else if (methodName.equalsIgnoreCase("plusMinutes")) {
					localDateTime = localDateTime.plusMinutes(variationValue);
				} else if (methodName.equalsIgnoreCase("plusSeconds")) {
					localDateTime = localDateTime.plusSeconds(variationValue);
				} else if (methodName.equalsIgnoreCase("plusMillis")) {
					localDateTime = localDateTime.plusNanos(variationValue * 1000000L);
				}
				// The adjusted local time is turned back into epoch seconds in currentZoneId.
				replacedString = new StringBuilder().append(localDateTime.atZone(currentZoneId).toEpochSecond())
						.toString();
			}

		} else {
			// In this mode epoch output is enabled only when there are exactly five parts.
			boolean isUnixtime = false;
			if (parts.length == 5) {
				String unixtime = parts[4];
				if (unixtime.equalsIgnoreCase("unixtime")) {
					isUnixtime = true;
				}
			}
			// lxtDate keeps the stored date if parsing the key throws; the error is logged and not
			// rethrown.
			Date lxtDate = lxtObj.getLxtDate();

			try {
				String lxtKey = lxtObj.getLxtKey();

				// A key containing "Z" is parsed with the zone id "UTC"; any other key uses
				// DateUtil's two-argument form.
				if (StringUtils.isNotEmpty(lxtKey) && lxtKey.contains("Z")) {
					lxtDate = DateUtil.stringToDate(lxtKey, datePattern, "UTC");
				} else {
					lxtDate = DateUtil.stringToDate(lxtKey, datePattern);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Zone precedence for plain formatting: an explicit zoneId first, then UTC when the
			// pattern contains "Z", otherwise DateUtil.formatDate.
			if (StringUtils.isEmpty(methodName)) {
				if (zoneId != null) {
					replacedString = DateUtil.formatTimeZoneDate(lxtDate, datePattern, zoneId.getId());
				} else {
					if (datePattern.contains("Z")) {
						replacedString = DateUtil.formatTimeZoneDate(lxtDate, datePattern, "UTC");
					} else {
						replacedString = DateUtil.formatDate(lxtDate, datePattern);
					}
				}
			} else {

				// LocalDateTime and ZonedDateTime have no plusMillis, so it becomes plusNanos with
				// the value scaled by 1,000,000; "250" turns into "250000000".
				if (methodName.equalsIgnoreCase("plusMillis")) {
					Long variationValue = NumberUtils.toLong(parameter, 0L) * 1000000L;
					parameter = new StringBuilder().append(variationValue).toString();
					methodName = "plusNanos";
				}

				// A pattern with "X" formats offset fields, which need a zoned value in the
				// working zone. A pattern with "Z" is zoned to UTC. Every other pattern uses a
				// LocalDateTime in the working zone.
				if (datePattern.contains("X")) {
					ZonedDateTime obj = lxtDate.toInstant().atZone(currentZoneId);
					replacedString = invokeZonedDateTimeMethod(obj, methodName, parameter, datePattern, isUnixtime);
				} else if (datePattern.contains("Z")) {
					ZonedDateTime obj = lxtDate.toInstant().atZone(ZoneId.of("UTC"));
					replacedString = invokeZonedDateTimeMethod(obj, methodName, parameter, datePattern, isUnixtime);
				} else {
					LocalDateTime obj = lxtDate.toInstant().atZone(currentZoneId).toLocalDateTime();
					replacedString = invokeLocalDateTimeMethod(obj, methodName, parameter, datePattern, isUnixtime);
				}
			}
		}
		return replacedString;
	}

	/**
	 * Expects parts laid out as [0]=pattern, [1]=method, [2]=parameter and, only in a four-part
	 * placeholder, [3]="unixtime". The base time is always now.
	 */
	private static String replaceTimeParameterStandard(String[] parts, String paramStr, ZoneId zoneId) throws Exception {
		String replacedString = paramStr;
		String datePattern = parts[0];
		String methodName = "";
		String parameter = "";
		boolean isUnixtime = false;

		if (parts.length >= 3) {
			methodName = parts[1];
			parameter = parts[2];
		} else {
			methodName = "";
			parameter = "";
		}
		if (parts.length == 4) {
			String unixtime = parts[3];
			if (unixtime.equalsIgnoreCase("unixtime")) {
				isUnixtime = true;
			}
		}

		// With no offset, the current time is formatted directly, in zoneId when one is given.
		if (StringUtils.isEmpty(methodName)) {
			if (zoneId != null) {
				replacedString = DateUtil.formatTimeZoneDate(new Date(), datePattern, zoneId.getId());
			} else {
				replacedString = DateUtil.formatDate(new Date(), datePattern);
			}
		} else {
			if (methodName.equalsIgnoreCase("plusMillis")) {
				Long variationValue = NumberUtils.toLong(parameter, 0L) * 1_000_000;
				parameter = new StringBuilder().append(variationValue).toString();
				methodName = "plusNanos";
			}

			LocalDateTime obj = null;

			// now(zoneId) yields the wall-clock time in that zone; without one, the system default
			// zone is used.
			if (zoneId != null) {
				obj = LocalDateTime.now(zoneId);
			} else {
				obj = LocalDateTime.now();
			}
			replacedString = invokeLocalDateTimeMethod(obj, methodName, parameter, datePattern, isUnixtime);
		}

		return replacedString;
	}

	/**
	 * The base string comes from getLXTString and is returned as-is when there are fewer than four
	 * parts. zoneId must be non-null, because it is dereferenced both there and below.
	 */
	public static String replaceLXTParameterForAzure(String paramStr, ZoneId zoneId, LastExecTimeObject lxtObj)
			throws Exception {
		if (paramStr.startsWith("[") || paramStr.endsWith("]")) {
			paramStr = paramStr.replaceAll("\\[", "");
			paramStr = paramStr.replaceAll("\\]", "");
			String[] parts = paramStr.split(",");
			String lxtString = getLXTString(parts, zoneId, lxtObj);

			if (parts.length >= 4) {
				String datePattern = parts[1];
				String methodName = parts[2];
				String methodParameter = parts[3];
				boolean isUnixtime = false;
				if (parts.length >= 5) {
					String unixtime = parts[4];
					if (unixtime.equalsIgnoreCase("unixtime")) {
						isUnixtime = true;
					}
				}

				Date lxtDate = null;
				// ZoneId.of("UTC") equals only the region id "UTC", not ZoneOffset.UTC. A match
				// parses the string as ISO-8601 with Joda; anything else parses it with the
				// placeholder's pattern.
				if (zoneId.equals(ZoneId.of("UTC"))) {
					DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(lxtString);
					lxtDate = dateTime.toDate();
				} else {
					lxtDate = DateUtil.stringToDate(lxtString, datePattern);
				}
				if (methodName.equalsIgnoreCase("plusMillis")) {
					Long variationValue = NumberUtils.toLong(methodParameter, 0L) * 1_000_000;
					methodParameter = new StringBuilder().append(variationValue).toString();
					methodName = "plusNanos";
				}
				// The instant becomes wall-clock time in zoneId before the offset is applied. The
				// unixtime flag is passed as false so that toUnixtimeString can convert afterwards
				// in that same zone.
				LocalDateTime obj = Instant.ofEpochMilli(lxtDate.getTime()).atZone(zoneId).toLocalDateTime();
				String response = invokeLocalDateTimeMethod(obj, methodName, methodParameter, datePattern, false);
				if (isUnixtime && !response.isEmpty()) {
					response = toUnixtimeString(response, datePattern, zoneId);
				}
				return response;
			} else {
				return lxtString;
			}
		} else {
			return (paramStr);
		}
	}

	/**
	 * Formats the current time in zoneId, which must be non-null. The default pattern yields an
	 * ISO-like string with a literal Z.
	 */
	public static String replaceCMTParameter(String paramStr, ZoneId zoneId) throws Exception {
		if (paramStr.startsWith("[") || paramStr.endsWith("]")) {
			paramStr = paramStr.replaceAll("\\[", "");
			paramStr = paramStr.replaceAll("\\]", "");
			String[] parts = paramStr.split(",");

			String cmt = parts[0];
			String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			if (parts.length >= 2) {
				datePattern = parts[1];
			}

			String response = "";
			// Up to three parts means there is no method parameter, so no offset is applied and
			// any method name in parts[2] is ignored.
			if (parts.length <= 3) {
				Date currMonitorTime = new Date();
				response = DateUtil.formatTimeZoneDate(currMonitorTime, datePattern, zoneId.getId());

			} else {
				String methodName = parts[2];
				String methodParameter = parts[3];
				boolean isUnixtime = false;
				if (parts.length >= 5) {
					String unixtime = parts[4];
					if (unixtime.equalsIgnoreCase("unixtime")) {
						isUnixtime = true;
					}
				}

				if (methodName.equalsIgnoreCase("plusMillis")) {
					Long variationValue = NumberUtils.toLong(methodParameter, 0L) * 1_000_000;
					methodParameter = new StringBuilder().append(variationValue).toString();
					methodName = "plusNanos";
				}

				Date currMonitorTime = new Date();

				LocalDateTime obj = Instant.ofEpochMilli(currMonitorTime.getTime()).atZone(zoneId).toLocalDateTime();

				response = invokeLocalDateTimeMethod(obj, methodName, methodParameter, datePattern, false);
				if (isUnixtime && !response.isEmpty()) {
					response = toUnixtimeString(response, datePattern, zoneId);
				}
			}

			return (response);

		} else {
			return (paramStr);
		}
	}

	/**
	 * A non-empty key is always returned verbatim, whatever the pattern or zone. Otherwise the
	 * stored date is formatted in zoneId, and an empty parts[1] falls back to the default pattern.
	 */
	private static String getLXTString(String[] parts, ZoneId zoneId, LastExecTimeObject lxtObj) {
		String lxt = parts[0];
		String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		if (parts.length >= 2) {
			datePattern = parts[1];
		}

		if (!StringUtils.isEmpty(lxtObj.getLxtKey())) {
			return lxtObj.getLxtKey();
		}

		Date lastExecTime = lxtObj.getLxtDate();

		if (StringUtils.isEmpty(datePattern)) {
			datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		}

		return DateUtil.formatTimeZoneDate(lastExecTime, datePattern, zoneId.getId());
	}

	/**
	 * Takes the first public method whose name matches; getMethods returns them in no particular
	 * order, so for overloaded names the choice is not fixed. The parameter string is converted by
	 * the first parameter's type: long or int get parsed, and any other type gets the raw string.
	 * A method with no parameters throws ArrayIndexOutOfBoundsException, and a method whose result
	 * is not a LocalDateTime fails the cast. If no name matches, the method returns an empty
	 * string.
	 */
	public static String invokeLocalDateTimeMethod(LocalDateTime obj, String methodName, String parameter,
			String datePattern, boolean isUnixtime) throws NumberFormatException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		String response = "";
		Method[] methods = obj.getClass().getMethods();
		for (Method method : methods) {

			if (method.getName().equals(methodName)) {
				Parameter param = method.getParameters()[0];
				String typeName = param.getParameterizedType().getTypeName();
				logger.debug(new StringBuilder().append(method.getName()).append(" (paramType:")
						.append(typeName.toString()).append(")").toString());
				Object ret = null;
				if (typeName.equals("long")) {
					ret = method.invoke(obj, Long.valueOf(parameter));
				} else if (typeName.equals("int")) {
					ret = method.invoke(obj, Integer.valueOf(parameter));
				} else {
					ret = method.invoke(obj, parameter);
				}
				response = DateTimeFormatter.ofPattern(datePattern).format((LocalDateTime) ret);
				// The formatted text is re-parsed with a Joda pattern that has no zone set, so the
				// JVM default zone applies. The pattern must therefore be valid in both java.time
				// and Joda.
				if (isUnixtime) {
					long unixtime = getDateStringAsUnixtime(response, datePattern);
					response = new StringBuilder().append(unixtime).toString();
				}
				break;
			}
		}
		return response;
	}

	/**
	 * Works like invokeLocalDateTimeMethod but on a ZonedDateTime, and uses parseLong and parseInt
	 * to turn the parameter into primitives.
	 */
	public static String invokeZonedDateTimeMethod(ZonedDateTime obj, String methodName, String parameter,
			String datePattern, boolean isUnixtime)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String response = "";
		Method[] methods = obj.getClass().getMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				Parameter param = method.getParameters()[0];
				String typeName = param.getParameterizedType().getTypeName();
				logger.debug(new StringBuilder().append(method.getName()).append(" (paramType:").append(typeName)
						.append(")").toString());
				Object ret;
				if (typeName.equals("long")) {
					ret = method.invoke(obj, Long.parseLong(parameter));
				} else if (typeName.equals("int")) {
					ret = method.invoke(obj, Integer.parseInt(parameter));
				} else {
					ret = method.invoke(obj, parameter);
				}
				response = DateTimeFormatter.ofPattern(datePattern).format((ZonedDateTime) ret);

				if (isUnixtime) {
					long unixtime = getDateStringWithTimezoneAsUnixtime(response, datePattern);
					response = String.valueOf(unixtime);
				}
				break;
			}
		}
		return response;
	}

	/**
	 * Integer division truncates: 1,700,000,123,456 ms gives 1,700,000,123 seconds.
	 */
	public static Long getDateStringAsUnixtime(String dateStr, String formatString) {

		org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(formatString);
		DateTime dateTime = DateTime.parse(dateStr, formatter);

		return dateTime.toDate().getTime() / 1000;
	}

	/**
	 * The formatter's UTC zone supplies the zone for text that carries none, and the result is
	 * whole epoch seconds.
	 */
	public static Long getDateStringWithTimezoneAsUnixtime(String dateStr, String formatString) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatString).withZone(ZoneId.of("UTC"));

		ZonedDateTime dateTime = ZonedDateTime.parse(dateStr, formatter);

		return dateTime.toEpochSecond();
	}

	/**
	 * The java.time zone is converted to a Joda zone through TimeZone, and the text is parsed in
	 * that zone before the milliseconds are divided by 1000.
	 */
	private static String toUnixtimeString(String dateStr, String datePattern, ZoneId zoneId) {
		org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(datePattern)
				.withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(zoneId)));
		return String.valueOf(DateTime.parse(dateStr, formatter).getMillis() / 1000L);
	}

	/**
	 * Seconds are scaled to milliseconds, so 1700000000 becomes 1700000000000 ms before
	 * formatting.
	 */
	public static String getUnixtimeAsDateTime(long unixtime, String formatString) {
		Date dt = new Date(unixtime * 1000L);
		return DateUtil.formatDate(dt, formatString);
	}
}
