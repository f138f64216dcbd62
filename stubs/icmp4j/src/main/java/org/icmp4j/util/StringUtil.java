/*
 * Stand-in for icmp4j (org.icmp4j.util), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j.util;

public class StringUtil {

	public static String getNewLine() {
		return System.lineSeparator();
	}
}
