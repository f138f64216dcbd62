/*
 * A single global on/off flag, false until some code sets it.
 */
package com.selnolia.lsc.monitor.func.wmi;

public class WmiSettings {
	public static boolean enabled = false;
}
