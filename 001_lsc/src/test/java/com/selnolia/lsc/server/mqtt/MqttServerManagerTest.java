package com.selnolia.lsc.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageHandler;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageProcessor;

/**
 * An MQTT collect stored before the manager starts is subscribed at start, and a message on its
 * topic matching its regex is logged as a warning. The broker and subscribers use the MQTT port
 * the code fixes (1883) on loopback; the test is skipped when that port is taken.
 */
public class MqttServerManagerTest {

	private static final String NOW = "2024-05-01 10:00:00";

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
	}

	@Test
	public void storedCollectIsSubscribedAtStartAndItsMessageLogged() throws Exception {
		try (ServerSocket s = new ServerSocket(1883)) {
		} catch (Exception e) {
			Assume.assumeNoException(e);
		}
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("sensor");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(NOW);
		device.setDel("0");
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);

		MqttMgmtVO mqtt = new MqttMgmtVO();
		mqtt.setDeviceId(deviceId);
		mqtt.setCollectType("MQT");
		mqtt.setCollectName("sensor topic");
		mqtt.setProtocol("MQTT");
		mqtt.setMonitorPattern(PatternType.PATTERN2);
		mqtt.setMonitorInterval("60");
		mqtt.setRegDate(NOW);
		mqtt.setMqttTopic("lsc/sensor");
		mqtt.setUserId("sensor");
		mqtt.setUserPassword("sensor-Pass1");
		mqtt.setAppRexp("OVERHEAT");
		assertEquals(0, new CollectMgmtService().insertMqttCollection(mqtt));

		MqttServerManager.init(Collections.<MqttMessageHandler>singletonList(new MqttMessageProcessor()));
		try {
			MQTT client = new MQTT();
			client.setHost("127.0.0.1", 1883);
			BlockingConnection publisher = client.blockingConnection();
			publisher.connect();
			// Retained, so the subscriber gets it even when its subscription lands after the publish.
			publisher.publish("lsc/sensor", "temp=91 OVERHEAT".getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, true);
			publisher.disconnect();

			CacheItem logged = null;
			for (int i = 0; i < 100 && logged == null; i++) {
				logged = LogStatusCache.instance().selectCollectLastLog(mqtt.getCollectId());
				if (logged == null) Thread.sleep(100);
			}
			assertNotNull("message logged", logged);
			assertEquals("temp=91 OVERHEAT", logged.getLogData());
			assertEquals(Integer.valueOf(MonitorStatus.WARNING.getValue()), logged.getLogStatus());
		} finally {
			MqttServerManager.shutdown();
		}
	}
}
