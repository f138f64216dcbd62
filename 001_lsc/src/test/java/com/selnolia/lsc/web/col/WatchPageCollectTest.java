/*
 * Drives the collect controllers through a standalone MockMvc against an in-memory SQLite database
 * built from update.sql, with one device registered once for the whole class. Requests are shaped
 * as the watch page sends them. pageForm reads the page's own field table out of watch.jsp to
 * learn which fields are Base64-wrapped, so a change there changes what these requests carry.
 * Results are read back through the watchList model for the device's node key, or through the info
 * endpoints' JSON. All tests share the one device and database, so collects made in one test are
 * still visible to the others.
 */
package com.selnolia.lsc.web.col;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The collect list, ping, WMI and trap settings on the watch page: a ping collect added as the page sends it appears in the collect
 * list, its alert condition update shows there, and it is deleted; a second "run" ping for the
 * same device is refused.
 */
public class WatchPageCollectTest {

	/**
	 * Built once in start and shared by every test; it holds both controllers without a Spring
	 * context.
	 */
	private static MockMvc mvc;
	/**
	 * The device registered in start, reloaded from the database so its generated group and device
	 * ids are known. Every collect made here hangs on it.
	 */
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.get();
		// Constructing the database from update.sql is all that is used; the instance itself is
		// not kept.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		GroupdevController groupdev = new GroupdevController();
		// The messages that GroupdevControllerTest.withMessages gives a CollectController are
		// installed as the global accessor. Code that looks messages up through
		// GlobalMessageSourceAccessor then resolves them from the same source as the controllers.
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor((MessageSourceAccessor) ReflectionTestUtils
				.getField(GroupdevControllerTest.withMessages(new CollectController()), "messageSourceAccessor"));
		// Standalone MockMvc does no injection, so the deviceAutoJudgeService field is filled by
		// reflection before the controller is registered.
		ReflectionTestUtils.setField(groupdev, "deviceAutoJudgeService", new DeviceQueryService());
		mvc = MockMvcBuilders.standaloneSetup(GroupdevControllerTest.withMessages(groupdev),
				GroupdevControllerTest.withMessages(new CollectController())).build();
		// The nanoTime suffix keeps the name unique in the shared database, so selectDeviceByName
		// returns this device.
		String name = "watch-" + System.nanoTime();
		// Registers the device through the controller as the page does; in these tests status "s"
		// marks success and "f" marks refusal.
		mvc.perform(post("/col/deviceRegister.do").param("group_id", "0").param("device_name", name)
				.param("device_ip", "127.0.0.1").param("community", "public").param("icon", "22"))
				.andExpect(jsonPath("$.status").value("s"));
		device = new GroupDeviceMgmtService().selectDeviceByName(name);
	}

	/**
	 * Wraps the text in two steps, as the page does. It is URL-encoded as UTF-8 first, then those
	 * bytes are Base64-encoded. For example, "{}" becomes "%7B%7D" before Base64, and a space
	 * becomes "+".
	 */
	private static String b64(String text) throws Exception {
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8));
	}

	/** The page's form of url filled with name/value pairs, each sent Base64 where the page ticks it. */
	public static MockHttpServletRequestBuilder pageForm(String url, String... nameValues) throws Exception {
		// Pulls the object literal assigned to `var all` out of watch.jsp. Because `.` does not
		// cross line breaks, the object must sit on one line, and the greedy match runs to the
		// last "});" on it.
		Matcher all = Pattern.compile("var all = (\\{.*\\});").matcher(FileUtils.readFileToString(
				new File("src/main/webapp/WEB-INF/views/col/watch.jsp"), StandardCharsets.UTF_8));
		// Fails here if the page no longer declares that table.
		assertTrue(all.find());
		// The table maps each URL to an array of [fieldName, flag] pairs.
		JSONArray fields = (JSONArray) ((JSONObject) new JSONParser().parse(all.group(1))).get(url);
		MockHttpServletRequestBuilder form = post(url);
		// nameValues alternates name and value, so it is walked two at a time.
		for (int i = 0; i < nameValues.length; i += 2) {
			// A name absent from the page's table is not sent at all, and a name listed twice is
			// sent twice.
			for (Object f : fields) {
				if (((JSONArray) f).get(0).equals(nameValues[i])) {
					// json-simple parses integers as Long, hence the cast and the 1L comparison. A
					// flag of 1 sends the value through b64, and any other flag sends it as given.
					// For example, "password" flagged 1 sends b64("p@ss word").
					boolean b64 = ((Long) ((JSONArray) f).get(1)) == 1L;
					form.param(nameValues[i], b64 ? b64(nameValues[i + 1]) : nameValues[i + 1]);
				}
			}
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> watchList() throws Exception {
		// Posts the node key "grp:<groupId>:dev:<deviceId>" and returns the "watchList" model
		// attribute, a list of row maps. The cast is unchecked, so the value types inside the maps
		// are not verified.
		return (List<Map<String, String>>) mvc.perform(post("/col/watchList.html")
				.param("node_key", "grp:" + device.getGroupId() + ":dev:" + device.getDeviceId()))
				.andReturn().getModelAndView().getModel().get("watchList");
	}

	private static Map<String, String> ping(List<Map<String, String>> list) {
		// Returns the first PNG row, or null when the device has none; the delete check relies on
		// that null.
		return list.stream().filter(c -> "PNG".equals(c.get("collect_type"))).findFirst().orElse(null);
	}

	/** The ping form's fields as the page sends them (empty module_version, b64 json_data). */
	private static org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder pingForm() throws Exception {
		// Fields as the page sends them: an empty module_version, b64("{}") as json_data, and
		// ping_type "run". Each call is a fresh registration request for the same device.
		return post("/col/pingMonitoringRegister.do").param("module_version", "").param("json_data", b64("{}"))
				.param("watch_name", "").param("ip_addr", "").param("mon_action", "1").param("timeout", "3")
				.param("device_id", String.valueOf(device.getDeviceId())).param("ping_type", "run");
	}

	@Test
	public void pingCollectIsAddedListedUpdatedAndDeleted() throws Exception {
		mvc.perform(pingForm()).andExpect(jsonPath("$.status").value("s"));
		Map<String, String> ping = ping(watchList());
		assertNotNull(ping);
		String collectId = String.valueOf(ping.get("collect_id"));

		// One site object with limitUp 250. Once the update is saved, the list's alert_disp text
		// must mention "250".
		String json = "{\"analysisType\":\"1\",\"cautionCount\":\"1\",\"warningCount\":\"0\","
				+ "\"siteObjectList\":[{\"limitUp\":\"250\",\"limitDown\":\"\",\"detectType\":\"1\",\"detectCount\":\"1\"}]}";
		mvc.perform(post("/col/pingMonitoringUpdate.do").param("collect_id", collectId).param("json_data", b64(json))
				.param("mail_addr", b64("[]"))).andExpect(jsonPath("$.status").value("s"));
		// The alert_disp text doubles as the failure message, so a mismatch shows what the list
		// rendered.
		assertTrue(ping(watchList()).get("alert_disp"), ping(watchList()).get("alert_disp").contains("250"));

		// Removal needs both the device id and the collect id.
		mvc.perform(post("/col/removeWatch.do").param("device_id", String.valueOf(device.getDeviceId()))
				.param("collect_id", collectId)).andExpect(jsonPath("$.status").value("s"));
		assertNull(ping(watchList()));
	}

	@Test
	public void secondRunPingForTheDeviceIsRefused() throws Exception {
		// The first result is not checked. The count below only needs one run ping to exist once
		// both requests are done.
		mvc.perform(pingForm());
		// The second run ping for the same device is answered with "f" and a non-empty message.
		mvc.perform(pingForm()).andExpect(jsonPath("$.status").value("f")).andExpect(jsonPath("$.message").isNotEmpty());
		assertEquals(1, watchList().stream().filter(c -> "PNG".equals(c.get("collect_type"))).count());
	}

	/** WMI event-log settings typed into the page's form are stored as typed. */
	@Test
	public void wmiEventLogFormIsStoredAsTyped() throws Exception {
		// Sent through pageForm, so fields the page marks (such as password) are Base64-wrapped.
		// "filters[]" carries the bracket suffix the array parameter uses.
		mvc.perform(pageForm("/col/wmiMonitoringRegister.do", "device_id", String.valueOf(device.getDeviceId()),
				"domain", "WORKGROUP", "user_id", "admin", "password", "p@ss word", "max_count", "1000",
				"mon_action", "1", "filters[]", "error|fail")).andExpect(jsonPath("$.status").value("s"));
		// get() fails the test if no WEL row was listed.
		String collectId = String.valueOf(watchList().stream().filter(c -> "WEL".equals(c.get("collect_type")))
				.findFirst().get().get("collect_id"));
		// The info endpoint must give the values back as typed, so the "@" and the space in the
		// password survive the round trip.
		mvc.perform(post("/col/wmiMonitoringInfo.do").param("collect_id", collectId))
				.andExpect(jsonPath("$.domain").value("WORKGROUP")).andExpect(jsonPath("$.password").value("p@ss word"))
				.andExpect(jsonPath("$.filters[0]").value("error|fail"));
	}

	/** A trap instance filter typed into the page's register form is stored with the collect. */
	@Test
	public void trapInstanceFilterFormIsStored() throws Exception {
		// Instances are sent as numbered fields: inst_count 1 with inst1, inst_val1 and
		// inst_text1.
		mvc.perform(pageForm("/col/snmpTrapMonitoringRegister.do", "device_id", String.valueOf(device.getDeviceId()),
				"mail_addr", "[]", "choice_type", "0", "community", "public", "snmp_version", "1", "inst_count", "1",
				"inst1", "1.3.6.1.4.1.9999.1", "inst_val1", "down", "inst_text1", "link down"))
				.andExpect(jsonPath("$.status").value("s"));
		String collectId = String.valueOf(watchList().stream().filter(c -> "SNT".equals(c.get("collect_type")))
				.findFirst().get().get("collect_id"));
		mvc.perform(post("/col/snmpTrapMonitoringInfo.do").param("collect_id", collectId))
				.andExpect(jsonPath("$.trap.trapOpt.instances[0].oid").value("1.3.6.1.4.1.9999.1"))
				.andExpect(jsonPath("$.trap.trapOpt.instances[0].val").value("down"))
				.andExpect(jsonPath("$.trap.trapOpt.instances[0].text").value("link down"));
	}

	/** The peek on a trap update compares the typed v3 credentials with the user's other collects, not the one updated. */
	@Test
	public void trapPeekOnUpdateComparesTheUsersOtherCollects() throws Exception {
		// The nanoTime suffix makes the name unique; it serves both as the device name and as the
		// v3 user id.
		String user = "peek" + System.nanoTime();
		// A second device on its own address; its register status is not checked.
		mvc.perform(post("/col/deviceRegister.do").param("group_id", "0").param("device_name", user)
				.param("device_ip", "127.0.0.2").param("community", "public").param("icon", "22"));
		Integer deviceId = new GroupDeviceMgmtService().selectDeviceByName(user).getDeviceId();
		// Holds the collect id of the first trap inserted, which both rounds peek at as the one
		// being updated.
		Integer updated = null;
		// Each round inserts one more v3 trap collect for the same user with auth password
		// authPass02, then peeks as an update of the first. In round 0 only the updated collect
		// exists, so there is nothing else to compare and mismatch is 0. In round 1 the second
		// collect has authPass02 while the form types authPass03, so mismatch is 1. The form sends
		// the user id upper-cased, and round 1 still counts the other collect.
		for (int i = 0; i < 2; i++) {
			TrapOptMgmtVO opt = new TrapOptMgmtVO();
			opt.setOptType("0");
			opt.setSnmpVersion(3);
			opt.setSnmpUserId(user);
			opt.setSnmpSecurityLevel(2);
			opt.setSnmpAuthProtocol(1);
			opt.setSnmpAuthPassword("authPass02");
			opt.setSnmpPrivPassword("");
			SnmpTrapMonitoringMgmtVO trap = new SnmpTrapMonitoringMgmtVO();
			trap.setDeviceId(deviceId);
			trap.setCollectType("SNT");
			trap.setCollectName("trap");
			trap.setRegDate("2024-05-01 10:00:00");
			trap.setTrapOpt(opt);
			// The insert returns 0 here, and it sets the generated collect id on trap.
			assertEquals(0, new CollectMgmtService().insertSnmpTrapMonitoring(trap));
			updated = updated == null ? trap.getCollectId() : updated;
			// Goes through pageForm so the peek fields get the page's Base64 flags.
			mvc.perform(pageForm("/col/snmpTrapMonitoringInfoPeek.do", "device_id", String.valueOf(deviceId), "collect_id",
					String.valueOf(updated), "choice_type", "0", "snmp_version", "3", "snmp_userid", user.toUpperCase(),
					"snmp_level", "2", "snmp_auth_protocol", "1", "snmp_auth_password", "authPass03"))
					.andExpect(jsonPath("$.mismatch").value(i));
		}
	}
}
