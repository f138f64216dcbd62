/*
 * Builds UDP SnmpUtil instances. Every overload funnels into the int-version, explicit-timeout
 * form, and the timeout defaults to SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS. When
 * enable.snmp.trylock is 1 (the default), the result is an SnmpUtilEx with cache locking and
 * assist routing; otherwise it is a plain SnmpUtil.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * SnmpUtilEx Factory.
 *
 */
public class SnmpUtilFactory {

    public static SnmpUtil createSnmpUtility(String snmpVersion, SnmpV3Option v3Opt) {
        return createSnmpUtility(snmpVersion, v3Opt, SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
    }

    public static SnmpUtil createSnmpUtility(int snmpVersion, SnmpV3Option v3Opt) {
        return createSnmpUtility(snmpVersion, v3Opt, SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);    	
    }
 
    public static SnmpUtil createSnmpUtility(String snmpVersion, SnmpV3Option v3Opt, long timeoutMs) {
        // A null or non-numeric version string becomes 0. For example, "2" gives 2, while "v2c"
        // gives 0.
        return createSnmpUtility(NumberUtils.toInt(snmpVersion), v3Opt, timeoutMs);
    }

    public static SnmpUtil createSnmpUtility(int snmpVersion, SnmpV3Option v3Opt, long timeoutMs) {
        // Read on every call, so a config change affects only utilities created afterwards.
        int useTryLock = ApplicationConfigUtil.getIntValue("enable.snmp.trylock", 1);

        SnmpUtil snmpUtil = (useTryLock == 1) ?
        		new SnmpUtilEx("UDP", snmpVersion, v3Opt) :
        		new SnmpUtil("UDP", snmpVersion, v3Opt);
                   
        snmpUtil.setTimeout(timeoutMs);
        return snmpUtil;
    }
}
