/*
 * Runs one VMM collect end to end and checks how it fails when module VM01 is not installed. The
 * polling configuration is filled from the stored parameter row, wrapped with the device by
 * CollectFixture.config, and passed to MonitorCollector.collect. The test then checks four things:
 * the plugin directory resolves under the test home, the registry lacks VM01, the action ends FAIL
 * with the missing-module message, and that message reaches the device's VMM channel log.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.ScriptConfiguration;
import com.selnolia.lsc.monitor.plugin2.PluginRegistry;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * A VMM collect through MonitorCollector → VmwarePollingAction, built as
 * MonitorThread.collectVmware builds it. Module VM01 is the maker's data and is not shipped: the
 * action looks for it among the plg2 plugins of the home's plugin directory and reports it missing.
 */
public class VmwareCollectTest {

	@Test
	public void vmmCollectLooksForVm01InThePluginDirectory() throws Exception {
		File home = CollectFixture.start();
		DeviceMgmtVO device = CollectFixture.device("127.0.0.1");
		// The collect id returned here keys every later lookup, so the parameter row read back
		// below is the one just inserted.
		int collectId = CollectFixture.insertParamCollect(device, "VMM", CollectFixture.itemParams("vm01"), 5, "VM01");

		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
		ScriptConfiguration pollingConfiguration = new ScriptConfiguration();
		pollingConfiguration.setCollectType("VMM");
		pollingConfiguration.setCollectId(collectId);
		pollingConfiguration.setCollectName(paramMgmt.getCollectDispName());
		pollingConfiguration.setTarget("0");
		pollingConfiguration.setProtocol("TCP");
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval("60");
		// collect runs the whole action synchronously, so its status and reason can be read
		// straight away.
		ActionResult result = new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();

		// Both sides go through getCanonicalPath so that relative segments or links in either path
		// do not make equal directories compare unequal.
		assertEquals(new File(home, "etc/plugins").getCanonicalPath(),
				new File(ApplicationConfigUtil.getPluginDirectory()).getCanonicalPath());
		assertFalse(PluginRegistry.hasPlugin("VM01"));
		assertEquals(MonitorStatus.FAIL, result.getAction().getStatus());
		// The expected text is looked up through the same message accessor the action uses, so the
		// test follows whatever locale and bundle are loaded rather than a fixed string.
		assertEquals(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.vmm.polling.no.exist.module"),
				result.getAction().getDecisionReason());
		String log = CollectFixture.channelLog(device, "VMM");
		// Passing the log as the assertion message prints the whole channel log when the reason is
		// missing from it.
		assertTrue(log, log.contains(result.getAction().getDecisionReason()));
	}
}
