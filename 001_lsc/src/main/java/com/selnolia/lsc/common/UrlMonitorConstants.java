/*
 * String codes for URL monitoring: monitoring types that WidgetConstants.getURLWidgetType maps to
 * widgets, watch scopes with display titles, a redirect flag as "1"/"0", content comparison
 * results, a parameter separator and collect names.
 */
package com.selnolia.lsc.common;

public class UrlMonitorConstants {
	public static final String URL_MONITORING_TYPE_ACK			= "ACK";
	public static final String URL_MONITORING_TYPE_CHG			= "CHG";
	public static final String URL_MONITORING_TYPE_ORG			= "ORG";
	public static final String URL_MONITORING_TYPE_ETM			= "ETM";
	public static final String URL_MONITORING_TYPE_PTN			= "PTN";
	
	public static final String URL_MODULATION_WATCH_ALL			= "ALL";
	public static final String URL_MODULATION_WATCH_CONTENT		= "CONTENT";
	
	public static final String URL_MODULATION_WATCH_ALL_TITLE 			 = "WITH HEADER";
	public static final String URL_MODULATION_WATCH_CONTENT_TITLE 		 = "CONTENT ONLY";
		
	public static final String URL_REDIRECTON_FLAG_T			= "1";
	public static final String URL_REDIRECTON_FLAG_F			= "0";
	
	public static final String CONTENT_EQUAL 					= "EQUAL";
	public static final String CONTENT_DIFF 					= "DIFF";
	
	/**
	 * A single Unicode character that is not a regex metacharacter, so String.split can take it as
	 * is. Parameter text that itself contains it will be split there.
	 */
	public static final String PARAM_SPEC_SEPARATOR				= "\u03B1";
	
	public static final String COLLECT_NAME_URL					= "url";
	public static final String COLLECT_NAME_METRICS				= "mtr";
}
