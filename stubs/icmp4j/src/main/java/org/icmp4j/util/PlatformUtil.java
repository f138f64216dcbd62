/*
 * Stand-in for icmp4j (org.icmp4j.util), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j.util;

/**
 * OS family of this JVM: 1 for Windows, 2 for any other (Unix-like) system.
 */
public class PlatformUtil {

	private static int osFamilyCode;

	public static synchronized void initialize() {
		String osName = System.getProperty("os.name", "");
		osFamilyCode = osName.toLowerCase().startsWith("windows") ? 1 : 2;
	}

	public static synchronized int getOsFamilyCode() {
		if (osFamilyCode == 0) {
			initialize();
		}
		return osFamilyCode;
	}
}
