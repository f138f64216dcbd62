/*
 * Unchecked exception that carries only a message.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

public class MetricsException extends RuntimeException {
	
	public MetricsException(String message) {
		super(message);
	}
}
