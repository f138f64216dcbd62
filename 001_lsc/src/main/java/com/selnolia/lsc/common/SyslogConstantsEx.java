/*
 * Adds to the syslog4j constants a TLS protocol name, a custom application-ID prefix and an
 * excluded-metric category.
 */
package com.selnolia.lsc.common;

import org.graylog2.syslog4j.SyslogConstants;

public interface SyslogConstantsEx extends SyslogConstants {
	public static final String SSLTCP = "TLS";
	public static final String CUSTOM_APP_ID_PREFIX = "99:";
	public static final String METRIC_CATEGORY_SYSLOG_EXCLUDED = "syslog-excl";
}
