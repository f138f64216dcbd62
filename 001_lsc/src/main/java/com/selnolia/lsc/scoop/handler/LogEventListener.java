/*
 * Receives callbacks for parsed events, for lines without a readable date and for file errors, and
 * reports each through log4j. onEvent remembers every event's date in lastDate. onLine stamps an
 * undated line with that remembered date, or with the current time if no event has come yet, and
 * then only logs the result. onError logs the file path and the exception with its stack trace.
 */
package com.selnolia.lsc.scoop.handler;

import com.selnolia.lsc.scoop.ScoopListener;
import com.selnolia.lsc.scoop.event.Event;

import java.io.File;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogEventListener implements ScoopListener {

	private static final Logger logger = LogManager.getLogger(LogEventListener.class);

	/**
	 * Written by onEvent and read by onLine; null until the first event arrives.
	 */
	protected Date lastDate = null;
	
	@Override
	public void onEvent(Event evt) {
		logger.debug(new StringBuilder().append("Date : ").append(evt.getDate()).append(" , ").append(evt.getMessage()).toString());
		lastDate = evt.getDate();
		// Extra debug output for messages that contain one fixed host name.
		if (evt.getMessage().contains("img245.auctions.yahoo.co.jp")) {
			logger.debug(evt.getMessage());
		}
	}

	@Override
	public void onLine(String message) {
		logger.error(new StringBuilder().append("Unparsible date format - ").append(message).toString());
		Event evt = null;
		if (lastDate != null) {
			evt = Event.create(lastDate , message);
		} else {
			evt = Event.create(new Date() , message);			
		}
		if (message.contains("img245.auctions.yahoo.co.jp")) {
			logger.error(evt.getMessage());
		}
		logger.error(new StringBuilder().append("ReSet Date : ").append(evt.getDate()).append(" , ").append(evt.getMessage()).toString());
		
	}

	@Override
	public void onError(File file , Exception e) {
		logger.error(new StringBuilder().append("Error File : ").append(file.getAbsolutePath()).toString());
		logger.error(e.getMessage() , e);
	}

}
