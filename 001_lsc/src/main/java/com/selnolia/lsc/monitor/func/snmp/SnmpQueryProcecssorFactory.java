/*
 * Chooses the query processor by module version: an unset version gets the standalone processor
 * and any other gets the NetStare one. A new instance is returned on each call.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.utils.ModuleVersionCheck;

public class SnmpQueryProcecssorFactory {

	public static ISnmpQueryProcessor getProcessor(String moduleVersion) {
		ISnmpQueryProcessor snmpQueryProcessor = null;

		if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			snmpQueryProcessor = new SnmpQueryProcessorStandalone();
		} else {
			snmpQueryProcessor = new SnmpQueryProcessorNetStare();
		}
		
		return snmpQueryProcessor;
	}
	
}
