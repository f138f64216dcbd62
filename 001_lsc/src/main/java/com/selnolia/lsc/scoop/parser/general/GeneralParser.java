/*
 * Fallback line parser: any line that contains a date DateDetector recognises becomes an Event
 * holding that date and the whole line.
 */
package com.selnolia.lsc.scoop.parser.general;

import com.selnolia.lsc.scoop.event.Event;
import com.selnolia.lsc.scoop.parser.BaseParser;
import com.selnolia.lsc.scoop.parser.date.DateDetector;

import java.util.Date;

/**
 * Reads a line in any other form: the first date DateDetector finds in it, or null when none.
 */
public class GeneralParser extends BaseParser {

	public Event parseEvent(String line) throws Exception {
		Date date = DateDetector.detectDate(line);
		return date == null ? null : Event.create(date, line);
	}
}
