/*
 * WMI collection settings filled by position from a parameter list.
 */
package com.selnolia.lsc.monitor.configuration;

import java.util.List;

import org.json.simple.JSONObject;

public class WmiParamConfiguration extends CollectionConfiguration {

	private String param1 = "";
	private String param2 = "";
	private String param0 = "";
	private String param3 = "";

	public WmiParamConfiguration() {
		setProtocol("WMI");
	}
	/**
	 * Reads mon_para_value from the first five items: items 0 to 3 become param0 to param3, and
	 * item 4 becomes the target. Fewer than five items throws IndexOutOfBoundsException, and a
	 * non-string value throws ClassCastException.
	 */
	public void loadParams (MonitorParamConfig monitorModParam) {
		List<JSONObject> monItemParams = monitorModParam.getMonItemParams();

		
		param0= (String) monItemParams.get(0).get("mon_para_value");
		param1= (String) monItemParams.get(1).get("mon_para_value");
		param2= (String) monItemParams.get(2).get("mon_para_value");
		param3= (String) monItemParams.get(3).get("mon_para_value");
		this.target = (String) monItemParams.get(4).get("mon_para_value");
	}


	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam0() {
		return param0;
	}
	public String getParam3() {
		return param3;
	}

}
