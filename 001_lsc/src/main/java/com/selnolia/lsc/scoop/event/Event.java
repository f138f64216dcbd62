/*
 * Holds one log entry as a timestamp plus message text. The date is cloned on the way in and out,
 * so a caller's Date object never aliases the stored one. The static create methods set both
 * fields in one call.
 */
package com.selnolia.lsc.scoop.event;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class Event {
	
	private Date date = null;
	

	private String message;
	
	public Event() {
	}

	public Date getDate() {
		if (date == null) {
			return null;
		}
		// Returns a copy, so changing the result leaves the event untouched; an unset date gives
		// null.
		return (Date) date.clone();
	}
	
	/**
	 * Needs a date to have been set first, and toString depends on this as well.
	 */
	public String formatDate() {
		return DateFormatUtils.format(this.date.getTime(), 
				"yyyy-MM-dd HH:mm:ss");
	}


	/**
	 * Expects a non-null date, because clone is called on it directly.
	 */
	public void setDate(Date date) {
		this.date = (Date) date.clone();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


	public static Event create(long ts, String message) {
		Event event = new Event();
		event.setDate(new Date(ts));
		event.setMessage(message);
		return event;
	}
	

	public static Event create(Date date, String message) {
		Event event = new Event();
		event.setDate(date);
		event.setMessage(message);
		return event;		
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("[Event Date = ").append(formatDate())
			.append(", Message = ").append(this.message).append(" ]").toString();
	}
	
}
