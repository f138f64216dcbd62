/*
 * Holds the alert-related code values for alert types, trigger conditions, detection on/off, mail
 * status and event detail types, plus one helper that turns an alert type and a decision status
 * into an event detail type. Type and condition codes are kept as strings, while detail types and
 * decision statuses are ints. getAlertDetailType is the only logic here. It reads the decision
 * status constants below only through literal switch cases, so their values and that switch must
 * be kept in step.
 */
package com.selnolia.lsc.common;

public class AlertConstants {
	// 장애경보 유형 코드
	public static final String ALERT_TYPE_CAUTION = "1";
	public static final String ALERT_TYPE_WARNING = "2";
	public static final String ALERT_TYPE_CAUTION_RECOVERY = "8";
	public static final String ALERT_TYPE_WARNING_RECOVERY = "9";

	// 장애 발생 조건
	public static final String OPERATOR_TYPE_ABOVE = "1";
	public static final String OPERATOR_TYPE_EQUAL = "2";
	public static final String OPERATOR_TYPE_BELOW = "3";
	public static final String OPERATOR_TYPE_MATCH = "4";
	public static final String OPERATOR_TYPE_MISMATCH = "5";

	// 장애 발생 조건 분석 유형
	public static final String ANALYSIS_TYPE_SITE = "1";
	public static final String ANALYSIS_TYPE_MATCH = "2";


	// 장애 감지 사용/미사용
	public static final String DETECT_USE = "1";
	public static final String DETECT_UNUSE = "0";

	// 장애/경고 이벤트 상세유형 코드
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_NO_RESP_ALERT = 0;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_NO_RESP_WARN = 1;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_NO_RESP_RECOVERY = 2;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT = 3;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN = 4;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT_RECOVERY = 5;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN_RECOVERY = 6;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_TEXT_MATCHING = 7;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_TEXT_MATCHING_RECOVERY = 8;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_CONTENTS_DIFF = 9;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_CONTENTS_DIFF_RECOVERY = 10;

	/**
	 * The low-limit detail types use 13 to 16, apart from the upper-limit 3 to 6, so each LOW
	 * constant is its upper-limit counterpart plus 10.
	 */
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT_LOW = 13;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN_LOW = 14;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT_RECOVERY_LOW = 15;
	public static final int ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN_RECOVERY_LOW = 16;

	public final static String LSC_ALERT_ONLY_FIXED = "0";
	public final static String LSC_ALERT_ONLY = "1";
	public final static String NSS_ALERT_FIRST = "2";

	/**
	 * These values appear as the literal cases 0, 1, 3 and 5 in getAlertDetailType, so renumbering
	 * a constant here without editing that switch changes its result.
	 */
	public static final int ALERT_WARNING_DECISION_STAT_NO_LIMIT = 0;
	public static final int ALERT_WARNING_DECISION_STAT_LIMIT_SAME_VAL = 1;
	public static final int ALERT_WARNING_DECISION_STAT_LIMIT_UPPER_VAL = 3;
	public static final int ALERT_WARNING_DECISION_STAT_LIMIT_LOW_VAL = 5;

	/**
	 * Default limits are kept as strings rather than numbers, so callers must parse them before
	 * comparing against measured values.
	 */
	public static final String ALERT_DEFAULT_LIMIT_UP_ALERT = "60";
	public static final String ALERT_DEFAULT_LIMIT_UP_WARN = "80";

	public static final String ALERT_TEXT_MATCH = "txtmat";
	public static final String ALERT_UPPER_LIMIT = "aulmt";
	public static final String ALERT_LOWER_LIMIT = "allmt";
	public static final String WARNING_UPPER_LIMIT = "wulmt";
	public static final String WARNING_LOWER_LIMIT = "wllmt";

	//alert mail send status
	public static final int ALERT_MAIL_STAT_NOT = 0;
	public static final int ALERT_MAIL_STAT_SENT = 1;
	public static final int ALERT_MAIL_STAT_FAIL = 2;
	public static final int ALERT_MAIL_STAT_SKIP = 3;

	public static final String MAIL_ALERT_ON = "1";
	public static final String MAIL_ALERT_OFF = "0";

	public static final String CAUTION_ALERT_OFF = "0";
	public static final String CAUTION_ALERT_ON = "1";


	/**
	 * Only caution ("1") and warning ("2") alert types are mapped; recovery types and any other
	 * string fall through to the sentinel. alertType must be non-null because equals is called on
	 * it.
	 */
	public static int getAlertDetailType(String alertType, int alertWarningDecisionStat) {
		// 9999 is returned unchanged when the alert type is not caution or warning, or when the
		// decision status is not 0, 1, 3 or 5.
		int rtnAlertDetailType = 9999;
		if (alertType.equals(ALERT_TYPE_CAUTION)) {
			switch (alertWarningDecisionStat) {
				// No-limit (0) and upper-limit (3) statuses give the same detail type, so both
				// branches share case values.
				case 0 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT;
					break;
				case 1 :
					// A same-value decision (1) is reported as text matching for both caution and
					// warning.
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_TEXT_MATCHING;
					break;
				case 3 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT;
					break;
				case 5 :
					// Example: getAlertDetailType("1", 5) returns 13, and getAlertDetailType("2",
					// 5) returns 14, the warning low-limit type.
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_ALERT_LOW;
					break;
			}
		} else if (alertType.equals(ALERT_TYPE_WARNING)) {
			switch (alertWarningDecisionStat) {
				case 0 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN;
					break;
				case 1 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_TEXT_MATCHING;
					break;
				case 3 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN;
					break;
				case 5 :
					rtnAlertDetailType = ALERT_WARNING_EVENT_DETAIL_TYPE_LIMIT_WARN_LOW;
					break;
			}
		}

		return rtnAlertDetailType;
	}

}
