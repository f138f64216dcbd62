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

@Controller
public class GroupdevController extends BaseController {
	private Logger logger = LogManager.getLogger(GroupdevController.class);
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	private SnmpInterfaceManager snmpInterfaceManager = new SnmpInterfaceManager();

    @Autowired
    private DeviceQueryService deviceAutoJudgeService;
	final int queSize = 40;// 待行列の数
	final int corePoolSize = 10;// 常時起動しておくスレッドの数
	/**
	 * Read from the "monitor_thread" setting, falling back to 100 when it is absent or not
	 * numeric.
	 */
	final int ThreadPoolSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("monitor_thread"), 100);// スレッドの最大数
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
		Map<String, Object> model = new HashMap<String, Object>();
		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();

		List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();

		for (int i = 0; i < groupList.size(); i++) {
			// Icon path example: icon "33" gives /assets/lsc/group/icon/group_16px_33.png.
			groupList.get(i).setIconPath(new StringBuilder("/assets/lsc/group/icon/group_16px_").append(groupList.get(i).getIcon()).append(".png").toString());
		}

		for (GroupMgmtVO group : groupList) {
			// Root groups are the ones with parent id -1, the same default used when registering
			// or moving a group without a parent.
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
		Map<String, Object> model = new HashMap<String, Object>();

		String drawParam = req.getParameter("draw");
		// draw, start and length must be numeric; a missing or non-numeric value throws
		// NumberFormatException. draw is echoed back unchanged so the DataTables client can match
		// the response to its request.
		int draw = Integer.valueOf(drawParam).intValue();
		String startParam = req.getParameter("start");
		int startNum = Integer.valueOf(startParam).intValue();
		String lengthParam = req.getParameter("length");
		int len = Integer.valueOf(lengthParam).intValue();

		int totalCount = groupDeviceMgmtService.selectGroupListCount();

		List<GroupMgmtVO> logList = groupDeviceMgmtService.selectGroupList(startNum, len);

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

		// Sorting runs in memory on the current page only, after paging, and compares cells as
		// strings, so group ids sort as text: "10" comes before "9".
		final int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
		final boolean isAsc = req.getParameter("order[0][dir]").equals("asc");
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
		model.put("recordsTotal", totalCount);
		// No filtering is applied, so the filtered count equals the total.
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
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", "s");

		String notAvailable = super.getMessages("lsc.title.not.available", req.getLocale());

		List<Map<String, String>> devStatusList = new ArrayList<Map<String, String>>();
		String oneHourBefore = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
		Map<String, CacheItem> devStatusMap = LogStatusCache.instance().selectLastDeviceStatusList();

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

			// The status cache is looked up by a key built from the group and device ids; when no
			// entry exists the device is shown as FAIL with a "-" date.
			String key = new StringBuilder().append(dev.getGroupId() + dev.getDeviceId()).toString();
			if (devStatusMap.containsKey(key)) {
				CacheItem devStatus = devStatusMap.get(key);

				String temp = new StringBuilder().append(devStatus.getLogDate()).append(devStatus.getLogSec()).toString();
				// temp must hold at least 14 characters in yyyyMMddHHmmss form (log date followed
				// by log seconds), or substring throws. Characters 0-4, 4-6, 6-8, 8-10, 10-12 and
				// 12-14 become "yyyy-MM-dd HH:mm:ss".
				String fmtDate = new StringBuilder().append(temp.substring(0, 4)).append("-").append(temp.substring(4, 6)).append("-").append(temp.substring(6, 8)).append(" ").append(temp.substring(8, 10)).append(":").append(temp.substring(10, 12)).append(":").append(temp.substring(12, 14)).toString();

				// Plain string comparison orders correctly because both values are fixed-width
				// yyyyMMddHHmmss digits. A last log older than one hour is reported as FAIL / not
				// available, whatever status it recorded.
				if (temp.compareTo(oneHourBefore) < 0) {
					newDev.put("status", MonitorStatus.FAIL.toString());
					newDev.put("statusDisp", notAvailable);
				} else {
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
		Map<String, Object> model = new HashMap<String, Object>();

		String parentGroup = req.getParameter("parent_group");
		String groupName = req.getParameter("group_name");
		String icon = req.getParameter("icon");
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		GroupMgmtVO vo = new GroupMgmtVO();
		// A missing or non-numeric parent_group becomes -1, which registers a root group.
		vo.setParentGroupId(NumberUtils.toInt(parentGroup, -1));
		vo.setGroupName(groupName);
		vo.setRegDate(regDate);
		vo.setIcon(icon);

		/*
		 * 重複チェック
		 */
		String message = "";
		String status = "f";
		if (groupDeviceMgmtService.selectGroup(vo.getGroupId()) == null) {
			// insertGroup returning 0 means success; only then is status "s" and a sync requested.
			if (groupDeviceMgmtService.insertGroup(vo) == 0) {
				status = "s";

				// request sync
				SyncManager.startSync();
			}
		} else {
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
		String groupId = req.getParameter("group_id");
		String parentGroupId = req.getParameter("parent_id");
		@SuppressWarnings("unused")
		String position = req.getParameter("position");
		String[] siblings = req.getParameterValues("siblings[]");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		vo.setParentGroupId(NumberUtils.toInt(parentGroupId, -1));

		if (groupDeviceMgmtService.moveGroup(vo) == 0) { // 移動成功
			// Each sibling's order number is its position in the submitted array, starting at 0.
			for (int orderNo = 0; orderNo < siblings.length; orderNo++) {
				String currentGroupId = siblings[orderNo];

				groupDeviceMgmtService.updateGroupOrderNo(currentGroupId, orderNo);
			}

			// request sync
			SyncManager.startSync();
		}

		Map<String, Object> model = new HashMap<String, Object>();
		// The response is "s" whether or not the move succeeded.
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
		String groupName = req.getParameter("group_name");
		String groupId = req.getParameter("group_id");
		String icon = req.getParameter("icon");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		vo.setGroupName(groupName);
		vo.setIcon(icon);
		// The Dsv group name and the sync are updated only after the group update returns 0.
		if (groupDeviceMgmtService.updateGroup(vo) == 0) { // 更新成功
			final String userId = SecurityLoginInfo.instance().getUserId();

			DsvMgmtService dsvMgmtService = new DsvMgmtService();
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
	 * icon must not be null. "33" selects group.png and every other value selects group2.png.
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
		String groupName = req.getParameter("group_name");
		String groupId = req.getParameter("group_id");

		GroupMgmtVO vo = new GroupMgmtVO();
		vo.setGroupId(NumberUtils.toInt(groupId, 0));
		vo.setGroupName(groupName);

		final String userId = SecurityLoginInfo.instance().getUserId();
		DsvMgmtService dsvMgmtService = new DsvMgmtService();

		// Devices are removed before the group that holds them: first each sub-group's devices and
		// then the sub-group, then this group's own devices and then the group itself.
		List<GroupMgmtVO> subGroupList = groupDeviceMgmtService.selectSubGroupList(vo.getGroupId());
		// Device lists are fetched with at most max_device_count rows (default 1000).
		final int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		if (subGroupList.size() > 0) {
			for (GroupMgmtVO subVO : subGroupList) {
				List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(subVO.getGroupId(), maxDeviceCount);
				for (DeviceMgmtVO dev : deviceList) {
					removeDevice(dev.getDeviceId());
				}
				groupDeviceMgmtService.removeGroup(subVO);

				// Delete Group information in Dsvserver table.
				dsvMgmtService.removeGroup(userId, vo.getGroupId());
			}
		}

		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(vo.getGroupId(), maxDeviceCount);
		for (DeviceMgmtVO dev : deviceList) {
			removeDevice(dev.getDeviceId());

			// Delete Device information
			// in Dsvserver table.
			dsvMgmtService.removeDevice(userId, dev.getGroupId(), dev.getDeviceId());
		}
		groupDeviceMgmtService.removeGroup(vo);

		// The device cache is reloaded only after every database removal, so it no longer holds
		// the removed devices when the sync starts.
		DeviceCache.getInstance().reloadAll();

		// request sync
		SyncManager.startSync();

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";

		model.put("status", status);

		return model;
	}
	
	/**
	 * Writes one alert-skip row for the device. A null or empty value leaves the stored settings
	 * unchanged. Any failure is logged and swallowed, and nothing is written: bad Base64, invalid
	 * JSON, a missing "timeList" object or a non-numeric skip_type.
	 */
	private void upsertSkipTimeList(int deviceId, String skipTimeList) {
		try {
			if (StringUtils.isEmpty(skipTimeList)) {
				return;
			}

			//値がURLエンコード後にBase64エンコードされているため元に戻す
			skipTimeList = URLDecoder.decode(new String(Base64.decode(skipTimeList)), "UTF-8");

			JSONParser parser = new JSONParser();
			Object obj = parser.parse(skipTimeList);
			JSONObject skipObj = (JSONObject) obj;
			JSONObject skipTimeListObj = (JSONObject) skipObj.get("timeList");

			DeviceSkipMgmtVO param = new DeviceSkipMgmtVO();

			param.setDeviceId(deviceId);

			param.setSkipTimeStart((String) skipTimeListObj.get("skip_time_start"));
			param.setSkipTimeEnd((String) skipTimeListObj.get("skip_time_end"));
		
			
			// skip_type must arrive as a numeric string. A JSON number parses as a Long, the
			// String cast fails, and the exception is caught below.
			param.setSkipType(Integer.parseInt((String) skipTimeListObj.get("skip_type")));
			param.setSkipDay((String) skipTimeListObj.get("skip_day"));
			param.setSkipDow((String) skipTimeListObj.get("skip_dow"));
			param.setSkipWeek((String) skipTimeListObj.get("skip_week"));
			
			param.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			param.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			// A missing enable_flg is stored as "0".
			param.setEnableFlg(ObjectUtils.toString(skipTimeListObj.get("enable_flg"), "0"));

			groupDeviceMgmtService.upsertDeviceAlertSkip(param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
