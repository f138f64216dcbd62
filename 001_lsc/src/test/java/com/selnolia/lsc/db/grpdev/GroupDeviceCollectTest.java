/*
 * Registers a group and a device through GroupDeviceMgmtService, attaches a port collect with one
 * alert condition and a module parameter row through CollectMgmtService, and reads each back to
 * check stored values and joined names. The single test runs in a fixed order: the group id feeds
 * the device, the device id feeds the collect, and the collect id written into the port object
 * feeds the parameter insert, the partial update and the map lookups. It ends by removing the
 * device and confirming selectDevice then yields null.
 */
package com.selnolia.lsc.db.grpdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.monitor.pattern.PatternType;

/**
 * Groups, devices and a collect setting registered and read back through the services, on the
 * memory database restored from kallista.data in the test home.
 */
public class GroupDeviceCollectTest {

	/**
	 * One fixed timestamp serves every registration and modification date, so stored values don't
	 * depend on the clock.
	 */
	private static final String NOW = "2024-05-01 10:00:00";

	@BeforeClass
	public static void start() {
		// The test home is set up before the database, which is built from the absolute path of
		// update.sql.
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
	}

	@Test
	public void groupDeviceAndPortCollectAreRegisteredAndReadBack() {
		GroupDeviceMgmtService grpdev = new GroupDeviceMgmtService();
		GroupMgmtVO group = new GroupMgmtVO();
		group.setParentGroupId(-1);
		group.setGroupName("Tokyo");
		group.setIcon("33");
		group.setRegDate(NOW);
		group.setDel("0");
		// insertGroup is expected to return 0 here rather than the new id, so the id is found
		// afterwards by name.
		assertEquals(0, grpdev.insertGroup(group));
		// findFirst().get() throws NoSuchElementException if no group named Tokyo was stored,
		// which fails the test before any later step runs.
		Integer groupId = grpdev.selectGroupList().stream()
				.filter(g -> "Tokyo".equals(g.getGroupName())).findFirst().get().getGroupId();
		assertEquals("Tokyo", grpdev.selectGroup(groupId).getGroupName());

		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(groupId);
		device.setDeviceName("router-1");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(NOW);
		device.setDel("0");
		// Unlike insertGroup, insertDevice returns the new device id, and every later lookup uses
		// it.
		int deviceId = grpdev.insertDevice(device);
		DeviceMgmtVO read = grpdev.selectDevice(deviceId);
		assertEquals("router-1", read.getDeviceName());
		assertEquals("127.0.0.1", read.getDeviceIp());
		// The group name comes back on the device read, joined from the group registered above.
		assertEquals("Tokyo", read.getGroupName());
		// The first device in a new group is read back with order number 1.
		assertEquals(Integer.valueOf(1), read.getOrderNo());
		assertEquals(1, grpdev.selectDeviceList(groupId, 0, 10).size());

		CollectMgmtService collects = new CollectMgmtService();
		PortMonitoringMgmtVO port = new PortMonitoringMgmtVO();
		port.setDeviceId(deviceId);
		port.setCollectType("PMT");
		port.setCollectName("http port");
		port.setProtocol("TCP");
		port.setTarget("80");
		port.setMonitorPattern(PatternType.PATTERN2);
		port.setMonitorInterval("60");
		port.setRegDate(NOW);
		AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
		cond.setOperator("eq");
		cond.setAlertType("1");
		cond.setCondValue("down");
		port.setAlertConditionList(Collections.singletonList(cond));
		// The insert writes the assigned collect id into port, which is why port.getCollectId() is
		// used from here on.
		assertEquals(0, collects.insertPortMonitoring(port));

		PortMonitoringMgmtVO stored = collects.selectPortMonitoring(port.getCollectId());
		assertEquals("80", stored.getTarget());
		assertEquals(PatternType.PATTERN2, stored.getMonitorPattern());
		assertEquals("router-1", stored.getDeviceName());
		assertEquals("Tokyo", stored.getGroupName());
		// The alert condition is read back on its own by collect id; get(0) is the single
		// condition registered.
		assertEquals("down", collects.selectAlertConditionList(port.getCollectId()).get(0).getCondValue());
		assertTrue(collects.selectPortMonitoringListOfDevice(deviceId).stream().anyMatch(p -> "http port".equals(p.getCollectName())));

		// the module's settings as registered, then an update that carries only what the screen changes
		MonitoringParamMgmtVO param = new MonitoringParamMgmtVO();
		param.setCollectId(port.getCollectId());
		param.setCollectDispName("Port");
		param.setCollectDispNameMod("web port");
		param.setMonModId("PM01");
		param.setMonItemId("PM0101");
		param.setMonModParam("[{\"mon_para_id\":\"1\",\"mon_para_value\":\"80\"}]");
		param.setVersion("1.0.0");
		param.setRegDate(NOW);
		assertEquals(0, collects.insertCollectMonitoringParam(param));
		// A fresh object leaves the module id, version and module parameter unset; the asserts
		// below require the update to keep their registered values while it changes the modified
		// display name.
		MonitoringParamMgmtVO update = new MonitoringParamMgmtVO();
		update.setCollectId(port.getCollectId());
		update.setCollectDispNameMod("web port 2");
		update.setMonItemParam("[]");
		update.setModDate(NOW);
		assertEquals(0, collects.updateCollectMonitoringParam(update));
		MonitoringParamMgmtVO kept = collects.selectCollectMonitoringParamByCollectId(port.getCollectId());
		assertEquals("PM01", kept.getMonModId());
		assertEquals("1.0.0", kept.getVersion());
		assertEquals(param.getMonModParam(), kept.getMonModParam());
		assertEquals("web port 2", kept.getCollectDispNameMod());
		// The map is keyed by collect id, and its module_name follows the modified display name
		// rather than the original "Port".
		assertEquals("web port 2", collects.selectCollectListAsMap(null, deviceId, null).get(port.getCollectId()).get("module_name"));
		// the module name and version of the log download's file name
		assertEquals("1.0.0", collects.selectCollect(null, null, port.getCollectId()).get("module_version"));

		// a removed device is no longer found
		assertEquals(0, grpdev.removeDevice(groupId, deviceId));
		// After removeDevice, selectDevice yields null for the same id.
		assertNull(grpdev.selectDevice(deviceId));
	}
}
