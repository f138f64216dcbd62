/*
 * Widget sub-type suffixes, each beginning with an underscore, and #RRGGBB colour strings for
 * dashboard widgets. One stateless static lookup turns a URL monitoring type from
 * UrlMonitorConstants into its widget suffix.
 */
package com.selnolia.lsc.common;

public class WidgetConstants {
	
	/******************** Sub Type Constants.***************************/
	public static final String WIDGET_NO_SYSLOG_COUNT 			= "_sysc"; 
	public static final String WIDGET_NO_SYSLOG_VOLUME 			= "_sysv"; 
	
	public static final String WIDGET_NO_PING_TTL 				= "_pttl";
	public static final String WIDGET_NO_PING_RUN 				= "_prun";
	public static final String WIDGET_NO_IF_STATUS 				= "_ifsts";
	public static final String WIDGET_NO_IF_BPS 				= "_ifbps";
	public static final String WIDGET_NO_PORT_STATUS 			= "_psts";
	
	public static final String WIDGET_NO_MEMORY 				= "_mem";
	public static final String WIDGET_NO_CPU 					= "_cpu";
	public static final String WIDGET_NO_HDD 					= "_hdd";	
	public static final String WIDGET_NO_STS 					= "_mntsts";	
	public static final String WIDGET_NO_BPS 					= "_bps";	
	public static final String WIDGET_NO_PORT_OC_STATUS 		= "_portoc";
	
	public static final String WIDGET_NO_URL_RESPONSE_CODE 		= "_urlrc";
	public static final String WIDGET_NO_URL_RESPONSE_STAT 		= "_urled";
	public static final String WIDGET_NO_URL_RESPONSE_TIME 		= "_urlrt";
	
	public static final String WIDGET_NO_CUSTOM_RESOURCE 		= "_resouce";
	public static final String WIDGET_NO_OFFICE365_AUDIT 		= "_ofa";
	
	public static final String WIDGET_NO_METRICS 				= "_mtr";
	public static final String WIDGET_NO_METRICS_LOG			= "_mtc";
	
	public static final String WIDGET_NO_CLOUDWATCH				= "_acw";
	public static final String WIDGET_NO_WMI_COUNT 				= "_wmic"; 
	public static final String WIDGET_NO_WMI_VOLUME 			= "_wmiv"; 
	public static final String WIDGET_NO_CLOUDWATCH_LOG			= "_acl";
	public static final String WIDGET_NO_DISK_IO 				= "_dio";
	public static final String WIDGET_NO_BOX_LOG				= "_box";
	
	public static final String WIDGET_NO_GOOGLE_WORKSPACE_AUDIT = "_gwa";
	public static final String WIDGET_NO_ARUBA                  = "_arb";
	public static final String WIDGET_NO_CUSTOMIZE              = "_custom";
	public static final String WIDGET_NO_APEX_CENTRAL_LOG		= "_tac";
	public static final String WIDGET_NO_CATO_LOG               = "_cto";
	public static final String WIDGET_NO_PLUGIN                 = "_plg";
	
	/******************** Color Constants.***************************/
	public static final String WIDGET_COLOR_GREEN 				= "#5fb503";
	public static final String WIDGET_COLOR_ORANGE 				= "#ff9e01";
	public static final String WIDGET_COLOR_ORANGERED 			= "#ff6600";
	public static final String WIDGET_COLOR_DARKGRAY 			= "#ababb1";
	public static final String WIDGET_COLOR_RED					= "#ff0f00";
	
	//-----------------Function start from here.----------------------//
	/**
	 * Maps a URL monitoring type to its widget sub type.
	 *
	 * @param urlMonitringType URL monitoring type
	 * @return widget sub type, or an empty string for an unknown type
	 */
	public static String getURLWidgetType(String urlMonitringType)
	{
		// Starting from an empty string means an unmatched type returns "" rather than null, so
		// callers must check for the empty result.
		String widgetUrlType = "";
		// equals is called on the argument, so a null type throws NullPointerException. Matching
		// is case-sensitive, so "ack" falls through to "".
		if(urlMonitringType.equals(UrlMonitorConstants.URL_MONITORING_TYPE_ACK)) 
		{
			widgetUrlType = WIDGET_NO_URL_RESPONSE_CODE;
		}
		else if(urlMonitringType.equals(UrlMonitorConstants.URL_MONITORING_TYPE_CHG))
		{
			// CHG, ORG and PTN all yield "_urled", so the result cannot tell those three apart.
			// ACK gives "_urlrc" and ETM gives "_urlrt".
			widgetUrlType = WIDGET_NO_URL_RESPONSE_STAT;
		}
		else if(urlMonitringType.equals(UrlMonitorConstants.URL_MONITORING_TYPE_ORG))
		{
			widgetUrlType = WIDGET_NO_URL_RESPONSE_STAT;
		}
		else if(urlMonitringType.equals(UrlMonitorConstants.URL_MONITORING_TYPE_ETM))
		{
			widgetUrlType = WIDGET_NO_URL_RESPONSE_TIME;
		}
		else if(urlMonitringType.equals(UrlMonitorConstants.URL_MONITORING_TYPE_PTN))
		{
			widgetUrlType = WIDGET_NO_URL_RESPONSE_STAT;
		}
		return widgetUrlType;
	}
}
