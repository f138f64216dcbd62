/*
 * Provides shared setup for collect tests in the same package. start builds the memory database
 * from update.sql and starts the log data service; device and insertParamCollect then store rows
 * the way the screens do, and config wraps a device and a polling configuration for
 * MonitorCollector. After a collect, channelLog reads what was written for the device and collect
 * type. Nothing is removed between calls, so random names keep repeated rows apart.
 */
package com.selnolia.lsc.monitor.collection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * Rows a collect needs in the shared test database (a device, a collect with its parameter row,
 * stored as the watch screen stores them) and the MonitorConfiguration MonitorThread builds.
 */
public final class CollectFixture {

	static {
		// the home is set before any class below fixes its path at class load
		TestHome.get();
	}

	/**
	 * One service instance is shared by the fixture and by the tests that read collects back.
	 */
	public static final CollectMgmtService collectService = new CollectMgmtService();

	private CollectFixture() {
	}

	/**
	 * Constructs SqliteMemoryDatabase from the absolute path of update.sql on each call, then
	 * starts the log data service; returns the test home for callers that need scratch files.
	 */
	public static File start() {
		File home = TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		LogDataManagementService.instance().startService();
		return home;
	}

	public static DeviceMgmtVO device(String ip) {
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		// A random suffix keeps device names distinct when several tests share one database.
		device.setDeviceName("e2e-" + UUID.randomUUID());
		device.setDeviceIp(ip);
		device.setRegDate("2024-05-01 10:00:00");
		device.setDel("0");
		// the screen's default keep days (lsc_log_keep_days); 0 days means keep no local history
		device.setWatchLogKeepDay(10);
		device.setCollLogKeepDay(10);
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);
		// The device is read back, so the returned object carries the assigned id and whatever the
		// read fills in.
		return new GroupDeviceMgmtService().selectDevice(deviceId);
	}

	/** mon_item_param as the screen stores it: one {"mon_para_value": v} per value. */
	@SuppressWarnings("unchecked")
	public static String itemParams(String... values) {
		JSONArray array = new JSONArray();
		for (String v : values) {
			JSONObject o = new JSONObject();
			o.put("mon_para_value", v);
			array.add(o);
		}
		return array.toJSONString();
	}

	/** A URL/MTR/ARB-like collect with its parameter row (CollectController's register path). */
	public static int insertParamCollect(DeviceMgmtVO dev, String collectType, String itemParams, int timeout) {
		// Passes a null module id.
		return insertParamCollect(dev, collectType, itemParams, timeout, null);
	}

	public static int insertParamCollect(DeviceMgmtVO dev, String collectType, String itemParams, int timeout,
			String monModId) {
		MetricsMonitoringMgmtVO vo = new MetricsMonitoringMgmtVO();
		vo.setCollectType(collectType);
		vo.setDeviceIp(dev.getDeviceIp());
		vo.setDeviceId(dev.getDeviceId());
		vo.setGroupId(dev.getGroupId());
		vo.setDeviceName(dev.getDeviceName());
		vo.setProtocol("TCP");
		vo.setMonitorInterval("60");
		vo.setCollectName(collectType + "-" + UUID.randomUUID());
		vo.setTarget("0");
		vo.setRegDate("2024-05-01 10:00:00");
		// The common collect row is stored with no alert conditions, and its returned id links the
		// parameter row below.
		int collectId = collectService.insertCommonMonitoring(vo, Collections.<AlertConditionMgmtVO>emptyList());
		MonitoringParamMgmtVO p = new MonitoringParamMgmtVO();
		p.setCollectId(collectId);
		p.setCollectDispName(vo.getCollectName());
		p.setCollectDispNameMod(vo.getCollectName());
		// Analysis type, action, version and counts are fixed, with caution and warning counts of
		// 1.
		p.setAnalysisType("0");
		p.setIpAddress(dev.getDeviceIp());
		p.setMonModId(monModId);
		p.setTimeout(timeout);
		p.setMonAction("1");
		p.setMonModParam("[]");
		p.setMonItemParam(itemParams);
		p.setVersion("1");
		p.setCautionCount(1);
		p.setWarningCount(1);
		p.setRegDate("2024-05-01 10:00:00");
		collectService.insertCollectMonitoringParam(p);
		return collectId;
	}

	/** What MonitorLogWriter wrote to the device's channel log of this collect type. */
	public static String channelLog(DeviceMgmtVO dev, String collectType) throws Exception {
		// Files sit under the channel directory at collect type/device id; a missing directory
		// gives an empty string.
		File dir = new File(ApplicationConfigUtil.getChannelDirectory(), collectType + "/" + dev.getDeviceId());
		StringBuilder sb = new StringBuilder();
		if (dir.isDirectory()) {
			// Files are concatenated in the order listFiles returns them, and that order isn't
			// sorted here.
			for (File f : FileUtils.listFiles(dir, null, false)) {
				sb.append(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	public static MonitorConfiguration config(DeviceMgmtVO dev, CollectionConfiguration polling) {
		MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
		monitorConfiguration.setDeviceConfiguration(dev);
		monitorConfiguration.setPollingConfiguration(polling);
		// The monitoring time is the moment the configuration is built.
		monitorConfiguration.setMonitoringDatetime(new Date());
		return monitorConfiguration;
	}
}
