/*
 * WMI event-collection settings: a collect name, a result cap, config keys for a watchdog timeout
 * (default 0) and a mode (0 or 1), a CRLF line break, the script extension and a JSON start
 * marker.
 */
package com.selnolia.lsc.common;

public class WmiEventConstants {

	public static final String COLLECT_NAME_WMI_EVENT		= "WMI";

	public static final int MAX_RESULT_COUNT = 1000000;
	
	public static final int WATCH_DOG_DEFAULT = 0;
	public static final String WMI_WATCH_DOG_TIMEOUT = "wmi_watch_dog_timeout";
	public static final String WMI_MODE = "wmi_mode";
	public static final int WMI_MODE_DLL = 0;
	public static final int WMI_MODE_VBSCRIPTIONG = 1;

	public static final String CRLF							= "\r\n";
	
	public static final String SCRIPT_NAME_EXT				= ".vbs";
	
	public static final String JSON_START_POINT				= "<---JSON_START_POINT---->";
}
