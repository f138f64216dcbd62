/*
 * One timestamp format: returns the date found in a line, or null.
 */
package com.selnolia.lsc.scoop.parser.date;

import java.util.Date;

public interface DateExtractor {
	
	public Date extract(String log);

}
