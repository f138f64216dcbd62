/*
 * Works out the next rollover check time by reusing its own GregorianCalendar fields as scratch
 * space. getNextCheckMillis overwrites the calendar's time on every call and returns milliseconds,
 * and the type and interval setters must be called before it.
 */
package com.selnolia.lsc.utils.multilogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DateRollingFileAppender の次回ロールオーバ時刻を求めるカレンダーです。
 * 周期の種別 (0:分, 1:時, 2:日, 3:週, 4:月) の先頭に切り捨てた時刻に、
 * 間隔 (種別の単位での数) を加えた時刻を次回確認時刻とします。
 */
public class IntervalRollingCalendar extends GregorianCalendar {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an unset type; getNextCheckMillis throws until setPeriodicityType supplies a value
	 * from 0 to 4.
	 */
	private int periodicityType = -1;

	private int interval = 1;

	public IntervalRollingCalendar() {
		super();
	}

	public IntervalRollingCalendar(TimeZone tz, Locale locale) {
		super(tz, locale);
	}

	public void setPeriodicityType(int type) {
		this.periodicityType = type;
	}

	/**
	 * 1 未満の間隔は 1 として扱います。
	 */
	public void setInterval(int interval) {
		this.interval = Math.max(1, interval);
	}

	/**
	 * 指定時刻の次の確認時刻 (ミリ秒) を返します。
	 */
	public long getNextCheckMillis(Date now) {
		setTime(now);
		set(Calendar.SECOND, 0);
		set(Calendar.MILLISECOND, 0);
		// Type 1 with interval 2 at 10:37:15 clears seconds and minutes to 10:00:00, and adding
		// two hours gives 12:00:00. Type 0 clears only the seconds, so 10:37:15 with interval 5
		// gives 10:42:00, not a multiple of five.
		switch (periodicityType) {
		case 0:
			add(Calendar.MINUTE, interval);
			break;
		case 1:
			set(Calendar.MINUTE, 0);
			add(Calendar.HOUR_OF_DAY, interval);
			break;
		case 2:
			set(Calendar.MINUTE, 0);
			set(Calendar.HOUR_OF_DAY, 0);
			add(Calendar.DATE, interval);
			break;
		case 3:
			set(Calendar.MINUTE, 0);
			set(Calendar.HOUR_OF_DAY, 0);
			set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek());
			add(Calendar.WEEK_OF_YEAR, interval);
			break;
		case 4:
			set(Calendar.MINUTE, 0);
			set(Calendar.HOUR_OF_DAY, 0);
			set(Calendar.DAY_OF_MONTH, 1);
			// 2013-11-25 with interval 1 gives 2013-12-01 00:00:00.
			add(Calendar.MONTH, interval);
			break;
		default:
			throw new IllegalStateException("Unknown periodicity type: " + periodicityType);
		}
		return getTime().getTime();
	}
}
