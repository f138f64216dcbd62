/*
 * Drives GroupdevController and OidController through one standalone MockMvc over an in-memory
 * database loaded from update.sql. start builds both controllers by hand and sets the device query
 * service and each message source accessor by reflection, since standaloneSetup injects nothing.
 * The tests share that database, so each uses its own group name. Ids are read back through
 * GroupDeviceMgmtService or from the JSON of a list call before they are acted on. Controller
 * responses carry status "s" on success and "f" on refusal.
 */
package com.selnolia.lsc.web.col;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.utils.date.DateUtil;

/**
 * Groups, devices and the OID master through the controllers as Spring maps them: a group and a device registered and
 * listed, a duplicate device name refused, a device's own status in the device list, an OID added and removed.
 */
public class GroupdevControllerTest {

	/**
	 * Built once in start and shared by all tests.
	 */
	private static MockMvc mvc;

	@BeforeClass
	public static void start() {
		TestHome.get();
		// Creates the database from update.sql; the services and controllers below read and write
		// it.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		GroupdevController groupdev = new GroupdevController();
		// GroupdevController gets its deviceAutoJudgeService by reflection.
		ReflectionTestUtils.setField(groupdev, "deviceAutoJudgeService", new DeviceQueryService());
		OidController oid = new OidController();
		mvc = MockMvcBuilders.standaloneSetup(withMessages(groupdev), withMessages(oid)).build();
	}

	/**
	 * Gives a controller a message source that reads classpath messages as UTF-8, so refusal
	 * messages are not empty. It returns the same controller so it can be passed straight to
	 * standaloneSetup. setField also finds a messageSourceAccessor field declared in a superclass.
	 */
	static <T> T withMessages(T controller) {
		ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
		source.setBasename("classpath:messages");
		source.setDefaultEncoding("UTF-8");
		ReflectionTestUtils.setField(controller, "messageSourceAccessor", new MessageSourceAccessor(source));
		return controller;
	}

	/**
	 * Looks up a group id by name over all groups. get() throws NoSuchElementException when no
	 * group has that name, and if several match, the first is used.
	 */
	private static int groupId(String name) {
		return new GroupDeviceMgmtService().selectGroupList().stream()
				.filter(g -> name.equals(g.getGroupName())).findFirst().get().getGroupId();
	}

	@Test
	public void groupAndDeviceAreRegisteredAndListedAndADuplicateNameIsRefused() throws Exception {
		mvc.perform(post("/col/groupRegister.do").param("group_name", "Osaka").param("icon", "33"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.status").value("s"));
		// The same group name a second time must be refused with a message.
		mvc.perform(post("/col/groupRegister.do").param("group_name", "Osaka").param("icon", "33"))
				.andExpect(jsonPath("$.status").value("f")).andExpect(jsonPath("$.message").isNotEmpty());
		int groupId = groupId("Osaka");
		mvc.perform(post("/col/getRootGroupList.do"))
				.andExpect(jsonPath("$.rootGroupList[*].groupName", hasItem("Osaka")));

		// group_id is sent here as "0:" followed by the id, while the duplicate attempt below
		// sends the bare id.
		mvc.perform(post("/col/deviceRegister.do").param("group_id", "0:" + groupId)
				.param("device_name", "switch-1").param("device_ip", "127.0.0.1").param("community", "public")
				.param("time_zone", "Asia/Tokyo").param("icon", "22"))
				.andExpect(jsonPath("$.status").value("s"));
		// group_key limits the list to the new group, and some cell of some row must be the device
		// name.
		mvc.perform(post("/col/deviceList.do").param("draw", "1").param("group_key", String.valueOf(groupId)))
				.andExpect(jsonPath("$.data[*][*]", hasItem("switch-1")));

		// The same device name with a different IP must be refused with a message.
		mvc.perform(post("/col/deviceRegister.do").param("group_id", String.valueOf(groupId))
				.param("device_name", "switch-1").param("device_ip", "127.0.0.2").param("community", "public"))
				.andExpect(jsonPath("$.status").value("f"))
				.andExpect(jsonPath("$.message").isNotEmpty());
	}

	@Test
	public void deviceListShowsEachDevicesOwnLastStatus() throws Exception {
		// A group of its own keeps this device apart from the other tests' groups.
		mvc.perform(post("/col/groupRegister.do").param("group_name", "Nagoya").param("icon", "33"));
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(groupId("Nagoya"));
		device.setDeviceName("router-1");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		// The device is stored through the service rather than the controller, and insertDevice
		// returns its id.
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);
		PortMonitoringMgmtVO port = new PortMonitoringMgmtVO();
		port.setDeviceId(deviceId);
		port.setCollectType("PMT");
		port.setCollectName("ssh");
		port.setProtocol("TCP");
		port.setTarget("22");
		port.setMonitorPattern(PatternType.PATTERN2);
		port.setMonitorInterval("60");
		port.setRegDate("2024-05-01 10:00:00");
		port.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		// A TCP port check on 22 with no alert conditions. The collect id read below from port is
		// the one set after this insert.
		new CollectMgmtService().insertPortMonitoring(port);
		// Reloads the device cache so the list call sees the device added straight to the
		// database.
		DeviceCache.getInstance().reloadAll();
		CollectLogMgmtVO log = new CollectLogMgmtVO();
		log.setGroupId(device.getGroupId());
		log.setDeviceId(deviceId);
		log.setCollectId(port.getCollectId());
		log.setCollectType("PMT");
		// The log date is now in yyyyMMddHHmmss form: 14 digits, from year down to seconds.
		log.setLogDate(DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));
		log.setLogData("port 22 open");
		log.setStatus(MonitorStatus.OK);
		// An OK log for this device's collect is the status that must show up below.
		LogDataManagementService.instance().addLog(log);

		// The JSONPath filter picks router-1's row only, so another device's status cannot satisfy
		// the check.
		mvc.perform(post("/col/groupDeviceInfo.do"))
				.andExpect(jsonPath("$.deviceList[?(@.deviceName == 'router-1')].statusDisp", hasItem("OK")));
	}

	@Test
	public void oidIsAddedListedAndRemoved() throws Exception {
		mvc.perform(post("/col/oidRegister.do").param("oid_name", "myUptime").param("oid", "1.3.6.1.4.1.99999.1.0")
				.param("response_type", "1")).andExpect(jsonPath("$.status").value("s"));
		mvc.perform(post("/col/oidRegister.do").param("oid_name", "other").param("oid", "1.3.6.1.4.1.99999.1.0")
				.param("response_type", "1")).andExpect(jsonPath("$.status").value("f"));
		// A length of 1000 puts up to 1000 rows on one page, so the search below can find the new
		// entry.
		String body = mvc.perform(post("/col/oidList.do").param("draw", "1").param("start", "0").param("length", "1000"))
				.andExpect(jsonPath("$.data[*][1]", hasItem("myUptime"))).andReturn().getResponse().getContentAsString();
		org.json.JSONArray rows = new org.json.JSONObject(body).getJSONArray("data");
		String id = null;
		// Column 1 holds the OID name and column 5 the id that oidRemove takes. If several rows
		// match, the last one wins.
		for (int i = 0; i < rows.length(); i++) {
			if ("myUptime".equals(rows.getJSONArray(i).getString(1))) {
				id = rows.getJSONArray(i).getString(5);
			}
		}
		mvc.perform(post("/col/oidRemove.do").param("id", id)).andExpect(jsonPath("$.status").value("s"));
		// After removal the name must be gone from the list.
		mvc.perform(post("/col/oidList.do").param("draw", "1").param("start", "0").param("length", "1000"))
				.andExpect(jsonPath("$.data[*][1]", not(hasItem("myUptime"))));
	}
}
