package com.selnolia.lsc.monitor.func.port;

import com.selnolia.lsc.utils.ModuleVersionCheck;

public class PortQueryProcessorFactory {

	/**
	 * Selects the TCP processor when no module version is set, otherwise the plugin processor.
	 * 
	 * @param moduleVersion
	 * @return
	 */
	public static PortQueryProcessor create(String moduleVersion) {
		
		PortQueryProcessor portQueryProcessor = null;
		
		// An unset module version means no plugin is expected, so a plain TCP connect check is
		// used instead.
		if (ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			portQueryProcessor = new TcpPortQueryProcessor();
		}
		else {
			portQueryProcessor = new PluginPortQueryProcessor();
		}
		
		return portQueryProcessor;
	}
}
