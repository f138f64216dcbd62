/*
 * Checked exception thrown when a requested OID is not registered in OID management.
 */
package com.selnolia.lsc.monitor.func.snmp;

public class SnmpNoSuchObjectException extends Exception {
	
	public SnmpNoSuchObjectException(String msg) {
		super(msg);
	}
}
