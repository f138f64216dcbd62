/*
 * Runs a port check through a registered plugin module. The module id from the monitor parameters
 * must be found in the plugin registry; a port monitor built from those parameters and the polling
 * configuration then does the work, and its result is returned as is. When nothing is registered
 * under that id, the caller gets a fresh result carrying only a localized error message.
 */
package com.selnolia.lsc.monitor.func.port;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.plugin2.PluginModule2;
import com.selnolia.lsc.monitor.plugin2.PluginRegistry;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.PortMonitor;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginPortQueryProcessor implements PortQueryProcessor {
	
	protected static final Logger logger = LogManager.getLogger(PluginPortQueryProcessor.class);
	
	// Message Source
	protected GlobalMessageSourceAccessor messageAccessor = GlobalMessageSourceAccessor.instance();
	
	@Override
	public PluginResult queryPort(String Ip, ServiceConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		
		PluginResult response = new PluginResult();
		PortMonitor pluginEngine = null;
		String monModId = monitorModParam.getMonModId();
		PluginModule2 scannedPluginObject = PluginRegistry.getPlugin(monModId);

		if (scannedPluginObject != null) {
			
			pluginEngine = new PortMonitor(monitorModParam, pollingConfig);
			response = pluginEngine.execute();
			
			// Failures are only logged at debug level, and the failed result still goes back to
			// the caller unchanged.
			if (response.isSuccess() == false) {
				logger.debug(response.getErrorMessage());
			}
		}
		else {
			response.setErrorMessage(messageAccessor.getMessage("lsc.monitor.collect.support.port.polling.no.exist.module"));
		}
		
		return response;
	}
}
