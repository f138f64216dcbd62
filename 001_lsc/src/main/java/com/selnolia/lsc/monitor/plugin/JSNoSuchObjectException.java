/*
 * Checked exception that carries only a message, with no cause.
 */
package com.selnolia.lsc.monitor.plugin;

public class JSNoSuchObjectException extends Exception{

	private static final long serialVersionUID = 1L;

	public JSNoSuchObjectException(String message) {
		super(message);
	}
}
