/*
 * Serves the web console's JSON endpoints, plus one server-rendered view, for a tree of device
 * groups and the devices in it, and turns operator choices into collect (monitoring) rows. Group
 * handlers read, insert, move, rename and delete groups through groupDeviceMgmtService, and after
 * each change call SyncManager.startSync. Device register and update persist the device, probe it
 * over SNMP for its sysObjectID, and work out a maker, device and OS identification from lists
 * supplied by deviceAutoJudgeService. They then write that identification back in a second update.
 * Monitoring registration branches on scan_mode into two paths that create ping, port and SNMP
 * collect rows through collectMgmtService. Scan endpoints query the device live, fanning plugin or
 * script queries out to short-lived thread pools whose rejection handler blocks the submitter.
 */
package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.func.snmp.SnmpInterfaceManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.grpdev.service.DuplicateDeviceNameException;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.server.mqtt.MqttServerManager;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.utils.MonParamJson;
import java.util.Locale;
import org.json.simple.JSONArray;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.plugin.JSPluginEngine_Rhino;
import com.selnolia.lsc.monitor.plugin.JSPluginQueryResult;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import java.util.Iterator;
import java.util.Set;
import org.springframework.ui.Model;
import com.selnolia.lsc.db.module.vo.ModuleMgmtVO;
import com.selnolia.lsc.monitor.func.snmp.InterfaceData;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.SnmpScriptPlugin;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.service.auth.AuthSession;
import java.util.Arrays;

@Controller
public class GroupdevController extends BaseController {
	private Logger logger = LogManager.getLogger(GroupdevController.class);
	/**
	 * Built directly rather than injected; every handler reads its configured defaults from it,
	 * such as the log keep days, the monitor interval and the trace settings.
	 */
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	/**
	 * Shared by the scan endpoints to read interface names or interface data from a device over
	 * SNMP.
	 */
	private SnmpInterfaceManager snmpInterfaceManager = new SnmpInterfaceManager();

    /**
     * Injected service behind every SNMP sysObjectID and sysDescr probe in this class, and behind
     * the maker, device and OS catalogues used for automatic identification.
     */
    @Autowired
    private DeviceQueryService deviceAutoJudgeService;
	final int queSize = 40;// 待行列の数
	final int corePoolSize = 10;// 常時起動しておくスレッドの数
	/**
	 * NumberUtils.toInt yields 100 when monitor_thread is missing or not numeric. Each thread pool
	 * here starts 10 core threads, so the configured value must be at least 10, or the
	 * ThreadPoolExecutor constructor throws IllegalArgumentException.
	 */
	final int ThreadPoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100);// スレッドの最大数
	/**
	 * Upper thread count for all three scan pools. With the 40-slot queue, a pool accepts 10 + 40
	 * + (maximumPoolSize - 10) tasks before its rejection handler starts blocking the submitter.
	 * At the default of 100 that is 140 tasks.
	 */
	final int maximumPoolSize = ThreadPoolSize;

	// ////////////////////////////////////////////////////////////////////////////////
	// Group 処理
	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * Groupリスト取得
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/getRootGroupList.do")
	public @ResponseBody Map<String, Object> getRootGroupList(HttpServletRequest req, HttpServletResponse resp) {
		// Returns only the top-level groups, each with an icon path added, in the order
		// selectGroupList returns them.
		Map<String, Object> model = new HashMap<String, Object>();
		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();

		List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();

		for (int i = 0; i < groupList.size(); i++) {
			// The icon path is built from the group's icon code. An icon of "7" becomes
			// /assets/lsc/group/icon/group_16px_7.png. It is set on every group before filtering,
			// although only the root groups are returned.
			groupList.get(i).setIconPath(new StringBuilder("/assets/lsc/group/icon/group_16px_").append(groupList.get(i).getIcon()).append(".png").toString());
		}

		for (GroupMgmtVO group : groupList) {
			// A parent id of -1 marks a root group. groupRegister and groupMove store -1 when the
			// parent parameter is missing or not numeric.
			if (group.getParentGroupId() == -1) {
				rootGroupList.add(group);
			}
		}

		model.put("status", "s");
		model.put("rootGroupList", rootGroupList);

		return model;
	}

	/**
	 * Groupリスト取得
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupListSelect.do")
	public @ResponseBody Map<String, Object> groupListSelect(HttpServletRequest req, HttpServletResponse resp) {
		// Answers a DataTables server-side request: draw, start and length select the page, and
		// order[0][column] and order[0][dir] choose the sort.
		Map<String, Object> model = new HashMap<String, Object>();

		String drawParam = req.getParameter("draw");
		// Integer.valueOf throws NumberFormatException when draw, start or length is missing or
		// not numeric, so the client must always send all three.
		int draw = Integer.valueOf(drawParam).intValue();
		String startParam = req.getParameter("start");
		int startNum = Integer.valueOf(startParam).intValue();
		String lengthParam = req.getParameter("length");
		int len = Integer.valueOf(lengthParam).intValue();

		// The count covers all groups, not just the page, so DataTables can compute the page count
		// from it.
		int totalCount = groupDeviceMgmtService.selectGroupListCount();

		List<GroupMgmtVO> logList = groupDeviceMgmtService.selectGroupList(startNum, len);

		// Every cell is a String (id, name, device count, registration date), so the comparator
		// below can compare any column the same way.
		List<List> list = new ArrayList<List>();
		if (logList != null) {
			for (GroupMgmtVO m : logList) {
				List<String> item = new ArrayList<String>();
				item.add(new StringBuilder().append(m.getGroupId()).toString());
				item.add(m.getGroupName());
				item.add(m.getDeviceCount());
				item.add(m.getRegDate());
				list.add(item);
			}
		}

		// Sorting happens here, in memory, and only reorders the rows of the page already fetched.
		// Rows are not re-fetched in sorted order across pages.
		final int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
		// Any direction value other than the exact string "asc" sorts descending. A missing
		// order[0][dir] parameter throws NullPointerException.
		final boolean isAsc = req.getParameter("order[0][dir]").equals("asc");
		// Columns are compared as strings, so numeric ids sort lexically. Ascending, "10" comes
		// before "9", because '1' sorts before '9'.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareColumns((List) o1, (List) o2);
			}

			private int compareColumns(List o1, List o2) {
				String v1 = String.valueOf(o1.get(columnIndex));
				String v2 = String.valueOf(o2.get(columnIndex));

				if (isAsc) {
					return v1.compareTo(v2);
				} else {
					return v2.compareTo(v1);
				}
			}
		});

		model.put("message", "");
		model.put("status", "s");
		model.put("draw", draw);
		// recordsTotal and recordsFiltered are equal because this endpoint applies no search
		// filter.
		model.put("recordsTotal", totalCount);
		model.put("recordsFiltered", totalCount);
		model.put("data", list);

		return model;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Device 処理
	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * 機器状態取得
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupDeviceInfo.do")
	public @ResponseBody Map<String, Object> groupDeviceInfo(HttpServletRequest req, HttpServletResponse resp) {
		// Builds one status row per device for the group and device overview, marking devices with
		// no recent status entry as failed.
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", "s");

		// Localised label shown instead of a status name when a device has no status entry or its
		// entry is stale.
		String notAvailable = super.getMessages("lsc.title.not.available", req.getLocale());

		List<Map<String, String>> devStatusList = new ArrayList<Map<String, String>>();
		// Formatted as yyyyMMddHHmmss so that a plain string comparison with the cached timestamp
		// orders them by time.
		String oneHourBefore = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
		// Snapshot of the most recent status per device, keyed by the device id as a decimal
		// string.
		Map<String, CacheItem> devStatusMap = LogStatusCache.instance().selectLastDeviceStatusList();

		// A null group selects devices of every group, and the range limits the result to the
		// first 1000 devices.
		List<DeviceMgmtVO> devList = groupDeviceMgmtService.selectDeviceList(null, 0, 1000);
		for (DeviceMgmtVO dev : devList) {
			Map<String, String> newDev = new HashMap<String, String>();

			newDev.put("groupId", new StringBuilder().append(dev.getGroupId()).toString());
			newDev.put("groupName", dev.getGroupName());
			newDev.put("deviceId", new StringBuilder().append(dev.getDeviceId()).toString());
			newDev.put("deviceIp", dev.getDeviceIp());
			newDev.put("deviceName", dev.getDeviceName());
			newDev.put("deviceType", dev.getDeviceType());
			newDev.put("deviceTypeName", dev.getDeviceTypeName());
			newDev.put("deviceIcon", dev.getIcon());

			// The status cache is keyed by the device id; when no entry exists the device is shown
			// as FAIL with a "-" date.
			String key = new StringBuilder().append(dev.getDeviceId()).toString();
			if (devStatusMap.containsKey(key)) {
				CacheItem devStatus = devStatusMap.get(key);

				// The cached date and seconds fields are concatenated into a 14-character
				// yyyyMMddHHmmss stamp. The substring calls below throw
				// StringIndexOutOfBoundsException if the stamp is shorter.
				String temp = new StringBuilder().append(devStatus.getLogDate()).append(devStatus.getLogSec()).toString();
				// Reformats the stamp for display: YYYYMMDDhhmmss becomes YYYY-MM-DD hh:mm:ss.
				String fmtDate = new StringBuilder().append(temp.substring(0, 4)).append("-").append(temp.substring(4, 6)).append("-").append(temp.substring(6, 8)).append(" ").append(temp.substring(8, 10)).append(":").append(temp.substring(10, 12)).append(":").append(temp.substring(12, 14)).toString();

				// A status older than one hour is reported as FAIL with the not-available label.
				// The real last log date is still shown, so the operator can see how stale it is.
				if (temp.compareTo(oneHourBefore) < 0) {
					newDev.put("status", MonitorStatus.FAIL.toString());
					newDev.put("statusDisp", notAvailable);
				} else {
					// status carries the numeric code for the client's logic, and statusDisp the
					// enum constant name that fromInteger maps it to.
					newDev.put("status", new StringBuilder().append(devStatus.getLogStatus()).toString());
					newDev.put("statusDisp", MonitorStatus.fromInteger(devStatus.getLogStatus()).name());
				}

				newDev.put("logDate", fmtDate);

			} else {
				newDev.put("status", MonitorStatus.FAIL.toString());
				newDev.put("statusDisp", notAvailable);
				newDev.put("logDate", "-");
			}

			devStatusList.add(newDev);
		}

		// The full group list is sent alongside, so the client can place each device row under its
		// group.
		model.put("groupList", groupDeviceMgmtService.selectGroupList());
		model.put("deviceList", devStatusList);

		return model;
	}

	/**
	 * グループ登録
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupRegister.do")
	public @ResponseBody Map<String, Object> groupRegister(HttpServletRequest req, HttpServletResponse resp) {
		// Inserts a new group after refusing a name that is already in use, and requests a sync
		// only when the insert succeeds.
		Map<String, Object> model = new HashMap<String, Object>();

		String parentGroup = req.getParameter("parent_group");
		String groupName = req.getParameter("group_name");
		String icon = req.getParameter("icon");
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		GroupMgmtVO vo = new GroupMgmtVO();
		// A missing or non-numeric parent_group makes the new group a root group, because -1 is
		// the value getRootGroupList filters on.
		vo.setParentGroupId(NumberUtils.toInt(parentGroup, -1));
		vo.setGroupName(groupName);
		vo.setRegDate(regDate);
		vo.setIcon(icon);

		/*
		 * 重複チェック
		 */
		String message = "";
		String status = "f";
		// The duplicate check scans every group and compares names exactly and case-sensitively.
		// Names differing only in case are allowed, and two null names count as equal.
		if (groupDeviceMgmtService.selectGroupList().stream().noneMatch(g -> StringUtils.equals(g.getGroupName(), groupName))) {
			// Throughout this controller a service return of 0 means success. A failed insert
			// therefore leaves status "f" with an empty message, unlike the duplicate case.
			if (groupDeviceMgmtService.insertGroup(vo) == 0) {
				status = "s";

				// request sync
				SyncManager.startSync();
			}
		} else {
			// Only the duplicate case fills the message. The status stays at the initial "f".
			message = super.getMessages("lsc.group.duplicated", req.getLocale());
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	/**
	 * Group情報取得
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/getGroupInfo.do")
	public @ResponseBody Map<String, Object> getGroupInfo(HttpServletRequest req, HttpServletResponse resp) {
		// Looks up one group for the edit dialog. The response status is "s" even when no group is
		// found, in which case groupInfo holds whatever selectGroup returns.
		String groupId = req.getParameter("group_id");

		// A missing or non-numeric group_id is looked up as group 0.
		GroupMgmtVO groupInfo = groupDeviceMgmtService.selectGroup(NumberUtils.toInt(groupId, 0));

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";

		model.put("status", status);
		model.put("groupInfo", groupInfo);

		return model;
	}

	/**
	 * グループ移動
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupMove.do")
	public @ResponseBody Map<String, Object> groupMove(HttpServletRequest req, HttpServletResponse resp) {
		// Handles a drag-and-drop in the group tree: it reparents the group, then renumbers the
		// display order of its new siblings.
		String groupId = req.getParameter("group_id");
		String parentGroupId = req.getParameter("parent_id");
		@SuppressWarnings("unused")
		String position = req.getParameter("position");
		// siblings[] lists the group ids under the new parent in their new visual order, the moved
		// group included. A request without it throws NullPointerException in the loop below once
		// the move succeeds.
		String[] siblings = req.getParameterValues("siblings[]");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		// A missing parent_id turns the moved group into a root group.
		vo.setParentGroupId(NumberUtils.toInt(parentGroupId, -1));

		if (groupDeviceMgmtService.moveGroup(vo) == 0) { // 移動成功
			// Each sibling's order number becomes its index in the array. For siblings ["5", "2",
			// "9"], group 5 gets 0, group 2 gets 1 and group 9 gets 2.
			for (int orderNo = 0; orderNo < siblings.length; orderNo++) {
				String currentGroupId = siblings[orderNo];

				groupDeviceMgmtService.updateGroupOrderNo(currentGroupId, orderNo);
			}

			// request sync
			SyncManager.startSync();
		}

		Map<String, Object> model = new HashMap<String, Object>();
		// The response reports "s" whether or not moveGroup succeeded. Only the renumbering and
		// the sync depend on it.
		String status = "s";

		model.put("status", status);

		return model;
	}

	/**
	 * Groupの更新
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupUpdate.do")
	public @ResponseBody Map<String, Object> groupUpdate(HttpServletRequest req, HttpServletResponse resp) {
		// Renames a group and changes its icon. On success it mirrors the new name and icon path
		// into the Dsvserver table for the logged-in user.
		String groupName = req.getParameter("group_name");
		String groupId = req.getParameter("group_id");
		String icon = req.getParameter("icon");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		vo.setGroupName(groupName);
		vo.setIcon(icon);
		// The Dsvserver update and the sync run only when updateGroup returns 0. The response
		// status is "s" regardless.
		if (groupDeviceMgmtService.updateGroup(vo) == 0) { // 更新成功
			final String userId = SecurityLoginInfo.instance().getUserId();

			DsvMgmtService dsvMgmtService = new DsvMgmtService();
			// icon must not be null here, because getGroupIconSource calls equals on it.
			String source = getGroupIconSource(icon);
			dsvMgmtService.updateGroupName(userId, groupId, source, groupName);

			// request sync
			SyncManager.startSync();
		}

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";

		model.put("status", status);

		return model;
	}

	/**
	 * Maps the group icon code to the image path stored in the Dsvserver table. Icon "33" selects
	 * group.png, and any other code selects group2.png.
	 */
	private String getGroupIconSource(String icon) {
		String src = "";
		if (icon.equals("33")) {
			src = "assets/lsc/group/group.png";
		} else {
			src = "assets/lsc/group/group2.png";
		}
		return src;
	}

	/**
	 * Groupの削除
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/col/groupRemove.do")
	public @ResponseBody Map<String, Object> groupRemove(HttpServletRequest req, HttpServletResponse resp) {
		// Deletes a group with its direct subgroups and every device found in them, in the
		// database and in the Dsvserver table. It then reloads the device cache and requests a
		// sync.
		String groupName = req.getParameter("group_name");
		String groupId = req.getParameter("group_id");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		vo.setGroupName(groupName);

		// The logged-in user id scopes the Dsvserver deletions.
		final String userId = SecurityLoginInfo.instance().getUserId();
		DsvMgmtService dsvMgmtService = new DsvMgmtService();

		// Only one level of subgroups is fetched. selectSubGroupList is called once, for the group
		// being removed.
		List<GroupMgmtVO> subGroupList = groupDeviceMgmtService.selectSubGroupList(vo.getGroupId());
		// At most this many devices are fetched, and so removed, per group. The default is 1000.
		final int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		if (subGroupList.size() > 0) {
			for (GroupMgmtVO subVO : subGroupList) {
				// Devices of each subgroup are removed one by one before the subgroup row itself,
				// so no device is left pointing at a deleted group.
				List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(subVO.getGroupId(), maxDeviceCount);
				for (DeviceMgmtVO dev : deviceList) {
					removeDevice(dev.getDeviceId());
				}
				// The subgroup's Dsvserver entry is removed as a whole. Its devices get no
				// per-device Dsvserver removal, unlike the parent group's devices below.
				groupDeviceMgmtService.removeGroup(subVO);

				// Delete Group information in Dsvserver table.
				dsvMgmtService.removeGroup(userId, subVO.getGroupId());
			}
		}

		// The group's own devices come last, each removed from the database and then from the
		// Dsvserver table.
		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(vo.getGroupId(), maxDeviceCount);
		for (DeviceMgmtVO dev : deviceList) {
			removeDevice(dev.getDeviceId());

			// Delete Device information
			// in Dsvserver table.
			dsvMgmtService.removeDevice(userId, dev.getGroupId(), dev.getDeviceId());
		}
		groupDeviceMgmtService.removeGroup(vo);

		// Reloading after the deletions keeps DeviceCache from serving devices or groups that no
		// longer exist.
		DeviceCache.getInstance().reloadAll();

		// request sync
		SyncManager.startSync();

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";

		model.put("status", status);

		return model;
	}
	
	/**
	 * Stores the alert-skip schedule sent with a device form. A blank parameter leaves any
	 * existing schedule untouched.
	 */
	private void upsertSkipTimeList(int deviceId, String skipTimeList) {
		try {
			// isEmpty treats null and "" alike, so devices registered without a schedule skip the
			// rest of this method.
			if (StringUtils.isEmpty(skipTimeList)) {
				return;
			}

			//値がURLエンコード後にBase64エンコードされているため元に戻す
			skipTimeList = URLDecoder.decode(new String(Base64.decode(skipTimeList)), "UTF-8");

			JSONParser parser = new JSONParser();
			Object obj = parser.parse(skipTimeList);
			JSONObject skipObj = (JSONObject) obj;
			// The decoded JSON must be an object with a "timeList" object holding the skip_* and
			// enable_flg fields. Otherwise a cast or null dereference lands in the catch below.
			JSONObject skipTimeListObj = (JSONObject) skipObj.get("timeList");

			DeviceSkipMgmtVO param = new DeviceSkipMgmtVO();

			param.setDeviceId(deviceId);

			param.setSkipTimeStart((String) skipTimeListObj.get("skip_time_start"));
			param.setSkipTimeEnd((String) skipTimeListObj.get("skip_time_end"));
		
			
			// skip_type must be a numeric string. A missing or non-numeric value throws, and the
			// catch below stores nothing.
			param.setSkipType(Integer.parseInt((String) skipTimeListObj.get("skip_type")));
			param.setSkipDay((String) skipTimeListObj.get("skip_day"));
			param.setSkipDow((String) skipTimeListObj.get("skip_dow"));
			param.setSkipWeek((String) skipTimeListObj.get("skip_week"));
			
			// Both dates are set to now, so whichever path upsertDeviceAlertSkip takes, insert or
			// update, it has a value.
			param.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			param.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			// A missing enable_flg becomes "0".
			param.setEnableFlg(ObjectUtils.toString(skipTimeListObj.get("enable_flg"), "0"));

			groupDeviceMgmtService.upsertDeviceAlertSkip(param);
		} catch (Exception e) {
			// Every failure is only logged. Callers get no signal, so a device can be saved while
			// its skip schedule silently is not.
			logger.error(e.getMessage(), e);
		}
	}

	
	//---------- 장비 등록
	@RequestMapping(value="/col/deviceRegister.do")
	public @ResponseBody Map<String, Object> deviceRegister(HttpServletRequest req, HttpServletResponse resp) {
		// Registers a device: it probes the sysObjectID, inserts the row, stores the skip
		// schedule, runs automatic identification, requests a sync and starts a background DNS and
		// traceroute job.
		Map<String, Object> model = new HashMap<>();
		
		Integer groupId = null;

		String tmpGroupId = req.getParameter("group_id");
		// group_id may be a colon-separated tree path, of which the last segment is the group.
		// "3:8:15" selects group 15. A non-numeric last segment gives 0, and a missing parameter
		// throws NullPointerException.
		String[] grps = tmpGroupId.split(":");
		groupId = NumberUtils.toInt(grps[grps.length - 1]);

		String deviceName		= req.getParameter("device_name");
		String deviceIp			= req.getParameter("device_ip");
		String timeZone			= req.getParameter("time_zone");
		String deviceType		= req.getParameter("device_type");
		String community		= req.getParameter("community");
		String icon				= getParamString(req, "icon", "");

		// SNMP defaults to version "1" and security level "1" when the form omits them.
		String snmpVersion			= getParamString(req, "snmp_version", "1");
		// SNMPv3
		String snmpUserid	= getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel	= getParamString(req, "snmp_level", "1");
		String snmpAuthProtocol		= getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword		= getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol		= getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword		= getParamString(req, "snmp_priv_password", "");
		String snmpContextname		= getParamString(req, "snmp_contextname", "");
		String snmpEngineid			= getParamString(req, "snmp_engineid", "");
		
		// The watch log keep days always come from the environment setting. Only the collection
		// keep days can be overridden by the request.
		int watchLogKeepDay		= envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay		= envMgmtService.getInteger("lsc_log_keep_days", 10);
		// 수집 로그 보관 주기
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);

		String collLogKeepUnit	= getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond	= getParamString(req, "coll_log_keep_cond", "");
		// A missing monitor_interval falls back to the environment's monitor_interval, and to
		// "180" if that is unset too.
		String monitorInterval	= getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		String regDate			= DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
	
		String skipTimeList 	= getParamString(req, "skip_time_list", "");
		
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
		snmpMonitoringConfig.setIpAddress(deviceIp);
		// Only for version "3" are the version and v3 credentials copied into the probe config.
		// For other versions the probe uses the community with the config's own version, which
		// this code does not set.
		if(snmpVersion.equals("3")) {
			snmpMonitoringConfig.setSnmpVersion(snmpVersion);
			snmpMonitoringConfig.setSnmpSecurityLevel(NumberUtils.toInt(snmpSecurityLevel));
			snmpMonitoringConfig.setSnmpUserId(snmpUserid);
			snmpMonitoringConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmpAuthProtocol));
			snmpMonitoringConfig.setSnmpAuthPassword(snmpAuthPassword);
			snmpMonitoringConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmpPrivProtocol));
			snmpMonitoringConfig.setSnmpPrivPassword(snmpPrivPassword);
			snmpMonitoringConfig.setSnmpContextname(snmpContextname);
			snmpMonitoringConfig.setSnmpEngineid(snmpEngineid);
		}
		
		//SystemObjectId 조회
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		// When the device cannot be probed (null or empty result), registration still proceeds
		// with a placeholder OID. getSupportSnmpList and getStandaloneAutoScanResult use the same
		// literal as their fallback.
		if(sysObjectId == null || sysObjectId.isEmpty()) {
			logger.warn("cannot detect system object id.");
			sysObjectId ="0.0.0.0.0.0.0.0.0.0.0.0";
		}
		
		DeviceMgmtVO vo = new DeviceMgmtVO();
		vo.setGroupId(groupId);
		// A null id lets registerDevice assign one. The returned id is what the steps below use.
		vo.setDeviceId((Integer)null);
		vo.setDeviceName(deviceName);
		vo.setDeviceIp(deviceIp);
		vo.setTimezone(timeZone);
		vo.setDeviceType(deviceType);
		vo.setSysObjectId(sysObjectId);
		// Ping is enabled by default. registerPingMonitorService treats a ping value of "1" as an
		// active, not deleted, ping collect.
		vo.setPing("1");
		vo.setIcon(icon);
		vo.setSnmpVersion(snmpVersion);
		vo.setSnmpUserId(snmpUserid);
		vo.setSnmpSecurityLevel(snmpSecurityLevel);
		vo.setSnmpAuthProtocol(snmpAuthProtocol);
		vo.setSnmpAuthPassword(snmpAuthPassword);
		vo.setSnmpPrivProtocol(snmpPrivProtocol);
		vo.setSnmpPrivPassword(snmpPrivPassword);
		vo.setSnmpContextname(snmpContextname);
		vo.setSnmpEngineid(snmpEngineid);
		vo.setWatchLogKeepDay(watchLogKeepDay);
		vo.setCollLogKeepDay(collLogKeepDay);
		vo.setCollLogKeepUnit(collLogKeepUnit);
		vo.setCollLogKeepCond(collLogKeepCond);
		vo.setMonitorInterval(monitorInterval);
		vo.setRegDate(regDate);
		vo.setCommunity(community);

		// Every failure returns early with "f", so past the try block the registration is known to
		// have succeeded.
		String status = "f";
		String message = "";
		int deviceId;
		try {
			// The skip schedule is stored right after this insert because it needs the new device
			// id.
			deviceId = groupDeviceMgmtService.registerDevice(vo);
		} catch(DuplicateDeviceNameException e){
			// A duplicate device name gets its own localised message. Any other exception is
			// logged with the server-side message and reported with the generic failure text.
			message = super.getMessages("lsc.device.device.duplicated",req.getLocale());
			model.put("message", message);
			model.put("status", status);
			return model;
		} catch (Exception e) {
			logger.error(GlobalMessageSourceAccessor.instance().getMessage("lsc.device.register.process.fail"), e);
			message = super.getMessages("lsc.device.register.process.fail",req.getLocale());
			model.put("message", message);
			model.put("status", status);
			return model;
		}
		
        // 장비 스킵 타임리스트 등록
        upsertSkipTimeList(deviceId, skipTimeList);

		// From here on the device exists. Identification, sync and tracing cannot turn the status
		// back to "f".
		status = "s";
		// 장비 자동 판단
		Map<String,Object> autoJudgeResult = null;
		// A non-null authentication result switches identification to authenticated mode. In that
		// mode the catalogues are fetched with authFlg true and incomplete identifications are
		// reported through sendUnKnownDevInfo.
		if(AuthManager.getInstance().authenticate() != null) {
			autoJudgeResult = getAppDevAutoJudgeResult(deviceId,true);
		} else {
			autoJudgeResult = getAppDevAutoJudgeResult(deviceId,false);
		}

		// "s" here only means the sysObjectID probe answered. The response may still hold a
		// partial identification, and whatever it has is written. When the probe fails, nothing is
		// written.
		if(autoJudgeResult.get("status").equals("s")) {
			DevAutoJudgeResponse autoJudgeResponse = (DevAutoJudgeResponse)autoJudgeResult.get("devAutoJudgeResult");
			vo.setDeviceMakerId(autoJudgeResponse.getMakerId());
			vo.setDeviceMakerName(autoJudgeResponse.getMakerName());
			vo.setDeviceMakerOid(autoJudgeResponse.getMakerOid());
			vo.setDeviceCodeId(autoJudgeResponse.getDeviceId());
			vo.setDeviceCodeName(autoJudgeResponse.getDeviceName());
			vo.setDeviceCodeOid(autoJudgeResponse.getDeviceOid());
			vo.setDeviceOsId(autoJudgeResponse.getOsId());
			vo.setDeviceOsName(autoJudgeResponse.getOsName());
			vo.setDeviceOsOid(autoJudgeResponse.getOsOid());
			
			// Second update of the same row, now carrying the maker, device and OS fields the
			// first insert could not know.
			groupDeviceMgmtService.updateDevice(vo);
		}

		SyncManager.startSync();

		// Always true at this point, since every failure path returned earlier.
		if(status.equals("s")) {
			// Runs after the response is sent, on a plain unpooled thread, so a slow traceroute
			// does not delay registration. One thread starts per registered device.
			Thread t = new Thread() {
				@Override
				public void run(){
					// Registers the device address with the DNS lookup cache before tracing.
					DnsLookupCache.getInstance().addDomain(vo.getDeviceIp());
					// Trace 실행
					int maxHop = envMgmtService.getInteger("trace_count", 30);
					// trace_count, default 30, caps the hop count, and trace_timeout, default 3,
					// is the per-hop timeout in seconds. The trace text is stored against the
					// device.
					int timeoutSec	= envMgmtService.getInteger("trace_timeout", 3);
					TraceRouteRunner tracer = new TraceRouteRunner();
					String log = tracer.traceRoute(vo.getDeviceIp(), maxHop, timeoutSec);
		      
					TraceLogMgmtService traceLogMgmtService = new TraceLogMgmtService();
					traceLogMgmtService.insertDeviceTraceLog(vo, log);
				}
			};
			
			t.start();
		}

		model.put("message", message);
		model.put("status", status);
		
		return model;
	}
	
	// API 기반 장비 자동 판단
	protected Map<String, Object> getAppDevAutoJudgeResult(int deviceId, boolean authFlg){
		// Re-reads the device, probes its sysObjectID with the stored SNMP settings, and runs the
		// identification. The map holds status and devAutoJudgeResult, which is always a
		// DevAutoJudgeResponse.
		Map<String, Object> result = new HashMap<>();
		result.put("status", "f");
		
		// The device is re-read rather than taken from the caller, so the probe uses the SNMP
		// settings exactly as stored.
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		
		// SNMP 설정 정보 로드
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(device.getCommunity());
		snmpMonitoringConfig.setIpAddress(device.getDeviceIp());
		snmpMonitoringConfig.setSnmpSecurityLevel(device.getSnmpSecurityLevel());
		snmpMonitoringConfig.setSnmpVersion(device.getSnmpVersion());
		snmpMonitoringConfig.setSnmpUserId(device.getSnmpUserId());
		snmpMonitoringConfig.setSnmpAuthProtocol(device.getSnmpAuthProtocol());
		snmpMonitoringConfig.setSnmpAuthPassword(device.getSnmpAuthPassword());
		snmpMonitoringConfig.setSnmpPrivProtocol(device.getSnmpPrivProtocol());
		snmpMonitoringConfig.setSnmpPrivPassword(device.getSnmpPrivPassword());
		snmpMonitoringConfig.setSnmpContextname(device.getSnmpContextname());
		snmpMonitoringConfig.setSnmpEngineid(device.getSnmpEngineid());

		//SystemObjectId 조회
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		// An unreachable device yields status "f" and an empty DevAutoJudgeResponse. deviceUpdate
		// and deviceUpdateLicenseUpt copy that response without checking the status.
		if(sysObjectId == null || sysObjectId.isEmpty()) {
			logger.info("------- cannot detect system object id -------");
			result.put("devAutoJudgeResult", new DevAutoJudgeResponse());
			return result;
		}
		
		Map<String,Object> devAutoJudgeResult = null;
		// The inner map's status is "s" only when maker, device and OS were all identified.
		devAutoJudgeResult = this.getDevAutoJugeResult(snmpMonitoringConfig, sysObjectId, authFlg);
		result.put("devAutoJudgeResult", devAutoJudgeResult.get("result"));
		
		// An incomplete identification is sent to sendAutoJudgeResult only in authenticated mode,
		// carrying its unknown code and sysDescr.
		if(devAutoJudgeResult.get("status").equals("f") && authFlg) {
			sendUnKnownDevInfo((DevAutoJudgeResponse)devAutoJudgeResult.get("result"));
		} 
		
		// The outer status is "s" whenever the sysObjectID was read, even if identification is
		// incomplete.
		result.put("status", "s");
		return result;
	}
	
	/**
	 * The second argument is matched as an OID by findMakerByOid. Callers pass either the
	 * extracted enterprise prefix or the whole sysObjectID.
	 */
	protected JSONObject findMakerById(List<JSONObject> makerList,String makerId) {
		return deviceAutoJudgeService.findMakerByOid(makerList, makerId);
	}
	
	//Maker-Device-OS 조합 자동 판단
	protected Map<String,Object> getDevAutoJugeResult(SnmpMonitoringConfig snmpMonitoringConfig
												, String sysObjectId, boolean authFlg){
		// Identifies maker, then device, then OS, in three stages. Each stage depends on the
		// previous one, and the first miss returns with an unknown code: 0 for maker, 1 for
		// device, 2 or 3 for OS.
		DevAutoJudgeResponse devAutoJudgeResponse = new DevAutoJudgeResponse();
		Map<String,Object> result = new HashMap<>();
		result.put("status", "f");
		
		// Status becomes "s" only when all three flags end up true.
		boolean makerFlg=false, deviceFlg=false, osVerFlg=false;
		
		try {
			/***********************************************************
			 * (1) sysObjectID에서 MakerID를 정규식으로 추출
			 * (2) maker, device, os 정보 목록에서 데이터 판단
			 ***********************************************************/
			
			// sysObjectId 앞에 "." 인 경우에도 makerId 추출 가능
			String regex = "1.3.6.1.4.1.(\\d+)";
			// The dots in the pattern are unescaped, so each matches any character. find() scans
			// the whole string, so a leading "." in the sysObjectID does not prevent a match.
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(sysObjectId);
			String makerId = "";
			if(m.find()) {
				// group() returns the whole match, not the captured digits. For
				// "1.3.6.1.4.1.12345.2.7", makerId is "1.3.6.1.4.1.12345". With no match it stays
				// "".
				makerId = m.group();
			}

			List<JSONObject> makerList = null;
			//(1) maker_id로 자동 판단
			makerList = getMakerList(authFlg);
			// The first lookup uses the enterprise prefix. The fallback below retries with the
			// full sysObjectID, for catalogue entries registered under the device's whole OID.
			JSONObject makerObj = findMakerById(makerList, makerId);
			if(makerObj==null) {
				// 예외케이스
				// 접두어 1.3.6.1.4.1(1.3.6.1.4.1.{maker_id}.*)를 제외하고는 구분 불가능한 장비
				// 전체적으로 sysObjectId가 유일한 OID인 케이스(1.3.6.1.4.1.{maker_id} only)
				makerObj = findMakerById(makerList, sysObjectId);
			}
			// The maker id passes through String.valueOf and toInt, so a missing device_maker_id
			// becomes 0 rather than throwing.
			if(makerObj !=null ) {
				devAutoJudgeResponse.setMakerOid((String)makerObj.get("maker_oid"));
				devAutoJudgeResponse.setMakerName((String)makerObj.get("maker_name"));
				devAutoJudgeResponse.setMakerId(NumberUtils.toInt(String.valueOf(makerObj.get("device_maker_id"))));
				makerFlg = true;
			}
			// Unknown code 0: no maker matched. The response keeps the extracted prefix and the
			// raw sysObjectID, plus sysDescr from a second SNMP query, for the unknown-device
			// report.
			if(!makerFlg) {
				// null이면 장비 미판단
				// 장비, os 정보 없이 makerid만 input
				devAutoJudgeResponse.setMakerOid(makerId);
				devAutoJudgeResponse.setDeviceOid(sysObjectId);
				devAutoJudgeResponse.setUnKnownCode(0);
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
				
				result.put("result", devAutoJudgeResponse);
				return result;
			}
			
			List<JSONObject> deviceList = null;
			//(2) device_oid로 자동 판단
			deviceList = getDeviceList(devAutoJudgeResponse.getMakerOid(), authFlg);
			// Only devices of the identified maker are searched, by exact OID equality. Entries
			// without device_oid are skipped.
			for(JSONObject obj : deviceList) {
				if(obj.get("device_oid")==null) {
					continue;
				}
				
				String oid = (String)obj.get("device_oid");
				// Catalogue OIDs are compared without a leading dot, while the stored device OID
				// keeps the catalogue's original spelling.
				if(oid.startsWith(".")) {
					oid = oid.substring(1,oid.length());
				}
				if(sysObjectId.equals(oid)) {
					devAutoJudgeResponse.setDeviceOid((String)obj.get("device_oid"));
					devAutoJudgeResponse.setDeviceName((String)obj.get("device_name"));
					devAutoJudgeResponse.setDeviceId(NumberUtils.toInt(String.valueOf(obj.get("device_code_id"))));
					deviceFlg = true;
					break;
				}
			}
			
			// Unknown code 1: maker known, device not. The raw sysObjectID is recorded as the
			// device OID.
			if(!deviceFlg) {
				// null이면 장비 미판단
				// makerId정보와 sysObjectId(DeviceOid)정보 input
				devAutoJudgeResponse.setDeviceOid(sysObjectId);
				devAutoJudgeResponse.setUnKnownCode(1);
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
				
				result.put("result", devAutoJudgeResponse);
				return result;
			}	
			
			List<JSONObject> osList = null;
			  //(3) OS oid값을 SNMP로 조회해 OS 버전 판단
			  osList = getOsList(devAutoJudgeResponse.getMakerOid(), devAutoJudgeResponse.getDeviceOid(), authFlg);
			
			  // tmpOid remembers the last OS OID queried. tmpForwardMatch and tmpPartialMatch hold
			  // the best prefix and substring matches so far, and originOsTypeName the last value
			  // that matched nothing.
			  String tmpOid = "";
			  String tmpForwardMatch = "";
			  String tmpPartialMatch = "";
			  String originOsTypeName = "";
			  QueryData r = null;
			  for(JSONObject obj : osList) {
				  if(obj.get("os_oid")==null) {
						continue;
					}
				  String oid = (String)obj.get("os_oid");
				  // A GET is issued only when os_oid differs from the previous entry's.
				  // Consecutive catalogue entries with the same OID share one query, and entries
				  // in between reset that sharing.
				  if(!tmpOid.equals(oid)) {
					  tmpOid = oid;  
					  r = null;
					  try {
						    // Each distinct OS OID gets a new SnmpUtil with the default query
						    // timeout. The port comes from collect_snmp_port, default 161.
						    SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(), snmpMonitoringConfig.getSnmpV3Option());
							snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
							// The agent port is collect_snmp_port (default 161).
							r = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), ApplicationConfigUtil.getIntValue("collect_snmp_port", 161), snmpMonitoringConfig.getCommunity(), oid);
					  } catch(Exception e) {
						  // A failed query only logs. r stays null, and the entries for that OID
						  // are skipped.
						  logger.error(e.getMessage());
					  }
				  }

				  if(r==null || r.getValue()=="") {
					 continue;
				  }

				  
				  String osTypeName = (String)obj.get("os_type_name");
				  // An exact match wins at once and ends the loop. Otherwise prefix matches are
				  // preferred, and among them the longest OS type name.
				  if(r.getValue().equals(osTypeName)) {
					  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
					  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
					  devAutoJudgeResponse.setOsTypeName(osTypeName);
					  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
					  osVerFlg = true;
					  
					  break;
				  } else if(r.getValue().startsWith(osTypeName)) {//SNMP 수집 값이 os_type_name으로 시작, 서브 버전 있는 경우
					  // Only a longer name replaces the current prefix match. For a value "7.1.3b"
					  // with catalogue names "7" and "7.1", "7.1" is kept whichever comes first.
					  // An empty name never qualifies, since 0 is not less than 0.
					  if(tmpForwardMatch.length()<osTypeName.length()) {
						  tmpForwardMatch = osTypeName;
						  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
						  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
						  devAutoJudgeResponse.setOsTypeName(osTypeName);
						  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
						  osVerFlg = true;
					  }
				  } else if(tmpForwardMatch.isEmpty() && r.getValue().contains(osTypeName)) {//SNMP 수집 값에 os_type_name 포함
					  // Substring matches count only while no prefix match has been seen, and the
					  // longest name wins. A later prefix match still overrides a substring
					  // choice, because the prefix branch compares against the prefix length
					  // alone.
					  if(tmpPartialMatch.length()<osTypeName.length()) {
						  tmpPartialMatch = osTypeName;
						  devAutoJudgeResponse.setOsOid((String)obj.get("os_oid"));
						  devAutoJudgeResponse.setOsName((String)obj.get("os_name"));
						  devAutoJudgeResponse.setOsTypeName(osTypeName);
						  devAutoJudgeResponse.setOsId(NumberUtils.toInt(String.valueOf(obj.get("device_os_id"))));
						  osVerFlg = true;
					  }
				  } else { //SNMP 수집 값 존재, 버전 매치 못할 경우
					  // Holds the last value read that matched no entry. It is reported as the OS
					  // type name for unknown code 3.
					  originOsTypeName = r.getValue();
				  }
			  }
			  
			// No OS matched. Code 3 means a value was read but matched nothing, and the last
			// queried OID is recorded with it. Code 2 means nothing usable was read.
			if(!osVerFlg) {
				// null이면 장비 미판단
				// makerId정보, sysObjectId(DeviceOid)정보, oidvalue(OsTypeName)정보 입력
				// osTypeName 이 있으면서 빈값이 아닐 경우 조회한 oid값을 같이 준다
				devAutoJudgeResponse.setOsTypeName(originOsTypeName);
				if(originOsTypeName != null && originOsTypeName != "") {
					devAutoJudgeResponse.setOsOid(tmpOid); 
					devAutoJudgeResponse.setUnKnownCode(3);
				} else {
					devAutoJudgeResponse.setUnKnownCode(2);
				}
				
				
				String sysDescr = getSystemDescr(snmpMonitoringConfig);
				devAutoJudgeResponse.setSysDescr(sysDescr);
			}
			
			// A full identification is the only case reported as "s". Every partial result keeps
			// "f", which triggers the unknown-device report in authenticated mode.
			if(makerFlg && deviceFlg && osVerFlg) {
				result.put("status", "s");
			}
			
		} catch(Exception e) {
			// An exception at any stage leaves the fields set so far in the response and the
			// status at "f".
			logger.error(e.getMessage(), e);
		} 
		
		result.put("result", devAutoJudgeResponse);
		return result;
	}
	
	/**
	 * The three catalogue lookups are protected, so a subclass can supply other lists. authFlg is
	 * passed through unchanged.
	 */
	protected List<JSONObject> getMakerList(boolean authFlg){
		return deviceAutoJudgeService.getMakerList(authFlg);
	}
	
	protected List<JSONObject> getDeviceList(String makerOid, boolean authFlg){
		return deviceAutoJudgeService.getDeviceList(makerOid, authFlg);
	}
	
	protected List<JSONObject> getOsList(String makerOid, String deviceOid, boolean authFlg){
		return deviceAutoJudgeService.getOsList(makerOid, deviceOid, authFlg);
	}
	
	/**
	 * Forwards an incomplete identification to deviceAutoJudgeService. The caller discards the
	 * returned map.
	 */
	private Map<String,Object> sendUnKnownDevInfo(DevAutoJudgeResponse devAutoJudgeResponse) {
		return deviceAutoJudgeService.sendAutoJudgeResult(devAutoJudgeResponse);
	}
	
	/**
	 * monitoring service register
	 * 모니터링 서비스 등록
	 * 
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @return 처리 결과(status)
	 */
	@RequestMapping("/col/monitoringServiceRegister.do")
	public @ResponseBody Map<String, Object> monitoringServiceRegister(HttpServletRequest req, HttpServletResponse resp) {
		// scan_mode must be present, because equalsIgnoreCase is called on it.
		String scanMode = req.getParameter("scan_mode");
		Map<String, Object> model = new HashMap<>();
		
		//네트스테어 및 monitor에서  요청한 모니터링 서비스 등록 요청인지 구분
		if(scanMode.equalsIgnoreCase("nss")) {
			// "nss", compared case-insensitively, selects the catalogue-driven path. Any other
			// value selects the plugin-driven standalone path.
			model = monitoringServiceRegisterNetStare(req, resp);			
		}else {
			model = monitoringServiceRegisterStandalone(req, resp);
		}
		// Only a successful registration requests a sync and reloads the collect list, so the new
		// collect rows start being polled.
		if(((String)model.get("status")).equals("s")) {
			
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;
	}
	
	
	@RequestMapping(value = "/col/monitoringServiceForceRegister.do")
	public @ResponseBody Map<String, Object> monitoringServiceForceRegister(HttpServletRequest req, HttpServletResponse resp){				
		// Registers SNMP watch items without re-running their plugin check. The items come
		// Base64-encoded in watchData, with exactly the keys the nss path writes into fail_list
		// for items whose check returned nothing.
		Map<String, Object> model = new HashMap<String, Object>();
		
		Integer deviceId = getParamInteger(req, "device_id", null);
		String deviceName = getParamString(req, "device_name", "");
		String community = req.getParameter("community");
		String snmpVersion = getParamString(req, "snmp_version", "1");
		String snmpUserid = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel = getParamString(req, "snmp_level", "1");			
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");
		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");
		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		
		// The device's changes in this method stay in memory. updateDevice is not called here, and
		// the values only feed the collect rows built below.
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		// Must run before setDeviceName, because renameDevice compares the stored name with the
		// new one to decide whether syslog applications need renaming.
		renameDevice(dev, deviceName);
		dev.setDeviceName(deviceName);
		dev.setCommunity(community);
		dev.setSnmpVersion(snmpVersion);
		dev.setSnmpUserId(snmpUserid);
		dev.setSnmpSecurityLevel(snmpSecurityLevel);
		dev.setSnmpAuthProtocol(snmpAuthProtocol);
		dev.setSnmpAuthPassword(snmpAuthPassword);
		dev.setSnmpPrivProtocol(snmpPrivProtocol);
		dev.setSnmpPrivPassword(snmpPrivPassword);
		dev.setSnmpContextname(snmpContextname);
		dev.setSnmpEngineid(snmpEngineid);
		dev.setWatchLogKeepDay(watchLogKeepDay);
		dev.setCollLogKeepDay(collLogKeepDay);
		dev.setCollLogKeepUnit(collLogKeepUnit);
		dev.setCollLogKeepCond(collLogKeepCond);		
		dev.setMonitorInterval(monitorInterval);
		
		String message = "";
		String status = "s";
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		// A blank watchData decodes to an empty array, or to whatever MonParamJson.parseArray
		// makes of it, and then nothing is registered.
		JSONArray array = MonParamJson.parseArray(getParamBase64DecodedString(req, "watchData", ""));
		for (int i = 0 ; i < array.size() ; i++){
			JSONObject json = (JSONObject) array.get(i);
			
			// Each item gets its own SNMP collect row carrying the device's current SNMP
			// credentials and interval.
			SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
			svcVo.setCommunity(dev.getCommunity());
			svcVo.setSnmpLevel(dev.getSnmpSecurityLevel() + "");
			svcVo.setSnmpVersion(dev.getSnmpVersion() + "");
			svcVo.setSnmpUserId(dev.getSnmpUserId());
			svcVo.setpAuthProtocol(dev.getSnmpAuthProtocol() + "");
			svcVo.setpAuthPassword(dev.getSnmpAuthPassword());
			svcVo.setSnmpPrivProtocol(dev.getSnmpPrivProtocol() + "");
			svcVo.setSnmpPrivPassword(dev.getSnmpPrivPassword());
			svcVo.setSnmpContextname(dev.getSnmpContextname());
			svcVo.setSnmpEngined(dev.getSnmpEngineid());
			svcVo.setMonitorInterval(dev.getMonitorInterval());
			svcVo.setCollectName((String)json.get("collectName"));
			
			MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();			
			mpmVo.setAnalysisType((String) json.get("analysisType"));
			mpmVo.setCollectDispName((String) json.get("monItemName"));
			mpmVo.setCollectDispNameMod((String) json.get("monItemName"));
			mpmVo.setCollectId(null);
			mpmVo.setDel("0"); // 삭제 플래그
			mpmVo.setIpAddress((String) json.get("ipAddress"));
			mpmVo.setMonAction("1"); // 모니터링 액션
			mpmVo.setMonModId((String) json.get("monModId"));
			mpmVo.setMonItemId((String) json.get("monItemId"));
			mpmVo.setMonModParam((String)json.get("rawMonModParamList")); // real monitoring param . collect_monitoring_param에 저장될 값
			mpmVo.setMonItemParam((String)json.get("chgMonModParam")); // real monitoring param . collect_monitoring_param에 저장될 값
			mpmVo.setMonitoringId(null);
			// The timeout arrives as a string, because the nss path stores it with timeout+"".
			mpmVo.setTimeout((String) json.get("timeout"));
			mpmVo.setVersion("1.0.0");
			// Caution after 1 and warning after 3 are the same defaults the nss path uses.
			mpmVo.setCautionCount(1);
			mpmVo.setWarningCount(3);
			mpmVo.setRegDate(nowDate);
			mpmVo.setModDate(nowDate);
			
			// Items already registered for this device are skipped, so resubmitting the same list
			// creates no duplicates. No alert conditions are attached, since the list stays empty.
			if(!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				
				// A failure marks the response "f" but the loop continues with the remaining
				// items.
				if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			}
		}
		// The collect list is reloaded even when some registrations failed, so those that
		// succeeded start at once.
		DeviceCache.getInstance().loadCollectList();
		
		model.put("message", message);
		model.put("status", status);
		
		return model;
	}	
	
	private boolean registerSnmpMonitoringService(DeviceMgmtVO vo, 
			MonitoringParamMgmtVO mpmVo, SnmpMonitoringMgmtVO svcVo, List<AlertConditionMgmtVO> alertConditionList){
		
		// Chains three inserts: the SNMP collect, its monitoring parameters, then its alert
		// e-mails. It returns true only if all three return 0. Earlier inserts are not undone here
		// when a later one fails.
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		Integer groupId = vo.getGroupId();
		Integer deviceId = vo.getDeviceId();		
		// Collect rows created here use UDP. registerPortMonitorService uses TCP.
		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		// The IP and name come from a fresh read of the device, not from the passed-in object.
		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(vo.getSysObjectId());
		svcVo.setProtocol(protocol);
		svcVo.setOid("");
		svcVo.setOidOptValue("");
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);
		
		// The monitoring parameter row needs the collect id that insertSnmpMonitoring sets on
		// svcVo. A null id stops the chain.
		if(collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {
			if(svcVo.getCollectId() != null) {				
				mpmVo.setCollectId(svcVo.getCollectId());
				if(collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0) {
					if(collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0){
						
						return true;
					}
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * Registers one plugin-OID or interface collect with no monitoring-parameter row. Used by the
	 * standalone path, where oidOpt is the interface name or plugin target.
	 */
	private boolean registerSnmpMonitoringService(DeviceMgmtVO dev, String collectName, String community, String oid, String oidOpt, List<AlertConditionMgmtVO> alertConditionList){
		// Idempotent: an existing collect for the same device, OID and option returns true without
		// inserting.
		Integer collectId = collectMgmtService.selectExistSnmpCollectId(dev.getDeviceId(), oid, oidOpt);
		
		if (collectId != null) {
			return true;			
		}
		
		Integer groupId = dev.getGroupId();
		Integer deviceId = dev.getDeviceId();
		String protocol = "UDP";
		String reg_date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);		
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(dev.getSysObjectId());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol(protocol);
		// The option value doubles as the collect target, which is how each interface gets its own
		// row.
		svcVo.setTarget(oidOpt);
		svcVo.setCollectName(collectName);
		svcVo.setCommunity(community);
		svcVo.setOid(oid);
		svcVo.setOidOptValue(oidOpt);
		svcVo.setRegDate(reg_date);
		svcVo.setAlertConditionList(alertConditionList);

		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {	
			return true;
		}
		
		return false;
	}
	
	private boolean registerPingMonitorService(DeviceMgmtVO dev, MonitoringParamMgmtVO mpmVo, String collectName) {
		// Creates one ping collect plus its monitoring parameters and alert e-mails, following the
		// same insert chain as the SNMP variant.
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());			
		pVo.setCollectType("PNG");
		pVo.setGroupId(dev.getGroupId());
		pVo.setDeviceId(dev.getDeviceId());
		pVo.setDeviceName(dev.getDeviceName());
		pVo.setDeviceIp(dev.getDeviceIp());
		pVo.setMonitorInterval(dev.getMonitorInterval());
		pVo.setCollectName(collectName);
		pVo.setModDate(nowDate);
		pVo.setRegDate(nowDate);
		pVo.setAlertConditionList(alertConditionList);
		
		// The row is always inserted. A ping flag other than "1" only marks it deleted. getPing
		// must not be null.
		if(dev.getPing().equalsIgnoreCase("1")) {
			pVo.setDeleted(false);
		} else {
			pVo.setDeleted(true);
		}
		
		// As in the SNMP chain, the collect id set by the first insert links the parameter row,
		// and any non-zero result returns false.
		if(collectMgmtService.insertPingMonitoring(pVo) == 0) {
			if(pVo.getCollectId() != null) {
				mpmVo.setCollectId(pVo.getCollectId());
				if(collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0) {
					if(collectMgmtService.insertCollectAlertEmail(pVo.getCollectId(), alertEmailList) == 0) {						
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	

	/**
	 * Makes sure the standalone path's two ping collects, "run" and "ttl", exist for the device,
	 * creating whichever is missing. Insert results are not checked.
	 */
	private void registerPingMonitorService(DeviceMgmtVO dev, Locale locale) {
		
		// The string is appended to the existence query as an SQL fragment and names the collect
		// to look for.
		String extCond = " and collect_name ='run' ";
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PNG", extCond)) {
			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());
			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("run");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			// As in the other ping variant, a ping flag other than "1" stores the row as deleted.
			if(dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);
			
			collectMgmtService.insertPingMonitoring(pVo);
		}
		
		extCond = " and collect_name ='ttl' ";
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PNG", extCond)) {
			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());
			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("ttl");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			if(dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);
			
			collectMgmtService.insertPingMonitoring(pVo);
		}
	}	
	
	private boolean registerPortMonitorService(DeviceMgmtVO vo, List<String> openPortList) {
		
		// An empty port list counts as success. Otherwise the loop stops at the first port that
		// fails and returns that result.
		if(openPortList.size() == 0) {
			
			return true;
		}
				
		boolean result = false;
		for(String port : openPortList) {
			result = registerPortMonitorService(vo, port);
			if(result == false){
				break;
			}
		}
		
		return result;
	}

	private boolean registerPortMonitorService(DeviceMgmtVO dev, String port) {
		
		// Single quotes are doubled so the port can sit inside the quoted SQL fragment. "80"
		// yields " and TARGET = '80' ", and a'b yields 'a''b'.
		String extCond = new StringBuilder(" and TARGET = '").append(port.replace("'", "''")).append("' ").toString();
		// An existing port collect counts as success, so reruns add nothing.
		if (collectMgmtService.isExistCollect(dev.getDeviceId(), "PMT", extCond)) {
			
			return true;
		}
				
		PortMonitoringMgmtVO svcVo = new PortMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setCollectType("PMT");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol("TCP");
		svcVo.setCollectName("port");
		svcVo.setTarget(port);
		// The collect takes the device's registration date rather than the current time.
		svcVo.setRegDate(dev.getRegDate());
		
		if(collectMgmtService.insertPortMonitoring(svcVo) == 0) {
			
			return true;
		}
		
		return false;
	}
	
	@RequestMapping(value = "/col/deviceUpdate.do")
	public @ResponseBody Map<String, Object> deviceUpdate(HttpServletRequest req, HttpServletResponse resp){
		// Updates a device, re-runs identification and pushes the changes out to collect
		// intervals, syslog applications, the Dsvserver table and the monitoring parameters.
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";

		Integer deviceId = getParamInteger(req, "device_id", null);		
		String deviceName = getParamString(req, "device_name", "");
		String deviceIp = getParamString(req, "device_ip", "");
		String timeZone = getParamString(req, "time_zone", "");
		String icon = getParamString(req, "icon", "");
		// community is read raw, and null or empty becomes "public" below. Every other SNMP field
		// gets a default from getParamString.
		String community = req.getParameter("community");
		String snmpVersion = getParamString(req, "snmp_version", "1");
		String snmpUserid = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel = getParamString(req, "snmp_level", "1");			
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");
		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");		
		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));
		// The skip schedule is stored even when the device update below fails.
		String skipTimeList = getParamString(req, "skip_time_list", "");
		
		if(community == null || community.isEmpty() == true)
			community = "public";

		// A missing device_id makes selectDevice receive null, and the code below dereferences the
		// result.
		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);		
		upsertSkipTimeList(deviceId, skipTimeList);
		// Runs before the name and IP are overwritten, so syslog applications are matched by the
		// old IP and renamed only if the name really changed.
		renameDevice(vo, deviceName);
		
		/* DeviceIp 변경 됨을 판단하기 위해 vo의 값을 설정해주기전에 변경 플레그 설정 */
		boolean deviceIpChanged = false;
		boolean communityChanged = false;
		// The previous values are captured before the setters below, since the change flags depend
		// on them.
		String prevDeviceIp = vo.getDeviceIp();
		String prevCommunity = vo.getCommunity();
		
		if(!deviceIp.equals(prevDeviceIp))
			deviceIpChanged = true;
		
		if(!prevCommunity.equals(community))
			communityChanged = true;

		vo.setCommunity(community);
		vo.setDeviceIp(deviceIp);
		vo.setDeviceName(deviceName);
		vo.setTimezone(timeZone);
		vo.setIcon(icon);

		vo.setSnmpVersion(snmpVersion);
		vo.setSnmpUserId(snmpUserid);
		vo.setSnmpSecurityLevel(snmpSecurityLevel);
		vo.setSnmpAuthProtocol(snmpAuthProtocol);
		vo.setSnmpAuthPassword(snmpAuthPassword);
		vo.setSnmpPrivProtocol(snmpPrivProtocol);
		vo.setSnmpPrivPassword(snmpPrivPassword);
		vo.setSnmpContextname(snmpContextname);
		vo.setSnmpEngineid(snmpEngineid);
		vo.setWatchLogKeepDay(watchLogKeepDay);
		vo.setCollLogKeepDay(collLogKeepDay);
		vo.setCollLogKeepUnit(collLogKeepUnit);
		vo.setCollLogKeepCond(collLogKeepCond);
		vo.setMonitorInterval(monitorInterval);

		// Everything after the update, the status "s" included, depends on updateDevice returning
		// 0.
		if(groupDeviceMgmtService.updateDevice(vo) == 0){
			Map<String, Object> autoJudgeResult = null;
			if(AuthManager.getInstance().authenticate() != null)
				autoJudgeResult = getAppDevAutoJudgeResult(deviceId, true);
			else
				autoJudgeResult = getAppDevAutoJudgeResult(deviceId, false);
			// The identification is copied without checking its status. When the device cannot be
			// probed, the empty response's values are written over the previous identification.
			DevAutoJudgeResponse autoJudgeResponse = (DevAutoJudgeResponse)autoJudgeResult.get("devAutoJudgeResult");
			vo.setDeviceMakerId(autoJudgeResponse.getMakerId());
			vo.setDeviceMakerName(autoJudgeResponse.getMakerName());
			vo.setDeviceMakerOid(autoJudgeResponse.getMakerOid());
			vo.setDeviceCodeId(autoJudgeResponse.getDeviceId());
			vo.setDeviceCodeName(autoJudgeResponse.getDeviceName());
			vo.setDeviceCodeOid(autoJudgeResponse.getDeviceOid());
			vo.setDeviceOsId(autoJudgeResponse.getOsId());
			vo.setDeviceOsName(autoJudgeResponse.getOsName());
			vo.setDeviceOsOid(autoJudgeResponse.getOsOid());
			
			// Second write of the same row, carrying the fresh identification.
			groupDeviceMgmtService.updateDevice(vo);
			status = "s";
			
			/* 모니터링 인터벌 값을 DEVICE_MGMT 테이블과 일치 시킨다. */
			List<String> collectTypeList = Lists.newArrayList();
			collectTypeList.add("ACL");
			collectTypeList.add("OFA");
			collectTypeList.add("BOX");
			collectTypeList.add("GWA");
			collectTypeList.add("TAC");
			collectTypeList.add("CTO");
			collectTypeList.add("PLG");
			// Only these collect types are aligned with the new device interval. Ping, SNMP and
			// port collects keep theirs, though the registration paths also call
			// updateCollectInterval.
			collectMgmtService.updateCollectIntervalEx(deviceId, null, collectTypeList, monitorInterval);
			
			String userId = SecurityLoginInfo.instance().getUserId();
			DsvMgmtService dsvMgmtService = new DsvMgmtService();
			dsvMgmtService.updateDeviceName(userId, vo.getGroupId(), deviceId, deviceName);
			
			/* IP 주소가 변경 되었으면, 모니터링 파라미터의 IP를 바꾸고 syslog 애플리케이션을 다시 등록해야 한다. */
			/* 인스턴스를 멀게 가진 SyslogApplicationInstance 들이 존재하므로 이들을 모두 지운다. */
			if(deviceIpChanged == true){
				
				// Monitoring parameters that stored the old IP get the new one.
				collectMgmtService.updateCollectMonitoringParamDeviceIp(deviceId, prevDeviceIp, deviceIp);
				// All syslog applications, for every device, are destroyed and rebuilt from the
				// database.
				SyslogApplicationManager.instance().destroy();
				List<SyslogApplicationMgmtVO> syslogDeviceApplicationList = collectMgmtService.selectSyslogApplicationList();
				
				for(SyslogApplicationMgmtVO v : syslogDeviceApplicationList) {
					SyslogApplicationManager.instance().addSyslogApplication(v);
				}
				
			} else {
				
				/* 모두 지우지 않고 해당 디바이스의 인스턴스만 업데이트 한다. */
				String subCondition = new StringBuilder(" and  d.DEVICE_ID = ").append(deviceId).append(" ").toString();			
				// The device id is an Integer, so the appended fragment holds only digits. At most
				// 1000 syslog applications of this device are refreshed.
				List<SyslogApplicationMgmtVO> syslogListOfDevice = collectMgmtService.selectSyslogApplicationList(subCondition, 0, 1000);
				for(SyslogApplicationMgmtVO syslog : syslogListOfDevice) {
					SyslogApplicationManager.instance().updateSyslogApplication(syslog);
				}
			}
			
			// Monitoring parameters get the new community only when it actually changed.
			if(communityChanged == true) {
				collectMgmtService.updateCollectMonitoringParamCommunity(deviceId, community);
			}
		}
		
		// The DNS registration and the sync run even when the update failed. The status then stays
		// "f".
		DnsLookupCache.getInstance().addDomain(vo.getDeviceIp());
		SyncManager.startSync();
		
		model.put("status", status);
	
		return model;
	}

    /**
     * Propagates a device rename to the syslog receiver. Of all the device's collect types, only
     * "SYS" triggers any work.
     */
    protected void renameDevice(DeviceMgmtVO vo, String newDeviceName) {
        if (vo == null)
            return;

        // The stored name must not be null. An unchanged name returns before any collect query.
        if (vo.getDeviceName().equals(newDeviceName))
            return;

        // A set, so each collect type is handled once however many collects share it.
        Set<String> collectTypes = Sets.newHashSet();
        List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, vo.getDeviceId(), "");

        for (Map<String, String> col : collectList) {
            String collectType = col.get("collect_type");
            collectTypes.add(collectType);
        }

        for (String collectType : collectTypes) {
            try {
                // Syslog applications are matched by the device's current IP. Callers invoke this
                // before changing the IP.
                if (collectType.equals("SYS")) {
                    SyslogApplicationManager.instance().updateDeviceNameOfSyslogApplication(vo.getDeviceIp(),
                            newDeviceName);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @RequestMapping(value = "/col/deviceList.do")
    @ResponseBody
    public Map<String, Object> deviceList(HttpServletRequest req, HttpServletResponse resp) {
        // Answers a DataTables request with no paging: every device up to max_device_count,
        // optionally limited to one group.
        String d = req.getParameter("draw"); // 몇번째 조회인지.
        int draw = Integer.valueOf(d);

        String groupId = req.getParameter("group_key");
        String subCondition = "";
        // A blank group_key lists devices of all groups.
        if (groupId != null && !groupId.isEmpty()) {
            // only a numeric group key goes into the SQL condition
            long groupKey = NumberUtils.toLong(groupId);
            // toLong turns a non-numeric key into 0, so only a number reaches the SQL. The
            // condition matches the group and its direct children only.
            subCondition = new StringBuilder(" and g.GROUP_ID in  ( select group_id from ODI_GROUP where group_id = ")
                    .append(groupKey).append(" or pgroup_id = ").append(groupKey).append(" ) ").toString();
        }

        int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);

        List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceListEx(0, maxDeviceCount, subCondition);

        // 조회할 칼럼을 리스트에 넣어준다.
        List<List> list = Lists.newArrayList();

        for (DeviceMgmtVO dev : deviceList) {
            // Column order is icon, name, IP, type name, id, availability. The client addresses
            // columns by these positions.
            List<String> item = new ArrayList<String>();

            item.add(dev.getIcon());
            item.add(dev.getDeviceName());
            item.add(dev.getDeviceIp());

            item.add(dev.getDeviceTypeName());
            item.add(String.valueOf(dev.getDeviceId()));
            item.add(String.valueOf(dev.getAvail()));

            list.add(item);

        }

        // datatables 의 형식에 맞게 json을 응답해준다.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("draw", draw);
        // Both totals are the number of rows returned, because the whole list is sent at once.
        model.put("recordsTotal", deviceList.size());
        model.put("recordsFiltered", deviceList.size());
        model.put("data", list);

        return model;
    }

    @RequestMapping(value = "/col/deviceSelect.do")
    @ResponseBody
    public Map<String, Object> deviceSelect(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();

        // Accepts ids from the client's device tree, where nodes are prefixed "dev:". "dev:42"
        // selects device 42. A blank or non-numeric id throws NumberFormatException.
        String deviceIdStr = getParamString(req, "device_id", "");
        deviceIdStr = deviceIdStr.replace("dev:", "");
        Integer deviceId = Integer.valueOf(deviceIdStr);

        DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
        DeviceSkipMgmtVO deviceSkip = groupDeviceMgmtService.selectDeviceAlertSkip(deviceId);
        // The returned watch-log keep days come from the environment setting, default 90 (3 * 30),
        // not from the stored device.
        device.setWatchLogKeepDay(envMgmtService.getInteger("watch_log_keep_days", 3 * 30));

        // One entry per collect type the device uses, with its localised display name.
        List<String> tmpList = collectMgmtService.selectDistinctCollectTypeList(device.getDeviceId());
        List<Map<String, String>> collectTypeList = Lists.newArrayList();

        for (String collectType : tmpList) {
            Map<String, String> item = Maps.newHashMap();
            item.put("collect_type", collectType);
            item.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
            collectTypeList.add(item);
        }

        String isLscLicFree = "N";

        // Outside the license grace period both keep periods are shown as 10 days, and
        // isLscLicFree tells the client about the restriction. The stored device is not changed.
        if (!LicenseManager.isWithinGracePeriod()) {
            device.setCollLogKeepDay(10);
            device.setWatchLogKeepDay(10);
            isLscLicFree = "Y";
        }

        model.put("status", "s");
        model.put("device", device);
        model.put("deviceSkip", deviceSkip);
        model.put("watchCount", collectMgmtService.selectCollectCount(null, deviceId));
        model.put("isLscLicFree", isLscLicFree);

        model.put("collectTypeList", collectTypeList);

        return model;
    }

    @RequestMapping(value = "/col/deviceRemove.do")
    @ResponseBody
    public Map<String, Object> deviceRemove(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);

        // The null first argument selects the removeDevice overload used for single deletions. Its
        // result is passed through as the status.
        String status = this.removeDevice(null, deviceId);

        // The cache is reloaded and a sync requested even if the removal failed.
        DeviceCache.getInstance().reloadAll();
        SyncManager.startSync();

        model.put("status", status);

        return model;

    }

    @RequestMapping("/col/deviceMove.do")
    @ResponseBody
    public Map<String, Object> deviceMove(HttpServletRequest req, HttpServletResponse resp) {

        // Moves a device to another group, renumbers its new siblings and refreshes the syslog and
        // MQTT registrations that carry its group.
        String deviceId = req.getParameter("device_id");
        String groupId = req.getParameter("group_id");

        // The position parameter is read but not used. The order comes from siblings[].
        req.getParameter("position");

        String siblings[] = req.getParameterValues("siblings[]");

        // Strips the tree's "dev:" prefix, so deviceId is a plain number string for the
        // comparisons below.
        deviceId = deviceId.replace("dev:", "");

        int isError = groupDeviceMgmtService.moveDevice(deviceId, groupId);

        if (isError == 0) {
            int orderNo = 0;
            // Sibling order numbers are the array indexes, as in groupMove. A request without
            // siblings[] throws NullPointerException once the move succeeds.
            for (orderNo = 0; orderNo < siblings.length; orderNo++) {
                String currentDeviceId = siblings[orderNo];
                currentDeviceId = currentDeviceId.replace("dev:", "");

                groupDeviceMgmtService.updateDeviceOrderNo(currentDeviceId, orderNo);
            }

            // the syslog receiver's applications of the moved device take its new group
            for (SyslogApplicationMgmtVO v : collectMgmtService.selectSyslogApplicationList()) {
                // Device ids are compared as strings against the stripped id.
                if (String.valueOf(v.getDeviceId()).equals(deviceId)) {
                    SyslogApplicationManager.instance().updateSyslogApplication(v);
                }
            }
            // and so do its MQTT subscribers, while the MQTT server runs
            if (MqttServerManager.getInstance() != null) {
                // MQTT subscribers are refreshed only while an MqttServerManager instance exists.
                // toInt gives 0 for a non-numeric id.
                for (MqttMgmtVO m : collectMgmtService.selectMqttCollectionList(NumberUtils.toInt(deviceId), null, false)) {
                    MqttServerManager.getInstance().updateSubscriber(m);
                }
            }

            SyncManager.startSync();
        }

        Map<String, Object> model = new HashMap<String, Object>();
        String status = "s";

        model.put("status", status);

        return model;
    }

    @RequestMapping(value = "/col/getSupportSnmpList.do")
    @ResponseBody
    public Map<String, Object> getSupportSnmpList(HttpServletRequest req, HttpServletResponse resp) {
        // Lists what SNMP items can be collected from a device: plugin module results, three
        // per-interface items and the user-defined OIDs.
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
        // The plugin is chosen by the stored sysObjectID. The live probe below only checks that
        // the device answers.
        String sysObjectId = dev.getSysObjectId();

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

        // No answer to the probe ends the request with status "f" and a localised scan error.
        String sysObjectIdNew = getSystemObjectId(snmpMonitoringConfig);

        if (sysObjectIdNew == null || sysObjectIdNew.isEmpty()) {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.device.scan.error", req.getLocale()));
            return model;
        }

        // A stored OID without a plugin falls back to the same placeholder deviceRegister stores.
        if (!PluginManager.containSysObjectId(sysObjectId)) {
            logger.warn("No objectId database exist : {" + sysObjectId + "}");
            sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
        }

        List<String> ifList = snmpInterfaceManager.getInterfaceNameList(snmpMonitoringConfig);

        List<Map<String, String>> snmpItemList = Lists.newArrayList();
        PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

        logger.info(scannedpluginObject.getObjectGroup() + "," + scannedpluginObject.getObjectName() + ","
                + scannedpluginObject.getSysObjectId());

        JSPluginEngine_Rhino pluginEngine = new JSPluginEngine_Rhino(snmpMonitoringConfig);

        Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();
        while (iter.hasNext()) {
            String oid = iter.next();

            PluginModule module = (PluginModule) (scannedpluginObject.getPluginModules().get(oid));
            JSPluginQueryResult r;

            // Each module is queried once. A module whose query fails contributes nothing.
            r = pluginEngine.getResponse(sysObjectId, oid);
            if (r.isResult()) {
                for (Map<String, String> o : r.getResultList()) {
                    Map<String, String> item = Maps.newHashMap();

                    item.put("oid", module.getOid());

                    // Results with a name become one item per instance, with the name appended to
                    // the module OID. Module OID X with name eth0 gives "X:eth0".
                    if (o.containsKey("name")) {
                        item.put("name", module.getDispName() + " [" + o.get("name") + "]");
                        item.put("oid", module.getOid() + ":" + o.get("name"));
                        item.put("dispChange", "N");
                    } else {
                        item.put("name", module.getDispName());
                        item.put("oid", module.getOid());
                        item.put("dispChange", "N");
                    }
                    String theValue = o.get("value");
                    // A missing value or "NaN" means the device does not support the item, so it
                    // is left out.
                    if (theValue == null || theValue.equalsIgnoreCase("NaN")) {
                        logger.debug(module.getDispName() + " Skip...not supported");
                    } else {
                        snmpItemList.add(item);
                    }
                }
            }
        }

        String ifStatusTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_status", req.getLocale());
        String ifInBpsTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_in", req.getLocale());
        String ifOutBpsTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_out",
                req.getLocale());

        for (String ifName : ifList) {
            Map<String, String> item1 = Maps.newHashMap();

            item1.put("name", ifName + " [" + ifStatusTitle + "]");
            // These three OIDs are the ones monitoringServiceRegisterStandalone registers for
            // ifStatus, ifInTraffic and ifOutTraffic. Each is suffixed with the interface name.
            item1.put("oid", "1.3.6.1.4.1.9999.100.0.4.0:" + ifName);
            // Only the status item is marked dispChange "Y". The traffic items are "N".
            item1.put("dispChange", "Y");
            snmpItemList.add(item1);

            Map<String, String> item2 = Maps.newHashMap();

            item2.put("name", ifName + " [" + ifInBpsTitle + "]");
            item2.put("oid", "1.3.6.1.4.1.9999.100.0.4.2:" + ifName);
            item2.put("dispChange", "N");
            snmpItemList.add(item2);

            Map<String, String> item3 = Maps.newHashMap();

            item3.put("name", ifName + " [" + ifOutBpsTitle + "]");
            item3.put("oid", "1.3.6.1.4.1.9999.100.0.5.2:" + ifName);
            item3.put("dispChange", "N");
            snmpItemList.add(item3);
        }

        // User-defined OIDs are appended as they are, without a dispChange flag.
        OidMgmtService oidMgmtService = new OidMgmtService();
        List<OidMgmtVO> oidList = oidMgmtService.selectOidList();

        for (OidMgmtVO vo : oidList) {
            Map<String, String> item = Maps.newHashMap();

            item.put("name", vo.getTitle());
            item.put("oid", vo.getOid());
            snmpItemList.add(item);
        }

        model.put("snmpItemList", snmpItemList);
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/autoScan.html")
    public String autoScan(HttpServletRequest req, HttpServletResponse resp, Model model) {
        // Renders the scan result page. Its SNMP settings come straight from the request, not from
        // the stored device.
        String deviceId = req.getParameter("device_id");
        String deviceIp = req.getParameter("device_ip");
        String community = req.getParameter("community");
        String snmp_version = req.getParameter("snmp_version");
        String snmp_userid = req.getParameter("snmp_userid");
        String snmp_level = req.getParameter("snmp_level");
        String snmp_auth_protocol = req.getParameter("snmp_auth_protocol");
        String snmp_auth_password = req.getParameter("snmp_auth_password");
        String snmp_priv_protocol = req.getParameter("snmp_priv_protocol");
        String snmp_priv_password = req.getParameter("snmp_priv_password");
        String snmp_contextname = req.getParameter("snmp_contextname");
        String snmp_engineid = req.getParameter("snmp_engineid");

        SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(community);
        snmpMonitoringConfig.setIpAddress(deviceIp);
        snmpMonitoringConfig.setSnmpSecurityLevel(snmp_level);
        snmpMonitoringConfig.setSnmpVersion(snmp_version);
        snmpMonitoringConfig.setSnmpUserId(snmp_userid);

        snmpMonitoringConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmp_auth_protocol, 0));
        snmpMonitoringConfig.setSnmpAuthPassword(snmp_auth_password);
        snmpMonitoringConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmp_priv_protocol, 0));
        snmpMonitoringConfig.setSnmpPrivPassword(snmp_priv_password);

        snmpMonitoringConfig.setSnmpContextname(snmp_contextname);
        snmpMonitoringConfig.setSnmpEngineid(snmp_engineid);

        Locale locale = req.getLocale();

        // Any failure is only logged. The same view is still returned, without the status
        // attribute.
        try {

            String isLscLicFree = "N";

            if (!LicenseManager.isWithinGracePeriod()) {
                isLscLicFree = "Y";
            }

            // A non-numeric device_id is counted as device 0.
            model.addAttribute("watchCount",
                    collectMgmtService.selectCollectCount(null, Integer.valueOf(NumberUtils.toInt(deviceId))));
            // Matches the scan_mode value that monitoringServiceRegister routes to the
            // catalogue-driven path.
            model.addAttribute("scanMode", "nss");

            model = getNetstareAutoScanResult(deviceId, snmpMonitoringConfig, model, locale);
            model.addAttribute("isLscLicFree", isLscLicFree);
            model.addAttribute("status", "s");

        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }

        return "col/auto_scan_res";

    }

    @RequestMapping(value = "/col/getSupportWatchItemList.do")
    @ResponseBody
    public Map<String, Object> getSupportWatchItemList(HttpServletRequest req, HttpServletResponse resp) {
        // device_id is required, because intValue is called on it.
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);
        String collectType = getParamString(req, "collect_type");

        model.put("monItemList", getSupportWatchItemResult(deviceId.intValue(), collectType, req.getLocale()));
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/getSupportWatchItemParamList.do")
    @ResponseBody
    public Map<String, Object> getSupportWatchItemParamList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);
        String collectType = getParamString(req, "collect_type");
        String collectName = getParamString(req, "collect_name");
        String monItemId = getParamString(req, "mon_item_id");
        String monItemText = getParamString(req, "mon_item_text");

        // existCheck is false, so the form is always built from the catalogue's base item, not
        // from parameters already stored for the device.
        model.put("watchItemInfo",
                getSupportWatchItemParamResult(deviceId, collectType, monItemId, monItemText, false, req.getLocale()));
        model.put("collectName", collectName);
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/getWatchCountList.do")
    @ResponseBody
    public Map<String, Object> getWatchCountList(HttpServletRequest req, HttpServletResponse resp) {
        // Returns "deviceId:count" strings, one per device, with one count query per device.
        List<String> countList = new ArrayList<String>();

        List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceCommon();
        for (DeviceMgmtVO dev : deviceList) {
            String count = dev.getDeviceId() + ":" + collectMgmtService.selectCollectCount(null, dev.getDeviceId());
            countList.add(count);
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("countList", countList);
        model.put("status", "s");

        return model;
    }

    /**
     * Reads sysName.0 from the device. Returns "" when the query throws or returns null.
     */
    private String getSystemName(SnmpMonitoringConfig snmpMonitoringConfig) {
        // The agent port is collect_snmp_port (default 161).
        SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(),
                snmpMonitoringConfig.getSnmpV3Option());

        QueryData r1 = null;
        try {
            // sysName.0
            r1 = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), ApplicationConfigUtil.getIntValue("collect_snmp_port", 161), snmpMonitoringConfig.getCommunity(),
                    "1.3.6.1.2.1.1.5.0");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (r1 == null) {
            return "";
        }
        return r1.getValue();
    }

    private String getSystemObjectId(SnmpMonitoringConfig snmpMonitoringConfig) {
        return deviceAutoJudgeService.querySysObjectId(snmpMonitoringConfig);
    }
  
    private String getSystemDescr(SnmpMonitoringConfig snmpMonitoringConfig) {
        return deviceAutoJudgeService.querySysDescr(snmpMonitoringConfig);
    }

    /**
     * Loads the device and overwrites its SNMP fields in memory with the request's values. The
     * catalogue scan therefore probes with those settings, and nothing is saved.
     */
    private Model getNetstareAutoScanResult(String deviceId, SnmpMonitoringConfig snmpMonitoringConfig, Model model,
            Locale locale) {

        DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(NumberUtils.toInt(deviceId));
        device.setDeviceIp(snmpMonitoringConfig.getIpAddress());
        device.setCommunity(snmpMonitoringConfig.getCommunity());
        device.setSnmpLevel(snmpMonitoringConfig.getSnmpSecurityLevel());
        device.setSnmpVersion(snmpMonitoringConfig.getSnmpVersion());
        device.setSnmpUserId(snmpMonitoringConfig.getSnmpUserId());
        device.setSnmpAuthProtocol(snmpMonitoringConfig.getSnmpAuthProtocol());
        device.setSnmpAuthPassword(snmpMonitoringConfig.getSnmpAuthPassword());
        device.setSnmpPrivProtocol(snmpMonitoringConfig.getSnmpPrivProtocol());
        device.setSnmpPrivPassword(snmpMonitoringConfig.getSnmpPrivPassword());
        device.setSnmpContextname(snmpMonitoringConfig.getSnmpContextname());
        device.setSnmpEngineid(snmpMonitoringConfig.getSnmpEngineid());

        // The scan result has the shape {"SNP": [[item, ...], ...]}, which
        // fnModifiyMonItemValueTitle expects.
        JSONObject retObject = getAutoScanMonItemResult(deviceId, snmpMonitoringConfig, device, locale);

        model.addAttribute("deviceIp", device.getDeviceIp());
        model.addAttribute("scannedCollector", fnModifiyMonItemValueTitle(retObject, locale));

        return model;
    }

    /***********************************************************************************************
     * 함 수 명 : fnModifiyMonItemValueTitle 기 능 : SNP 항목 중 TR 로 시작하는 항목의 값을 수집 가능 타이틀로 바꾼다. 입 력 : JSONObject
     * 출 력 : JSONObject
     ***********************************************************************************************/
    private JSONObject fnModifiyMonItemValueTitle(JSONObject monItemObject, Locale locale) {
        // Rewrites the raw values of traffic items in place. Any unexpected shape, such as a
        // missing SNP key or monModId, is caught and the object is returned as far as it was
        // modified.
        JSONObject watchItemObj = monItemObject;
        String acquireAvailableTitle = super.getMessages("lsc.device.scan.traffic.value.title", locale);

        try {
            // An empty object is returned as is.
            if (watchItemObj.size() > 0) {
                JSONArray rawMonModItemList = (JSONArray) watchItemObj.get("SNP");
                for (int m = 0; m < rawMonModItemList.size(); m++) {
                    JSONArray monValueArray = (JSONArray) rawMonModItemList.get(m);
                    for (int n = 0; n < monValueArray.size(); n++) {
                        JSONObject monItemObj = (JSONObject) monValueArray.get(n);
                        String monModId = (String) monItemObj.get("monModId");
                        String value = (String) monItemObj.get("value");
                        // Only items whose monModId starts with "TR" and whose value is non-empty
                        // get the localised title. Empty values stay empty, so the client can
                        // still tell items that returned nothing.
                        if (monModId.startsWith("TR")) {
                            if (!StringUtils.isEmpty(value)) {
                                monItemObj.put("value", acquireAvailableTitle);
                            }
                        }
                    }
                }
            }
            return watchItemObj;
        } catch (Exception ex) {
            return watchItemObj;
        }
    }

//==============================================================================================================
//	변수 정의 (Ends)
//==============================================================================================================

	private Model getStandaloneAutoScanResult(String deviceId, String community, Model model) {
		// Scans a device with every module of its plugin in parallel and groups the supported
		// items by module section. The community comes from the caller and the other SNMP settings
		// from the stored device.
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(NumberUtils.toInt(deviceId));
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
		snmpMonitoringConfig.setIpAddress(device.getDeviceIp());
		snmpMonitoringConfig.setSnmpSecurityLevel(device.getSnmpSecurityLevel());
		snmpMonitoringConfig.setSnmpVersion(device.getSnmpVersion());
		snmpMonitoringConfig.setSnmpUserId(device.getSnmpUserId());
		snmpMonitoringConfig.setSnmpAuthProtocol(device.getSnmpAuthProtocol());
		snmpMonitoringConfig.setSnmpAuthPassword(device.getSnmpAuthPassword());
		snmpMonitoringConfig.setSnmpPrivProtocol(device.getSnmpPrivProtocol());
		snmpMonitoringConfig.setSnmpPrivPassword(device.getSnmpPrivPassword());
		snmpMonitoringConfig.setSnmpContextname(device.getSnmpContextname());
		snmpMonitoringConfig.setSnmpEngineid(device.getSnmpEngineid());
		// Same placeholder fallback as deviceRegister when the device does not answer.
		String sysObjectId = getSystemObjectId(snmpMonitoringConfig);
		if (sysObjectId == null || sysObjectId.isEmpty()) {
			logger.info("------- cannot detect system object id -------");
			sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
		}
		// Insertion-ordered, so sections appear in the order results are merged below.
		Map<String, List> scannedCollector = Maps.newLinkedHashMap();

		// Never filled here. The view receives an empty port list.
		List<Integer> openPorts = Lists.newArrayList();

		List<InterfaceData> ifList = snmpInterfaceManager.getInterfaceList(snmpMonitoringConfig);

		JSPluginEngine_Rhino pluginEngine = new JSPluginEngine_Rhino(snmpMonitoringConfig);
		PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);
		Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();

		// A new pool per scan, sized as the maximumPoolSize field describes, and shut down at the
		// end of the method.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, queue);

		// Instead of rejecting, the handler blocks the submitting thread until the queue has room.
		// Every module is scanned however many there are.
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// this will block if the queue is full
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

		// Copied into a final local so the anonymous tasks can read it.
		final String finalSysObjectId = sysObjectId;
		Collection<Future<?>> futures = new LinkedList<Future<?>>();
		while (iter.hasNext()) {
			final String oid = iter.next();
			Callable<Object> scanTask = new Callable<Object>() {
				public Map<String, Object> scanPlugin() {
					Map<String, Object> result = Maps.newHashMap();
					// Each task looks up its module and queries it. An empty map means no
					// supported values.
					PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(oid);
					JSPluginQueryResult r = pluginEngine.getResponse(finalSysObjectId, oid);
					if (r.isResult()) {
						List<Map<String, String>> itemList = Lists.newArrayList();
						for (Map<String, String> o : r.getResultList()) {
							Map<String, String> item = Maps.newHashMap();
							item.put("section", module.getSection());
							item.put("dispName", module.getDispName());
							item.put("oidTitle", module.getOidTitle());
							item.put("oid", module.getOid());
							if (o.containsKey("name")) {
								item.put("name", o.get("name"));
							}
							if (o.containsKey("value")) {
								item.put("value", o.get("value"));
							}
							String theValue = item.get("value");
							// null or "NaN" values are skipped, so a module with only such values
							// yields an empty result.
							if (theValue == null || theValue.equalsIgnoreCase("NaN")) {
								logger.debug(module.getDispName() + " Skip...not supported");
								continue;
							} else {
								itemList.add(item);
							}
						}
						if (itemList.isEmpty() == false) {
							result.put("Module", module);
							result.put("Items", itemList);
						}
						return result;
					} else {
						return result;
					}
				}

				@Override
				public Object call() throws Exception {
					return scanPlugin();
				}

			};
			// Futures are kept in submission order, which fixes the order in which results are
			// merged.
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}

		// Each future's blocking get waits for its task, and iQue drops by one per future. One
		// pass over the list therefore ends with iQue at zero.
		int iQue = futures.size();

		while (true) {
			for (Future<?> f : futures) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) f.get();
					if (result.isEmpty() == false) {
						PluginModule module = (PluginModule) result.get("Module");
						@SuppressWarnings("unchecked")
						List<Map<String, String>> resultList = (List<Map<String, String>>) result.get("Items");
						if (module != null && resultList != null) {
							// Items from modules sharing a section are appended to that section's
							// list.
							if (scannedCollector.containsKey(module.getSection())) {
								scannedCollector.get(module.getSection()).addAll(resultList);
							} else {
								scannedCollector.put(module.getSection(), resultList);
							}
						}
					}
				} catch (InterruptedException | ExecutionException e) {
					logger.debug(e.getMessage());
					// A task failure is rethrown as RuntimeException and ends the scan for the
					// caller.
					throw new RuntimeException(e);
				} finally {
					iQue--;
				}
			}
			if (iQue <= 0) {
				break;
			} else {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		threadPool.shutdown();

		model.addAttribute("deviceIp", device.getDeviceIp());
		model.addAttribute("sysObjectId", sysObjectId);
		model.addAttribute("ifList", ifList);
		model.addAttribute("openPorts", openPorts);
		model.addAttribute("scannedCollector", scannedCollector);

		return model;
	}

	/**
	 * 그룹에 포함된 장치 목록을 조회하여 장치아이디,장치명,수집개수 목록을 리스트로 반환 한다.
	 * 
	 * @param devList 장치 목록
	 * @param groupId 그룹아이디
	 * @return 선택된 그룹에 포함된 장치 목록
	 */
	protected List<Map> getDeviceListOfGroupId(List<DeviceMgmtVO> devList, Integer groupId) {
		// Collects id, name and collect count for each device of the given group, with one count
		// query per matching device.
		List<Map> devsOfGroup = new ArrayList<Map>();
		for (DeviceMgmtVO vo : devList) {
			if (vo.getGroupId() == groupId) {
				devsOfGroup.add(getDeviceMap(vo));
			}
		}

		return devsOfGroup;
	}

	/**
	 * 선택된 그룹에 포함된 장치 정보를 반환 한다.
	 * 
	 * @param vo 장치 정보
	 * @return 장치 정보
	 */
	protected Map<String, Object> getDeviceMap(DeviceMgmtVO vo) {
		// collectCount is read from the collect service for the device's own group and id.
		Map<String, Object> dev = new HashMap<String, Object>();
		dev.put("deviceId", vo.getDeviceId());
		dev.put("deviceName", vo.getDeviceName());
		dev.put("collectCount", collectMgmtService.selectCollectCount(vo.getGroupId(), vo.getDeviceId()));
		return dev;
	}

	/**
	 * 선택된 장치 상세 정보를 조회 한다.
	 * 
	 * @param devList [Array] 장치 목록
	 * @param deviceId [Integer] 장치아이디
	 * @return DeviceMgmtVO 선택된 장치 상세 정보
	 */
	protected DeviceMgmtVO getDevice(List<DeviceMgmtVO> devList, Integer deviceId) {
		// Linear search by id value. Returns null when absent, and deviceId must not be null.
		for (DeviceMgmtVO vo : devList) {
			if (vo.getDeviceId().intValue() == deviceId.intValue()) {
				return vo;
			}
		}
		return null;
	}

	/**
	 * 그룹 목록에서 그룹아이디가 일치하는 그룹을 반환 한다.
	 * 
	 * @param grpList 그룹 목록
	 * @param groupId 그룹아이디
	 * @return 일치하는 그룹, 없으면 null
	 */
	protected GroupMgmtVO getGroup(List<GroupMgmtVO> grpList, Integer groupId) {
		// Linear search by id value. Returns null when absent, and groupId must not be null.
		for (GroupMgmtVO vo : grpList) {
			if (vo.getGroupId().intValue() == groupId.intValue()) {
				return vo;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getAutoScanMonItemResult(String deviceId, SnmpMonitoringConfig snmpMonitoringConfig, DeviceMgmtVO device, Locale locale) {
		// Scans each SNMP catalogue item for the device in parallel and keeps the distinct
		// non-null result arrays under the "SNP" key.
		JSONObject retObject = new JSONObject();
		// The catalogue is chosen by the device's stored maker, device and OS ids, with localised
		// names.
		JSONArray monItemList = getSupportWatchItemResult(NumberUtils.toInt(deviceId), "SNP", locale);
		JSONArray retArray = new JSONArray();
		// Thread pool에 작업 등록
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		// Same pool setup as the standalone scan. Tasks that expand interface targets open their
		// own inner pool, so one scan can run two levels of pools.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, queue);
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// this will block if the queue is full
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
		Collection<Future<?>> futures = new LinkedList<Future<?>>();
		for (int i = 0; i < monItemList.size(); i++) {
			JSONObject monItem = (JSONObject) monItemList.get(i);
			Callable<Object> scanTask = new Callable<Object>() {
				public JSONArray scanMonItem() {
					String monItemId = (String) monItem.get("id_mon_item");
					// The base watch item supplies the module id, the parameter lists and an
					// optional oidMergeList.
					JSONObject watchItemObj = getSupportBaseWatchItem(device, NumberUtils.toInt(deviceId), "SNP", monItemId);
					JSONArray rstArray = new JSONArray();
					if (watchItemObj.containsKey("monModParamList")) {
						JSONArray monModParamList = (JSONArray) watchItemObj.get("monModParamList");
						String monModId = (String) watchItemObj.get("monModId");
						String monItemNm = (String) monItem.get("collect_disp_name");
						JSONArray rawMonModParamList = (JSONArray) watchItemObj.get("rawMonModParamList");
						// Items without raw parameters or a module id produce no result.
						if (rawMonModParamList == null || monModId == null || monModId.equals("")) {
							return null;
						}
						// 동적 OID 처리 로직 시작
						if (watchItemObj.containsKey("oidMergeList")) {
							// 기존 OID 와 merge 되지 않은 resource oid가 포함된 특정 모니터링
							JSONArray monModParamArray = getMonModParamList(monModParamList, (JSONArray) watchItemObj.get("oidMergeList"));
							// With an oidMergeList, the item is run once per combination of merged
							// values, and each result is tagged with its value.
							rstArray = getInterfaceModulePluginResult(monModParamArray, monItemId, monModId, monItemNm, rawMonModParamList, snmpMonitoringConfig);
						} else {
							// Without one, the item is run once with its parameters as they are.
							JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemNm, monModParamList.toJSONString(), rawMonModParamList.toJSONString(), snmpMonitoringConfig);
							if (rstObj != null) {
								rstArray.add(rstObj);
							}
						}
					}
					if (rstArray.size() > 0) {
						return rstArray;
					}
					return null;
				}

				@Override
				public Object call() throws Exception {
					return scanMonItem();
				}

			};
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}
		// As in the standalone scan, blocking gets make one pass enough. Failed tasks are only
		// logged at debug level and contribute nothing.
		int iQue = futures.size();
		while (true) {
			for (Future<?> f : futures) {
				try {
					JSONArray result = (JSONArray) f.get();
					if (result != null) {
						boolean isExist = false;
						for (int i = 0; i < retArray.size(); i++) {
							// Result arrays are compared by their JSON text, so identical results
							// from different catalogue items are kept once.
							if (result.toJSONString().equals(((JSONArray) retArray.get(i)).toJSONString())) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							retArray.add(result);
						}
					}
				} catch (Exception e) {
					logger.debug(e.getMessage());
				} finally {
					iQue--;
				}
			}
			if (iQue <= 0) {
				break;
			} else {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		threadPool.shutdown();
		retObject.put("SNP", retArray);
		return retObject;
	}

	/**
	 * 장치가 지원하는 모니터링 항목정보를 조회한다.
	 */
	protected JSONArray getSupportWatchItemResult(int deviceId, String collectType, Locale locale) {

		// Fetches the watch-item catalogue for a device and collect type, either from local module
		// data or from the remote item list.
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		Map<String, String> headerParams = Maps.newHashMap();
		Map<String, String> requestParams = Maps.newHashMap();
		// Ids are sent as strings. A null id becomes the string "null".
		requestParams.put("deviceMakerId", String.valueOf(device.getDeviceMakerId()));
		requestParams.put("deviceCodeId", String.valueOf(device.getDeviceCodeId()));
		requestParams.put("deviceOsId", String.valueOf(device.getDeviceOsId()));
		requestParams.put("collectType", collectType);

		JSONArray jArray = new JSONArray();

		// isLocalModuleYN decides per collect type whether the catalogue is local.
		if (isLocalModuleYN(collectType)) {
			ModuleMgmtVO vo = new ModuleMgmtVO();
			vo.setDeviceMakerId(device.getDeviceMakerId());
			vo.setDeviceCodeId(device.getDeviceCodeId());
			vo.setDeviceOsId(device.getDeviceOsId());
			vo.setCollectType(collectType);
			jArray = getLocalMonItemList(vo, locale);
		} else {
			// Remote fetch with a 60-second connect and a 30-second read timeout. Failure is
			// logged and leaves the result an empty array.
			PacificApi connection = new PacificApi();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(30000);
			PacificResult response = connection.getMonItemList(headerParams, requestParams);
			if (!response.isSuccess()) {
				logger.error(new StringBuilder().append("getMonItemList ng. responseCode=").append(response.getResponseCode()).append(", message=").append(response.getMessage()).toString());
			} else {
				logger.info(new StringBuilder().append("getMonItemList ok. responseCode=").append(response.getResponseCode()).append(", message=").append(response.getMessage()).toString());
				jArray = MonParamJson.parseArray(response.getField("monItemList"));
				// 해외 로케일일 경우 일본어 -> 영어로 변경
				if (!locale.getLanguage().equals("ja")) {
					// The remote catalogue is in Japanese. Any locale whose language is not "ja"
					// gets it converted to English.
					chgLangMonItemToEn(jArray);
				}
			}
		}
		return jArray;
	}

	@Deprecated
	protected JSONObject getSupportWatchItemResult(int deviceId) {
		// The hard-coded ids make the condition below true, so this overload reads the sample file
		// and ignores deviceId.
		String deviceMakerId = "1";
		String deviceCodeId = "1";
		String deviceOsId = "1";

		JSONObject jObject = new JSONObject();
		try {
			if (deviceCodeId.equals("1") && deviceMakerId.equals("1")) {
				JSONParser p = new JSONParser();
				// The file is read from etc/json_sample under the application home directory. A
				// read or parse failure is logged and returns an empty object.
				jObject = (JSONObject) p.parse(FileUtils.readFileToString(new File(new StringBuilder().append(ApplicationConfigUtil.getHomeDirectory()).append("/etc/json_sample/dummy_watch_info.txt").toString()), "UTF-8"));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return jObject;
	}

    /*
     * Builds the watch-item parameter set for a device, covering the base watch item,
     * alert conditions, alert e-mails and SNMP options.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject getSupportWatchItemParamResult(Integer deviceId, String collectType, String monItemId,
                                                        String monItemText, boolean existCheck, Locale locale) {

        // Builds the data for one watch-item form. It describes the module parameters, alert
        // thresholds and mail list, then the common fields, and for SNMP the credential fields.
        JSONObject jObject = new JSONObject();
        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
        String watchOnOff = "";
        String timeout = "";
        String analysisType = "";
        String monModId = "";
        String version = "";
        String ipAddress = dev.getDeviceIp();
        int cautionCount = 1;
        int warningCount = 3;
        String snmpwalkStatus = "";
        MonitoringParamMgmtVO mpmVo = null;

        // Stored parameters are looked up only when existCheck is set. Otherwise the form starts
        // from the catalogue.
        if (existCheck) {
            mpmVo = collectMgmtService.selectCollectMonitoringParam(deviceId, monItemId);
        }

        // Existing item: all values come from the stored monitoring parameter and its alert and
        // mail rows.
        if (mpmVo != null) {

            List<AlertConditionMgmtVO> alertConditionList = collectMgmtService
                    .selectAlertConditionList(mpmVo.getCollectId());
            List<AlertEmailVO> alertEmailList = collectMgmtService
                    .selectCollectAlertEmail(mpmVo.getCollectId());
            watchOnOff = mpmVo.getMonAction();
            monItemText = mpmVo.getCollectDispNameMod();
            timeout = mpmVo.getTimeout() + "";
            monModId = mpmVo.getMonModId();
            ipAddress = mpmVo.getIpAddress();
            analysisType = mpmVo.getAnalysisType();
            version = mpmVo.getVersion();
            cautionCount = mpmVo.getCautionCount();
            warningCount = mpmVo.getWarningCount();
            JSONArray monModParamList = null;
            JSONArray monItemParamList = null;
            JSONArray rawMonModParamList = new JSONArray();
            JSONArray siteObjectList = new JSONArray();
            JSONArray matchObjectList = new JSONArray();

            // The stored module parameters are the catalogue definitions, and the stored item
            // parameters hold the values chosen for them.
            monModParamList = MonParamJson.parseArray(mpmVo.getMonModParam());
            monItemParamList = MonParamJson.parseArray(mpmVo.getMonItemParam());

            if (monModParamList != null) {
                // The raw list is a separate copy, parsed from JSON text before the overlay below,
                // so it keeps the unfilled definitions.
                rawMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
            }

            if (monModParamList != null && monModParamList.size() > 0) {
                for (int i = 0; i < monModParamList.size(); i++) {
                    JSONObject monModParam = (JSONObject) monModParamList.get(i);
                    String monParaId = (String) monModParam.get("mon_para_id");
                    for (int j = 0; j < monItemParamList.size(); j++) {
                        JSONObject obj = (JSONObject) monItemParamList.get(j);
                        String tmpParaId = (String) obj.get("mon_para_id");
                        // Each module parameter takes the value of the item parameter with the
                        // same mon_para_id, whether a string or a list.
                        if (monParaId.equals(tmpParaId)) {
                            if (obj.get("mon_para_value") instanceof String) {
                                monModParam.put("mon_para_value", (String) obj.get("mon_para_value"));
                            } else {
                                monModParam.put("mon_para_value", (JSONArray) obj.get("mon_para_value"));
                            }
                        }
                    }
                }
            }

            // Alert rows are regrouped into one object per group number. This reverses the row
            // layout the registration path writes.
            for (AlertConditionMgmtVO vo : alertConditionList) {
                if (analysisType.equals("1")) {
                    boolean isGroup = false;
                    for (int i = 0; i < siteObjectList.size(); i++) {
                        JSONObject obj = (JSONObject) siteObjectList.get(i);
                        if (String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())) {
                            // Numeric analysis: operator "1" rows set limitUp and "3" rows set
                            // limitDown. Rows with group 2, operator 1 value 90 and operator 3
                            // value 10 merge into {num: 2, limitUp: 90, limitDown: 10}.
                            if (vo.getOperator().equals("1")) {
                                obj.put("limitUp", vo.getCondValue());
                            } else if (vo.getOperator().equals("3")) {
                                obj.put("limitDown", vo.getCondValue());
                            }
                            isGroup = true;
                            break;
                        }
                    }
                    if (isGroup) continue;
                    // The first row of a group supplies its period and detect settings. Later rows
                    // of the group only add limits.
                    JSONObject siteObj = new JSONObject();
                    siteObj.put("month", vo.getMonth());
                    siteObj.put("week", vo.getDayOfWeek());
                    siteObj.put("day", vo.getDay());
                    siteObj.put("hour", vo.getHour());
                    siteObj.put("detectCount", vo.getJudgeCount());
                    siteObj.put("detectType", vo.getAlertType());
                    siteObj.put("num", vo.getGroupNum());
                    if (vo.getOperator().equals("1")) {
                        siteObj.put("limitUp", vo.getCondValue());
                    } else if (vo.getOperator().equals("3")) {
                        siteObj.put("limitDown", vo.getCondValue());
                    }
                    siteObjectList.add(siteObj);
                } else if (analysisType.equals("2")) {
                    boolean isGroup = false;
                    for (int i = 0; i < matchObjectList.size(); i++) {
                        JSONObject obj = (JSONObject) matchObjectList.get(i);
                        if (String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())) {
                            // Text analysis: alert type "1" rows give the caution count and "2"
                            // rows the warning count, merged into one object per group number.
                            if (vo.getAlertType().equals("1")) {
                                obj.put("detectCautionCount", vo.getJudgeCount());
                            } else if (vo.getAlertType().equals("2")) {
                                obj.put("detectWarningCount", vo.getJudgeCount());
                            }
                            isGroup = true;
                            break;
                        }
                    }
                    if (!isGroup) {
                        JSONObject matchObj = new JSONObject();
                        matchObj.put("month", vo.getMonth());
                        matchObj.put("week", vo.getDayOfWeek());
                        matchObj.put("day", vo.getDay());
                        matchObj.put("hour", vo.getHour());
                        matchObj.put("rexp", vo.getCondValue());
                        matchObj.put("matchType", vo.getOperator());
                        if (vo.getAlertType().equals("1")) {
                            matchObj.put("detectCautionCount", vo.getJudgeCount());
                        } else if (vo.getAlertType().equals("2")) {
                            matchObj.put("detectWarningCount", vo.getJudgeCount());
                        }
                        matchObj.put("num", vo.getGroupNum());
                        matchObjectList.add(matchObj);
                    }
                }
            }

            // The mail list is copied field by field, and a null list gives an empty one.
            JSONArray mailAddrList = new JSONArray();
            if (alertEmailList != null) {
                for (AlertEmailVO vo : alertEmailList) {
                    JSONObject obj = new JSONObject();
                    obj.put("alert_email_id", vo.getAlertEmailId());
                    obj.put("mail_address", vo.getMailAddress());
                    obj.put("mail_use", vo.getMailUse());
                    mailAddrList.add(obj);
                }
            }

            jObject.put("collectId", mpmVo.getCollectId());
            jObject.put("siteObjectList", siteObjectList);
            jObject.put("matchObjectList", matchObjectList);
            jObject.put("monModParamList", monModParamList);
            jObject.put("rawMonModParamList", rawMonModParamList);
            jObject.put("mailAddrList", mailAddrList);


        } else {
            // New item: the catalogue's base item supplies the parameter lists, timeout, module
            // id, analysis type, version and snmpwalk status.
            JSONObject watchItemList = getSupportBaseWatchItem(dev, deviceId, collectType, monItemId,
                    locale);

            if (watchItemList != null) {
                jObject.put("monModParamList", watchItemList.get("monModParamList"));
                jObject.put("monAnaParamList", watchItemList.get("monAnaParamList"));
                jObject.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
                timeout = (String) watchItemList.get("timeout");
                monModId = (String) watchItemList.get("monModId");
                analysisType = (String) watchItemList.get("analysisType");
                version = (String) watchItemList.get("version");
                snmpwalkStatus = (String) watchItemList.get("snmpwalkStatus");
            }
        }

        JSONArray defWatchItemList = new JSONArray();
        JSONObject defItemWatchUse = new JSONObject();

        JSONObject obj1 = new JSONObject();
        obj1.put("id", "action_y");
        obj1.put("name", "mon_action");
        obj1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale) + "ON");
        // The radio values carry ":Y" on the selected option. A stored monAction of "0" gives ON
        // "1:N" and OFF "0:Y". A new item has no suffix, so neither option is preselected.
        obj1.put("value",
                "1" + (watchOnOff.equals("") ? "" : (watchOnOff.equals("1")
                        ? ":Y"
                        : ":N")));

        JSONObject obj2 = new JSONObject();
        obj2.put("id", "action_n");
        obj2.put("name", "mon_action");
        obj2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale) + "OFF");
        obj2.put("value",
                "0" + (watchOnOff.equals("") ? "" : (watchOnOff.equals("0")
                        ? ":Y"
                        : ":N")));
        JSONArray arry = new JSONArray();
        arry.add(obj1);
        arry.add(obj2);

        defItemWatchUse.put("view_type", "R");
        defItemWatchUse.put("title",
                GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)
                        + "ON/OFF");
        defItemWatchUse.put("value", arry);
        defItemWatchUse.put("req", "1");

        JSONObject defItemErrorCount = new JSONObject();

        JSONObject obj11 = new JSONObject();
        obj11.put("id", "caution_count");
        obj11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution", locale));
        // Caution and warning counts default to 1 and 3 unless stored values replaced them.
        obj11.put("value", cautionCount);

        JSONObject obj21 = new JSONObject();
        obj21.put("id", "warning_count");
        obj21.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning", locale));
        obj21.put("value", warningCount);
        JSONArray arry1 = new JSONArray();
        arry1.add(obj11);
        arry1.add(obj21);

        defItemErrorCount.put("view_type", "I");
        defItemErrorCount
                .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch.error.count", locale));
        defItemErrorCount.put("value", arry1);

        JSONObject defItemWatchName = new JSONObject();
        defItemWatchName.put("id", "watch_name");
        defItemWatchName.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch_name", locale)
                + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.name", locale));
        defItemWatchName.put("value", monItemText);
        defItemWatchName.put("view_type", "T");
        defItemWatchName.put("size", "variable");
        defItemWatchName.put("req", "1");

        JSONObject defItemIpAddr = new JSONObject();
        defItemIpAddr.put("id", "ip_addr");
        defItemIpAddr.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ip_address", locale));
        defItemIpAddr.put("value", ipAddress);
        defItemIpAddr.put("view_type", "T");
        defItemIpAddr.put("size", "variable");
        defItemIpAddr.put("req", "1");

        JSONObject defItemTimeout = new JSONObject();
        defItemTimeout.put("id", "timeout");
        defItemTimeout.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.timeout", locale));
        defItemTimeout.put("value", timeout);
        defItemTimeout.put("view_type", "T");
        defItemTimeout.put("size", "4");
        defItemTimeout.put("cls", "text_right cls_chk_num_val");
        defItemTimeout.put("req", "1");

        defWatchItemList.add(defItemWatchUse);
        defWatchItemList.add(defItemErrorCount);
        defWatchItemList.add(defItemWatchName);
        defWatchItemList.add(defItemIpAddr);
        defWatchItemList.add(defItemTimeout);

        // Only SNMP items get the credential fields.
        if (collectType.equals("SNP")) {
            String snmpVersion = dev.getSnmpVersion() + "";
            String snmpCommunity = dev.getCommunity();
            String snmpUserId = dev.getSnmpUserId();
            String snmpLevel = dev.getSnmpSecurityLevel() + "";
            String snmpPauthProtocol = dev.getSnmpAuthProtocol() + "";
            String snmpPauthPassword = dev.getSnmpAuthPassword();
            String snmpPrivProtocol = dev.getSnmpPrivProtocol() + "";
            String snmpPrivPassword = dev.getSnmpPrivPassword();
            String snmpContextName = dev.getSnmpContextname();
            String snmpEngined = dev.getSnmpEngineid();

            // For a stored item, the credentials of its own SNMP collect replace the device's.
            if (mpmVo != null) {
                SnmpMonitoringMgmtVO smmVo = collectMgmtService
                        .selectSnmpMonitoring(mpmVo.getCollectId(), false);
                snmpVersion = smmVo.getSnmpVersion();
                snmpCommunity = smmVo.getCommunity();
                snmpVersion = smmVo.getSnmpVersion();
                snmpCommunity = smmVo.getCommunity();
                snmpUserId = smmVo.getSnmpUserId();
                snmpLevel = smmVo.getSnmpLevel();
                snmpPauthProtocol = smmVo.getpAuthProtocol();
                snmpPauthPassword = smmVo.getpAuthPassword();
                snmpPrivProtocol = smmVo.getSnmpPrivProtocol();
                snmpPrivPassword = smmVo.getSnmpPrivPassword();
                snmpContextName = smmVo.getSnmpContextname();
                snmpEngined = smmVo.getSnmpEngined();
            }

            JSONObject defItemSnmpVersion = new JSONObject();

            JSONObject obj12 = new JSONObject();
            obj12.put("title", "1");
            // Option titles 1, 2 and 3 carry values 0, 1 and 3, and the version is compared with
            // the value. A stored "1" selects the option titled 2.
            obj12.put("value", 0 + (snmpVersion.equals("0") ? ":Y" : ":N"));

            JSONObject obj22 = new JSONObject();
            obj22.put("title", "2");
            obj22.put("value", 1 + (snmpVersion.equals("1") ? ":Y" : ":N"));

            JSONObject obj3 = new JSONObject();
            obj3.put("title", "3");
            obj3.put("value", 3 + (snmpVersion.equals("3") ? ":Y" : ":N"));

            JSONArray arry2 = new JSONArray();
            arry2.add(obj12);
            arry2.add(obj22);
            arry2.add(obj3);

            defItemSnmpVersion.put("id", "watch_snmp_version");
            defItemSnmpVersion
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.version", locale));
            defItemSnmpVersion.put("value", arry2);
            defItemSnmpVersion.put("view_type", "S");
            defItemSnmpVersion.put("event", "snmpOptShowAndHide()");

            JSONObject defItemCommunity = new JSONObject();
            defItemCommunity.put("id", "watch_community");
            defItemCommunity
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.community", locale));
            defItemCommunity.put("value", snmpCommunity);
            defItemCommunity.put("size", "variable");
            defItemCommunity.put("view_type", "T");

            JSONObject defItemSnmpUserId = new JSONObject();
            defItemSnmpUserId.put("id", "watch_snmp_user_id");
            defItemSnmpUserId
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.username", locale));
            defItemSnmpUserId.put("value", snmpUserId);
            defItemSnmpUserId.put("view_type", "T");
            defItemSnmpUserId.put("size", "variable");
            defItemSnmpUserId.put("cls", "");

            // Security level options 1 to 3. The stored level is compared with each option's
            // value.
            JSONObject defItemSnmpLevel = new JSONObject();
            JSONObject obj13 = new JSONObject();
            obj13.put("title", "noAuthNoPriv");
            obj13.put("value", 1 + (snmpLevel.equals("1") ? ":Y" : ":N"));
            JSONObject obj23 = new JSONObject();
            obj23.put("title", "authNoPriv");
            obj23.put("value", 2 + (snmpLevel.equals("2") ? ":Y" : ":N"));
            JSONObject obj31 = new JSONObject();
            obj31.put("title", "authPriv");
            obj31.put("value", 3 + (snmpLevel.equals("3") ? ":Y" : ":N"));

            JSONArray arry3 = new JSONArray();
            arry3.add(obj13);
            arry3.add(obj23);
            arry3.add(obj31);

            defItemSnmpLevel.put("id", "watch_snmp_level");
            defItemSnmpLevel
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.level", locale));
            defItemSnmpLevel.put("value", arry3);
            defItemSnmpLevel.put("view_type", "S");
            defItemSnmpLevel.put("event", "snmpOptShowAndHide()");

            // Auth protocols are offered as values 0 to 5 in this order.
            JSONObject defItemPauthProtocol = new JSONObject();
            JSONObject obj14 = new JSONObject();
            obj14.put("title", "MD5");
            obj14.put("value", "0" + (snmpPauthProtocol.equals(String.valueOf(0)) ? ":Y" : ":N"));
            JSONObject obj24 = new JSONObject();
            obj24.put("title", "SHA");
            obj24.put("value", "1" + (snmpPauthProtocol.equals(String.valueOf(1)) ? ":Y" : ":N"));
            JSONObject obj32 = new JSONObject();
            obj32.put("title", "SHA224");
            obj32.put("value", "2" + (snmpPauthProtocol.equals(String.valueOf(2)) ? ":Y" : ":N"));
            JSONObject obj4 = new JSONObject();
            obj4.put("title", "SHA256");
            obj4.put("value", "3" + (snmpPauthProtocol.equals(String.valueOf(3)) ? ":Y" : ":N"));
            JSONObject obj5 = new JSONObject();
            obj5.put("title", "SHA384");
            obj5.put("value", "4" + (snmpPauthProtocol.equals(String.valueOf(4)) ? ":Y" : ":N"));
            JSONObject obj6 = new JSONObject();
            obj6.put("title", "SHA512");
            obj6.put("value", "5" + (snmpPauthProtocol.equals(String.valueOf(5)) ? ":Y" : ":N"));

            JSONArray arry4 = new JSONArray();
            arry4.add(obj14);
            arry4.add(obj24);
            arry4.add(obj32);
            arry4.add(obj4);
            arry4.add(obj5);
            arry4.add(obj6);

            defItemPauthProtocol.put("id", "watch_p_auth_protocol");
            defItemPauthProtocol
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.protocol",
                            locale));
            defItemPauthProtocol.put("value", arry4);
            defItemPauthProtocol.put("view_type", "S");
            defItemPauthProtocol.put("event", "");

            JSONObject defItemPauthPassword = new JSONObject();
            defItemPauthPassword.put("id", "watch_p_auth_password");
            defItemPauthPassword
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.password",
                            locale));
            defItemPauthPassword.put("value", snmpPauthPassword);
            defItemPauthPassword.put("view_type", "T");
            defItemPauthPassword.put("size", "variable");
            defItemPauthPassword.put("cls", "");

            // Privacy protocols are offered as values 0 to 6 in this order.
            JSONObject defItemSnmpPrivProtocol = new JSONObject();
            JSONObject obj15 = new JSONObject();
            obj15.put("title", "DES");
            obj15.put("value", "0" + (snmpPrivProtocol.equals(String.valueOf(0)) ? ":Y" : ":N"));

            JSONObject obj25 = new JSONObject();
            obj25.put("title", "AES");
            obj25.put("value", "1" + (snmpPrivProtocol.equals(String.valueOf(1)) ? ":Y" : ":N"));

            JSONObject obj33 = new JSONObject();
            obj33.put("title", "AES192");
            obj33.put("value",
                    "2" + (snmpPrivProtocol.equals(String.valueOf(2)) ? ":Y" : ":N"));

            JSONObject obj41 = new JSONObject();
            obj41.put("title", "AES192With3DESKeyExtension");
            obj41.put("value",
                    "3" + (snmpPrivProtocol.equals(String.valueOf(3)) ? ":Y" : ":N"));

            JSONObject obj51 = new JSONObject();
            obj51.put("title", "AES256");
            obj51.put("value",
                    "4" + (snmpPrivProtocol.equals(String.valueOf(4)) ? ":Y" : ":N"));

            JSONObject obj61 = new JSONObject();
            obj61.put("title", "AES256With3DESKeyExtension");
            obj61.put("value",
                    "5" + (snmpPrivProtocol.equals(String.valueOf(5)) ? ":Y" : ":N"));


            JSONObject obj7 = new JSONObject();
            obj7.put("title", "3DES");
            obj7.put("value", "6" + (snmpPrivProtocol.equals(String.valueOf(6)) ? ":Y" : ":N"));

            JSONArray arry5 = new JSONArray();
            arry5.add(obj15);
            arry5.add(obj25);
            arry5.add(obj33);
            arry5.add(obj41);
            arry5.add(obj51);
            arry5.add(obj61);
            arry5.add(obj7);


            defItemSnmpPrivProtocol.put("id", "watch_snmp_priv_protocol");
            defItemSnmpPrivProtocol
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.protocol",
                            locale));
            defItemSnmpPrivProtocol.put("value", arry5);
            defItemSnmpPrivProtocol.put("view_type", "S");
            defItemSnmpPrivProtocol.put("event", "");


            JSONObject defItemSnmpPrivPassword = new JSONObject();
            defItemSnmpPrivPassword.put("id", "watch_snmp_priv_password");
            defItemSnmpPrivPassword
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.password",
                            locale));
            defItemSnmpPrivPassword.put("value", snmpPrivPassword);
            defItemSnmpPrivPassword.put("view_type", "T");
            defItemSnmpPrivPassword.put("size", "variable");
            defItemSnmpPrivPassword.put("cls", "");

            JSONObject defItemSnmpContextName = new JSONObject();
            defItemSnmpContextName.put("id", "watch_snmp_contextname");
            defItemSnmpContextName
                    .put("title",
                            GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.contextname", locale));
            defItemSnmpContextName.put("value", snmpContextName);
            defItemSnmpContextName.put("view_type", "T");
            defItemSnmpContextName.put("size", "variable");
            defItemSnmpContextName.put("cls", "");

            JSONObject defItemSnmpEngined = new JSONObject();
            defItemSnmpEngined.put("id", "watch_snmp_engined");
            defItemSnmpEngined
                    .put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.engineid", locale));
            defItemSnmpEngined.put("value", snmpEngined);
            defItemSnmpEngined.put("view_type", "T");
            defItemSnmpEngined.put("size", "variable");
            defItemSnmpEngined.put("cls", "");

            defWatchItemList.add(defItemSnmpVersion);
            defWatchItemList.add(defItemCommunity);
            defWatchItemList.add(defItemSnmpUserId);
            defWatchItemList.add(defItemSnmpLevel);
            defWatchItemList.add(defItemPauthProtocol);
            defWatchItemList.add(defItemPauthPassword);
            defWatchItemList.add(defItemSnmpPrivProtocol);
            defWatchItemList.add(defItemSnmpPrivPassword);
            defWatchItemList.add(defItemSnmpContextName);
            defWatchItemList.add(defItemSnmpEngined);
        }

        // The common fields come first in defWatchItemList, followed by the SNMP fields when
        // present.
        jObject.put("defWatchItemList", defWatchItemList);
        jObject.put("analysisType", analysisType);
        jObject.put("monModId", monModId);
        jObject.put("monItemId", monItemId);
        jObject.put("version", version);
        jObject.put("snmpwalkStatus", snmpwalkStatus);
        // snmp_response_check defaults to 0 when unset or not numeric.
        jObject.put("snmpResponseCheck", NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),
                0));

        return jObject;
    }


	/**
	 * 인터페이스 모듈 플러그인 결과 가져오기
	 * @param monModParamArray - 인터페이스 모니터링 타겟 값 (목록)
	 * @param monItemId
	 * @param monModId
	 * @param monItemNm
	 * @param rawMonModParamList
	 * @param snmpMonitoringConfig
	 * @return 각 타겟의 모듈 플러그인 결과 목록 (mon_value - 타겟 값)
	 */
	private JSONArray getInterfaceModulePluginResult(JSONArray monModParamArray, final String monItemId, final String monModId, final String monItemNm, final JSONArray rawMonModParamList, SnmpMonitoringConfig snmpMonitoringConfig) {
		// Runs the module once per expanded target in parallel and returns the non-null results,
		// each tagged with its target in mon_value.
		JSONArray rstArray = new JSONArray();
		/*
		 * ThreadPoolExecutor(int corePoolSize, // 기본 Pool 크기 
		 * 					  int maximumPoolSize, // 최대 Pool 크기
		 * 					  long keepAliveTime, // corePoolSize보다 커진 Thread가 종료되기 전에 대기하는 시간 
		 * 					  TimeUnit unit, // keepAliveTime의 시간 단위
		 * 					  BlockingQueue<Runnable> workQueue) // ThreadPool을 생성하기 위해 Queue에 Task를 넣어 관리 
		 */
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		// Same pool setup and blocking rejection handler as the outer scans. This pool lives only
		// for this call.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, this.maximumPoolSize, 0, TimeUnit.MILLISECONDS, queue);
		// 작업이 거절되면 큐에 공간이 생길 때까지 대기 후 추가
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					executor.getQueue().put(r);
				}catch(InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

		Collection<Future<?>> futures = new LinkedList<>();

		for(int j = 0; j < monModParamArray.size(); j++) {
			final JSONObject jObject = (JSONObject) monModParamArray.get(j);

			Callable<Object> scanTask = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// Each element comes from getMonModParamList: value is the last merged value
					// and monModParamList its full parameter set.
					String value = jObject.get("value").toString();
					String monModParamString = ((JSONArray)jObject.get("monModParamList")).toJSONString();
					JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemNm, monModParamString, rawMonModParamList.toJSONString(), snmpMonitoringConfig);

					if (rstObj != null) {
						// The target value lets the client tell apart results of the same item,
						// such as per-interface readings.
						rstObj.put("mon_value", value);

						return rstObj;
					} else {
						return null;
					}
				}
			};
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}
		
		// Blocking gets finish the wait in one pass, and results keep submission order.
		int iQue = futures.size();
		
		// 그룹 모니터링 결과가 완료될때 까지 반복문
		while(true) {
			for(Future<?> future : futures) {
				try {
					JSONObject result = (JSONObject)future.get();
					if (result != null) rstArray.add(result);
				} catch (Exception e) {
					logger.debug(e.getMessage());
				} finally {
					iQue--;
				}
			}
			if (iQue <= 0) break;
			try{Thread.sleep(1000);}catch(Exception e){}
		}
		threadPool.shutdown();
		
		return rstArray;
	}



	/**
	 * Netstare Appliance 등록 작업 과정에서 Ping 및 SNMP Monitor Service를 등록한다.
	 * @param req 요청
	 * @param resp 응답
	 * @return 처리 결과 모델
	 */
	private Map<String, Object> monitoringServiceRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) {
		// Catalogue-driven registration. It saves the device, registers every unregistered ping
		// item, then checks and registers the selected SNMP items, and collects those whose check
		// returned nothing into fail_list.
		Map<String, Object> model = new HashMap<String, Object>();

		Integer deviceId = getParamInteger(req, "device_id", null);
		String deviceName = getParamString(req, "device_name", "");
		String community = req.getParameter("community");
		String snmpVersion = getParamString(req, "snmp_version", "1");
		String snmpUserid = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel = getParamString(req, "snmp_level", "1");
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");

		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
		collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
		String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");

		String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval", "180"));

		// watchItem lists the catalogue item ids the operator ticked. Without any, nothing is
		// registered, but the device is still saved and the interval updated.
		String targetMonItemId[] = req.getParameterValues("watchItem");
		// monitor_item_list is a comma list that narrows registration further. An empty parameter
		// makes it null.
		String arrayMonitorItem[] = getParamString(req, "monitor_item_list", "").isEmpty() ? null : getParamString(req, "monitor_item_list", "").split(",");

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		// Runs before setDeviceName for the same reason as in the other handlers.
		renameDevice(dev, deviceName);
		dev.setDeviceName(deviceName);
		dev.setCommunity(community);
		dev.setSnmpVersion(snmpVersion);
		dev.setSnmpUserId(snmpUserid);
		dev.setSnmpSecurityLevel(snmpSecurityLevel);
		dev.setSnmpAuthProtocol(snmpAuthProtocol);
		dev.setSnmpAuthPassword(snmpAuthPassword);
		dev.setSnmpPrivProtocol(snmpPrivProtocol);
		dev.setSnmpPrivPassword(snmpPrivPassword);
		dev.setSnmpContextname(snmpContextname);
		dev.setSnmpEngineid(snmpEngineid);
		dev.setWatchLogKeepDay(watchLogKeepDay);
		dev.setCollLogKeepDay(collLogKeepDay);
		dev.setCollLogKeepUnit(collLogKeepUnit);
		dev.setCollLogKeepCond(collLogKeepCond);
		dev.setMonitorInterval(monitorInterval);

		// Unlike the force-register path, this one saves the device's new settings.
		groupDeviceMgmtService.updateDevice(dev);

		// The plugin checks below use the credentials just saved.
		SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
		snmpMonitoringConfig.setCommunity(community);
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

		String message = "";
		String status = "s";
		// Items whose check returned nothing. The client can resubmit them to
		// monitoringServiceForceRegister.
		JSONArray failList = new JSONArray();

		if (targetMonItemId != null && targetMonItemId.length > 0) {

			/* Ping MonitorItem 등록 */
			if (isContainMonitorItem("PNG", "", arrayMonitorItem)) {

				// If the selection admits "PNG", every ping item in the catalogue is considered,
				// regardless of watchItem.
				JSONArray monItemList = getSupportWatchItemResult(deviceId, "PNG", req.getLocale());

				for (int i=0; i<monItemList.size(); i++) {
					JSONObject obj = (JSONObject)monItemList.get(i);

					String monItemId = obj.get("id_mon_item") == null ? "" : (String)obj.get("id_mon_item");
					String collectName = obj.get("collect_name") == null ? "" : (String)obj.get("collect_name");
					String monItemName = obj.get("collect_disp_name") == null ? "" : (String)obj.get("collect_disp_name");
					JSONObject watchItemObj = getSupportWatchItemParamResult(deviceId, "PNG", monItemId, monItemName, true, req.getLocale());

					// An item is registered only if the device has no stored parameters for it.
					// With existCheck true, collectId appears only for such stored items, so both
					// checks agree.
					if (collectMgmtService.selectCollectMonitoringParam(deviceId, monItemId) == null) {
						if (watchItemObj.containsKey("collectId") == false) {
							if (watchItemObj.containsKey("rawMonModParamList") == true) {
								String monModId = watchItemObj.get("monModId") == null ? "" : (String)watchItemObj.get("monModId");
								String analysisType = watchItemObj.get("analysisType") == null ? "" : (String)watchItemObj.get("analysisType");
								JSONArray rawMonModParamList = new JSONArray();
								JSONArray chgMonModParamList = new JSONArray();
								JSONArray defWatchItemList = new JSONArray();
								String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
								// The lists are taken from the form data and edited in place.
								if ((JSONArray)watchItemObj.get("defWatchItemList") != null)
									defWatchItemList = (JSONArray)watchItemObj.get("defWatchItemList");
								if ((JSONArray)watchItemObj.get("rawMonModParamList") != null)
									rawMonModParamList = (JSONArray)watchItemObj.get("rawMonModParamList");
								if ((JSONArray)watchItemObj.get("monModParamList") != null) {
									chgMonModParamList = (JSONArray)watchItemObj.get("monModParamList");
									// Display-only keys are dropped, and every parameter gets a
									// value key, even if empty.
									for(int j=0; j<chgMonModParamList.size(); j++) {
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);
										chgObj.remove("mon_para_name");
										chgObj.remove("mon_para_exp");
										if (chgObj.containsKey("mon_para_value") == false)
											chgObj.put("mon_para_value", "");
									}
								}

								// The ping timeout falls back to 1000 when the form has none or it
								// is not numeric.
								int timeout = NumberUtils.toInt(getJsonArrayValue(defWatchItemList, "timeout"), 1000);

								/*
								 * MonitoringParamMgmtVO 설정
								 */
								MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
								mpmVo.setAnalysisType(analysisType);
								mpmVo.setCollectDispName(monItemName);
								mpmVo.setCollectDispNameMod(monItemName);
								mpmVo.setCollectId(null);
								mpmVo.setDel("0");
								mpmVo.setIpAddress(dev.getDeviceIp());
								mpmVo.setMonAction("1");
								mpmVo.setMonModId(monModId);
								mpmVo.setMonItemId(monItemId);
								mpmVo.setMonModParam(rawMonModParamList.toJSONString());
								mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
								mpmVo.setMonitoringId(null);
								mpmVo.setTimeout(timeout);
								mpmVo.setVersion("1.0.0");
								mpmVo.setCautionCount(1);
								mpmVo.setWarningCount(3);
								mpmVo.setRegDate(nowDate);
								mpmVo.setModDate(nowDate);

								// A ping failure marks the response "f", and that skips SNMP
								// registration below.
								if (!registerPingMonitorService(dev, mpmVo, collectName)) {
									message = "ping monitor registering failed";
									status = "f";
								}
							}
						}
					}
				}
			}

			if (status.equals("s")) {
				JSONArray monItemList = getSupportWatchItemResult(deviceId, "SNP", req.getLocale());

				JSONObject object=null;

				// Each SNMP catalogue item is matched against the ticked ids.
				for (int i=0; i<monItemList.size(); i++) {
					object = (JSONObject)monItemList.get(i);

					String monItemId = "";

					for (String target : targetMonItemId) {
						// A catalogue item without an id matches nothing and is skipped.
						if (object.get("id_mon_item") == null || ((String)object.get("id_mon_item")).equals("")) break;
						if (target.equals((String)object.get("id_mon_item"))) {
							monItemId = target;
							break;
						}
					}

					if (monItemId.isEmpty()) continue;
					if (isContainMonitorItem(monItemId, "", arrayMonitorItem) == false) continue;

					String collectName = object.get("collect_name") == null ? "" : (String)object.get("collect_name");
					String monItemName = object.get("collect_disp_name") == null ? "" : (String)object.get("collect_disp_name");
					// The base catalogue parameters are used, not previously stored ones.
					JSONObject watchItemObj = getSupportWatchItemParamResult(deviceId, "SNP", monItemId, monItemName, false, req.getLocale());

							if (watchItemObj.containsKey("rawMonModParamList") == true) {
								String monModId = watchItemObj.get("monModId") == null ? "" : (String)watchItemObj.get("monModId");
								String analysisType = watchItemObj.get("analysisType") == null ? "" : (String)watchItemObj.get("analysisType");
								JSONArray rawMonModParamList = new JSONArray();
								JSONArray chgMonModParamList = new JSONArray();
								JSONArray defWatchItemList = new JSONArray();
								JSONArray monAnaParamList = new JSONArray();
								String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
								if ((JSONArray)watchItemObj.get("defWatchItemList") != null)
									defWatchItemList = (JSONArray)watchItemObj.get("defWatchItemList");
								if ((JSONArray)watchItemObj.get("rawMonModParamList") != null)
									rawMonModParamList = (JSONArray)watchItemObj.get("rawMonModParamList");
								if ((JSONArray)watchItemObj.get("monAnaParamList") != null)
									monAnaParamList = (JSONArray)watchItemObj.get("monAnaParamList");

								// Holds one parameter set per value of a list-valued parameter.
								JSONArray moduleArray = new JSONArray();

								if ((JSONArray)watchItemObj.get("monModParamList") != null) {
									chgMonModParamList = (JSONArray)watchItemObj.get("monModParamList");
									for(int j=0; j<chgMonModParamList.size(); j++) {
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);
										chgObj.remove("mon_para_name");
										chgObj.remove("mon_para_exp");
										if (chgObj.containsKey("mon_para_value") == false)
											chgObj.put("mon_para_value", "");
									}

									// 값 목록을 가진 파라미터는 값마다 파라미터 목록 사본을 만든다.
									for(int j=0; j<chgMonModParamList.size(); j++) {
										// Each list value is written into the shared list, and a
										// snapshot is parsed from its JSON text. With one list
										// parameter holding a and b, two sets result, one with a
										// and one with b. The shared list is left holding b.
										JSONObject chgObj = (JSONObject) chgMonModParamList.get(j);

										if (chgObj.get("mon_para_value") instanceof JSONArray) {
											JSONArray monParaValue = (JSONArray) chgObj.get("mon_para_value");

											for (int m=0; m<monParaValue.size(); m++) {
												JSONObject monParaObj = (JSONObject) monParaValue.get(m);
												chgObj.put("mon_para_value", (String)monParaObj.get("value"));
												moduleArray.add(MonParamJson.parseArray(chgMonModParamList.toJSONString()));
											}
										}
									}
								}
								// Without list-valued parameters, the single edited list is the
								// only set.
								if (moduleArray.size() == 0)
									moduleArray.add(chgMonModParamList);

								// The SNMP timeout default is the query timeout constant in
								// seconds.
								int timeout = NumberUtils.toInt(getJsonArrayValue(defWatchItemList, "timeout"), SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS/1000);

								/*
								 * MonitoringParamMgmtVO 설정
								 */
								MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
								mpmVo.setAnalysisType(analysisType);
								mpmVo.setCollectDispName(monItemName);
								mpmVo.setCollectDispNameMod(monItemName);
								mpmVo.setCollectId(null);
								mpmVo.setDel("0");
								mpmVo.setIpAddress(dev.getDeviceIp());
								mpmVo.setMonAction("1");
								mpmVo.setMonModId(monModId);
								mpmVo.setMonItemId(monItemId);
								mpmVo.setMonModParam(rawMonModParamList.toJSONString());
								// Replaced per set below before any insert.
								mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
								mpmVo.setMonitoringId(null);
								mpmVo.setTimeout(timeout);
								mpmVo.setVersion("1.0.0");
								mpmVo.setCautionCount(1);
								mpmVo.setWarningCount(3);
								mpmVo.setRegDate(nowDate);
								mpmVo.setModDate(nowDate);

								// All sets of this item share one SNMP collect template built from
								// the saved device.
								SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
								svcVo.setCommunity(dev.getCommunity());
								svcVo.setSnmpLevel(dev.getSnmpSecurityLevel() + "");
								svcVo.setSnmpVersion(dev.getSnmpVersion() + "");
								svcVo.setSnmpUserId(dev.getSnmpUserId());
								svcVo.setpAuthProtocol(dev.getSnmpAuthProtocol() + "");
								svcVo.setpAuthPassword(dev.getSnmpAuthPassword());
								svcVo.setSnmpPrivProtocol(dev.getSnmpPrivProtocol() + "");
								svcVo.setSnmpPrivPassword(dev.getSnmpPrivPassword());
								svcVo.setSnmpContextname(dev.getSnmpContextname());
								svcVo.setSnmpEngined(dev.getSnmpEngineid());
								svcVo.setMonitorInterval(dev.getMonitorInterval());
								svcVo.setCollectName(collectName);

								for (int k=0; k<moduleArray.size(); k++) {
									JSONArray chgMonModParam = (JSONArray)moduleArray.get(k);

									// Parameter id "4" holds the per-set target, and the selection
									// is checked against it, so unchecked targets of a ticked item
									// are skipped.
									String paramVal = MonParamJson.getParamValueOrDefault(chgMonModParam.toJSONString(), "4", "");
									if (isContainMonitorItem(monItemId, paramVal, arrayMonitorItem) == false) continue;
									// A set is registered only when the plugin check returns a
									// result.
									JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemName, chgMonModParam.toJSONString(), rawMonModParamList.toJSONString(), snmpMonitoringConfig);

									// The failure entry carries everything force registration
									// needs to register this set later without re-checking.
									if (rstObj == null) {
										JSONObject json = new JSONObject();
										json.put("analysisType", analysisType);
										json.put("monItemName", monItemName);
										json.put("collectName", collectName);
										json.put("ipAddress", dev.getDeviceIp());
										json.put("monModId", monModId);
										json.put("monItemId", monItemId);
										json.put("rawMonModParamList", rawMonModParamList.toJSONString());
										json.put("chgMonModParam", chgMonModParam.toJSONString());
										json.put("monAnaParamList", monAnaParamList.toJSONString());
										json.put("timeout", timeout+"");
										failList.add(json);
									} else {

										mpmVo.setMonItemParam(chgMonModParam.toJSONString());
										// Sets already stored for this device are skipped.
										if (!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
											// Priority counts up from 1 across all conditions
											// built for this set.
											int priority = 1;
											List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

											if (monAnaParamList != null && monAnaParamList.size() > 0) {
												for(int j=0; j<monAnaParamList.size(); j++) {
													JSONObject monAnaObj = (JSONObject) monAnaParamList.get(j);
													// Only analysis parameters of the item's own
													// analysis type produce conditions.
													if (analysisType.equals(String.valueOf(monAnaObj.get("ana_type_id")))) {
														/* 기간 설정 */
														JSONObject anaDetectPeriod = (JSONObject) monAnaObj.get("ana_detect_period");

														String anaParaId = String.valueOf(monAnaObj.get("ana_para_id"));
														// Each period field is normalised over its range by
														// getInitPeriod: months 1 to 12, weekdays 0 to 6,
														// days 1 to 31, hours 0 to 23.
														String month = getInitPeriod((JSONObject) anaDetectPeriod.get("month"), 1, 12); // 01-12
														String week = getInitPeriod((JSONObject) anaDetectPeriod.get("dow"), 0, 6); // 00-06
														String day = getInitPeriod((JSONObject) anaDetectPeriod.get("day"), 1, 31); // 01-31
														String hour = getInitPeriod((JSONObject) anaDetectPeriod.get("hour"), 0, 23); // 00-23

														/* 숫자 설정 */
														if (analysisType.equals("1")) {
															// Numeric analysis gives at most two conditions, an
															// upper limit (operator "1") and a lower limit
															// (operator "3"), both with the detect kind as alert
															// type.
															JSONObject anaTypeNumber = (JSONObject) monAnaObj.get("ana_type_number");

															String limitUp = String.valueOf(anaTypeNumber.get("ana_max_value"));
															String limitDown = String.valueOf(anaTypeNumber.get("ana_min_value"));
															String detectCount = String.valueOf(anaTypeNumber.get("ana_detect_count"));
															String detectKind = String.valueOf(anaTypeNumber.get("ana_detect_kind"));

															// 상한
															if (!limitUp.equals("") && NumberUtils.toInt(limitUp, 0) > 0) {	// numeric이 아니면 등록되지 않는다.
																// Limits that are not positive integers are skipped.
																// "80" adds a condition, while "0", "abc" or a
																// missing value (the string "null") does not.
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType(detectKind);
																cond.setOperator("1");
																cond.setCondValue(limitUp);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

															// 하한
															if (!limitDown.equals("") && NumberUtils.toInt(limitDown, 0) > 0) { // numeric이 아니면 등록되지 않는다.
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType(detectKind);
																cond.setOperator("3");
																cond.setCondValue(limitDown);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

														/* 문자 설정 */
														} else if (analysisType.equals("2")) {
															// Text analysis gives caution and warning conditions
															// with the same match operator and text.
															JSONObject anaTypeText = (JSONObject) monAnaObj.get("ana_type_text");

															// ana_match_type "1" maps to operator "4", and any
															// other value to "5".
															String matchType = String.valueOf(anaTypeText.get("ana_match_type")).equals("1") ? "4":"5";

															String anaTextValue = String.valueOf(anaTypeText.get("ana_text_value"));
															String detectCautionCount = String.valueOf(anaTypeText.get("ana_caution_count"));
															String detectWarningCount = String.valueOf(anaTypeText.get("ana_warning_count"));

															// ST 명령이고 자동 스캔 결과가 up/down이면 그 반대값을 조건값으로 설정한다.
															if (monModId.startsWith("ST")) {
																// The scan result for this item and target is looked
																// up in the selection list.
																String autoScanResVal=getScanResValue(monItemId, paramVal, arrayMonitorItem);
																if (!StringUtils.isEmpty(autoScanResVal)) {
																	if (autoScanResVal.equals("down") || autoScanResVal.equals("up")) {
																		if (autoScanResVal.equals("down"))
																			anaTextValue = "up";
																		else
																			anaTextValue = "down";
																	}
																}
															}

															// Detect Caution
															if (!detectCautionCount.equals("")) {
																// Caution conditions use alert type "1" and warning
																// conditions "2". getSupportWatchItemParamResult
																// reads them back this way.
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType("1");
																cond.setOperator(matchType);
																cond.setCondValue(anaTextValue);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectCautionCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}

															// Detect Warning
															if (!detectWarningCount.equals("")) {
																AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
																cond.setAlertId(null);
																cond.setCollectId(null);
																cond.setAlertType("2");
																cond.setOperator(matchType);
																cond.setCondValue(anaTextValue);
																cond.setMonth(month);
																cond.setDayOfWeek(week);
																cond.setDay(day);
																cond.setHour(hour);
																cond.setJudgeCount(detectWarningCount);
																cond.setGroupNum(NumberUtils.toInt(anaParaId));
																cond.setPriority(priority++);

																alertConditionList.add(cond);
															}
														}
													}
												}
											}

											// A failure marks the response "f" but later sets and
											// items are still processed.
											if (!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertConditionList)) {
												message = "snmp monitor registering failed";
												status = "f";
											}
										}
									}
								}
							}
				}
			}
		}

		// Aligns the interval of the device's collects with the saved value, whatever the
		// registration outcome.
		collectMgmtService.updateCollectInterval(deviceId, monitorInterval);

		model.put("message", message);
		model.put("status", status);
		model.put("device_id", deviceId);
		model.put("fail_list", failList);

		return model;
	}

	private Map<String, Object> monitoringServiceRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) {
	    
	    // Plugin-driven registration. It saves the device, then ensures the ping collects and
	    // creates port, interface and plugin-module collects from the ticked form fields.
	    // Individual results are not checked, and the status is "s".
	    Map<String, Object> model = new HashMap<String, Object>();
	    
	    Integer deviceId = getParamInteger(req, "device_id", null);
	    String deviceName = getParamString(req, "device_name", "");
	    
	    String community   = req.getParameter("community");
        // sys_object_id from the request is used when the probe below gets no answer.
        String sysObjectId = req.getParameter("sys_object_id");
        String snmpVersion = getParamString(req, "snmp_version", "1");
        String snmpUserid = getParamString(req, "snmp_userid", "");
        String snmpSecurityLevel = getParamString(req, "snmp_level", "1");
        String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
        String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
        String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
        String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
        String snmpContextname = getParamString(req, "snmp_contextname", "");
        String snmpEngineid = getParamString(req, "snmp_engineid", "");
        
        int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
        int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
        collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
        String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
        String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");
        String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval","180"));
        
	    DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
	    
		renameDevice(vo, deviceName);
		
        // The probe uses only the community and the IP.
        SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(community);
        snmpMonitoringConfig.setIpAddress(vo.getDeviceIp());
        
        String sysObjectIdNew = getSystemObjectId(snmpMonitoringConfig);
        
        if ( sysObjectIdNew != null && !sysObjectIdNew.isEmpty() ) {
            sysObjectId = sysObjectIdNew;
        }
        
	    vo.setDeviceName(deviceName);
	    vo.setSysObjectId(sysObjectId);
	    vo.setCommunity(community);
	    vo.setSnmpVersion(snmpVersion);
	    vo.setSnmpUserId(snmpUserid);
        vo.setSnmpSecurityLevel(snmpSecurityLevel);
	    vo.setSnmpAuthProtocol(snmpAuthProtocol);
	    vo.setSnmpAuthPassword(snmpAuthPassword);
	    vo.setSnmpPrivProtocol(snmpPrivProtocol);
	    vo.setSnmpPrivPassword(snmpPrivPassword);
	    vo.setSnmpContextname(snmpContextname);
	    vo.setSnmpEngineid(snmpEngineid);
	    vo.setWatchLogKeepDay(watchLogKeepDay);
	    vo.setCollLogKeepDay(collLogKeepDay);
	    vo.setCollLogKeepUnit(collLogKeepUnit);
	    vo.setCollLogKeepCond(collLogKeepCond);
	    vo.setMonitorInterval(monitorInterval);
	    
        // The device is saved with the probed or submitted OID before any collect is created.
        groupDeviceMgmtService.updateDevice(vo);
        
        // Adds the "run" and "ttl" ping collects if missing.
        registerPingMonitorService(vo, req.getLocale());
		
		String[] values = req.getParameterValues("openPort");
		if (values != null) {
			// Each ticked open port becomes a TCP collect, stopping at the first failure.
			registerPortMonitorService(vo, Arrays.asList(values));
		}
		
		values = req.getParameterValues("ifStatus");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				// One status collect per ticked interface, each with a single alert condition
				// built from the values set below.
				AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
				cond.setAlertId(null);
				cond.setCollectId(null);
				cond.setAlertType("1");
				cond.setOperator("2");
				cond.setCondValue("2");
				cond.setJudgeCount(0);
				cond.setPriority(0);
				cond.setDetectUse("1");
				alertConditionList.add(cond);
				String collectName = "if_sts";
				String target = ifName;				
				// The interface name is both the OID option and the collect target, so each
				// interface gets its own row.
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", target,
						alertConditionList);
			}
		}
		
		// Traffic collects carry no alert conditions.
		values = req.getParameterValues("ifInTraffic");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				String collectName = "bps_i";
				String target = ifName;				
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", target,
						alertConditionList);
			}			
		}

		values = req.getParameterValues("ifOutTraffic");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				String collectName = "bps_o";
				String target = ifName;				
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", target,
						alertConditionList);
			}			
		}
		// The plugin is looked up by the saved OID.
		PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

        Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();

        while (iter.hasNext()) {
            String oid = iter.next();
            PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(oid);
            
            // The form posts one field per module, named by the module OID, whose values are the
            // chosen targets.
            values = req.getParameterValues(oid);
            
            if (values == null) {
                continue;
            }

            for(String target : values) {
                String collectName = module.getOidTitle();
                List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
                // Each target gets its own collect, named by the module's OID title. Existing ones
                // are skipped by the OID and option check.
                registerSnmpMonitoringService(vo, collectName, community, oid, target, alertConditionList);
            }   
            
        }
		
		collectMgmtService.updateCollectInterval(deviceId, monitorInterval);

        model.put("message", "");
        model.put("status", "s");
        model.put("device_id", deviceId);
        
		return model;
	}
    
    private JSONArray getMonModParamList(JSONArray monModParamList, JSONArray oidMergeList) {
        
        // An empty merge list yields an empty array, and the item then produces no results.
        JSONArray jArray = new JSONArray();

        if(oidMergeList.size() != 0) jArray = getMonModParamList(monModParamList, oidMergeList, 0);
        
        return jArray;
    }

    // Expands every combination of the merged parameter values, one merge key per recursion level
    private JSONArray getMonModParamList(JSONArray monModParamList, JSONArray oidMergeList, int idx) {
        
        // Builds every combination of the merged parameters' values, one merge key per recursion
        // level. For key k1 with values a, b and key k2 with x, y, the result is (a,x), (a,y),
        // (b,x), (b,y), each tagged with its k2 value.
        JSONArray jArray = new JSONArray();
        
        // The merge key sits in field "k".
        JSONObject oidMergeObj = (JSONObject)oidMergeList.get(idx);
        String mergeModParaId = (String)oidMergeObj.get("k");
        
        for(int j = 0; j < monModParamList.size(); j++) {

            JSONObject monModParamObj = (JSONObject)monModParamList.get(j);
            String monParaId = (String)monModParamObj.get("mon_para_id");
            
            // Only the parameter named by the current key is expanded. A key matching no parameter
            // yields no entries at this level.
            if(mergeModParaId.equals(monParaId)) {

                JSONArray monParaValueArray = (JSONArray)monModParamObj.get("mon_para_value");
                for(int m = 0; m <  monParaValueArray.size(); m++) {

                    JSONObject monParaValueObj = (JSONObject)monParaValueArray.get(m);
                    String value = (String)monParaValueObj.get("value");
                                    
                    // Each value gets a deep copy, parsed from JSON text, so combinations never
                    // share objects.
                    JSONArray tmpMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
                    ((JSONObject)tmpMonModParamList.get(j)).put("mon_para_value", value);

                    // At the last key the combination is finished and returned with its value.
                    // Otherwise the copy is expanded by the next key.
                    if(oidMergeList.size()-1 == idx) {

                        JSONObject jObj = new JSONObject();
                        jObj.put("value", value);
                        jObj.put("monModParamList", tmpMonModParamList);

                        jArray.add(jObj);

                    } else {

                        jArray.addAll(this.getMonModParamList(tmpMonModParamList, oidMergeList, idx+1));
                    }
                }
            }
        }
        
        return jArray;
    }
    
    /**
     * Runs one SNMP script module once with the given parameters. Returns null on failure, or the
     * display value plus the remaining named values.
     */
    private JSONObject getModulePluginResult(String monItemId, String monModId, String monItemNm, String monModParam, String rawMonModParam, 
                                             SnmpMonitoringConfig  snmpMonitoringConfig) {
        
        MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
        // The -1 ids mark a parameter set that exists only for this check and is never stored.
        mpmVo.setMonitoringId(-1);
        mpmVo.setCollectId(-1);
        mpmVo.setMonItemId(monItemId);
        mpmVo.setMonModId(monModId);
        mpmVo.setMonItemParam(monModParam);
        mpmVo.setMonModParam(rawMonModParam);
        
        // The timeout is the query timeout constant converted to seconds.
        mpmVo.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS/1000);
        MonitorParamConfig monitorModParam = new MonitorParamConfig(mpmVo);
        
        SnmpScriptPlugin engine = new SnmpScriptPlugin(snmpMonitoringConfig, monitorModParam);
        PluginResult response = engine.execute();
        // A null or unsuccessful result means the item is unsupported, and callers skip it or list
        // it as failed.
        if (response == null || !response.isSuccess()) {
            return null;
        }
        
        List<ModValueObject> outValuelist = response.getResponse().getValues();
        String value = null;
        // The first value marked "2" is the display value. Failing that, the first marked "1" is
        // used.
        for (ModValueObject mvo : outValuelist) {
            if (mvo.getDisplayUsed().equals("2")) {
                value = mvo.getValue();
                break;
            }
        }
        
        if (value == null) {
            for (ModValueObject mvo : outValuelist) {
                if (mvo.getDisplayUsed().equals("1")) {
                    value = mvo.getValue();
                    break;
                }
            }
        }

        JSONArray appendixItems = new JSONArray();
        // Values marked "2" or "3" are left out of itemList. For outputs marked 2, 1 and 3, value
        // comes from the "2" entry and itemList holds only the "1" entry.
        for (ModValueObject mvo : outValuelist) {
            if (mvo.getDisplayUsed().equals("2") ||
                mvo.getDisplayUsed().equals("3"))
                continue;
            
            JSONObject jObject = new JSONObject();
            jObject.put("name", mvo.getName());
            
            jObject.put("value", mvo.getValue());
            appendixItems.add(jObject);
        }
        
        JSONObject rstObj = new JSONObject();
        rstObj.put("monModId", monModId);
        rstObj.put("monItemId", monItemId);
        rstObj.put("monItemNm", monItemNm);
        rstObj.put("itemList", appendixItems);
        rstObj.put("value", value);
        
        return rstObj;
    }

	/**
	 * Re-runs automatic identification for up to 1000 devices and writes the results back. The
	 * whole job depends on one successful authentication.
	 */
	@RequestMapping(value="/col/deviceUpdateLicenseUpt.do")
	public @ResponseBody Map<String, Object> deviceUpdateLicenseUpt(HttpServletRequest req, HttpServletResponse resp) {

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		AuthSession authContext = null;
		int offset = 0;
		int limit = 1000;

	    // An empty condition selects devices of every group.
	    List<DeviceMgmtVO> deviceAllList = groupDeviceMgmtService.selectDeviceListEx(offset,limit,"");
	    if(deviceAllList.size() > 0) {
	    	// Authentication is attempted once, and only when there are devices. A null result
	    	// leaves every device unchanged and the status "f".
	    	authContext = AuthManager.getInstance().authenticate();
	    }

	    for(DeviceMgmtVO deivceVo : deviceAllList) {
	    	Integer   deviceId = deivceVo.getDeviceId();
            Map<String, Object> autoJudgeResult  = null;
	        if(authContext != null) {
	        	autoJudgeResult = this.getAppDevAutoJudgeResult(deviceId, true);
	        	// The device is re-read before the identification fields are copied in, so the
	        	// write carries the stored state.
	        	DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
	        	DevAutoJudgeResponse autoJudgeResponse = (DevAutoJudgeResponse)autoJudgeResult.get("devAutoJudgeResult");
	        	vo.setDeviceMakerId(autoJudgeResponse.getMakerId());
	        	vo.setDeviceMakerName(autoJudgeResponse.getMakerName());
	        	vo.setDeviceMakerOid(autoJudgeResponse.getMakerOid());
	        	vo.setDeviceCodeId(autoJudgeResponse.getDeviceId());
	        	vo.setDeviceCodeName(autoJudgeResponse.getDeviceName());
	        	vo.setDeviceCodeOid(autoJudgeResponse.getDeviceOid());
	        	vo.setDeviceOsId(autoJudgeResponse.getOsId());
	        	vo.setDeviceOsName(autoJudgeResponse.getOsName());
	        	vo.setDeviceOsOid(autoJudgeResponse.getOsOid());
	        	groupDeviceMgmtService.updateDevice(vo);
                // "s" means at least one device was rewritten.
                status = "s";
	        }
	    }

        // A sync is requested whenever devices exist, even if authentication failed.
        if(deviceAllList.size() > 0) {
        	SyncManager.startSync();
        }
        model.put("status", status);
		return model;
	}
}
