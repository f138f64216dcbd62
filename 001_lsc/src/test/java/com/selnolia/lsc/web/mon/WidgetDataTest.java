/*
 * Runs one long scenario against the dashboard. A fresh database gets a device, a ping "run"
 * collect with its monitoring parameter, and log rows added through LogDataManagementService.
 * Storage is not immediate, so the test polls until the rows are visible. DashboardController is
 * then checked for a ping TTL widget, a "_custom" widget registered and saved again through the
 * controller, and a syslog count widget. Each section relies on the device, collect and rows made
 * before it, so the steps cannot be reordered.
 */
package com.selnolia.lsc.web.mon;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.date.DateUtil;

/**
 * A ping TTL widget's chart data holds the values the ping "run" collect logged, oldest first; a syslog count
 * widget's holds the lines its collect logged in each minute.
 */
public class WidgetDataTest {

	@Test
	public void pingTtlWidgetHoldsTheLoggedValuesInOrder() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		String now = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(0);
		device.setDeviceName("ttl-" + System.nanoTime());
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(now);
		device.setDel("0");
		// insertDevice returns the new device id, used by every later row and widget.
		int deviceId = new GroupDeviceMgmtService().insertDevice(device);

		CollectMgmtService collects = new CollectMgmtService();
		PingMonitoringMgmtVO ping = new PingMonitoringMgmtVO("60");
		ping.setCollectType("PNG");
		ping.setDeviceId(deviceId);
		ping.setCollectName("run");
		ping.setRegDate(now);
		ping.setDeleted(false);
		ping.setAlertConditionList(Collections.<AlertConditionMgmtVO>emptyList());
		// insertPingMonitoring fills the generated collect id into ping, which the parameter, the
		// log rows and the widgets all use.
		collects.insertPingMonitoring(ping);
		MonitoringParamMgmtVO param = new MonitoringParamMgmtVO();
		param.setCollectId(ping.getCollectId());
		param.setMonModId("PING");
		param.setMonAction("1");
		// Links module "PING" with action "1" to the collect.
		param.setRegDate(now);
		collects.insertCollectMonitoringParam(param);

		// three values logged in the last minutes, written out of order
		LogDataManagementService log = LogDataManagementService.instance();
		// The service is started before any addLog call.
		log.startService();
		// the day's log table, as the log cleanup job makes it after the start
		log.createPreservedLogTables();
		// One reference time for every timestamp that follows.
		long t = System.currentTimeMillis();
		// Rows 2, 4 and 3 minutes old carry values 62, 64 and 63. Oldest first, the widget must
		// read 64, 63, 62 whatever order they were written in.
		for (int minutesAgo : Arrays.asList(2, 4, 3)) {
			CollectLogMgmtVO vo = new CollectLogMgmtVO();
			vo.setGroupId(0);
			vo.setDeviceId(deviceId);
			vo.setCollectId(ping.getCollectId());
			vo.setCollectType("PNG");
			vo.setCollectName("run");
			// Log dates are yyyyMMddHHmmss strings.
			vo.setLogDate(DateUtil.formatDate(new Date(t - minutesAgo * 60000L), "yyyyMMddHHmmss"));
			vo.setLogData("status=OK, value=" + (60 + minutesAgo));
			vo.setObserveVal(String.valueOf(60 + minutesAgo));
			vo.setTarget("127.0.0.1");
			vo.setStatus(MonitorStatus.OK);
			vo.setColCount(1);
			log.addLog(vo);
		}
		// Waits up to 8 seconds for all three rows. On timeout the loop just ends, and the widget
		// check below fails instead.
		long end = t + 8000;
		while (log.selectDevicePingTtl(deviceId, ping.getCollectId()).size() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}

		WidgetMgmtVO widget = new WidgetMgmtVO();
		widget.setWidgetId("pttl-" + deviceId);
		widget.setWidgetTabNo(1);
		widget.setDeviceId(deviceId);
		// "_pttl" selects the ping TTL data for the widget's device.
		widget.setWidgetNo("_pttl");
		widget.setWidgetInfo("{}");
		widget.setDatePeriod("");
		widget.setRefreshPeriod("0");
		new WidgetMgmtService().insertWidgetInfo(widget);

		PluginManager.setReload(); // the default plugin of the home template
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new DashboardController()).build();
		List<String> values = Arrays.asList("64", "63", "62");
		mvc.perform(post("/dash/widgetData.do").param("widget_id", widget.getWidgetId()))
				.andExpect(jsonPath("$.data[*].value", is(values)));

		// a "_custom" widget keeps its title, chosen item and periods, and its chart holds that item's values
		String customId = "cust-" + deviceId;
		// The panel HTML as the page stores it, whose w.update call carries the widget id,
		// "_custom", "0" and the device id.
		String contents = "<div class=\"panel panel-bricky\">\n<script>\n$(document).ready(function() {\nw.update(\""
				+ customId + "\",\"_custom\",\"0\",\"" + deviceId + "\");\n});\n</script>\n</div>\n";
		// mon_item_list[] names the ping collect; the registration's answer is not checked, only
		// the three rows read next.
		mvc.perform(post("/dash/regstWidgetSetting.do").param("tab_no", "1").param("widget_id", customId)
				.param("widget_title", "Ping run").param("date_period", "").param("refresh_period", "60")
				.param("mon_item_list[]", String.valueOf(ping.getCollectId())).param("contents", contents));
		mvc.perform(post("/dash/widgetData.do").param("widget_id", customId)).andExpect(jsonPath("$.data.length()", is(3)));
		// Saves the widget again with camelCase parameters, a new title, date period "7" and
		// refresh "30".
		mvc.perform(post("/dash/saveWidgetByWidgetIdLayout.do").param("tabNo", "1").param("widgetId", customId)
				.param("widgetTitle", "Renamed").param("datePeriod", "7").param("refreshPeriod", "30").param("contents", contents));
		// The stored date period only has to start with "7,,", so it is kept with further
		// comma-separated parts.
		mvc.perform(post("/dash/getWidgetInfo.do").param("widget_id", customId))
				.andExpect(jsonPath("$.data.title", is("Renamed"))).andExpect(jsonPath("$.data.datePeriod", startsWith("7,,")))
				.andExpect(jsonPath("$.data.refreshPeriod", is("30")))
				.andExpect(jsonPath("$.data.monItemList", is(String.valueOf(ping.getCollectId()))));

		// five syslog lines of one minute, stored in two writes, make one row of the syslog count widget
		SyslogApplicationMgmtVO app = new SyslogApplicationMgmtVO();
		app.setDeviceId(deviceId);
		app.setCollectType("SYS");
		app.setCollectName("sys");
		app.setProtocol("UDP");
		app.setRegDate(now);
		SyslogOptionMgmtVO opt = new SyslogOptionMgmtVO();
		// the settings screen's defaults
		opt.setCodeset(0);
		opt.setAppRexpCaseInsensitive(0);
		opt.setWatchUse(0);
		opt.setWatchInterval(0);
		app.setOption(opt);
		// insertSyslogApplication returns the new collect id.
		int syslogId = collects.insertSyslogApplication(app);
		// The syslog minute lies five minutes before the reference time. from is that minute as
		// yyyyMMddHHmm, and appending seconds 10 to 14 gives full yyyyMMddHHmmss dates.
		Date minute = new Date(t - 5 * 60000L);
		String from = DateUtil.formatDate(minute, "yyyyMMddHHmm");
		for (int sec = 10; sec < 15; sec++) {
			CollectLogMgmtVO vo = new CollectLogMgmtVO();
			vo.setGroupId(0);
			vo.setDeviceId(deviceId);
			vo.setCollectId(syslogId);
			vo.setCollectType("SYS");
			vo.setLogDate(from + sec);
			vo.setLogData("line " + sec);
			vo.setTarget("127.0.0.1");
			vo.setStatus(MonitorStatus.OK);
			vo.setColCount(1);
			log.addLog(vo);
			// the first three are stored before the last two come
			end = System.currentTimeMillis() + 8000;
			// After second 12 the loop waits for a count of 3 (12 - 9), and after second 14 for 5.
			// The count runs from the minute's start to now with its non-digits stripped, which
			// gives yyyyMMddHHmmss.
			while ((sec == 12 || sec == 14) && log.selectLogCount(Arrays.asList(0), deviceId, syslogId, from, now.replaceAll("\\D", "")) < sec - 9
					&& System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
		}
		// Reuses the same widget VO under a new id and the "_sysc" widget number.
		widget.setWidgetId("sysc-" + deviceId);
		widget.setWidgetNo("_sysc");
		new WidgetMgmtService().insertWidgetInfo(widget);
		// The five lines fall into one row: value 5, dated with the minute as "MM-dd HH:mm".
		mvc.perform(post("/dash/widgetData.do").param("widget_id", widget.getWidgetId()))
				.andExpect(jsonPath("$.data[*].value", is(Arrays.asList(5))))
				.andExpect(jsonPath("$.data[0].date", is(DateUtil.formatDate(minute, "MM-dd HH:mm"))));
	}
}
