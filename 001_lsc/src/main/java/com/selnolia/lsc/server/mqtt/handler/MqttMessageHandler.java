/*
 * Contract for handling one received MQTT message with its monitoring settings.
 */
package com.selnolia.lsc.server.mqtt.handler;

import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;

import java.util.Date;

public interface MqttMessageHandler {

	public void handleMessage(MqttMgmtVO monitoring, Date mqttDate, String mqttMessage);
}
