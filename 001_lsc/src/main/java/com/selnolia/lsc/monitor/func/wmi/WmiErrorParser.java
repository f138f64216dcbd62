/*
 * Turns raw WMI or script error output into a short message for display. The checks run in a fixed
 * order and the first match wins. Known error codes map to fixed text, and a user 'ERROR:' message
 * is cut to its first sentence. Script errors keep the text after the location, a 'SWbemLocator'
 * error keeps its tail, and anything else becomes a generic message.
 */
package com.selnolia.lsc.monitor.func.wmi;

import org.apache.commons.lang3.StringUtils;

public class WmiErrorParser {
    public static String parseErrorMessage(String s) throws Exception {
        if (s.contains("0x80041010")) { // Invalid Class
            s = "Error : Invalid Class";
        } else if (s.contains("0x8004100E")) { // Invalid Namespace
            s = "Error : Invalid Namespace";
        } else if (s.contains("0x800A01B6")) { // property or method is not supported
            s = "Error : property or method is not supported";
        } else if (s.contains("0x80041013")) { // Provider not found
            s = "Error : Provider not found";
        } else if (s.contains("0x80041014")) { // Component failed to initialize
            s = "Error : Component failed to initialize";
        } else if (s.contains("0x8004100E")) { // Invalid Namespace
            s = "Error : Invalid Namespace";
        } else if (s.contains("0x800A01CE")) { // The remote machine server does not exist or is unavailable : 'GetObject'
            s = "Error : The remote machine server does not exist or is unavailable : 'GetObject'";
        } else if (s.contains("ERROR:")) { // 사용자 에러
            // Keeps everything from 'ERROR:' through the first period after it, e.g. 'x ERROR: bad
            // class. more' gives 'ERROR: bad class.'; with no period the text is kept whole.
            int at = s.indexOf("ERROR:");
            if (at >= 0) {
                int at2 = s.indexOf(".", at);
                if (at2 >= 0) {
                    s = s.substring(at, at2 + 1);
                }
            }
        } else if (s.contains(".vbs")) { // VBS 실행 에러
            int at = s.indexOf(".vbs");
            if (at >= 0) {
                // Drops everything up to the first ') ' after '.vbs', e.g. 'a.vbs(3, 1) Access
                // denied' gives 'Access denied'; without ') ' only the text after '.vbs' is kept.
                int at2 = s.indexOf(") ", at);
                if (at2 >= 0) {
                    s = s.substring(at2 + 2);
                } else {
                    s = s.substring(at + ".vbs".length());
                }
            }
        } else if (s.contains("SWbemLocator")) { // 알수 없는 V에러
            int at = s.indexOf("SWbemLocator");
            if (at >= 0) {
                s = s.substring(at);
            }
        } else {
            s = "Error : Wmi get error";
        }
        // Trimming is the last step for every branch; a null input already fails at the first
        // contains call.
        if (!StringUtils.isEmpty(s)) {
            s = s.trim();
        }
        return s;
    }
}
