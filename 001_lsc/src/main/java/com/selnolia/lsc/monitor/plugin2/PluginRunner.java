/*
 * Runs the script of a registered plugin for one set of monitor parameters and turns the script's
 * response into a PluginResult, using runScript and buildResult from ScriptMonitor.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

public class PluginRunner extends ScriptMonitor {

	public PluginRunner(MonitorParamConfig monitorParam) {
		super(monitorParam);
	}

	@Override
	public PluginResult execute() {
		PluginResult result = new PluginResult();
		result.setSuccess(false);

		String monModId = monitorParam.getMonModId();

		// Any id that does not read VM01 when upper-cased is replaced by VM01, so only that plugin
		// is ever looked up; an id written as vm01 passes in its own case.
		if (!monModId.toUpperCase().equals("VM01")) {
			monModId = "VM01";
		}

		if(PluginRegistry.hasPlugin(monModId)) {
			
			PluginModule2 pluginObject = PluginRegistry.getPlugin(monModId);
			String script = pluginObject.getScript();
					
			// A null response gives the generic localized query error. A missing plugin instead
			// reports the id as originally requested, not the substituted one.
			ModPluginResponseObject response = runScript(script);
			
			if(response != null) {
				return buildResult(response);
			}
			
			result.setErrorMessage(GlobalMessageSourceAccessor.instance().getMessage("lsc.query.error"));
			return result;
			
		}

		result.setErrorMessage(new StringBuilder("No plugin exist! (")
				.append(monitorParam.getMonModId()).append(") ").toString());
		
		return result;
	}

}
