/*
 * Drives two WMI collect kinds through MonitorCollector, each with the polling configuration
 * rebuilt from its stored row. The event-log test inserts a WEL row and copies its fields onto a
 * WmiConfiguration. It then checks three results: the status, the last-record time saved for the
 * collect id, and that the channel log holds one entry per record read. The performance test
 * inserts a WMM parameter collect and checks that a returned value is written to the log under its
 * message-derived name. Both tests share one device and one message source, both set up once in
 * setUp.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.configuration.WmiParamConfiguration;
import com.selnolia.lsc.db.log.service.WmiEventLogPollingTimeRecordService;
import com.selnolia.lsc.monitor.func.wmi.WmiCollector;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

/**
 * WMI event log (WEL: WmiCollectionSupport → WmiCollector) and WMI performance (WMM:
 * WmiPollingCollector) collects through MonitorCollector with the configurations MonitorThread
 * builds, against the wmic stand-in of stubs/wmic (on PATH in the surefire configuration).
 */
public class WmiCollectTest {

	/**
	 * Set once in setUp and shared by both tests; each test inserts its own collect under it.
	 */
	private static DeviceMgmtVO device;

	/**
	 * setUp must run before either test because the message accessor is a process-wide singleton
	 * that the collectors read for value names.
	 */
	@BeforeClass
	public static void setUp() {
		CollectFixture.start();
		// value names come from the messages, as the servlet context wires them
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// Locale.ENGLISH fixes which bundle variant resolves, so the value name in the performance
		// test matches the text the collector logs.
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(messages, Locale.ENGLISH));
		device = CollectFixture.device("127.0.0.1");
	}

	@Test
	public void eventLogCollectStoresEventsAndRemembersTheLastRecord() throws Exception {
		WmiEventLogMgmtVO row = new WmiEventLogMgmtVO();
		row.setDeviceId(device.getDeviceId());
		row.setCollectType("WEL");
		row.setCollectName("wel-" + UUID.randomUUID());
		row.setProtocol("WMI");
		row.setTarget("System");
		row.setRegDate("2024-05-01 10:00:00");
		row.setDomain("WORKGROUP");
		row.setUserId("monitor");
		row.setPassword("secret");
		row.setAppRexp("Source");
		row.setMaxCount(1000);
		row.setAppRexpCaseInsensitive(1);
		row.setCaseInsensitive(0);
		row.setExcCaseInsensitive(0);
		// insertWmiEventLogPolling returns 0 on success and fills the row's collect id, which is
		// read on the next line.
		assertEquals(0, CollectFixture.collectService.insertWmiEventLogPolling(row));
		int collectId = row.getCollectId();
		WmiEventLogPollingTimeRecordService records = new WmiEventLogPollingTimeRecordService();
		// No last-record entry may exist before the first collect, so the non-null check after the
		// collect proves the collect wrote it.
		assertNull(records.getLastWmiPollingRecord(collectId));

		// MonitorThread.collectWmiEventLog's steps from the stored rows
		WmiEventLogMgmtVO v = CollectFixture.collectService.selectWmiEventLogMonitoring(collectId);
		WmiConfiguration pollingConfiguration = new WmiConfiguration();
		pollingConfiguration.setCollectType(v.getCollectType());
		pollingConfiguration.setCollectId(v.getCollectId());
		pollingConfiguration.setCollectName(v.getCollectName());
		pollingConfiguration.setTarget(v.getTarget());
		pollingConfiguration.setProtocol(v.getProtocol());
		pollingConfiguration.setUserId(v.getUserId());
		pollingConfiguration.setPassword(v.getUserPassword());
		pollingConfiguration.setDomain(v.getDomain());
		pollingConfiguration.setAppRexp(v.getAppRexp());
		pollingConfiguration.setAppRexpCaseInsensitive(v.getAppRexpCaseInsensitive());
		// getMaxCount returns a boxed value; intValue would throw if the stored row came back with
		// no max count.
		pollingConfiguration.setMaxCount(v.getMaxCount().intValue());
		pollingConfiguration.setFilters(v.getFilters());
		pollingConfiguration.setExcFilters(v.getExcFilters());
		pollingConfiguration.setCaseInsensitive(v.getCaseInsensitive());
		pollingConfiguration.setExcCaseInsensitive(v.getExcCaseInsensitive());
		pollingConfiguration.setMonitorPattern(v.getMonitorPattern());
		pollingConfiguration.setAlertConditionList(v.getAlertConditionList());
		ActionResult result = new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();

		// one record every 10 s in the first window (wmi_getlog_time, one minute), each matching
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.WARNING, result.getAction().getStatus());
		assertNotNull(records.getLastWmiPollingRecord(collectId));
		assertTrue(records.getLastWmiPollingRecord(collectId).getLastedExecuteTimeStr().length() > 0);
		// one channel log line per event record read
		int read = ((WmiCollector) result.getAction().getValue()).getRecordCount();
		String log = CollectFixture.channelLog(device, "WEL");
		assertTrue(read > 0);
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one equals the
		// occurrences. For example, "aRecordNumberbRecordNumber" gives ["a","b",""], which counts
		// 2, where the default limit would drop the last part and count 1.
		assertEquals(log, read, log.split("RecordNumber", -1).length - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void performanceCollectLogsAValue() throws Exception {
		// domain, user, password, WQL, target drive
		int collectId = CollectFixture.insertParamCollect(device, "WMM", CollectFixture.itemParams("WORKGROUP/",
				"monitor", "secret", "select DeviceID,FreeSpace,Name,Size,VolumeName from Win32_LogicalDisk", "C"),
				5, "DK05");
		// MonitorThread.collectWmm's steps
		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
		WmiParamConfiguration pollingConfiguration = new WmiParamConfiguration();
		pollingConfiguration.setCollectType("WMM");
		pollingConfiguration.setCollectId(collectId);
		pollingConfiguration.setCollectName(paramMgmt.getCollectDispName());
		// Target "0" and protocol "TCP" are copied as MonitorThread sets them for this collect
		// type; the WMI connection details travel in the parameter row instead.
		pollingConfiguration.setTarget("0");
		pollingConfiguration.setProtocol("TCP");
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval("60");
		ActionResult result = new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();

		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		List<ModValueObject> values = (List<ModValueObject>) result.getAction().getValue();
		assertTrue(values.size() > 0);
		String log = CollectFixture.channelLog(device, "WMM");
		// The expected log entry is the message text for the disk value, an equals sign, then the
		// fourth returned value. This needs at least four values in the list.
		assertTrue(log, log.contains(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.wmi.disk.value") + "="
				+ values.get(3).getValue()));
	}
}
