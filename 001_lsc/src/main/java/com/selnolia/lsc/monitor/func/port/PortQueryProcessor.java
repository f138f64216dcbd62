/*
 * Common contract for checking a port on a host, so the TCP and plugin-based checks can be
 * swapped.
 */
package com.selnolia.lsc.monitor.func.port;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.plugin2.PluginResult;

public interface PortQueryProcessor {
	
	public PluginResult queryPort(String Ip, ServiceConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception;
}
