/*
 * Callback contract for monitor handlers. setConfig must come before the event and error
 * callbacks, because the shown implementations read the stored configuration there.
 */
package com.selnolia.lsc.monitor.collection.support.handler;

import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;

import java.io.Serializable;

public interface MonitorHandler extends Serializable {
	
	void setConfig(MonitorConfiguration config);
	
	void onStart();
	
	void handleEvent2(MonitorResult event);

	void handleError(Exception exception);
	
}
