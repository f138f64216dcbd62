/*
 * Two string names for SNMP response types: single get or walk.
 */
package com.selnolia.lsc.common;

public class OidConstants {
    public static final String RESPONSE_TYPE_SNMPGET = "snmpget";
    public static final String RESPONSE_TYPE_SNMPWALK = "snmpwalk";
}
