/*
 * Checked exception for every feed failure, optionally wrapping its cause.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

public class CatoFeedException extends Exception {

	public CatoFeedException(String message) {
		super(message);
	}

	public CatoFeedException(String message, Throwable cause) {
		super(message, cause);
	}
}
