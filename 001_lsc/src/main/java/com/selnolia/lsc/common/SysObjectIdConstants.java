/*
 * Fallback sysObjectID and application name for devices whose identity is unknown.
 */
package com.selnolia.lsc.common;

public class SysObjectIdConstants {
	public static final String UNKNOWN_SYSOBJECT_ID = "0.0.0.0.0.0.0.0.0.0.0.0";
	public static final String UNKNOWN_APP_NM       = "Unknown";

}
