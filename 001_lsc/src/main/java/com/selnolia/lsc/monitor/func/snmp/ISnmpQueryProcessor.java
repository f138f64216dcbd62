/*
 * Contract for an SNMP query against one address, using the given SNMP and monitor module
 * settings.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.PluginResult;

public interface ISnmpQueryProcessor {
	
	public PluginResult querySnmp(String Ip, SnmpMonitoringConfig snmpConfig, MonitorParamConfig monitorModParam) throws Exception;
	
}
