/*
 * Server-management value object whose constructor fixes the type code to MQTT.
 */
package com.selnolia.lsc.db.server.vo;

public class MqttServerMgmtVO extends BaseServerMgmtVO {

	public MqttServerMgmtVO() {
		setServerType("MQTT");
	}
}
