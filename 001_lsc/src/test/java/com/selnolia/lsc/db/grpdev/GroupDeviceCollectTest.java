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

	private static final String NOW = "2024-05-01 10:00:00";

	@BeforeClass
	public static void start() {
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
		assertEquals(0, grpdev.insertGroup(group));
		Integer groupId = grpdev.selectGroupList().stream()
				.filter(g -> "Tokyo".equals(g.getGroupName())).findFirst().get().getGroupId();
		assertEquals("Tokyo", grpdev.selectGroup(groupId).getGroupName());

		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(groupId);
		device.setDeviceName("router-1");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(NOW);
		device.setDel("0");
		int deviceId = grpdev.insertDevice(device);
		DeviceMgmtVO read = grpdev.selectDevice(deviceId);
		assertEquals("router-1", read.getDeviceName());
		assertEquals("127.0.0.1", read.getDeviceIp());
		assertEquals("Tokyo", read.getGroupName());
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
		assertEquals(0, collects.insertPortMonitoring(port));

		PortMonitoringMgmtVO stored = collects.selectPortMonitoring(port.getCollectId());
		assertEquals("80", stored.getTarget());
		assertEquals(PatternType.PATTERN2, stored.getMonitorPattern());
		assertEquals("router-1", stored.getDeviceName());
		assertEquals("Tokyo", stored.getGroupName());
		assertEquals("down", collects.selectAlertConditionList(port.getCollectId()).get(0).getCondValue());
		assertTrue(collects.selectPortMonitoringListOfDevice(deviceId).stream().anyMatch(p -> "http port".equals(p.getCollectName())));

		// a removed device is no longer found
		assertEquals(0, grpdev.removeDevice(groupId, deviceId));
		assertNull(grpdev.selectDevice(deviceId));
	}
}
