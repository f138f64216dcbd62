/*
 * Checked exception used only as a signal; it always carries the same fixed message and never a
 * cause.
 */
package com.selnolia.lsc.web.log;

/**
 * Thrown while reading a log once its lines are past the end of the search range, to stop reading it.
 */
public class EndReadMoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public EndReadMoreException() {
		super("past the end of the search range");
	}
}
