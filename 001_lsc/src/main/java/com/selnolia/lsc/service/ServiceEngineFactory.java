/*
 * Returns the task engine chosen by task_engine_mode, first stopping the other engine's singleton
 * if one exists, which shuts down its scheduling and clears that singleton.
 */
package com.selnolia.lsc.service;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

public class ServiceEngineFactory 
{
	
	/**
	 * task_engine_mode 설정에 따라 service engine 얻기 (0: timer, 그 외: quartz)
	 */
	public static  ServiceEngine getEngine() 
	{
		int engineMode = ApplicationConfigUtil.getIntValue("task_engine_mode", 1);
		if (engineMode == 0) { //timer
			// The existence check comes first because getInstance would otherwise build and start
			// a new Quartz scheduler only to stop it.
			if (QuartzServiceEngine.isInstanceCreated()) {
				QuartzServiceEngine.getInstance().stop();
			}
			return TimerServiceEngine.getInstance();
		} else { //quartz
			if (TimerServiceEngine.isInstanceCreated()) {
				TimerServiceEngine.getInstance().stop();
			}
			return QuartzServiceEngine.getInstance();
		}
	}
}
