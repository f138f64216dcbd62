/*
 * Tells RFC 5424 syslog lines from older formats by checking that the text between the first '>'
 * and the next space is exactly "1".
 */
package com.selnolia.lsc.server.syslog.net;

import org.graylog2.syslog4j.SyslogCharSetIF;

public class Rfc5424Checker {
	public static boolean isRfc5424Message(SyslogCharSetIF syslogCharSet, String receiveData) {
		int idx = receiveData.indexOf('>');
		if (idx != -1 && receiveData.length() > idx + 1) {
			// RFC 5424 messages carry the version "1" right after the PRI, e.g. "<134>1 ..."
			int idx2 = receiveData.indexOf(" ", idx);
			if (idx2 < 0) {
				return false;
			}
			// For "<134>1 ..." idx is 4 and idx2 is 6, which gives "1". For "<134>Oct 11 ..." this
			// gives "Oct", so the result is false.
			String version = receiveData.substring(idx + 1, idx2);
			if (version.equals("1")) {
				return true;
			}
		}
		return false;
	}
}
