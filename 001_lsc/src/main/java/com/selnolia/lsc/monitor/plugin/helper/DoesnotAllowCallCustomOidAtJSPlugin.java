/*
 * Checked exception raised by SnmpHelper when a requested OID lies under the refused prefix.
 */
package com.selnolia.lsc.monitor.plugin.helper;

public class DoesnotAllowCallCustomOidAtJSPlugin extends Exception {

	private static final long serialVersionUID = 3479309496889480790L;

	public DoesnotAllowCallCustomOidAtJSPlugin(String string) {
		super(string);
	}

}
