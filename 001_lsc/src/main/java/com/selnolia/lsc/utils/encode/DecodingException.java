/*
 * Unchecked decoding failure whose cause is kept in its own field and returned by getCause.
 */
package com.selnolia.lsc.utils.encode;

public class DecodingException extends IllegalStateException {
	private Throwable cause;
    DecodingException(String msg, Throwable t) {
        super(msg);
        cause = t;
    }
    public Throwable getCause() {
    	return cause;
    }
}
