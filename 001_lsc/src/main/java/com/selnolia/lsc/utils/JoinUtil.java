/*
 * Builds delimited strings from arrays and lists, optionally wrapping each element in an encloser
 * string, and turns even-length hex text into UTF-8 text. decodeHexText wraps hexToText and keeps
 * the decoded text only when it reads as printable, otherwise giving back its input.
 */
package com.selnolia.lsc.utils;

import java.util.List;

public class JoinUtil {
	/**
	 * A null array gives "", and so does an empty one. The delimiter is written only between
	 * elements, so {"a","b","c"} with "," gives "a,b,c".
	 */
	public static String joinArray(String[] array, String delimiter) {
	    if (array == null)
	    	return "";

	    StringBuilder arTostr = new StringBuilder();
	    if (array.length > 0) {
	        arTostr.append(array[0]);
	        for (int i = 1; i < array.length; i++) {
	        	arTostr.append(delimiter);
	        	arTostr.append(array[i]);
	        }
	    }
	    return arTostr.toString();
	}
	
	/**
	 * The list must not be null, because size() is called on it without a check. An empty list
	 * gives "".
	 */
	public static String joinList(List<?> list, String delimiter) {
	    StringBuilder vcTostr = new StringBuilder();
	    if (list.size() > 0) {
	    	vcTostr.append(list.get(0));
	        for (int i = 1; i < list.size(); i++) {
	        	vcTostr.append(delimiter);
	        	vcTostr.append(list.get(i));
	        }
	    }
	    return vcTostr.toString();
	}
	
	
	/**
	 * A null or empty list gives "". The encloser wraps each element only when it is non-null and
	 * non-empty, so [a, b] with "," and "'" gives 'a','b'.
	 */
	public static String joinEnclosed(List<?> arlist, String delimiter, String encloser) {
	    StringBuilder arlstTostr = new StringBuilder();
	    if (arlist != null && arlist.size() > 0) {
	    	if (encloser != null && !encloser.isEmpty())
	    		arlstTostr.append(encloser).append(arlist.get(0)).append(encloser);
	    	else
	    		arlstTostr.append(arlist.get(0));
	            
	        for (int i = 1; i < arlist.size(); i++) {
	        	arlstTostr.append(delimiter);
	        	if (encloser != null && !encloser.isEmpty())
	        		arlstTostr.append(encloser).append(arlist.get(i)).append(encloser);
	        	else
	        		arlstTostr.append(arlist.get(i));
	        }
	    }
	    return arlstTostr.toString();
	}
	
	/**
	 * Input that is not hex comes back from hexToText unchanged, so the check below then runs on
	 * the original text, which is returned either way. A thrown exception, such as one from a null
	 * argument, also returns the input.
	 */
	public static String decodeHexText(String hex) {
	    try {
	        String decoded = hexToText(hex);
	        // keep the input unless the decoded text has no control or replacement characters
	        if (decoded.chars().allMatch(c -> (Character.isWhitespace(c) || !Character.isISOControl(c)) && c != 65533)) {
	            return decoded;
	        }
	    } catch (Exception e) {
	        return hex;
	    }
	    return hex;
	}
	
	/**
	 * Input of odd length, or with any non-hex character, is returned as is. This includes "",
	 * since the pattern needs at least one digit.
	 */
	public static String hexToText(String str) {
		if (str.length() % 2 != 0 || !str.matches("^[0-9a-fA-F]+$")) {
	        return str;
	    }
	    byte[] data = new byte[str.length() / 2];
	    for (int i = 0; i < str.length(); i += 2) {
	        int high = Character.digit(str.charAt(i), 16);
	        int low = Character.digit(str.charAt(i + 1), 16);
	        if (high == -1 || low == -1) return str;
	        // Each pair of characters becomes one byte, high nibble first, so "4a" gives 4*16 + 10
	        // = 74.
	        data[i / 2] = (byte) ((high << 4) + low);
	    }
	    try {
	    	// Malformed sequences become U+FFFD rather than throwing, so the catch is reached only
	    	// for an unsupported charset name.
	    	return new String(data, "UTF-8");
	    } catch (Exception e) {
	    	return str;
	    }
	}
}
