/*
 * Runs the embedded MQTT broker on the fixed port with two collects: one stored before the manager
 * starts and one created through the watch page. It publishes retained messages and polls the log
 * cache and the channel file to see each message logged. This shows that a matching regex gives a
 * warning, that changes of regex and topic apply without a restart, and that moving the device
 * changes the group id written out. deviceId and stored are set once in setup and shared by both
 * tests. The broker starts once and is shut down after the class.
 */
package com.selnolia.lsc.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageHandler;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageProcessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.col.CollectController;
import com.selnolia.lsc.web.col.GroupdevController;
import com.selnolia.lsc.web.col.WatchPageCollectTest;

/**
 * An MQTT collect stored before the manager starts is subscribed at start, and a message on its
 * topic matching its regex is logged as a warning; one made on the watch page follows its updates. The broker and subscribers use the MQTT port
 * the code fixes (1883) on loopback; the test is skipped when that port is taken.
 */
public class MqttServerManagerTest {

	private static final String NOW = "2024-05-01 10:00:00";

	/**
	 * Id of the device both collects belong to; also part of the channel file path.
	 */
	private static int deviceId;
	/**
	 * Collect inserted before the broker starts; its id is filled by the insert.
	 */
	private static MqttMgmtVO stored;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		// Opening and closing a socket on 1883 probes whether the port is free; if binding throws,
		// assumeNoException in class setup skips every test instead of failing them.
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
		deviceId = new GroupDeviceMgmtService().insertDevice(device);

		stored = new MqttMgmtVO();
		stored.setDeviceId(deviceId);
		stored.setCollectType("MQT");
		stored.setCollectName("sensor topic");
		stored.setProtocol("MQTT");
		stored.setMonitorPattern(PatternType.PATTERN2);
		stored.setMonitorInterval("60");
		stored.setRegDate(NOW);
		stored.setMqttTopic("lsc/sensor");
		stored.setUserId("sensor");
		stored.setUserPassword("sensor-Pass1");
		stored.setAppRexp("OVERHEAT");
		assertEquals(0, new CollectMgmtService().insertMqttCollection(stored));

		// Must follow the insert so the stored collect's topic is subscribed when the manager
		// starts.
		MqttServerManager.init(Collections.<MqttMessageHandler>singletonList(new MqttMessageProcessor()));
	}

	@AfterClass
	public static void stop() {
		MqttServerManager.shutdown();
	}

	/** Publishes retained, so the subscriber gets it even when its subscription lands after the publish. */
	private static void publish(String topic, String text) throws Exception {
		MQTT client = new MQTT();
		client.setHost("127.0.0.1", 1883);
		BlockingConnection publisher = client.blockingConnection();
		publisher.connect();
		publisher.publish(topic, text.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, true);
		publisher.disconnect();
	}

	/** The collect's last log row once it holds text; only a warning's row keeps its message. */
	private static CacheItem awaitLog(int collectId, String text) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, then returns null so callers fail on
		// assertNotNull.
		for (int i = 0; i < 100; i++) {
			CacheItem logged = LogStatusCache.instance().selectCollectLastLog(collectId);
			// Matches exact text, so earlier messages of the same collect are passed over until
			// the new one is the last log row.
			if (logged != null && text.equals(logged.getLogData())) {
				return logged;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static String channelLine(String text) throws Exception {
		// Read from the MQT folder of this device; returns the first line holding the text or an
		// empty string, so a missing line fails the contains check. A missing file makes readLines
		// throw.
		File f = new File(ApplicationConfigUtil.getChannelDirectory(), "MQT/" + deviceId + "/lsc");
		return FileUtils.readLines(f, StandardCharsets.UTF_8).stream().filter(l -> l.contains(text)).findFirst().orElse("");
	}

	@Test
	public void storedCollectIsSubscribedAtStartAndItsMessageLogged() throws Exception {
		publish("lsc/sensor", "temp=91 OVERHEAT");
		CacheItem logged = awaitLog(stored.getCollectId(), "temp=91 OVERHEAT");
		assertNotNull("message logged", logged);
		// Only a message matching the collect's regex reaches warning status.
		assertEquals(Integer.valueOf(MonitorStatus.WARNING.getValue()), logged.getLogStatus());
	}

	/** A collect made on the watch page logs under its device's group, takes its updates (a new topic too) at once, and follows a move of its device. */
	@Test
	public void watchPageCollectTakesItsUpdateAndItsDevicesMove() throws Exception {
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new CollectController(), new GroupdevController()).build();
		mvc.perform(WatchPageCollectTest.pageForm("/col/mqttMonitoringRegister.do", "mqtt_collect_name", "c-temp",
				"mqtt_topic", "lsc/c-temp", "user_id", "c", "password", "c-Pass1", "app_rexp", "ALARM",
				"device_id", String.valueOf(deviceId), "mail_addr", "[]")).andExpect(jsonPath("$.status").value("s"));
		// The new collect's id is found by its name among the device's MQTT collects.
		int collectId = new CollectMgmtService().selectMqttCollectionList(deviceId, null, false).stream()
				.filter(m -> "c-temp".equals(m.getCollectName())).findFirst().get().getCollectId();
		publish("lsc/c-temp", "first ALARM");
		assertNotNull(awaitLog(collectId, "first ALARM"));
		// The device was created in group 0, so the written line carries gid 0.
		assertTrue(channelLine("first ALARM").contains("\"gid\":0"));

		// The regex changes from ALARM to OVERHEAT; the next message must match the new one
		// without any restart.
		mvc.perform(WatchPageCollectTest.pageForm("/col/mqttMonitoringUpdate.do", "collect_id", String.valueOf(collectId),
				"mqtt_collect_name", "c-temp", "mqtt_topic", "lsc/c-temp", "user_id", "c", "password", "c-Pass1",
				"app_rexp", "OVERHEAT", "mail_addr", "[]")).andExpect(jsonPath("$.status").value("s"));
		publish("lsc/c-temp", "after OVERHEAT");
		assertNotNull("a warning of the updated regex", awaitLog(collectId, "after OVERHEAT"));
		assertTrue(channelLine("after OVERHEAT").contains("\"gid\":0"));
		// The topic changes too, so only a publish on the new topic can reach this collect.
		mvc.perform(WatchPageCollectTest.pageForm("/col/mqttMonitoringUpdate.do", "collect_id", String.valueOf(collectId),
				"mqtt_collect_name", "c-temp", "mqtt_topic", "lsc/c-temp2", "user_id", "c", "password", "c-Pass1",
				"app_rexp", "OVERHEAT", "mail_addr", "[]")).andExpect(jsonPath("$.status").value("s"));
		publish("lsc/c-temp2", "new topic OVERHEAT");
		assertNotNull("a message of the new topic", awaitLog(collectId, "new topic OVERHEAT"));

		GroupMgmtVO group = new GroupMgmtVO();
		group.setParentGroupId(-1);
		group.setGroupName("mqtt-moved");
		group.setIcon("33");
		group.setRegDate(NOW);
		group.setDel("0");
		GroupDeviceMgmtService grpdev = new GroupDeviceMgmtService();
		grpdev.insertGroup(group);
		// The new group's id is looked up by name from the group list.
		int groupId = grpdev.selectGroupList().stream().filter(g -> "mqtt-moved".equals(g.getGroupName())).findFirst().get().getGroupId();
		// Device ids carry the "dev:" prefix, as the tree sends them; siblings lists the moved
		// device's new order.
		mvc.perform(post("/col/deviceMove.do").param("device_id", "dev:" + deviceId).param("group_id", String.valueOf(groupId))
				.param("siblings[]", "dev:" + deviceId)).andExpect(jsonPath("$.status").value("s"));
		publish("lsc/c-temp2", "moved OVERHEAT");
		assertNotNull(awaitLog(collectId, "moved OVERHEAT"));
		// After the move, lines are written under the new group's id.
		assertTrue(channelLine("moved OVERHEAT").contains("\"gid\":" + groupId));
	}
}
