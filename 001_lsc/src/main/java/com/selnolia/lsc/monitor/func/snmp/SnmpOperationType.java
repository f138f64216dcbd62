/*
 * Names the two SNMP query styles; the general query path records snmpwalk on its result.
 */
package com.selnolia.lsc.monitor.func.snmp;

public enum SnmpOperationType {

    snmpget,
    snmpwalk
}
