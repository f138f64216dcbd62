/*
 * Shared base for web controllers. It reads request parameters with defaults and Base64 decoding.
 * It deletes devices and collects in cascade, dropping dashboard widgets that have lost every data
 * source. It runs SNMP checks of watch items through SnmpScriptPlugin and builds monitoring-item
 * parameter sets from either the local module tables or the remote PacificApi, depending on
 * licence and authentication state. Deletion runs top down: removeDevice calls removeCollect for
 * each collect, removeCollect calls removeCollectWidgetData, and that dispatches to one checker
 * per widget kind. The static service objects are shared by every subclass, while message lookups
 * rely on the injected messageSourceAccessor.
 */
package com.selnolia.lsc.web.cmm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.module.service.ModuleMgmtService;
import com.selnolia.lsc.db.module.vo.ModuleMgmtVO;
import com.selnolia.lsc.db.notice.service.NoticeMgmtService;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.timezone.service.TimezoneMgmtService;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.engine.service.CollectScheduler;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.SnmpV3Option;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.SnmpScriptPlugin;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;
import com.selnolia.lsc.writer.SyslogWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.snmp4j.smi.OID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Subclasses inherit the shared service objects and helpers below. The class holds no per-request
 * state apart from the parser and the injected message accessor.
 */
public abstract class BaseController {

	/**
	 * The logger is an instance field, so each controller object gets its own reference, all under
	 * the BaseController category.
	 */
	private Logger logger = LogManager.getLogger(BaseController.class);
	
	/**
	 * These services are created once when the class loads and are shared by every subclass and
	 * every request thread. They are built with new, not injected by Spring.
	 */
	protected static final ServerMgmtService serverMgmtService = new ServerMgmtService();
	
	protected static final CollectMgmtService collectMgmtService = new CollectMgmtService();

	/**
	 * Unlike the services around it, this one is obtained through its own instance() accessor, not
	 * constructed here.
	 */
	protected static final LogDataManagementService logDataManagementService = LogDataManagementService.instance();
	
	protected static final GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
	
	protected static final CodeDictionaryMgmtService codeDictionaryMgmtService = new CodeDictionaryMgmtService();
	
	protected static final NoticeMgmtService noticeMgmtService = new NoticeMgmtService();
	
	protected static final WidgetMgmtService widgetMgmtService = new WidgetMgmtService();
	
	protected static final TimezoneMgmtService timezoneMgmtService = new TimezoneMgmtService();

	protected static final ModuleMgmtService moduleMgmtService = new ModuleMgmtService();

	protected static final AccountMgmtService accountMgmtService = new AccountMgmtService();
	
	protected static final SyncDataService syncDataService = new SyncDataService();
	
	/**
	 * Row count of 40 exposed to subclasses as a page size.
	 */
	protected static final int PAGE_ROW_COUNT = 40;

	/**
	 * Each controller object has one parser. getDsvData and getListFromDataFile below create their
	 * own parsers instead of using this one.
	 */
	protected JSONParser parser = new JSONParser();

	/**
	 * Spring injects this accessor after construction. Every getMessages overload delegates to it,
	 * so those calls only work on a Spring-managed instance.
	 */
	@Autowired
	protected MessageSourceAccessor messageSourceAccessor;
	
	/**
	 * An absent parameter becomes "", so callers can call string methods without a null check. A
	 * present but empty value also comes back as "".
	 */
	protected String getParamString(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}
	
	/**
	 * The default applies only when the parameter is absent. An empty value is returned as "",
	 * which differs from the numeric readers below.
	 */
	protected String getParamString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null ? defaultValue : value;
	}
	/**
	 * Reads the raw parameter and hands it to getBase64DecodedString, which supplies the default
	 * when the parameter is missing.
	 */
	protected String getParamBase64DecodedString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return getBase64DecodedString(value, defaultValue);		
	}
	/**
	 * Null gives defaultValue and an empty string is returned unchanged. Otherwise the text is
	 * Base64-decoded, the bytes become a String in the platform charset, and that String is
	 * URL-decoded as UTF-8. Only UnsupportedEncodingException is caught here; other decoding
	 * failures propagate to the caller.
	 */
	protected String getBase64DecodedString(String value, String defaultValue) {
		if (value != null && !value.isEmpty()) {
			try {
				// Form decoding turns '+' into a space, which would corrupt Base64 text. Spaces
				// are therefore mapped back to '+' first: "ab c=" becomes "ab+c=" before decoding.
				value = value.replace(" ", "+");
				value = URLDecoder.decode(new String(Base64.decode(value)), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return value == null ? defaultValue : value;
	}
	/**
	 * Absent or empty gives the default. new Boolean yields true only for "true" in any letter
	 * case, and any other text, such as "1" or "yes", yields false.
	 */
	protected Boolean getParamBoolean(HttpServletRequest request, String name, Boolean defaultValue) {
		String value = request.getParameter(name);
		return (value == null || value.isEmpty()) ? defaultValue : new Boolean(value);
	}
	
	/**
	 * Absent or empty gives the default. Non-numeric text such as "abc" or "1.5" throws
	 * NumberFormatException to the caller.
	 */
	protected Integer getParamInteger(HttpServletRequest request, String name, Integer defaultValue) {
		String value = request.getParameter(name);
		return (value == null || value.isEmpty()) ? defaultValue : new Integer(value);
	}
	
	/**
	 * Same rules as getParamInteger, parsed as a Long. Values beyond the long range throw
	 * NumberFormatException.
	 */
	protected Long getParamLong(HttpServletRequest request, String name, Long defaultValue) {
		String value = request.getParameter(name);
		return (value == null || value.isEmpty()) ? defaultValue : new Long(value);
	}
	
	/**
	 * Same rules, parsed as a Float. Text like "1e3" is accepted by the Float parser and gives
	 * 1000.0.
	 */
	protected Float getParamFloat(HttpServletRequest request, String name, Float defaultValue) {
		String value = request.getParameter(name);
		return (value == null || value.isEmpty()) ? defaultValue : new Float(value);
	}
	
	/**
	 * Joins the elements' string forms with the delimiter, wrapping each element in the encloser
	 * when it is non-empty. Example: [1, 2, 3] with "," and "'" gives "'1','2','3'". With a null
	 * encloser it gives "1,2,3". An empty list gives "". The first element is written before the
	 * loop so the delimiter only appears between elements.
	 */
	protected String arrayListToString(List<?> arlist, String delimiter, String encloser){
	    StringBuilder arlstTostr = new StringBuilder();
		if (arlist.size()>0) {
			if (encloser == null || encloser.isEmpty()) {
				arlstTostr.append(arlist.get(0));
			} else {
				arlstTostr.append(encloser).append(arlist.get(0)).append(encloser);
			}
			for(int i=1;i<arlist.size();i++) {
				arlstTostr.append(delimiter);
				if (encloser == null || encloser.isEmpty()) {
					arlstTostr.append(arlist.get(i));
				} else {
					arlstTostr.append(encloser).append(arlist.get(i)).append(encloser);
				}
	        }
		}
	    return arlstTostr.toString();
	}
	
	/**
	 * Collects the parameters named prefix+0 through prefix+(count-1), in that order. Example:
	 * prefix "ip" and count 3 read ip0, ip1 and ip2. Missing ones become "" through
	 * getParamString, so the list always has count entries.
	 */
	protected List<String> getParameterList(HttpServletRequest req, int count, String paramPrefix){
		List<String> list = new ArrayList<String>();
		for(int i=0;i<count;i++) {
			String val = getParamString(req, paramPrefix+i);
			list.add(val);
		}
		return list;
	}
	
	/**
	 * Produces a one-key JSON body such as {"status":"s"}.
	 */
	protected String resultBodyString(String status){
		JSONObject json = new JSONObject();
		json.put("status",status);
		return json.toJSONString();
	}

	/**
	 * Delegates with a null group. The two-argument form takes the group from the stored device
	 * record, so this call behaves the same.
	 */
	protected String removeDevice(Integer deviceId) {
		return removeDevice(null, deviceId);
	}

	/**
	 * @param groupId
	 * @param deviceId
	 * @return "s"(success) / "f"(failure)
	 */
	protected String removeDevice(Integer groupId, Integer deviceId) {
		// The result stays "f" for a null id or an unknown device. Otherwise cleanup runs in this
		// order: syslog applications, each collect with its log appenders, the user's display-view
		// entry, device widget info, and finally the device row. "s" is returned only when
		// groupDeviceMgmtService.removeDevice returns 0, which is treated as success. Note that no
		// SyncManager sync is started from here.
		String status = "f";
		if (deviceId!=null) {
			DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
			if (vo == null) {
				return status;
			}
			// The device id is spliced into an SQL condition fragment that
			// selectSyslogApplicationList appends to its query.
			String subCond = new StringBuilder("and c.DEVICE_ID = '").append(deviceId).append("' ").toString();
			List<SyslogApplicationMgmtVO> sysList = collectMgmtService.selectSyslogApplicationList(subCond, 0, 100);
			for (SyslogApplicationMgmtVO sys : sysList) {
				// Each syslog application bound to the device is unregistered from the running
				// SyslogApplicationManager before the collects are deleted.
				SyslogApplicationManager.instance().removeSyslogApplication(sys);
			}
			List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, vo.getDeviceId(), "");
			for (Map<String, String> col : collectList) {
				// String.valueOf turns the raw map value into text. NumberUtils.toInt below falls
				// back to 0 for non-numeric text, while Integer.valueOf would throw
				// NumberFormatException.
				String collectId = String.valueOf(col.get("collect_id"));
				String collectType = col.get("collect_type");
				try {
					// flush is false, so no sync starts for each collect. The monitor, collect and
					// syslog appenders for that collect are then removed.
					removeCollect(NumberUtils.toInt(collectId),false);
					MonitorLogWriter.getInstance().removeAppender(deviceId, collectType);
					CollectLogWriter.getInstance().removeAppender(deviceId, Integer.valueOf(collectId));
					SyslogWriter.getInstance().removeAppender(vo.getDeviceIp(), Integer.valueOf(collectId));
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			// The logged-in user's id selects whose display-view data loses the device.
			String userId = SecurityLoginInfo.instance().getUserId();
			DsvMgmtService dsvMgmtService = new DsvMgmtService();
			dsvMgmtService.removeDevice(userId, vo.getGroupId(), deviceId);
			widgetMgmtService.deleteDeviceWidgetInfo(deviceId);
			// The device row is deleted last, after everything that refers to it has been cleaned
			// up.
			if (groupDeviceMgmtService.removeDevice(vo) == 0){
				status = "s";
			}
			return status;
			
		}
		return status;
	}
	/**
	 * @param collectId
	 * @return "s"(success) / "f"(failure)
	 */
	protected String removeCollect(Integer collectId, boolean flush) throws IOException {
		// "s" requires collectMgmtService.removeCollect to return 0, and only then are the
		// collect's monitoring parameters and plugin options deleted. The status cache, scheduler
		// status and widget cleanup below run whether or not the row removal succeeded.
		String status = "f";
		if (collectMgmtService.removeCollect(collectId) == 0) {
			collectMgmtService.removeCollectMonitoringParam(collectId);
			collectMgmtService.removeCollectPluginOpt(collectId);
			status = "s";
		}
		LogStatusCache.instance().deleteCache(collectId);
		// Objects.toString maps a null id to "", so removeStatus receives a string in every case.
		CollectScheduler.getInstance().removeStatus(Objects.toString(collectId, ""));
		// This runs after the collect removal, so the widget checks count only the collects the
		// device still has.
		removeCollectWidgetData(collectId);
		if (flush) {
			// With flush true a sync is started after cleanup. removeDevice passes false and
			// starts none.
			SyncManager.startSync();
		}
		return status;
	}

	/**
	 * Looks up the collect's device, then walks the device's widgets and dispatches on the widget
	 * number. Each checker deletes the widget only when no remaining collect feeds it. Unlisted
	 * numbers go to removeCustomWidget, which relies on the device's plugin definition. If the
	 * collect info is not found, nothing is done.
	 */
	private void removeCollectWidgetData(Integer collectId) {
		Map<String, String> colInfo = collectMgmtService.selectCollectIgnoreDeletion(collectId);
		if (colInfo == null) {
			return;
		}
		// The device id is read as text and parsed. A missing device_id becomes "null" and makes
		// Integer.valueOf throw NumberFormatException.
		Integer deviceId = (Integer)Integer.valueOf(String.valueOf(colInfo.get("device_id")));
		List<WidgetMgmtVO> widgetList = widgetMgmtService.selectWidgetInfo(deviceId, 0);
		for (WidgetMgmtVO vo : widgetList) {
			switch(vo.getWidgetNo()) {
			case "_bps":
				removeLanPacketBPSWidget(deviceId, vo.getWidgetId());
				break;
			case "_ifsts":
				removeIfStatusWidget(deviceId, vo.getWidgetId());
				break;
			case "_ifbps":
				removeIfBPSWidget(deviceId, vo.getWidgetId());
				break;
			// _sysc and _sysv share one check: both go when the device has no SYS collect left.
			case "_sysc":
				removeSyslogWidget(deviceId, vo.getWidgetId());
				break;
			case "_sysv":
				removeSyslogWidget(deviceId, vo.getWidgetId());
				break;
			// _pttl and _prun share one check: both look for the collect named "run".
			case "_pttl":
				removePingTTLWidget(deviceId, vo.getWidgetId());
				break;
			case"_prun":
				removePingRunWidget(deviceId, vo.getWidgetId());
				break;
			case "_psts":
				removeTcpPortStatusWidget(deviceId, vo.getWidgetId());
				break;
			case "_portoc":
				removeTcpPortOcStatusWidget(deviceId, vo.getWidgetId());
				break;
			case "_mem":
				removeMemoryWidget(deviceId, vo.getWidgetId());
				break;
			case "_cpu":
				removeCpuWidget(deviceId, vo.getWidgetId());
				break;
			case "_hdd":
				removeHddWidget(deviceId, vo.getWidgetId());
				break;
			case "_dio":
				// Disk I/O is the one case that passes the whole widget record, because its check
				// uses the widget's own list of monitored item ids.
				removeDiskIoWidget(deviceId, vo);
				break;
			case "_acw":
				removeCloudWatchWidget(deviceId, vo.getWidgetId());
				break;
			case "_mtr":
				removeMetricsWidget(deviceId, vo.getWidgetId());
				break;
			case "_mntsts":
				removeIfMntStatusWidget(deviceId, vo.getWidgetId());
				break;
			default:
				// Any other widget number is treated as a plugin-defined widget and resolved
				// through the device's plugin.
				removeCustomWidget(deviceId, vo.getWidgetId(), vo.getWidgetNo());
			}
		}
	}

	/**
	 * Takes the field names from the plugin widget definition, deduplicates them in a HashSet so
	 * each name is queried once, and sums the matching SNMP monitoring rows. The widget is deleted
	 * only when the total is 0. If the device, plugin or widget definition cannot be found, the
	 * widget is kept.
	 */
	private void removeCustomWidget(Integer deviceId, String widgetId, String widgetNo) {
		PluginWidget widget = getPluginWidget(deviceId, widgetNo);
		if (widget == null) {
			return;
		}
		Set<String> fieldNameList = Sets.newHashSet();
		fieldNameList.addAll(widget.getFields());
		int colCount = 0;
		for (String field : fieldNameList) {
			// The device id and field name are concatenated into an SQL condition on DEVICE_ID and
			// COLLECT_NAME.
			String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(deviceId).append("' ")
			.append(" and COLLECT_NAME = '").append(field).append("' ")
			.append(" ").toString();
			List<SnmpMonitoringMgmtVO> colList = collectMgmtService.selectSnmpMonitoringList(condition);
			colCount += colList.size();
		}
		if (colCount == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The widget is deleted when no SNMP monitoring row named mnt_sts remains for the device.
	 */
	private void removeIfMntStatusWidget(Integer deviceId, String widgetId) {
		String condition = new StringBuilder(" and c.DEVICE_ID = '").append(deviceId).append("' ")
		.append(" and COLLECT_NAME = '").append("mnt_sts").append("' ")
		.toString();
		List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * Only the first field of the plugin's _hdd definition is checked, and it is looked up in both
	 * WMM and SNMP monitoring. The widget is deleted only when both lists are empty. A definition
	 * with no fields makes get(0) throw IndexOutOfBoundsException.
	 */
	private void removeHddWidget(Integer deviceId, String widgetId) {
		PluginWidget widget = getPluginWidget(deviceId, "_hdd");
		if (widget == null) {
			return;
		}
		
		String hddField = widget.getFields().get(0);
		String condition = new StringBuilder(" and c.DEVICE_ID = '").append(deviceId).append("' ")
		.append(" and COLLECT_NAME in ('").append(hddField).append("') ")
		.append(" ").toString();
		List<WmmMonitoringMgmtVO> colList1 = collectMgmtService.selectWmmMonitoringList(condition);
		List<SnmpMonitoringMgmtVO> colList2 = collectMgmtService.selectSnmpMonitoringList(condition);
		if (colList1.size() == 0 && colList2.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The widget's monitored item ids are joined with commas into a COLLECT_ID IN (...) clause.
	 * For ids [12, 15], the clause reads "c.COLLECT_ID in (12,15)". The widget is deleted only
	 * when neither WMM nor SNMP monitoring still has any of those collects.
	 */
	private void removeDiskIoWidget(Integer deviceId, WidgetMgmtVO vo) {
		String condition = new StringBuilder(" and c.DEVICE_ID = '").append(deviceId).append("' ")
				.append(" and c.COLLECT_ID in (").append(JoinUtil.joinList(vo.getMonItemListAsList(), ","))
				.append(") ")
				.toString();
		List<WmmMonitoringMgmtVO> colList1 = collectMgmtService.selectWmmMonitoringList(condition);
		List<SnmpMonitoringMgmtVO> colList2 = collectMgmtService.selectSnmpMonitoringList(condition);
		if (colList1.size() == 0 && colList2.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(vo.getWidgetId());
		}
	}

	/**
	 * The widget is deleted once the device has no MTR metrics monitoring rows left.
	 */
	private void removeMetricsWidget(Integer deviceId, String widgetId) {
		// 端末に含まれる有効なメトリクス監視の数をカウント
		List<MetricsMonitoringMgmtVO> colList = collectMgmtService.selectMetricsMonitoringList("MTR", deviceId, null, false);
		if (colList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * Same rule as removeMetricsWidget, applied to ACW metrics monitoring.
	 */
	private void removeCloudWatchWidget(Integer deviceId, String widgetId) {
		// 端末に含まれる有効なAWS MetricsAPIの監視の数をカウント
		List<MetricsMonitoringMgmtVO> colList = collectMgmtService.selectMetricsMonitoringList("ACW", deviceId, null, false);
		if (colList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}		
	}

	/**
	 * Only the first field of the plugin's _cpu definition is checked, and only against SNMP
	 * monitoring rows.
	 */
	private void removeCpuWidget(Integer deviceId, String widgetId) {
		PluginWidget widget = getPluginWidget(deviceId, "_cpu");
		if (widget == null) {
			return;
		}
		String field = widget.getFields().get(0);
		String condition = new StringBuilder(" and c.DEVICE_ID = '").append(deviceId).append("' ")
				.append(" and COLLECT_NAME in ('").append(field).append("') ")
				.append(" ").toString();
		List<SnmpMonitoringMgmtVO> colList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (colList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The plugin's _mem fields are always checked together with rto_mem, which is added when
	 * absent. Example: fields [mem_used] lead to queries for mem_used and rto_mem, and the widget
	 * survives if either still has a row. A list is used here, so a field repeated in the
	 * definition is counted twice.
	 */
	private void removeMemoryWidget(Integer deviceId, String widgetId) {
		PluginWidget widget = getPluginWidget(deviceId, "_mem");
		if (widget == null) {
			return;
		}

		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());
		if (!widget.getFields().contains("rto_mem")) {
			fieldNameList.add("rto_mem");
		}
		int colCount = 0;
		for (String field : fieldNameList) {
			String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(deviceId).append("' ")
			.append(" and COLLECT_NAME = '").append(field).append("' ")
			.append(" ").toString();
			List<SnmpMonitoringMgmtVO> colList = collectMgmtService.selectSnmpMonitoringList(condition);
			colCount += colList.size();
		}
		if (colCount == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * Both TCP port widgets use the same test: they are deleted once the device has no port
	 * monitoring at all.
	 */
	private void removeTcpPortOcStatusWidget(Integer deviceId, String widgetId) {
		List<PortMonitoringMgmtVO> portList = collectMgmtService.selectPortMonitoringListOfDevice(deviceId);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	private void removeTcpPortStatusWidget(Integer deviceId, String widgetId) {
		List<PortMonitoringMgmtVO> portList = collectMgmtService.selectPortMonitoringListOfDevice(deviceId);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The widget is deleted when no SNMP row named bps remains for the device.
	 */
	private void removeLanPacketBPSWidget(Integer deviceId, String widgetId) {
		String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(deviceId).append("' ")
		.append(" and COLLECT_NAME = '").append("bps").append("' ")
		.toString();
		List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The IN clause renders as COLLECT_NAME in ('bps_i' , 'bps_o'), so one remaining direction
	 * keeps the widget.
	 */
	private void removeIfBPSWidget(Integer deviceId, String widgetId) {
		String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(deviceId).append("' ")
		.append(" and COLLECT_NAME in ('").append("bps_i").append("'").append(" , ").append("'").append("bps_o").append("') ")
		.append(" ").toString();
		List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The widget is deleted when no SNMP row named if_sts remains for the device.
	 */
	private void removeIfStatusWidget(Integer deviceId, String widgetId) {
		String condition = new StringBuilder(" and c.DEVICE_ID = '").append(deviceId).append("' ")
		.append(" and COLLECT_NAME = '").append("if_sts").append("' ")
		.toString();
		List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (portList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * SYS collects are counted regardless of which syslog widget asked.
	 */
	private void removeSyslogWidget(Integer deviceId, String widgetId) {
		List<Map<String, String>> colInfoList = collectMgmtService.selectCollectList(null, deviceId, "SYS");
		if (colInfoList.size() == 0) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * The TTL widget depends on the collect named "run", the same one the run widget checks.
	 */
	private void removePingTTLWidget(Integer deviceId, String widgetId) {
		if (collectMgmtService.selectCollectByName(deviceId, "run") == null) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	private void removePingRunWidget(Integer deviceId, String widgetId) {
		if (collectMgmtService.selectCollectByName(deviceId, "run") == null) {
			widgetMgmtService.deleteWidgetInfo(widgetId);
		}
	}

	/**
	 * Resolves the chain device, then sysObjectId, then plugin, then widget definition, and
	 * returns null as soon as any link is missing.
	 */
	private PluginWidget getPluginWidget(Integer deviceId, String widgetNo) {
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		if (dev == null) {
			return null;
		}
		PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
		if (pluginObject == null) {
			return null;
		}
		PluginWidget widget = pluginObject.getPluginWidget(widgetNo);
		return widget;
	}

	/**
	 * Resolves <home>/etc/license.dat. String.valueOf makes a null home directory into the literal
	 * path "null/etc".
	 */
	protected File getLicenseNssDataFile() {
		File licenseFile = new File(
				new StringBuilder(
						String.valueOf(ApplicationConfigUtil.getHomeDirectory())).append("/etc").toString(), "license.dat");
		return licenseFile;
	}

	/**
	 * Same layout as getLicenseNssDataFile, but for license_lsc.dat.
	 */
	protected File getLicenseLscDataFile() {
		File licenseFile = new File(
				new StringBuilder(
						String.valueOf(ApplicationConfigUtil.getHomeDirectory())).append("/etc").toString(), "license_lsc.dat");
		return licenseFile;
	}
	/**
	 * カレントロケールのリソースメッセージを返す
	 * @param key: 取得メッセージ
	 * @return 取得したメッセージ
	 */
	protected String getMessages(String key){
		// Uses the JVM default locale, not the request's locale.
		return getMessages(key,Locale.getDefault());
	}
	
	protected String getMessages(String key, String defaultMessage){
		// The supplied default is returned when the key has no message, so this overload does not
		// throw for unknown keys.
		return getMessages(key, defaultMessage, Locale.getDefault());
	}

	protected String getMessages(String key, Locale loc){
		// With no default supplied, Spring's accessor throws NoSuchMessageException for an unknown
		// key.
		return messageSourceAccessor.getMessage(key,loc);
	}
	
	protected String getMessages(String key, String defaultMessage, Locale loc){
		return messageSourceAccessor.getMessage(key, defaultMessage, loc);
	}

	public String getMessages(String key, Object[] args, Locale loc){
		// The args fill the message's {0}, {1} placeholders.
		return messageSourceAccessor.getMessage(key, args, loc);
	}
	
	public String getMessages(String key, Object[] args) {
		// Without a locale argument, the accessor's own default locale is used.
		return messageSourceAccessor.getMessage(key, args);
	}

	/**
	 * 異常値監視の項目から、SNMP監視判定処理
	 * @param monModId モジュールID
	 * @param monItemId 項目ID
	 * @param rawMonModParamList パラメータ一覧::モジュール定義
	 * @param chgMonModParamList パラメータ一覧::項目定義
	 * @param defChgWatchItemList 異常値監視の項目の構成情報
	 * @return true(成功)/false(失敗)
	 */
	public boolean watchItemSnmpCheck(String monModId,String monItemId,
			JSONArray rawMonModParamList, JSONArray chgMonModParamList, JSONArray defChgWatchItemList) {
		
		// Builds the SNMP target from the watch-item settings and runs the same check as the
		// five-argument overload. A null result, which comes back when either parameter list is
		// empty, counts as false.
		SnmpMonitoringConfig snmpMonitoringConfig = createSnmpMonitoringConfig(defChgWatchItemList);
		
		PluginResult result = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, chgMonModParamList, snmpMonitoringConfig);
		return  result != null ? result.isSuccess() : false;
	}
	
	/**
	 * SNMP Test
	 * @param monModId モジュールID
	 * @param monItemId 項目ID
	 * @param monItemNm 項目名称
	 * @param rawMonModParamList パラメータ一覧::モジュール定義
	 * @param chgMonModParamList パラメータ一覧::項目定義
	 * @param defChgWatchItemList dsvtree保存データ
	 * @return 異常値監視の項目
	 */
	public JSONObject watchItemSnmpTest(String monModId,String monItemId,
			String monItemNm,
			JSONArray rawMonModParamList, JSONArray chgMonModParamList, JSONArray defChgWatchItemList) {
		// Returns null when the check fails or is skipped. Otherwise it returns a JSON object with
		// the ids, the name, a main value and the list of extra items.
		JSONObject rstObj = new JSONObject();

		SnmpMonitoringConfig snmpMonitoringConfig = createSnmpMonitoringConfig(defChgWatchItemList);
		
		PluginResult response = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, chgMonModParamList, snmpMonitoringConfig);
		if(response != null && response.isSuccess()){
			List<ModValueObject> outValuelist = response.getResponse().getValues();
			
			// The main value is the first entry with displayUsed "2", or failing that the first
			// with "1". Example: entries flagged 0, 1 and 2 give the value of the "2" entry. If
			// neither flag appears, value stays null.
			String value = null;
			for(ModValueObject mvo : outValuelist) {
				if(mvo.getDisplayUsed().equals("2")){
					value = mvo.getValue();
					break;
				}
			}
			if(value == null) {
				for(ModValueObject mvo : outValuelist) {
					if(mvo.getDisplayUsed().equals("1")){
						value = mvo.getValue();
						break;
					}
				}
			}
			// Entries flagged "0" are collected as name/value pairs under itemList.
			JSONArray appendixItems = new JSONArray();

			for(ModValueObject mvo : outValuelist) {
				if(!mvo.getDisplayUsed().equals("0")){
					continue;
				}
				JSONObject jObject = new JSONObject();
				jObject.put("name", mvo.getName());
				jObject.put("value", mvo.getValue());
				appendixItems.add(jObject);
			}
				
			rstObj.put("monModId", monModId);
			rstObj.put("monItemId", monItemId);
			rstObj.put("monItemNm", monItemNm);
			rstObj.put("itemList", appendixItems);
			rstObj.put("value", value);
			return rstObj;
		}
		return null;
	}


	private SnmpMonitoringConfig createSnmpMonitoringConfig(JSONArray defChgWatchItemList) {
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		// No stored collect is involved, so -1 is set; watchItemSnmpCheck copies this id into the
		// parameter record.
		snmpMonitoringConfig.setCollectId(-1);
		snmpMonitoringConfig.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		snmpMonitoringConfig.setSnmpVersion(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_version"));
		snmpMonitoringConfig.setCommunity(MonParamJson.getParamValue(defChgWatchItemList, "watch_community"));
		snmpMonitoringConfig.setSnmpUserId(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_user_id"));
		snmpMonitoringConfig.setSnmpSecurityLevel(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_level"));
		// The protocol codes are parsed from text with "0" as the default when the key is missing.
		// Non-numeric text throws NumberFormatException.
		snmpMonitoringConfig.setSnmpAuthProtocol(Integer.parseInt((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_p_auth_protocol", "0"))));
		snmpMonitoringConfig.setSnmpAuthPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_p_auth_password"));
		snmpMonitoringConfig.setSnmpPrivProtocol(Integer.parseInt((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_snmp_priv_protocol", "0"))));
		snmpMonitoringConfig.setSnmpPrivPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_priv_password"));
		snmpMonitoringConfig.setSnmpContextname(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_contextname"));
		// The engine id is read from the key watch_snmp_engined, exactly as spelled.
		snmpMonitoringConfig.setSnmpEngineid(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_engined"));
		return snmpMonitoringConfig;
	}

	/**
	 * 異常値監視の項目から、SNMP監視判定処理
	 * @param monModId モジュールID
	 * @param monItemId 項目ID
	 * @param rawMonModParamList パラメータ一覧::モジュール定義
	 * @param chgMonModParamList パラメータ一覧::項目定義
	 * @param snmpMonitoringConfig SNMP接続設定
	 * @return 実行結果 パラメータ一覧が空の場合はnull
	 */
	public PluginResult watchItemSnmpCheck(String monModId, String monItemId,
			JSONArray rawMonModParamList, JSONArray chgMonModParamList, SnmpMonitoringConfig snmpMonitoringConfig) {
		
		// Returns null before any SNMP traffic when either parameter list is null or empty. The
		// callers treat null as failure.
		if( rawMonModParamList == null || rawMonModParamList.size() == 0 ){
			return null;
		}
		
		if( chgMonModParamList == null || chgMonModParamList.size() == 0 ){
			return null;
		}
		
		// An in-memory parameter record with monitoring id -1 is built for this one-off run and is
		// not saved.
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setMonitoringId(-1);
		mpmVo.setCollectId(snmpMonitoringConfig.getCollectId());
		mpmVo.setMonItemId(monItemId);
		mpmVo.setMonModId(monModId);
		// The item-level list goes in as the item parameters and the module-level list as the
		// module parameters, both as JSON text.
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		// The millisecond constant is divided by 1000 using integer division. For example, 3500 ms
		// would give 3 seconds.
		mpmVo.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS/1000);
		MonitorParamConfig monitorModParam = new MonitorParamConfig(mpmVo);

		SnmpScriptPlugin engine = new SnmpScriptPlugin(snmpMonitoringConfig,monitorModParam);
		// The plugin runs synchronously and its result is returned unchanged.
		PluginResult response = engine.execute();

		return response;
	}
	
	/**
	 * Rejects null or empty text, a trailing dot, and any empty or blank segment, such as ".1.3",
	 * "1..3" or "1. .3". Then it lets the snmp4j OID constructor parse the text. Any exception is
	 * logged and gives false.
	 */
	protected boolean isValidOidExpression(String oid) {
		try {
			if (StringUtils.isEmpty(oid)) {
				return false;
			}
			// String.split drops trailing empty strings, so "1.3." would pass the segment loop.
			// The trailing dot therefore needs this explicit check.
			if (oid.endsWith(".")) {
				return false;
			}
			String[] items = oid.split("\\.");
			for (int i = 0; i < items.length; i++) {
				String item = items[i];
				item = item.trim();
				if (StringUtils.isEmpty(item)) {
					return false;
				}
			}
			new OID(oid);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	/*
	 * isLocalModuleYN
	 *   ローカルモジュール取得の正否判定.
	 * @param collectType：監視項目種別コード
	 * @return True:ローカルモジュール取得 False：RestAPIモジュール取得
	 */
	protected boolean isLocalModuleYN(String collectType) {
		// True means read modules locally and false means use the REST API. collectType is not
		// read. With the service licence, local is chosen when authenticate() returns null. With a
		// paid licence, local is chosen when the server is not connectable. Otherwise local is
		// always chosen.
		boolean connectYN = true;
		if (LicenseManager.isServiceAvailable() ) {
			if (AuthManager.getInstance().authenticate() == null) {
				connectYN = true;
			} else {
				connectYN = false;
			}
		}else if (LicenseManager.isPaidActive()) {
			if (!AuthManager.getInstance().checkConnectable()) {
				connectYN = true;
			} else {
				connectYN = false;
			}
		
		} else {
			connectYN = true;
		}
		return connectYN;
	}
	/*
	 * getLocalAutoJudgeList
	 *   ローカルモジュールから自動判定用の一覧を取得.
	 * @param paramVO：検索条件
	 * @param target：取得対象(deviceList/makerList/osList/appList)
	 * @return 取得した一覧(JSONArray)
	 */
	public JSONArray getLocalAutoJudgeList(Map<String, String> paramVO, String target) {
		// Target "appList" and any unknown target leave getList empty, so the method returns an
		// empty array.
		JSONArray jArray = new JSONArray();
		List<Map<String, String>> getList = Lists.newArrayList();
		switch (target) {
		case "deviceList" :
			getList = moduleMgmtService.selectDeviceCodeList(paramVO);
			break;
		case "makerList" :
			getList = moduleMgmtService.selectDeviceMakerList(paramVO);
			break;
		case "osList" :
			getList = moduleMgmtService.selectDeviceOSList(paramVO);
			break;
		case "appList" :
		}
		// Jackson turns the map list into JSON text, and MonParamJson parses it back so the caller
		// gets a json-simple JSONArray. On a serialization error the empty array is returned.
		ObjectMapper mapper = new ObjectMapper();
		String json = "";
        try {
            json = mapper.writeValueAsString(getList);
			jArray = MonParamJson.parseArray(json);
        } catch (JsonProcessingException e1) {
			logger.error(e1.getMessage());
        }
		return jArray;
	}
	
	/*
	 * getLocalMonItemList
	 *   ローカルモジュールモンバイテム一覧リスト取得
	 * @param parmaVO：ModuleMgmtVO
	 * @param locale：ロケール
	 * @return 監視項目一覧(JSONArray)
	 */
	protected JSONArray getLocalMonItemList(ModuleMgmtVO parmaVO,Locale locale) {
		// A null or empty query result returns an empty array at once.
		JSONArray jArray = new JSONArray();
		List<Map<String, String>> monItemList = moduleMgmtService.selectMapMonItemList(parmaVO);
		if (monItemList == null || monItemList.size() == 0) {
			return jArray;
		}
		ObjectMapper mapper = new ObjectMapper();
		String json = "";
        try {
        	json = mapper.writeValueAsString(monItemList);
			jArray = MonParamJson.parseArray(json);
			//ロケールが日本以外の場合
			if (!locale.getLanguage().equals("ja") && jArray != null && jArray.size() > 0) {
				for (int i=0; i<jArray.size(); i++) {
					JSONArray monItemArray = new JSONArray();
					JSONObject monItem = new JSONObject();
					// monItemArray is just another reference to jArray, so the put below changes
					// the array that is returned.
					monItemArray = jArray;
					monItem = (JSONObject) monItemArray.get(i);
					if(!(StringUtils.isEmpty((String)monItem.get("collect_disp_name_en")))) {
						monItem.put("collect_disp_name", monItem.get("collect_disp_name_en"));
					}
				}
			}
        } catch (JsonProcessingException e1) {
			logger.error(e1.getMessage());
        }
		return jArray;
	}
	
	protected ModuleMgmtVO getLocalMonItemParam(ModuleMgmtVO parmaVO) {
		// This is a plain delegate, and getSupportBaseWatchItem uses it on the local-module path.
		ModuleMgmtVO vo = moduleMgmtService.selectMonItemParam(parmaVO);
		return vo;
	}

	protected String getOperationLabel(HttpServletRequest req, String operatorType) {
		// Codes "1", "2" and "3" map to the limit_up, limit_same and limit_down titles in the
		// request's locale. Any other code gives "".
		if (operatorType.equals("1")) {
			return getMessages("lsc.title.limit_up", req.getLocale());
		} else if (operatorType.equals("2") ) {
			return getMessages("lsc.title.limit_same", req.getLocale());
		} else if (operatorType.equals("3") ) {
			return getMessages("lsc.title.limit_down", req.getLocale());
		}
		return "";
	}
	
	protected Map<String, String> getIconClass(HttpServletRequest req, String collectType) {
		// The defaults are set first. Each recognised type then overrides the class name, and
		// sometimes the icon. Example: "SNP" gives className "label label-snmp" and keeps
		// iconClass "clip-search-2". An unknown type keeps both defaults.
		Map<String,String> iconObject = Maps.newHashMap();
		iconObject.put("iconClass", "clip-search-2");
		iconObject.put("className", "label label-default");

		if(collectType.equals("SYS")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-syslog");
		} else if(collectType.equals("SNP")){
			iconObject.put("className", "label label-snmp");
		} else if(collectType.equals("SNT")){
			iconObject.put("className", "label label-trap");
		} else if(collectType.equals("HTP")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-http");
		} else if(collectType.equals("HTS")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-https");
		} else if(collectType.equals("FPS") || collectType.equals("FPT")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-ftp");
		} else if(collectType.equals("FTS")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-ftp-svr");
		} else if(collectType.equals("SCP")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-scp");
		} else if( collectType.equals("FLC")){
			iconObject.put("iconClass", "fa fa-copy");
			iconObject.put("className", "label label-copy");
		} else if(collectType.equals("FLM")){
			iconObject.put("iconClass", "fa fa-copy");
			iconObject.put("className", "label label-move");
		} else if(collectType.equals("WEL")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-wmi");
		} else if(collectType.equals("PMT")){
			iconObject.put("className", "label label-port");
		} else if(collectType.equals("PNG")){
			iconObject.put("className", "label label-ping");
		} else if(collectType.equals("URL")){
			iconObject.put("className", "label label-url");
		} else if(collectType.equals("MQT")){
			iconObject.put("className", "label label-mqtt");
		} else if(collectType.equals("MTR")){
			iconObject.put("className", "label label-metrics");
		} else if (collectType.equals("MTC")) {
			iconObject.put("className", "label label-metrics-log");
		} else if(collectType.equals("PLG")){
			iconObject.put("className", "label label-plg");
		} else if(collectType.equals("VMM")){
			iconObject.put("className", "label label-vmware");
		} else if(collectType.equals("ACW")){
			iconObject.put("className", "label label-acw");
		} else if(collectType.equals("ACL")){
			iconObject.put("className", "label label-acl");
		} else if(collectType.equals("OFA")){
			iconObject.put("className", "label label-office365-audit-log");
		} else if(collectType.equals("BOX")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-box");
		} else if(collectType.equals("GWA")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-gwa");
		} else if(collectType.equals("ARB")){
			iconObject.put("className", "label label-aruba");
		} else if(collectType.equals("TAC")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-tac");
		} else if(collectType.equals("CTO")){
			iconObject.put("iconClass", "fa fa-download");
			iconObject.put("className", "label label-cto");
		}
		
		return iconObject;
	}

	protected List<JSONObject> getObjectServerList(Locale locale) {
		return getListFromDataFile("object_svr_list.data", locale);
	}

	protected List<JSONObject> getObjectNetworkList(Locale locale) {
		return getListFromDataFile("object_net_list.data", locale);
	}

	protected List<JSONObject> getObjectSymbolList(Locale locale) {
		return getListFromDataFile("object_symbol_list.data", locale);
	}

	/**
	 * The data file is read from <webapp root>/WEB-INF/config/<fileName> as a JSON array. In each
	 * object, typeName and shortName are used as message keys and replaced by their localised
	 * text. A missing message falls back to the key, so "x.y" stays "x.y". A read or parse error
	 * is logged and the method returns an empty list.
	 */
	private List<JSONObject> getListFromDataFile(String fileName, Locale locale) {
		ServletContext ctx = ApplicationUtil.getServletContext();
		String template = new StringBuilder("/WEB-INF/config/").append(fileName).toString();
		String repoPath = ctx.getRealPath("/");
		String dataFile = new StringBuilder(String.valueOf(repoPath)).append(template).toString();

		List<JSONObject> list = Lists.newArrayList();
		try {
			String s = FileUtils.readFileToString(new File(dataFile), "UTF-8");
			list = (List<JSONObject>) new JSONParser().parse(s);

			for (Object o : list) {
				JSONObject obr = (JSONObject) o;
				if (obr.containsKey("typeName")) {
					String msgId = (String) obr.get("typeName");
					// The key doubles as the default message, so unknown keys never throw and the
					// value is kept unchanged.
					String msg = GlobalMessageSourceAccessor.instance().getMessage(msgId, msgId, locale);
					if (!StringUtils.isEmpty(msg)) {
						obr.put("typeName", msg);
					}
				}

				if (obr.containsKey("shortName")) {
					String msgId = (String) obr.get("shortName");
					String msg = GlobalMessageSourceAccessor.instance().getMessage(msgId, msgId, locale);
					if (!StringUtils.isEmpty(msg)) {
						obr.put("shortName", msg);
					}
				}
			}
			return list;
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	protected String getDsvData(HttpServletRequest req, String dsvDataName){
		// userName is read from the session but not used later in this method.
		String userName = (String) req.getSession().getAttribute("user_name");
		// The diagram data arrives Base64-encoded and is decoded first. If initTree is anything
		// other than 1, the decoded text is returned unchanged.
		String dsvData = getParamBase64DecodedString(req, dsvDataName, "");
		int initTree = getParamInteger(req, "initTree", 0);
		String initX = getParamString(req, "initX", "");
		String initY = getParamString(req, "initY", "");
		String newX = getParamString(req, "newX", "");
		String newY = getParamString(req, "newY", "");
		
		if(initTree != 1){
			return dsvData;
		}
		JSONParser p = new JSONParser();
		try {
			JSONObject o = (JSONObject)p.parse(dsvData);
			List<JSONObject> nodeList = (List<JSONObject>)o.get("nodeDataArray");
			// Only the first node whose category is "openeyes" (in any letter case) is looked at.
			// If its loc "x y" equals initX and initY, it is moved to newX and newY. Example: loc
			// "100 200" with init 100/200 and new 150/250 becomes "150 250". Either way the loop
			// stops at that node.
			for(JSONObject node : nodeList){
				String category = (String)node.get("category");
				if(!category.equalsIgnoreCase("openeyes")){
					continue;
				}
				String location = (String)node.get("loc");
				String parts[] = location.split(" ");
				if(!parts[0].equals(initX) || !parts[1].equals(initY)){
					break;
				}
				String newLoc = new StringBuilder(newX).append(" ").append(newY).toString();
				node.put("loc", newLoc);
				break;
			}
			o.put("nodeDataArray", nodeList);
			dsvData = o.toJSONString();
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return dsvData;
	}
	
	protected String serverError(String serverType, String protocol, HttpServletRequest req) {
		// The stored error codes "1" and "2" map to the TLS configuration message, "3" to the port
		// message and "4" to the start message, in the request's locale. Any other non-empty text
		// is returned raw, and null or "" comes back unchanged.
		String error = serverMgmtService.selectServerError(serverType, protocol);
		if (!StringUtils.isEmpty(error)) {
			if (error.equals("1")) {
				error = GlobalMessageSourceAccessor.instance().getMessage("lsc.syslog.tls.configure.error", req.getLocale());
			}
			if (error.equals("2")) {
				error = GlobalMessageSourceAccessor.instance().getMessage("lsc.syslog.tls.configure.error", req.getLocale());
			}
			if (error.equals("3")) {
				error = GlobalMessageSourceAccessor.instance().getMessage("lsc.server.port.error", req.getLocale());
			}
			if (error.equals("4")) {
				error = GlobalMessageSourceAccessor.instance().getMessage("lsc.server.start.error", req.getLocale());
			}
		}
		return error;
	}
	
	/**
	 * Returns true only when the lsc_demo_user_id setting is non-empty, its lookup finds users,
	 * and one of them has the logged-in user's id. A blank setting or an empty lookup gives false.
	 */
	protected boolean checkLscDemoUser() {
		boolean lscDemouserYN = false;
		String userId = SecurityLoginInfo.instance().getUserId();
		String lscDemoUserId = ApplicationConfigUtil.getConfigValue("lsc_demo_user_id");
		if (lscDemoUserId == null || lscDemoUserId.isEmpty()) {
			return lscDemouserYN;
		}
		List<UserMgmtVO> demoUserList = accountMgmtService.selectUserList(lscDemoUserId, "");
		if (demoUserList == null || demoUserList.size() <= 0) {
			return lscDemouserYN;
		}
		for (UserMgmtVO user :demoUserList) {
			if (userId.equals(user.getUserId())) {
				lscDemouserYN = true;
			}
		}
		return lscDemouserYN;
	}
	
	/**
	 * 
	 * @param dev
	 * @param deviceId
	 * @param collectType
	 * @param monItemId
	 * @return
	 */
	protected JSONObject getSupportBaseWatchItem(DeviceMgmtVO dev, Integer deviceId, String collectType, String monItemId) {
		// Uses the JVM default locale, so with a non-Japanese default the parameter names and
		// explanations come back in English.
		return getSupportBaseWatchItem(dev, deviceId, collectType, monItemId, Locale.getDefault());
	}

	/**
	 * getSupportBaseWatchItem
	 *   保守サポート用 監視項目情報を取得します.
	 * @param dev
	 * @param deviceId
	 * @param collectType
	 * @param monItemId
	 * @param locale
	 * @return
	 */
	protected JSONObject getSupportBaseWatchItem(DeviceMgmtVO dev, Integer deviceId, String collectType, String monItemId, Locale locale) {
		// The module, item and analysis parameters come from the local module tables or from
		// PacificApi, as isLocalModuleYN decides. For SNMP, OID references are resolved by walking
		// the device. Item values are then merged into the module parameters by mon_para_id. The
		// method returns null only when the remote call fails. A local miss leaves empty lists and
		// still returns an object.
		JSONObject jObject = null;

		jObject = new JSONObject();

		// The header map is sent empty, and the request map identifies the device, type, item,
		// maker and code.
		Map<String,String> headerParams = Maps.newHashMap();
		Map<String,String> requestParams= Maps.newHashMap();
		
		requestParams.put("deviceInfoLocalId", String.valueOf(deviceId));
		requestParams.put("collectType", collectType);
		requestParams.put("monItemId", monItemId);
		requestParams.put("deviceMakerId", String.valueOf(dev.getDeviceMakerId()));
		requestParams.put("deviceCodeId", String.valueOf(dev.getDeviceCodeId()));

		JSONArray monModParamList = new JSONArray();
		JSONArray monItemParamList = new JSONArray();
		JSONArray monAnaParamList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		String timeout = "";
		String monModId = "";
		String analysisType = "";
		String version = "";
		if (isLocalModuleYN(collectType)) {
			ModuleMgmtVO paramVO = new ModuleMgmtVO();
			paramVO.setDeviceInfoLocalId(String.valueOf(deviceId));
			paramVO.setCollectType(collectType);
			paramVO.setMonItemId(monItemId);
			paramVO.setDeviceMakerId(dev.getDeviceMakerId());
			paramVO.setDeviceCodeId(dev.getDeviceCodeId());

			ModuleMgmtVO rtnVO = getLocalMonItemParam(paramVO);
			if (rtnVO != null) {
				monModParamList = MonParamJson.parseArray(rtnVO.getMonModParam());
				monItemParamList = MonParamJson.parseArray(rtnVO.getMonItemParam());
				monAnaParamList = MonParamJson.parseArray(rtnVO.getMonAnaParam());
				// The raw list is a deep copy made by serialising and reparsing. In this branch it
				// is taken before the English substitution, so it keeps the original names.
				if (monModParamList != null) {
					rawMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
				}
				//ロケールが日本以外の場合
				if (!locale.getLanguage().equals("ja")) {
					chgLangMonItemParamToEn(monModParamList);
				}
				timeout = rtnVO.getTimeout();
				monModId = rtnVO.getIdMonModule();
				analysisType = rtnVO.getAnalysisType();
				version = rtnVO.getVersion();
			}
		} else {
			PacificApi connection = new PacificApi();
			connection.setConnectTimeout(60000);	// 60sec
			connection.setReadTimeout(30000);		// 30sec
			PacificResult response = connection.getMonItemParam(headerParams, requestParams);
			if(response.isSuccess()) {
				logger.info(new StringBuilder("getmonItemParam ok. responseCode=").append(response.getResponseCode())
						.append(", message=").append(response.getMessage()).toString());
				monModParamList = MonParamJson.parseArray(response.getField("monModParam"));
				//ロケールが日本以外の場合
				if (!locale.getLanguage().equals("ja")) {
					chgLangMonItemParamToEn(monModParamList);
				}
				monItemParamList = MonParamJson.parseArray(response.getField("monItemParam"));
				monAnaParamList = MonParamJson.parseArray(response.getField("monAnaParam"));
				// In this branch the copy is taken after chgLangMonItemParamToEn, so it carries
				// any English substitutions.
				if (monModParamList != null) {
					rawMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
				}
				timeout = response.getField("timeout");
				monModId = response.getField("monModId");
				analysisType = response.getField("analysisType");
				version = response.getField("version");
			} else {
				logger.error(new StringBuilder("getmonItemParam ng. responseCode=").append(response.getResponseCode())
						.append(", message=").append(response.getMessage()).toString());
				// A failed remote call logs the response code and message and returns null. The
				// caller gets no partial result.
				return null;
			}
		}
			
		// For SNMP, oidValueMerge walks the device for each OID reference and replaces the
		// referring parameter's value with the walk results. snmpwalkStatus is "T" unless some
		// walk threw an exception.
		if (collectType.equals("SNP")) {
			Set<java.util.Map> set = Sets.newHashSet();
			boolean status = oidValueMerge(monItemParamList, dev, set, monModId);
			jObject.put("snmpwalkStatus", !status ? "F" : "T");
			JSONArray oidMergeList = new JSONArray();
			if (!set.isEmpty()) {
				// Each set entry is a one-key map from the referring parameter's id to the
				// referenced id. It is emitted as {"k":…, "v":…}, and oidMergeList is added only
				// when it has entries.
				for (Map map : set) {
					Iterator iterator = map.keySet().iterator();
					if (iterator.hasNext()) {
						String key = (String) iterator.next();
						String val = (String) map.get(key);
						JSONObject obj = new JSONObject();
						obj.put("k", key);
						obj.put("v", val);
						oidMergeList.add(obj);
					}
				}
			}
			if (oidMergeList.size() > 0) {
				jObject.put("oidMergeList", oidMergeList);
			}
		}
		
		// Each module parameter takes mon_para_value and mon_para_req from the item parameter with
		// the same mon_para_id. The value is either a String or, after oidValueMerge, a JSONArray.
		// A null mon_para_req becomes "". Matching continues through the whole list, so a later
		// duplicate id overrides an earlier one.
		if (monModParamList != null && monModParamList.size() > 0) {
			for (int i=0; i<monModParamList.size(); i++) {
				JSONObject monModParam = (JSONObject) monModParamList.get(i);
				String monParaId = (String) monModParam.get("mon_para_id");
				
				for (int j=0; j<monItemParamList.size(); j++) {
					JSONObject obj = (JSONObject) monItemParamList.get(j);
					String paramId = (String) obj.get("mon_para_id");
					String paramReq = (String) obj.get("mon_para_req");
					
					if (monParaId.equals(paramId)) {
						if (obj.get("mon_para_value") instanceof String) {
							monModParam.put("mon_para_value", (String) obj.get("mon_para_value"));
						} else {
							monModParam.put("mon_para_value", (JSONArray) obj.get("mon_para_value"));
						}
						
						if (paramReq == null) {
							paramReq = "";
						}
						monModParam.put("mon_para_req", paramReq);
					}
				}
				
			}
		}
		
		// The original rawMonModParamList travels with the merged list, so callers can pass the
		// untouched module definition to watchItemSnmpCheck.
		jObject.put("monModParamList", monModParamList);
		jObject.put("monAnaParamList", monAnaParamList);
		jObject.put("rawMonModParamList", rawMonModParamList);
		jObject.put("timeout", timeout);
		jObject.put("monModId", monModId);
		jObject.put("analysisType", analysisType);
		jObject.put("version", version);
		
		return jObject;
	}

	/*
	 * isContainMonitorItem
	 *    選択中の監視項目かどうか判定を行う
	 * @param param1　選択済み監視項目の1番目の要素と比較する値
	 * @param param2 　選択済み監視項目の2番目の要素と比較する値(空の場合は比較しない)
	 * @param arrayMonitorItem　選択済み監視項目
	 * @return true:選択中の項目　false:選択していない項目
	 */
	protected boolean isContainMonitorItem(String param1, String param2, String[] arrayMonitorItem) {
		// Each entry is split on the "|^|" separator. param1 must equal the first part. An empty
		// param2 or a one-part entry then matches. A three-part entry matches only when its second
		// part equals param2, and a two-part entry never matches a non-empty param2. Example:
		// "1.3|^|eth0|^|5" matches ("1.3", "eth0").
		for (String item : arrayMonitorItem) {
			String[] arry = item.split("\\|\\^\\|");
			if (param1.equals(arry[0])) {
				if(param2.isEmpty() || (arry.length ==1)) {
					return true;
				} else if (arry.length == 3) {
					if(param2.equals(arry[1])) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/*
	 * getScanResValue
	 *    選択済みの監視項目アイテムを取得する
	 * @param monItemId　スキャンしたMonItemId
	 * @param interfaceName インターフェース名
	 * @param arrayMonitorItem　選択済み監視項目
	 * @return 選択中の項目の値 存在しない場合はnull
	 */
	protected String getScanResValue(String monItemId, String interfaceName, String[] arrayMonitorItem) {
		// The first entry whose first part equals monItemId ends the search with null if
		// interfaceName is empty or the entry does not have three parts. Otherwise the third part
		// is returned when the second part equals interfaceName, and the search goes on when it
		// does not. Example: "1.3|^|eth0|^|5" with ("1.3", "eth0") returns "5".
		for (String item : arrayMonitorItem) {
			String[] arry = item.split("\\|\\^\\|");
			if (monItemId.equals(arry[0])) {
				if(interfaceName.isEmpty() || (arry.length !=3)) {
					return null;
				} else if (arry.length == 3) {
					if(interfaceName.equals(arry[1])) {
						return arry[2];
					}
				}
			}
		}
		return null;
	}
	
	/*
	 * getInitPeriod
	 * @param periodObj 時間帯 period JSONObject
	 * @param defStart:デフォルト開始時間 defEnd:デフォルト終了時間
	 * @return 初期選択データ
	 */
	protected String getInitPeriod(JSONObject periodObj, int defStart, int defEnd) {
		// With no usable period, every hour from defStart to defEnd is zero-padded and joined with
		// ':'. For example, 0 to 3 gives "00:01:02:03". With start "8" and end "17", the result is
		// "08:17". A missing key turns into "null" through String.valueOf rather than "", so it
		// does not trigger the default path.
		String retV = "";
		String start = "";
		String end = "";
		if (periodObj != null) {
			start = String.valueOf(periodObj.get("start"));
			end = String.valueOf(periodObj.get("end"));
		}
		if (start.isEmpty() || end.isEmpty()) {
			for(int i = defStart; i <= defEnd; i++) {
				if (retV.isEmpty()) {
					retV = (i < 10) ? "0" + String.valueOf(i) : String.valueOf(i);	
				}else {
					retV = retV + ":" + ((i < 10) ? "0" + String.valueOf(i) : i);	
				}
			}
		} else {
			retV = (NumberUtils.toInt(start) < 10) ? "0" + String.valueOf(start) : start;
			retV = retV + ":" + ((NumberUtils.toInt(end) < 10) ? "0" + String.valueOf(end) : end);
		}
		return retV;
	}

	protected String getJsonArrayValue(JSONArray jsonArray, String key) {
		// Returns the "value" of the first object whose "id" matches key, compared as strings, or
		// "" when none does or the array is null or empty. A matching object with no value gives
		// "null".
		String rtnValue = "";
		if (jsonArray != null && jsonArray.size()>0) {
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jObj = (JSONObject) jsonArray.get(i);
				if (String.valueOf(jObj.get("id")).equals(key)) {
					return String.valueOf(jObj.get("value"));
				}
			}
		}
		return rtnValue;
	}
	/**
	 * ログフォーマット/連携定義リストの英語対応
	 * @param paramMonItem コレクト項目情報
	 */
	protected void chgLangMonItemToEn(JSONArray paramMonItem) {
		// This changes the array in place, the same way getLocalMonItemList does for its result.
		// Non-empty English display names replace the default ones.
		if(paramMonItem != null && paramMonItem.size()> 0) {
			for (int i=0; i<paramMonItem.size(); i++) {
				JSONObject monItem = new JSONObject();
				monItem = (JSONObject) paramMonItem.get(i);
				if(!(StringUtils.isEmpty((String)monItem.get("collect_disp_name_en")))) {
					monItem.put("collect_disp_name", monItem.get("collect_disp_name_en"));
				}
			}
		}
	}

	/**
	 * ログフォーマット/連携定義項目の英語対応
	 * @param paramMonParam コレクト項目情報
	 */
	protected void chgLangMonItemParamToEn(JSONArray paramMonParam) {
		// This changes the array in place, copying non-empty mon_para_name_en and mon_para_exp_en
		// over the name and explanation. Callers run it only for non-Japanese locales.
		if (paramMonParam != null && paramMonParam.size() > 0) {
			for (int i=0; i<paramMonParam.size(); i++) {
				JSONObject monParam = new JSONObject();
				monParam = (JSONObject) paramMonParam.get(i);
				if(!(StringUtils.isEmpty((String)monParam.get("mon_para_name_en")))) {
					monParam.put("mon_para_name", monParam.get("mon_para_name_en"));
				}
				if(!(StringUtils.isEmpty((String)monParam.get("mon_para_exp_en")))) {
					monParam.put("mon_para_exp", monParam.get("mon_para_exp_en"));
				}
			}
		}
	}
	
	/**
	 * An item parameter whose value contains SNMP::<digit> refers to the parameter whose
	 * mon_para_id is that digit. The referenced value is walked as an OID on the device, and the
	 * referring parameter's value becomes a JSONArray of {oid, value}. The pair of ids goes into
	 * monParaIds. Returns false if any walk threw, and in that case the value becomes an empty
	 * array.
	 */
	protected boolean oidValueMerge(JSONArray monItemParamList, DeviceMgmtVO dev, Set<java.util.Map> monParaIds, String monModId) {
		boolean status = true;
		if (monItemParamList != null && monItemParamList.size()>0) {
			// The port comes from the collect_snmp_port setting, with 161 when it is unset.
			int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
			SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
			snmpMonitoringConfig.setCommunity(dev.getCommunity());
			snmpMonitoringConfig.setIpAddress(dev.getDeviceIp());
			snmpMonitoringConfig.setSnmpSecurityLevel(dev.getSnmpSecurityLevel());
			snmpMonitoringConfig.setSnmpVersion(dev.getSnmpVersion());
			snmpMonitoringConfig.setSnmpUserId(dev.getSnmpUserId());
			snmpMonitoringConfig.setSnmpAuthProtocol(dev.getSnmpAuthProtocol());
			snmpMonitoringConfig.setSnmpAuthPassword(dev.getSnmpAuthPassword());
			snmpMonitoringConfig.setSnmpPrivProtocol(dev.getSnmpPrivProtocol());
			snmpMonitoringConfig.setSnmpPrivPassword(dev.getSnmpPrivPassword());
			snmpMonitoringConfig.setSnmpContextname(dev.getSnmpContextname());
			snmpMonitoringConfig.setSnmpEngineid(dev.getSnmpEngineid());
			
			SnmpV3Option v3Opt = snmpMonitoringConfig.getSnmpV3Option();
			// The walker takes its v3 options from the configuration filled in above, so every
			// credential must be set before getSnmpV3Option is called.
			SnmpUtil snmpUtil = new SnmpUtil("UDP", dev.getSnmpVersion(), v3Opt);
			snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
			// Only one digit is captured, so "SNMP::12" refers to id "1".
			Pattern p = Pattern.compile("SNMP::(\\d)");

			for (int i = 0; i < monItemParamList.size(); i++) {
				JSONObject monItemParam = (JSONObject) monItemParamList.get(i);
				String monParaValue = (String) monItemParam.get("mon_para_value");
				Matcher m = p.matcher(monParaValue);
				
				if (m.find()) {
					String group = m.group(1);
					for (int j = 0; j < monItemParamList.size(); j++) {
						JSONObject obj = (JSONObject) monItemParamList.get(j);
						String tmpParaId = (String) obj.get("mon_para_id");
						
						if (group.equals(tmpParaId)) {
							Map map = Maps.newHashMap();
							map.put(monItemParam.get("mon_para_id"), tmpParaId);
							monParaIds.add(map);
							JSONArray tmpArray = new JSONArray();
							String val = (String) obj.get("mon_para_value");
							try {
								// The walk uses the device's community string directly, alongside
								// the configured v3 options.
								List<QueryData> rList = snmpUtil.snmpwalk(dev.getDeviceIp(), port, dev.getCommunity(), val);
								if (rList != null && rList.size()>0) {
									for (QueryData r : rList) {
										JSONObject tmpObj = new JSONObject();
										String v = r.getValue();
										
										// The regex matches a colon followed by a backslash and
										// writes ":/". For example, "C:\data" becomes "C:/data".
										v = v.replaceAll(":\\\\", ":/");
										// Only for module GS10 is the value additionally run
										// through JoinUtil.decodeHexText.
										if (monModId.equals("GS10")) {
						    				v = JoinUtil.decodeHexText(v);
										}
										tmpObj.put("oid", r.getOid());
										tmpObj.put("value", v);
										
										tmpArray.add(tmpObj);
									}
								}
							} catch (Exception e) {
								logger.warn(e.getMessage());
								status = false;
							}
							monItemParam.put("mon_para_value", tmpArray);
							// Only the first parameter with the referenced id is used, then the
							// inner search stops.
							break;
						}
					}
				}
			}
		}
		return status;
	}
}
