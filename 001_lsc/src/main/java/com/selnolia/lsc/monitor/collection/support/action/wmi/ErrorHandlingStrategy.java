/*
 * Maps the integer code read from configuration to how a failed WMI poll moves the saved polling
 * position, and back again through getValue.
 */
package com.selnolia.lsc.monitor.collection.support.action.wmi;

public enum ErrorHandlingStrategy {
	SKIP(0),
	RETRY(1),
	RESUME_FROM_LAST_WRITTEN(2);

    private final int value;
    /**
     * Scans the constants in declaration order, so an unknown code such as 3 throws
     * IllegalArgumentException instead of falling back to a default.
     */
    public static ErrorHandlingStrategy fromValue(int value) {
        for (ErrorHandlingStrategy opt : ErrorHandlingStrategy.values()) {
            if (opt.getValue() == value) {
                return opt;
            }
        }
        throw new IllegalArgumentException("Invalid value: " + value);
    }
	
	private ErrorHandlingStrategy(int value) {
	    this.value = value;
	}
	
	public int getValue() {
	    return value;
	}
}
