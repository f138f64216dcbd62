/*
 * Monitoring states, each tied to a fixed integer code, with codes 4, 6 and 8 unused. fromInteger
 * turns a code back into a constant and returns null for any unlisted code. toString gives the
 * code rather than the name, so logs and concatenated strings show numbers. toDisplayString maps
 * each state to a localized title through the global message source.
 */
package com.selnolia.lsc.monitor.status;

import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.Locale;

/**
 * 
 * 状態を表すクラス
 *
 */
public enum MonitorStatus {
	UNKNOWN(0),
	FAIL(1),
	OK(2),
	CAUTION(3),
	WARNING(5),
	JUDGE_SKIP(7),
	HALT(9);
	
	private int value;
	
	private MonitorStatus(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Parses the text and delegates to the int overload; non-numeric or null text throws
	 * NumberFormatException, and "4" yields null.
	 */
	public static MonitorStatus fromInteger(String x) {
		Integer x2 = Integer.valueOf(x);
		return MonitorStatus.fromInteger(x2);
	}
	
	public static MonitorStatus fromInteger(int x) {
		switch(x) {
	    case 0:
	        return UNKNOWN;
	    case 1:
	        return FAIL;
	    case 2:
	        return OK;
	    case 3:
	        return CAUTION;
	    case 5:
	        return WARNING;
	    case 7:
	        return JUDGE_SKIP;
	    case 9:
	        return HALT;
		}
		return null;
	}

    /**
     * @param logStatus logStatus
     * @param locale locale
     * @return display string
     */
    public static String toDisplayString(MonitorStatus logStatus, Locale locale) {
        // A null status gets the same title as UNKNOWN.
        if ((logStatus == null) || (logStatus == MonitorStatus.UNKNOWN)) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown", locale);
        } else if (logStatus == MonitorStatus.OK) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.normalcy", locale); //normal
        } else if (logStatus == MonitorStatus.CAUTION) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution", locale);  //caution
        } else if (logStatus == MonitorStatus.WARNING) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning", locale); //Warning
        } else if (logStatus == MonitorStatus.FAIL) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail", locale);  //Failure
        } else if (logStatus == MonitorStatus.HALT) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.halt", locale); //Monitor off
        } else if (logStatus == MonitorStatus.JUDGE_SKIP) {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.judge_skip", locale); //Judge skip
        }else {
            return GlobalMessageSourceAccessor.instance().getMessage("lsc.common.unknown", locale);
        }
    }
	/**
	 * Example: WARNING prints "5", while name() and valueOf still work with the constant names,
	 * not the codes.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
