package com.selnolia.lsc.monitor.plugin2.helper;

/**
 * It throws an exception that can not call custom oid when performing SNMP in a plug-in.
 *
 */
public class DoesnotAllowCallCustomOidAtJSPlugin extends Exception {
	/** serial version UID. */
    private static final long serialVersionUID = 3479309496889480790L;

    /**
     * Constructor
     */
    public DoesnotAllowCallCustomOidAtJSPlugin(String string) {
		// The message is passed on unchanged. This is a checked exception, so callers must catch
		// or declare it.
		super(string);
	}
}
