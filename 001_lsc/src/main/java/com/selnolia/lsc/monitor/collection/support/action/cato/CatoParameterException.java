/*
 * Unchecked IllegalArgumentException that CatoParameterParser throws for each validation failure,
 * optionally wrapping the underlying parse error.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

public class CatoParameterException extends IllegalArgumentException {
	public CatoParameterException(String message) {
		super(message);
	}

	public CatoParameterException(String message, Throwable cause) {
		super(message, cause);
	}

}
