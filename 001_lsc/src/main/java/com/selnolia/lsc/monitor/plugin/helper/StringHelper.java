/*
 * Concatenates two strings with Java's + operator, so a null argument becomes the text "null".
 */
package com.selnolia.lsc.monitor.plugin.helper;

public class StringHelper {

	public static String concat(String s1, String s2){
		return s1+s2;
	}
}
