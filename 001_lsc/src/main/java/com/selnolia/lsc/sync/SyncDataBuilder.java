/*
 * Builds the JSON payloads used to synchronize local configuration. buildDeviceSyncData gathers
 * groups, devices, collect settings, environment variables, servers and monitoring parameters,
 * selected with a cutoff date taken from the last sync, for all devices or for one device.
 * buildSyncData does the same for URL contents. Each list helper reads rows from a management
 * service and maps them field by field into org.json.simple objects, mostly with string values and
 * many fixed placeholders, and listCollects routes each collect by its type code to one or two
 * build*Setting helpers that add alert conditions, mail recipients and type-specific options. Both
 * build methods return null when there is nothing to send, and countCollectParamsByDevice
 * separately turns per-device statistics into a keyed count map.
 */
package com.selnolia.lsc.sync;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.BaseServerMgmtVO;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.db.server.vo.MqttServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.url.service.UrlContMgmtService;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Callers get the single instance through getInstance. The build methods keep no state between
 * calls, so every call reads all its data fresh from the services.
 */
public class SyncDataBuilder {

	/**
	 * 
	 * ログクラス
	 * 
	 */
	private static final Logger logger = LogManager
			.getLogger(SyncDataBuilder.class);
	
	/**
	 * Shared service read by buildMqttCollectSetting. buildSyslogCollectSetting,
	 * buildFileCollectSetting and listServers each create a local ServerMgmtService with the same
	 * name, which shadows this field inside those methods.
	 */
	private static final com.selnolia.lsc.db.server.service.ServerMgmtService serverMgmtService = new ServerMgmtService();
	/**
	 * Shared instance used by the alert helpers and the per-type setting builders. listCollects
	 * and listMonitoringParams declare a local CollectMgmtService of the same name and use that
	 * one instead.
	 */
	private static final com.selnolia.lsc.db.collect.service.CollectMgmtService collectMgmtService = new CollectMgmtService();
	/**
	 * Source of the two cutoffs: selectUrlContentsDate for URL contents, and selectLastSyncInfo
	 * for the last device sync date and its sequence number.
	 */
	private static final SyncDataService syncDataService = new SyncDataService();
	
	private static boolean initialized = false;
	
	/**
	 * Filled lazily by getInstance and never reset afterwards.
	 */
	private static SyncDataBuilder instance = null;
	
	/**
	 * Double-checked creation. The unlocked null test skips the class lock once the instance
	 * exists. The second test inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static SyncDataBuilder getInstance() {
		if (instance == null) {
			synchronized (SyncDataBuilder.class) {
				if (instance == null) {
					instance = new SyncDataBuilder();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private SyncDataBuilder() {
		
		if (!initialized) {
			initialized = true;
		}
		
	}
	

	/**
	 * Returns an object holding only the urlContents list, or null when the list is empty. With
	 * syncAll false, the date stored by the service becomes the cutoff handed to
	 * selectContentList. With syncAll true, null is handed down instead.
	 */
	public JSONObject buildSyncData(boolean syncAll) throws JsonGenerationException, JsonMappingException, IOException {
		
		String afterDate = syncDataService.selectUrlContentsDate();
		
		// A full sync replaces the stored date with null before any listing happens.
		// buildDeviceSyncData uses the same convention.
		if (syncAll) afterDate = null;
		
		List<JSONObject> urlContents = listUrlContents(afterDate);
		
		// An empty list yields null rather than an empty object, the same no-data signal that
		// buildDeviceSyncData returns, so callers must test for null.
		if (urlContents == null || urlContents.size() == 0) return null;
		
		JSONObject vo = new JSONObject();
		
		vo.put("urlContents", urlContents);
		
		return vo;
	}
	
	/**
	 * A non-empty deviceId limits the payload to that device's devices, collects and monitoring
	 * parameters. Otherwise groups, environments and servers are added and every device is
	 * covered. Returns null when all six lists are empty; otherwise it returns the lists plus the
	 * next sync sequence number.
	 */
	public JSONObject buildDeviceSyncData(String deviceId, boolean syncAll) throws JsonGenerationException, JsonMappingException, IOException {
		
		// One read supplies both the cutoff date and the sequence number that the new payload will
		// carry.
		SyncInfo syncInfo = syncDataService.selectLastSyncInfo();
		
		String afterDate = syncInfo.lastSyncDate;
		
		if (syncAll) {
			afterDate = null;
		} else {
			try {
				// The cutoff is moved back 60 seconds, so anything dated within the minute before
				// the last sync is selected again. For example, a stored time of 10:00:30 becomes
				// 09:59:30. A time of 00:00:20 becomes 23:59:20, because Calendar carries the
				// borrow into the previous day.
				Date afterDateObj = DateUtil.stringToDate(afterDate, "yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				cal.setTime(afterDateObj);
				cal.add(Calendar.SECOND, -60); //60秒前
				afterDate = DateUtil.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
			} catch (Exception e) {
				// Parse and format failures are logged rather than thrown, so a malformed stored
				// date still lets the sync run with the unshifted cutoff.
				logger.error(e.getMessage(), e);
				afterDate = syncInfo.lastSyncDate; //元の値をそのまま使う
			}
		}
		
		// Each list starts empty. The lists that a single-device sync does not fill still count as
		// zero in exportSize and are written as empty arrays.
		List<JSONObject> groupList = Lists.newArrayList();
		List<JSONObject> deviceList = Lists.newArrayList();
		List<JSONObject> collectList = Lists.newArrayList();
		List<JSONObject> envList = Lists.newArrayList();
		List<JSONObject> serverList = Lists.newArrayList();
		List<JSONObject> collectMonitoringParamList = Lists.newArrayList();
		
		// StringUtils.isEmpty treats null and "" alike, so either value selects the all-devices
		// branch.
		if (!StringUtils.isEmpty(deviceId)) {
			//単一デバイス同期: デバイス、収集、監視パラメータのみ
			deviceList = listDevices(deviceId, afterDate);
			collectList = listCollects(deviceId, afterDate);
			collectMonitoringParamList = listMonitoringParams(deviceId, afterDate);
		} else {
			// Every helper gets the same cutoff. The listAll variants pass a null deviceId so they
			// share the single-device code paths.
			groupList = listGroups(afterDate);
			deviceList = listAllDevices(afterDate);
			collectList = listAllCollects(afterDate);
			envList = listEnvironments(afterDate);
			serverList = listServers(afterDate);
			collectMonitoringParamList = listAllMonitoringParams(afterDate);
		}
		
		// Total of all six list sizes. For example, 2 groups, 0 devices and 3 collects with the
		// other lists empty give 5, so a payload is built.
		int exportSize = groupList.size()
				+ deviceList.size() 
				+ collectList.size()
				+ envList.size() 
				+ serverList.size()
				+ collectMonitoringParamList.size();
		
		if (exportSize == 0) {
			logger.info("no more data to sync.");
			return null;
		}

		JSONObject vo = new JSONObject();
		
		// The payload carries one more than the last recorded sequence, sent as a string; a stored
		// 41 goes out as "42". This method does not record the new value itself.
		int syncSeq = syncInfo.syncSeq + 1;

		vo.put("syncSeq", String.valueOf(syncSeq));
		vo.put("groupList", groupList);
		vo.put("deviceList", deviceList);
		vo.put("collectList", collectList);
		// The environment list is sent under the key lscEnvList, unlike its local name. Renaming
		// either key changes the payload the receiver reads.
		vo.put("lscEnvList", envList);
		vo.put("serverList", serverList);
		vo.put("collectMonitoringParamList", collectMonitoringParamList);
		
		return vo;
	}
	
	/**
	 * Each group becomes an object with string ids. orderNo is the group's position in the service
	 * result, counted from 0, so the service's row order defines it. The del value of each row is
	 * copied through, so deletion state travels alongside the content.
	 */
	private List<JSONObject> listGroups(String afterDate) {

		List<JSONObject> groupList = Lists.newArrayList();

		GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
		List<GroupMgmtVO> groups = groupDeviceMgmtService.selectGroupListIngoreDeletion(afterDate);

		int orderNo = 0;
		for (GroupMgmtVO grp: groups) {
			JSONObject o = new JSONObject();
			
			// Concatenating with "" turns the ids into strings. If a getter returns a null object,
			// the text "null" is written instead of an error.
			o.put("deviceGroupLocalId", grp.getGroupId()+"");
			o.put("groupName", grp.getGroupName());
			o.put("parentLocalId", grp.getParentGroupId()+"");
			o.put("orderNo", String.valueOf(orderNo++));
			o.put("deviceIconId", String.valueOf(grp.getIcon()));
			o.put("regDate", grp.getRegDate());
			o.put("del", grp.getDel());
			
			groupList.add(o);
		}
		return groupList;
	}

	
	private List<JSONObject> listAllDevices(String afterDate) {
		return  listDevices(null, afterDate);
	}
	
	/**
	 * A null deviceId is passed straight to the service for the all-devices case. Only the ids,
	 * name, IPv4 address, icon, maker/code/OS ids, interval, SNMP settings, timezone, del and
	 * regDate are read from the row. Every other key is written with a fixed value, such as "",
	 * "0", "4", "161" or "365".
	 */
	private List<JSONObject> listDevices(String deviceId, String afterDate) {

		List<JSONObject> deviceList = Lists.newArrayList();

		GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
		List<DeviceMgmtVO> devices = groupDeviceMgmtService.selectDeviceListIgnoreDeletion(deviceId, afterDate);

		int orderNo = 0;
		for (DeviceMgmtVO dev: devices) {
			JSONObject o = new JSONObject();
			
			o.put("deviceInfoLocalId", dev.getDeviceId()+"");
			o.put("deviceGroupLocalId", String.valueOf(dev.getGroupId()));
			o.put("deviceName", dev.getDeviceName());

			o.put("deviceExp", "");
			// orderNo restarts at 0 on every call. In a single-device sync that device therefore
			// gets 0 whatever its position among all devices.
			o.put("orderNo", String.valueOf(orderNo++));
			o.put("status", "0");

			o.put("deviceCategoryId", "0");
			o.put("deviceIconId", String.valueOf(dev.getIcon()));
			o.put("deviceMakerId", String.valueOf(dev.getDeviceMakerId()));
			o.put("deviceMaker", "");
			o.put("deviceCodeId", String.valueOf(dev.getDeviceCodeId()));
			o.put("deviceCode", "");
			o.put("deviceOsId", String.valueOf(dev.getDeviceOsId()));
			o.put("osVersionId", "0");
			o.put("firmwareVersion", "");

			o.put("instLocation", "0");
			o.put("instDetail", "");

			o.put("ipVersion", "4");
			o.put("ipv4Addr", dev.getDeviceIp());
			o.put("ipv6Addr", "");
			o.put("macAddr", "");

			o.put("watchInterval", String.valueOf(dev.getMonitorInterval()));
			o.put("sysObjectId", dev.getSysObjectId());
			// The SNMP port is always "161" here, whatever is stored for the device.
			o.put("snmpPort", "161");
			o.put("snmpVersion", String.valueOf(dev.getSnmpVersion()));
			// String.valueOf writes a null value as the four-character text "null", not as an
			// empty string.
			o.put("snmpCommunity", String.valueOf(dev.getCommunity()));
			o.put("snmpId", dev.getSnmpUserId());
			o.put("snmpSecuritylevel", String.valueOf(dev.getSnmpSecurityLevel()));
			o.put("snmpAuth", String.valueOf(dev.getSnmpAuthProtocol()));
			o.put("snmpAuthPassword", dev.getSnmpAuthPassword());		
			
			o.put("snmpEncryption", String.valueOf(dev.getSnmpPrivProtocol()));
			o.put("snmpEncryptPassword", dev.getSnmpPrivPassword());		
			
			o.put("snmpEngineid", dev.getSnmpEngineid());
			o.put("snmpContextname", dev.getSnmpContextname());
			
			o.put("watchType", "0");
			o.put("collectType", "0");
			o.put("analysisType", "0");
			o.put("logKeep", "365");

			o.put("lastincidentDate", "");
			o.put("recoveryDate", "");
			o.put("wmoduleSetId", "0");
			
			o.put("skipFlg", "0");
			o.put("scanFlg", "0");
			// Every listed device is sent as active; deletion state is carried only by del.
			o.put("activeFlg", "1");
			o.put("timeZoneId", dev.getTimezone());
			
			// 追加データ（同期用）
			o.put("del", dev.getDel());
			o.put("regDate", dev.getRegDate());

			deviceList.add(o);
		}
		return deviceList;
	}

	private List<JSONObject> listAllCollects(String afterDate) {
		return listCollects(null, afterDate);
	}
	
	/**
	 * For each collect row, settingType is "40" when CollectTypeConstants classes the type as a
	 * setting-type collection, and "10" otherwise. "10" rows get a watchSetting; "40" rows get a
	 * collectSetting, and some types get both. Status and last value come from LogStatusCache, not
	 * from the row. A type matched by neither dispatch chain is still listed, just without a
	 * setting object.
	 */
	private List<JSONObject> listCollects(String deviceId, String afterDate) {

		List<JSONObject> collectList = Lists.newArrayList();

		CollectMgmtService collectMgmtService = new CollectMgmtService();
		List<Map<String, String>> collects = collectMgmtService.selectCollectListIgnoreDeletion(deviceId, afterDate);

		for (Map<String, String> collect: collects) {
			// Every row must carry a collectType, because the dispatch below calls equals on it.
			String collectType = collect.get("collectType");
			String settingType = "10";
			if (CollectTypeConstants.isSettingTypeCollection(collectType)) {
				settingType = "40";
			}
			
			String lastValue = "";
			int logStatus = 0;
			// NumberUtils.toInt yields 0 for a missing or non-numeric collectId, so such a row is
			// looked up in the cache under id 0.
			CacheItem cacheItem = LogStatusCache.instance().selectCollectLastLog(NumberUtils.toInt(collect.get("collectId")));
			if (cacheItem != null) {
				// On a cache hit with a null observed value, lastValue is still "", so it is never
				// null. On a miss, status stays 0 and lastValue stays "".
				lastValue = (cacheItem.getObserveVal() != null) ? cacheItem.getObserveVal()  : "";
				logStatus = cacheItem.getLogStatus();
			}

			JSONObject o = new JSONObject();
			
			o.put("basicSettingLocalId", collect.get("collectId") + "");
			o.put("deviceInfoLocalId", collect.get("deviceId") + "");
			o.put("settingName", collect.get("collectName"));
			// A missing monItemId becomes "" rather than the text "null" that plain concatenation
			// would give.
			o.put("monItemId", (collect.get("monItemId") != null) ? collect.get("monItemId") + "" : "");
			o.put("settingType", settingType);
			o.put("target", collect.get("target"));
			// status is put as an int, unlike most fields in this object, which are strings.
			o.put("status", logStatus);
			o.put("authFlg", "0");
			o.put("noticeCount", "0");
			o.put("warningCount", "0");
			o.put("lastValue", lastValue);
			// statusUpdate is the time this payload is built, not a time taken from the cache or
			// the row.
			o.put("statusUpdate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			o.put("logKeep", "365");
			o.put("lastincidentDate", "");
			o.put("recoveryDate", "");
			o.put("skipFlg", "0");
			o.put("activeFlg", "1");
			o.put("orderNo", collect.get("orderNo"));
			
			// 追加データ（同期用）
			o.put("regDate", collect.get("regDate"));
			o.put("del", collect.get("del"));

			// Watch-only types map one code to one builder. ARB shares buildMetricsWatchSetting
			// with MTR.
			if (settingType.equals("10")) {
				if (collectType.equals("SNP")) {
					o.put("watchSetting", buildSnmpWatchSetting(collect));
				} else if (collectType.equals("SNT")) {
					o.put("watchSetting", buildSnmpTrapWatchSetting(collect));
				} else if (collectType.equals("PMT")) {
					o.put("watchSetting", buildPerfMonitorWatchSetting(collect));
				} else if (collectType.equals("PNG")) {
					o.put("watchSetting", buildPingWatchSetting(collect));
				} else if (collectType.equals("URL")) {
					o.put("watchSetting", buildUrlWatchSetting(collect));
				} else if (collectType.equals("MTR")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
				} else if (collectType.equals("VMM")) {
					o.put("watchSetting", buildVmwareWatchSetting(collect));
				} else if (collectType.equals("WMM")) {
					o.put("watchSetting", buildWmiMetricWatchSetting(collect));
				} else if (collectType.equals("ACW")) {
					o.put("watchSetting", buildCloudWatchSetting(collect));
				} else if (collectType.equals("ARB")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
				}
			} else { 
				// WEL, SYS and MQT send only a collectSetting. MTC, OFA, BOX, GWA, TAC and CTO
				// pair the metrics watch setting with the WMI-style collect setting. PLG and ACL
				// each use their own pair.
				if (collectType.equals("WEL")) {
					o.put("collectSetting", buildWmiEventLogSetting(collect));
				} else if (collectType.equals("SYS")) {
					o.put("collectSetting", buildSyslogCollectSetting(collect));
				} else if (collectType.equals("MQT")) {
					o.put("collectSetting", buildMqttCollectSetting(collect));
				} else if (collectType.equals("MTC")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (collectType.equals("PLG")) {
					o.put("watchSetting", buildPluginWatchSetting(collect));
					o.put("collectSetting", buildPluginCollectSetting(collect));
				} else if (collectType.equals("OFA")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (collectType.equals("ACL")) {
					o.put("watchSetting", buildCloudWatchLogSetting(collect));
					o.put("collectSetting", buildLogCollectSetting(collect));
				} else if (collectType.equals("BOX")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (collectType.equals("GWA")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (collectType.equals("TAC")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (collectType.equals("CTO")) {
					o.put("watchSetting", buildMetricsWatchSetting(collect));
					o.put("collectSetting", buildWmiCollectSetting(collect));
				} else if (CollectTypeConstants.isFileCollection(collectType)) {
					o.put("collectSetting", buildFileCollectSetting(collect));
				}
			}

			collectList.add(o);
		}
		
		return collectList;
	}


	/**
	 * Converts the alert conditions of one collect. The alert id goes out twice, as alertId and
	 * alertInfoLocalId, and the counters are stringified. month, dayOfWeek, day and hour keep
	 * whatever type the getters return.
	 */
	private List<JSONObject> listAlertConditions(Integer collectId) {

		List<AlertConditionMgmtVO> alertConditions = collectMgmtService.selectAlertConditionList(collectId);
		
		List<JSONObject> alertList = Lists.newArrayList();
		
		for (AlertConditionMgmtVO alrt: alertConditions) {
			
			JSONObject alert = new JSONObject();
			alert.put("alertId", alrt.getAlertId()+"");
			alert.put("alertOperator", alrt.getOperator());
			alert.put("alertType", alrt.getAlertType());
			alert.put("alertCondVal", alrt.getCondValue());
			alert.put("alertInfoLocalId", alrt.getAlertId()+"");
			alert.put("month", alrt.getMonth());
			alert.put("dayOfWeek", alrt.getDayOfWeek());
			alert.put("day", alrt.getDay());
			alert.put("hour", alrt.getHour());
			alert.put("judgeCount", alrt.getJudgeCount()+"");
			alert.put("priority", alrt.getPriority()+"");
			alert.put("groupNum", alrt.getGroupNum()+"");
			
			alertList.add(alert);
		}
		
		return alertList;
	}
	
	/**
	 * One object per mail recipient of the collect. The id is sent as a string; address, use flag,
	 * regDate and modDate pass through unchanged.
	 */
	private List<JSONObject> listAlertEmails(Integer collectId) {

		List<AlertEmailVO> alertEmails = collectMgmtService.selectCollectAlertEmail(collectId);
		
		List<JSONObject> alertEmailList = Lists.newArrayList();
		
		for (AlertEmailVO alrt: alertEmails) {
			
			JSONObject alert = new JSONObject();
			alert.put("alertEmailInfoLocalId", alrt.getAlertEmailId()+"");
			alert.put("mailAddress", alrt.getMailAddress());
			alert.put("mailUse", alrt.getMailUse());
			alert.put("regDate", alrt.getRegDate());
			alert.put("modDate", alrt.getModDate());
				
			alertEmailList.add(alert);
		}
		
		return alertEmailList;
	}



	/**
	 * Shares its output layout with the other alert-bearing watch builders. Ids and interval come
	 * from the row, the category comes from CollectTypeConstants, retryPattern is "1", every SNMP
	 * and trap key is empty, and the collect's alert conditions and recipients are attached.
	 */
	private JSONObject buildUrlWatchSetting(Map<String, String> collect) {
		
		// collect.get already returns a String, so the extra "" only matters for null. A null
		// becomes "null", which toInt maps to 0.
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		// The interval is copied as the raw string from the row, without parsing, so a missing
		// value is put as null.
		String monitorInterval = collect.get("monitorInterval");
		
		collectMgmtService.selectUrlMonitoring(collectId, true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		
		return o;
	}


	/**
	 * Used by MTR and ARB, and in the collect branch by MTC, OFA, BOX, GWA, TAC and CTO.
	 * collectType feeds both the service call and getWatchCategoryId, so each type keeps its own
	 * category.
	 */
	private JSONObject buildMetricsWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		collectMgmtService.selectMetricsMonitoring(collectType, collectId, true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		
		return o;
	}


	/**
	 * Used only for PLG. It has the same output shape as the URL and metrics builders but makes no
	 * type-specific service query.
	 */
	private JSONObject buildPluginWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		
		return o;
	}


	/**
	 * Used for ACW. The keys and fixed values are the same as in the other watch builders that
	 * attach alerts and recipients.
	 */
	private JSONObject buildCloudWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		collectMgmtService.selectCloudWatchMonitoring(collectId,true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		return o;
	}

	/**
	 * Supplies the watchSetting of ACL collects; buildLogCollectSetting supplies the matching
	 * collectSetting.
	 */
	private JSONObject buildCloudWatchLogSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		collectMgmtService.selectCloudWatchLogMonitoring(collectId,true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		return o;
	}


	/**
	 * The collectSetting of ACL. Every value is fixed apart from basicSettingLocalId and logType.
	 * The codeset "0" is written under both characterCode and codeset, and both communication
	 * ports are empty.
	 */
	private JSONObject buildLogCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");

		String codeset = "0";
		String appRexp = "";
		String logMatching = "";
		String exclogMatching = "";
		
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", "");  //固定
		o.put("communicationPort2", "");  //固定
		o.put("characterCode", codeset);
		o.put("wmiDomain", ""); //固定
		o.put("wmiUserId", ""); //固定
		o.put("wmiPassword", ""); //固定
		o.put("wmiMaxCount", ""); //固定
		o.put("collectCompressType", "0"); //固定
		o.put("collectTargetDir", "");  //固定
		o.put("collectFileNamePrefix", ""); //固定
		o.put("collectFileNameDate", "0"); //固定
		o.put("collectFileNameSuffix", ""); //固定
		o.put("collectDateDiff", "0"); //固定
		o.put("collectHourDiff", "0");  //固定
		o.put("collectIntervalType", "0"); //固定
		o.put("collectIntervalWeek", "99"); //固定
		o.put("collectIntervalMonth", "99"); //固定
		o.put("collectFileGetTime", ""); //固定
		o.put("collectFileSizeMax", "0"); //固定
		o.put("collectFileSizeMaxType", "0"); //固定
		o.put("collectFileSizeMin", "0"); //固定
		o.put("collectFileSizeMinType", "0"); //固定
		o.put("filenamePrefix", ""); //固定
		o.put("filenameDate", "0"); //固定
		o.put("filenameSuffix", ""); //固定
		o.put("retentionPeriod", "0"); //固定
		o.put("retentionUnit", "0"); //固定
		o.put("userId", ""); //固定
		o.put("password", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("appId", "");  //固定
		o.put("appRexp", appRexp);
		o.put("codeset", codeset);
		o.put("facilities", "");  //固定
		o.put("priorities", "");  //固定
		o.put("logMatching", logMatching);
		o.put("exclogMatching", exclogMatching);
		o.put("logMatchingCaseInsensitive", "");  //固定
		o.put("exclogMatchingCaseInsensitive", "");  //固定
		o.put("appRexpCaseInsensitive", "");  //固定

		return o;
	}

	/**
	 * Used for VMM. It produces the same keys and fixed values as the other alert-bearing watch
	 * builders.
	 */
	private JSONObject buildVmwareWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		collectMgmtService.selectVmwareMonitoring(collectId, true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("trapOptType", ""); //固定
		o.put("trapCommunity", ""); //固定
		o.put("trapSnmpVersion", ""); //固定
		o.put("trapSnmpLevel", ""); //固定
		o.put("trapSnmpUserId", ""); //固定
		o.put("trapSnmpAuthProt", ""); //固定
		o.put("trapSnmpAuthPass", ""); //固定
		o.put("trapSnmpPrivProt", ""); //固定
		o.put("trapSnmpPrivPass", ""); //固定
		o.put("trapSnmpContName", ""); //固定
		o.put("trapSnmpEngineID", ""); //固定
		o.put("watchModule", ""); //固定
		
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);
		
		return o;
	}

	/**
	 * Only the OID and its option value come from the SNMP monitoring record. The trap keys stay
	 * empty and trapOptInstList is an empty array, so the key set matches
	 * buildSnmpTrapWatchSetting.
	 */
	private JSONObject buildSnmpWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		SnmpMonitoringMgmtVO snmpMonitoring = collectMgmtService.selectSnmpMonitoring(collectId, true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
		
		JSONObject o = new JSONObject();
		
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");
		
		o.put("snmpCommunity", ""); //固定
		o.put("watchModule", ""); //固定
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);

		// Each value falls back to "" when no SNMP monitoring record is found for the collect.
		o.put("snmpOid", (snmpMonitoring!= null) ? snmpMonitoring.getOid() : "");
		o.put("snmpOidOptVal", (snmpMonitoring!= null) ? snmpMonitoring.getOidOptValue() : "");
		
		o.put("trapOptType", "");
		o.put("trapCommunity", "");
		o.put("trapSnmpVersion", "");
		o.put("trapSnmpLevel", "");
		o.put("trapSnmpUserId", "");
		o.put("trapSnmpAuthProt", "");
		o.put("trapSnmpAuthPass", "");
		o.put("trapSnmpPrivProt", "");
		o.put("trapSnmpPrivPass", "");
		o.put("trapSnmpContName", "");
		o.put("trapSnmpEngineID", "");
		o.put("trapOptInstList", new ArrayList<>());

		return o;
	}
	
	
	/**
	 * Alert conditions are attached, but the recipient list is always empty. The trap option's
	 * numeric settings go out as strings, and its instances become an array of id, OID, value and
	 * text objects in the order the option returns them.
	 */
	private JSONObject buildSnmpTrapWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		SnmpTrapMonitoringMgmtVO snmpTrap = collectMgmtService.selectSnmpTrapMonitoring(collectId, true);
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = Lists.newArrayList(); //TRAPはメール通知先を空で送る
		List<JSONObject> instanceList = Lists.newArrayList(); 
		
		// The trap record, its option and the instance list are dereferenced without null checks,
		// so an SNT collect must have all three stored.
		List<TrapOptInstance> instances = snmpTrap.getTrapOpt().getInstances();
		for (TrapOptInstance ins: instances) {
			JSONObject o = new JSONObject();
			o.put("instId", ins.getId()+"");
			o.put("instOid", ins.getOid());
			o.put("instVal", ins.getVal());
			o.put("instText", ins.getText());
			instanceList.add(o);
		}

		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("watchModule", ""); //固定
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);

		o.put("snmpOid", "");
		o.put("snmpOidOptVal", "");
		
		// Numeric trap settings are stringified with String.valueOf; the text settings pass
		// through as stored, nulls included.
		o.put("trapOptType", String.valueOf(snmpTrap.getTrapOpt().getOptType()));
		o.put("trapCommunity", snmpTrap.getTrapOpt().getCommunity());
		o.put("trapSnmpVersion", String.valueOf(snmpTrap.getTrapOpt().getSnmpVersion()));
		o.put("trapSnmpLevel", String.valueOf(snmpTrap.getTrapOpt().getSnmpSecurityLevel()));
		o.put("trapSnmpUserId", snmpTrap.getTrapOpt().getSnmpUserId());
		o.put("trapSnmpAuthProt", String.valueOf(snmpTrap.getTrapOpt().getSnmpAuthProtocol()));
		o.put("trapSnmpAuthPass", snmpTrap.getTrapOpt().getSnmpAuthPassword());
		o.put("trapSnmpPrivProt", String.valueOf(snmpTrap.getTrapOpt().getSnmpPrivProtocol()));
		o.put("trapSnmpPrivPass", snmpTrap.getTrapOpt().getSnmpPrivPassword());
		o.put("trapSnmpContName", snmpTrap.getTrapOpt().getSnmpContextname());
		o.put("trapSnmpEngineID", snmpTrap.getTrapOpt().getSnmpEngineid());
		
		o.put("trapOptInstList", instanceList);

		return o;
	}

	/**
	 * Used for WMM. It reads no type-specific record, so its output differs from the PMT and PNG
	 * builders only in the category getWatchCategoryId returns.
	 */
	private JSONObject buildWmiMetricWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId") + "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("watchModule", ""); //固定
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);

		o.put("snmpOid", "");
		o.put("snmpOidOptVal", "");
		
		o.put("trapOptType", "");
		o.put("trapCommunity", "");
		o.put("trapSnmpVersion", "");
		o.put("trapSnmpLevel", "");
		o.put("trapSnmpUserId", "");
		o.put("trapSnmpAuthProt", "");
		o.put("trapSnmpAuthPass", "");
		o.put("trapSnmpPrivProt", "");
		o.put("trapSnmpPrivPass", "");
		o.put("trapSnmpContName", "");
		o.put("trapSnmpEngineID", "");
		o.put("trapOptInstList", new ArrayList<>());

		return o;
	}
	
	/**
	 * Used for PMT. It has the same layout as buildPingWatchSetting, with the category taken from
	 * the collect type.
	 */
	private JSONObject buildPerfMonitorWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId") + "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("watchModule", ""); //固定
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);

		o.put("snmpOid", "");
		o.put("snmpOidOptVal", "");
		
		o.put("trapOptType", "");
		o.put("trapCommunity", "");
		o.put("trapSnmpVersion", "");
		o.put("trapSnmpLevel", "");
		o.put("trapSnmpUserId", "");
		o.put("trapSnmpAuthProt", "");
		o.put("trapSnmpAuthPass", "");
		o.put("trapSnmpPrivProt", "");
		o.put("trapSnmpPrivPass", "");
		o.put("trapSnmpContName", "");
		o.put("trapSnmpEngineID", "");
		o.put("trapOptInstList", new ArrayList<>());

		return o;
	}
	
	/**
	 * Used for PNG. It attaches the collect's alert conditions and recipients and leaves every
	 * SNMP and trap key empty.
	 */
	private JSONObject buildPingWatchSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId") + "");
		String collectType = collect.get("collectType");
		String monitorInterval = collect.get("monitorInterval");
		
		List<JSONObject> alertList = listAlertConditions(collectId);
		List<JSONObject> alertEmailList = listAlertEmails(collectId);
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("watchModuleId", "0");
		o.put("watchCategoryId", CollectTypeConstants.getWatchCategoryId(collectType));
		o.put("watchInterval", monitorInterval);
		o.put("retryPattern", "1");

		o.put("snmpCommunity", ""); //固定
		o.put("watchModule", ""); //固定
		o.put("alertList", alertList);
		o.put("alertEmailList", alertEmailList);

		o.put("snmpOid", "");
		o.put("snmpOidOptVal", "");
		
		o.put("trapOptType", "");
		o.put("trapCommunity", "");
		o.put("trapSnmpVersion", "");
		o.put("trapSnmpLevel", "");
		o.put("trapSnmpUserId", "");
		o.put("trapSnmpAuthProt", "");
		o.put("trapSnmpAuthPass", "");
		o.put("trapSnmpPrivProt", "");
		o.put("trapSnmpPrivPass", "");
		o.put("trapSnmpContName", "");
		o.put("trapSnmpEngineID", "");
		o.put("trapOptInstList", new ArrayList<>());

		return o;
	}

	
	/**
	 * The collectSetting of WEL. When no event-log record exists, every read value falls back to a
	 * default: empty strings, case flags 0, monAction 0 and empty WMI credentials. Ports 135 and
	 * 445 are always sent.
	 */
	private JSONObject buildWmiEventLogSetting(Map<String, String> collect) {
		
		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		
		WmiEventLogMgmtVO wmiEvent = collectMgmtService.selectWmiEventLogMonitoring(collectId, true);

		String codeset = "0";
		String appRexp = "";
		String logMatching = "";
		String exclogMatching = "";

		int logMatchingCaseInsensitive = 0;
		int exclogMatchingCaseInsensitive = 0;
		int appRexpCaseInsensitive = 0;
		
		if (wmiEvent != null) {
			appRexp = wmiEvent.getAppRexp();
			// Include and exclude filter lists each travel as one string with CRLF as the
			// separator, the same separator buildSyslogCollectSetting uses for its filters.
			logMatching = JoinUtil.joinEnclosed(wmiEvent.getFilters(), "\r\n", "");
			exclogMatching = JoinUtil.joinEnclosed(wmiEvent.getExcFilters(), "\r\n", "");
			// A null case flag is sent as 0; otherwise its int value is used.
			logMatchingCaseInsensitive = (wmiEvent.getCaseInsensitive() == null) ? 0 : wmiEvent.getCaseInsensitive().intValue();
			exclogMatchingCaseInsensitive = (wmiEvent.getExcCaseInsensitive() == null) ? 0 : wmiEvent.getExcCaseInsensitive().intValue();
			appRexpCaseInsensitive = (wmiEvent.getAppRexpCaseInsensitive() == null) ? 0 : wmiEvent.getAppRexpCaseInsensitive().intValue();
		}
		
		final int monAction = (wmiEvent != null) ? wmiEvent.getMonAction() : 0;
			
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", "135");  //固定
		o.put("communicationPort2", "445");  //固定
		o.put("characterCode", codeset);
		o.put("wmiDomain", (wmiEvent != null) ? wmiEvent.getDomain() : "");
		o.put("wmiUserId", (wmiEvent != null) ? wmiEvent.getUserId() : "");
		o.put("wmiPassword", (wmiEvent != null) ? wmiEvent.getUserPassword() : "");
		// With a record present, wmiMaxCount keeps the getter's own type; without one it is "".
		o.put("wmiMaxCount", (wmiEvent != null) ? wmiEvent.getMaxCount() : "");
		o.put("collectCompressType", "0"); //固定
		o.put("collectTargetDir", "");  //固定
		o.put("collectFileNamePrefix", ""); //固定
		o.put("collectFileNameDate", "0"); //固定
		o.put("collectFileNameSuffix", ""); //固定
		o.put("collectDateDiff", "0"); //固定
		o.put("collectHourDiff", "0");  //固定
		o.put("collectIntervalType", "0"); //固定
		o.put("collectIntervalWeek", "99"); //固定
		o.put("collectIntervalMonth", "99"); //固定
		o.put("collectFileGetTime", ""); //固定
		o.put("collectFileSizeMax", "0"); //固定
		o.put("collectFileSizeMaxType", "0"); //固定
		o.put("collectFileSizeMin", "0"); //固定
		o.put("collectFileSizeMinType", "0"); //固定
		o.put("filenamePrefix", ""); //固定
		o.put("filenameDate", "0"); //固定
		o.put("filenameSuffix", ""); //固定
		o.put("retentionPeriod", "0"); //固定
		o.put("retentionUnit", "0"); //固定
		o.put("userId", ""); //固定
		o.put("password", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("appId", "");  //固定
		o.put("appRexp", appRexp);
		o.put("codeset", codeset);
		o.put("facilities", "");  //固定
		o.put("priorities", "");  //固定
		o.put("logMatching", logMatching);
		o.put("exclogMatching", exclogMatching);
		// The three case flags go out as strings, while monAction below stays an int.
		o.put("logMatchingCaseInsensitive", String.valueOf(logMatchingCaseInsensitive));
		o.put("exclogMatchingCaseInsensitive", String.valueOf(exclogMatchingCaseInsensitive));
		o.put("appRexpCaseInsensitive", String.valueOf(appRexpCaseInsensitive));
		o.put("monAction", monAction);

		return o;
	}

	/**
	 * The collectSetting of MQT. The port defaults to "1883" and is replaced by the MQTT server's
	 * port when a server record exists. Topic, credentials and pattern come from the collect's
	 * MQTT record, which is read without a null check and so must exist.
	 */
	private JSONObject buildMqttCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");

		String codeset = "0";
		String port = "1883";
		
		// The port comes from the single shared MQTT server setting, so every MQT collect is sent
		// the same port.
		MqttServerMgmtVO mqtt = serverMgmtService.selectMqtt();
		if (mqtt != null) port = mqtt.getPort();
		
		// Unlike the event-log and syslog builders, there is no fallback for a missing record
		// here; a null result stops the build with an exception.
		MqttMgmtVO mqttMgmt = collectMgmtService.selectMqttCollection(collectId, true);
		
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", port);
		o.put("communicationPort2", "");
		o.put("characterCode", codeset);
		o.put("mqttTopic", mqttMgmt.getMqttTopic());
		o.put("userId", mqttMgmt.getUserId());
		o.put("password", mqttMgmt.getUserPassword());
		o.put("appRexp", mqttMgmt.getAppRexp());

		o.put("collectCompressType", "0"); //固定
		o.put("collectTargetDir", "");  //固定
		o.put("collectFileNamePrefix", ""); //固定
		o.put("collectFileNameDate", "0"); //固定
		o.put("collectFileNameSuffix", ""); //固定
		o.put("collectDateDiff", "0"); //固定
		o.put("collectHourDiff", "0");  //固定
		o.put("collectIntervalType", "0"); //固定
		o.put("collectIntervalWeek", "99"); //固定
		o.put("collectIntervalMonth", "99"); //固定
		o.put("collectFileGetTime", ""); //固定
		o.put("collectFileSizeMax", "0"); //固定
		o.put("collectFileSizeMaxType", "0"); //固定
		o.put("collectFileSizeMin", "0"); //固定
		o.put("collectFileSizeMinType", "0"); //固定
		o.put("filenamePrefix", ""); //固定
		o.put("filenameDate", "0"); //固定
		o.put("filenameSuffix", ""); //固定
		o.put("retentionPeriod", "0"); //固定
		o.put("retentionUnit", "0"); //固定
		o.put("userId", mqttMgmt.getUserId());
		o.put("password", mqttMgmt.getUserPassword());
		o.put("snmpOid", ""); //固定
		o.put("appId", "");  //固定
		o.put("codeset", codeset);
		o.put("facilities", "");  //固定
		o.put("priorities", "");  //固定
		o.put("logMatching", ""); //固定
		o.put("exclogMatching", ""); //固定
		o.put("logMatchingCaseInsensitive", "");  //固定
		o.put("exclogMatchingCaseInsensitive", "");  //固定

		return o;
	}
	
	/**
	 * The collectSetting for MTC, OFA, BOX, GWA, TAC and CTO. Apart from the id and logType, every
	 * value is fixed, including ports 135 and 445 and empty WMI credentials. It differs from
	 * buildLogCollectSetting only in those ports.
	 */
	private JSONObject buildWmiCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");

		String codeset = "0";
		String appRexp = "";
		String logMatching = "";
		String exclogMatching = "";
		
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", "135");  //固定
		o.put("communicationPort2", "445");  //固定
		o.put("characterCode", codeset);
		o.put("wmiDomain", ""); //固定
		o.put("wmiUserId", ""); //固定
		o.put("wmiPassword", ""); //固定
		o.put("wmiMaxCount", ""); //固定
		o.put("collectCompressType", "0"); //固定
		o.put("collectTargetDir", "");  //固定
		o.put("collectFileNamePrefix", ""); //固定
		o.put("collectFileNameDate", "0"); //固定
		o.put("collectFileNameSuffix", ""); //固定
		o.put("collectDateDiff", "0"); //固定
		o.put("collectHourDiff", "0");  //固定
		o.put("collectIntervalType", "0"); //固定
		o.put("collectIntervalWeek", "99"); //固定
		o.put("collectIntervalMonth", "99"); //固定
		o.put("collectFileGetTime", ""); //固定
		o.put("collectFileSizeMax", "0"); //固定
		o.put("collectFileSizeMaxType", "0"); //固定
		o.put("collectFileSizeMin", "0"); //固定
		o.put("collectFileSizeMinType", "0"); //固定
		o.put("filenamePrefix", ""); //固定
		o.put("filenameDate", "0"); //固定
		o.put("filenameSuffix", ""); //固定
		o.put("retentionPeriod", "0"); //固定
		o.put("retentionUnit", "0"); //固定
		o.put("userId", ""); //固定
		o.put("password", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("appId", "");  //固定
		o.put("appRexp", appRexp);
		o.put("codeset", codeset);
		o.put("facilities", "");  //固定
		o.put("priorities", "");  //固定
		o.put("logMatching", logMatching);
		o.put("exclogMatching", exclogMatching);
		o.put("logMatchingCaseInsensitive", "");  //固定
		o.put("exclogMatchingCaseInsensitive", "");  //固定
		o.put("appRexpCaseInsensitive", "");  //固定

		return o;
	}
	
	/**
	 * Used only for PLG. Its keys and fixed values match buildWmiCollectSetting, ports 135 and 445
	 * included.
	 */
	private JSONObject buildPluginCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");

		String codeset = "0";
		String appRexp = "";
		String logMatching = "";
		String exclogMatching = "";
		
		JSONObject o = new JSONObject();
			
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", "135");  //固定
		o.put("communicationPort2", "445");  //固定
		o.put("characterCode", codeset);
		o.put("wmiDomain", ""); //固定
		o.put("wmiUserId", ""); //固定
		o.put("wmiPassword", ""); //固定
		o.put("wmiMaxCount", ""); //固定
		o.put("collectCompressType", "0"); //固定
		o.put("collectTargetDir", "");  //固定
		o.put("collectFileNamePrefix", ""); //固定
		o.put("collectFileNameDate", "0"); //固定
		o.put("collectFileNameSuffix", ""); //固定
		o.put("collectDateDiff", "0"); //固定
		o.put("collectHourDiff", "0");  //固定
		o.put("collectIntervalType", "0"); //固定
		o.put("collectIntervalWeek", "99"); //固定
		o.put("collectIntervalMonth", "99"); //固定
		o.put("collectFileGetTime", ""); //固定
		o.put("collectFileSizeMax", "0"); //固定
		o.put("collectFileSizeMaxType", "0"); //固定
		o.put("collectFileSizeMin", "0"); //固定
		o.put("collectFileSizeMinType", "0"); //固定
		o.put("filenamePrefix", ""); //固定
		o.put("filenameDate", "0"); //固定
		o.put("filenameSuffix", ""); //固定
		o.put("retentionPeriod", "0"); //固定
		o.put("retentionUnit", "0"); //固定
		o.put("userId", ""); //固定
		o.put("password", ""); //固定
		o.put("snmpOid", ""); //固定
		o.put("appId", "");  //固定
		o.put("appRexp", appRexp);
		o.put("codeset", codeset);
		o.put("facilities", "");  //固定
		o.put("priorities", "");  //固定
		o.put("logMatching", logMatching);
		o.put("exclogMatching", exclogMatching);
		o.put("logMatchingCaseInsensitive", "");  //固定
		o.put("exclogMatchingCaseInsensitive", "");  //固定
		o.put("appRexpCaseInsensitive", "");  //固定

		return o;
	}
	
	
	/**
	 * The collectSetting of SYS. It combines the collect's syslog application options with the
	 * port of the first configured syslog server. Without an application record: codeset and appId
	 * are "", case flags 0, watchUse 0 and the interval 10. Facilities and priorities are joined
	 * with commas; filters are joined with CRLF.
	 */
	private JSONObject buildSyslogCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");

		SyslogApplicationMgmtVO sysApp = collectMgmtService.selectSyslogApplication(collectId, true);
		String codeset = "";
		String appId = "";
		String collectMatch = "";
		String appRexp = "";
		String facilities = "";
		String priorities = "";
		String logMatching = "";
		String exclogMatching = "";

		int logMatchingCaseInsensitive = 0;
		int exclogMatchingCaseInsensitive = 0;
		int appRexpCaseInsensitive = 0;

		int watchUse = 0;
		int watchInterval = 10;

		if (sysApp != null) {
			// Appending "" turns the option's codeset and appId into their string form for the
			// payload.
			codeset = sysApp.getOption().getCodeset()+"";
			appId = sysApp.getOption().getAppId()+"";
			appRexp = sysApp.getOption().getAppRexp();
			facilities = JoinUtil.joinEnclosed(sysApp.getOption().getFacilities(), ",", "");
			priorities = JoinUtil.joinEnclosed(sysApp.getOption().getPriorities(), ",", "");
			logMatching = JoinUtil.joinEnclosed(sysApp.getOption().getFilters(), "\r\n", "");
			exclogMatching = JoinUtil.joinEnclosed(sysApp.getOption().getExcFilters(), "\r\n", "");
			
			logMatchingCaseInsensitive = (sysApp.getOption().getCaseInsensitive() == null) ? 0 : sysApp.getOption().getCaseInsensitive().intValue();
			exclogMatchingCaseInsensitive = (sysApp.getOption().getExcCaseInsensitive() == null) ? 0 : sysApp.getOption().getExcCaseInsensitive().intValue();
			appRexpCaseInsensitive = (sysApp.getOption().getAppRexpCaseInsensitive() == null) ? 0 : sysApp.getOption().getAppRexpCaseInsensitive().intValue();
			
			watchUse = sysApp.getOption().getWatchUse();
			watchInterval = sysApp.getOption().getWatchInterval();
		}
		
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		
		// selectSyslogList must return at least one server: only the first is used, and get(0)
		// throws on an empty list.
		SyslogServerMgmtVO syslog = syslogList.get(0);
		
		JSONObject o = new JSONObject();
		
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", syslog.getPort() + "");
		o.put("communicationPort2", "0");
		o.put("characterCode", codeset+"");
		o.put("collectCompressType", "0");
		o.put("collectTargetDir", "");
		o.put("collectFileNamePrefix", "");
		o.put("collectFileNameDate", "0");
		o.put("collectFileNameSuffix", "");
		o.put("collectDateDiff", "0");
		o.put("collectHourDiff", "0");
		o.put("collectIntervalType", "0");
		o.put("collectIntervalWeek", "99");
		o.put("collectIntervalMonth", "99");
		o.put("collectFileGetTime", "");
		o.put("collectFileSizeMax", "0");
		o.put("collectFileSizeMaxType", "0");
		o.put("collectFileSizeMin", "0");
		o.put("collectFileSizeMinType", "0");
		o.put("filenamePrefix", "");
		o.put("filenameDate", "0");
		o.put("filenameSuffix", "");
		o.put("retentionPeriod", "0");
		o.put("retentionUnit", "0");
		o.put("userId", "");
		o.put("password", "");
		o.put("snmpOid", "");
		o.put("appId", appId);
		// collectMatch keeps its initial "", since nothing above assigns it.
		o.put("collectMatch", collectMatch);
		o.put("appRexp", appRexp);
		o.put("codeset", codeset+"");
		o.put("facilities", facilities);
		o.put("priorities", priorities);
		o.put("logMatching", logMatching);
		o.put("exclogMatching", exclogMatching);
		o.put("logMatchingCaseInsensitive", logMatchingCaseInsensitive+"");
		o.put("exclogMatchingCaseInsensitive", exclogMatchingCaseInsensitive+"");
		o.put("appRexpCaseInsensitive", appRexpCaseInsensitive+"");
		// watchUse and the interval are sent as strings. The interval is 10 when there is no
		// application record.
		o.put("watchUse", watchUse+"");
		o.put("watchInteger", watchInterval+"");

		return o;
	}

	/**
	 * Copies the file-collection record into the shared collectSetting layout. The record is read
	 * without a null check, so every file collect must have one. Numeric fields are stringified,
	 * log matching is fixed to empty with case flags "0", and monAction stays an int.
	 */
	private JSONObject buildFileCollectSetting(Map<String, String> collect) {

		Integer collectId = NumberUtils.toInt(collect.get("collectId")+ "");
		String collectType = collect.get("collectType");
		
		FileCollectionMgmtVO fileCol = collectMgmtService.selectFileCollection(collectId, true);
		
		int codeset = fileCol.getCodeset();
		String appId = "";
		String facilities = "";
		String priorities = "";
		String appRexp = fileCol.getAppRexp();
		int appRexpCaseInsensitive = 0;
		int collectCompressType = fileCol.getCompressType();
		String collectTargetDir = fileCol.getTargetDir();
		String collectFileNamePrefix = fileCol.getFileNamePrefix();
		int collectFileNameDate = fileCol.getFileNameMiddle();
		String collectFileNameSuffix = fileCol.getFileNameSuffix();
		int collectDateDiff = fileCol.getDateDiff();
		int collectHourDiff = fileCol.getHourDiff();
		int collectIntervalType = fileCol.getFileIntervalType();
		int collectIntervalWeek = fileCol.getFileIntervalDow();
		int collectIntervalMonth = fileCol.getFileIntervalDom() ;
		String collectFileGetTime = fileCol.getTimeList() ;
		int collectFileSizeMax = fileCol.getFileSizeMax() ;
		int collectFileSizeMaxType = fileCol.getFileSizeMaxType();
		int collectFileSizeMin = fileCol.getFileSizeMin();
		int collectFileSizeMinType = fileCol.getFileSizeMinType();
		String filenamePrefix = fileCol.getFileSaveNamePrefix();
		int filenameDate = fileCol.getFileSaveNameMiddle();
		String filenameSuffix = fileCol.getFileSaveNameSuffix();
		String userId = fileCol.getUserId();
		String password = fileCol.getPassword();
		
		// toInt with default 0: a target of "21" gives port 21, while a non-numeric target such as
		// "abc", or a null, gives 0.
		int port = NumberUtils.toInt(fileCol.getTarget(), 0);
		
		// For FTS the port comes from the configured FTP server instead, again 0 when it is not an
		// integer. The server record must exist, since its port is read directly.
		if (collectType.equals("FTS")) {
			ServerMgmtService serverMgmtService = new ServerMgmtService();
			FtpServerMgmtVO ftpServer = serverMgmtService.selectFtp();
			port = NumberUtils.toInt(ftpServer.getPort(), 0);
		}
		
		appRexpCaseInsensitive = (fileCol.getAppRexpCaseInsensitive() == null) ? 0 : fileCol.getAppRexpCaseInsensitive().intValue();
		final int monAction =  fileCol.getMonAction();
		
		JSONObject o = new JSONObject();
		
		o.put("basicSettingLocalId", collectId + "");
		o.put("collectModuleId", "0");
		o.put("logType", CollectTypeConstants.getLogTypeId(collectType));
		o.put("communicationPort1", port + "");
		o.put("communicationPort2", "0");
		o.put("characterCode", codeset+"");
		o.put("collectCompressType", collectCompressType+"");
		// Appending "" turns a null directory, prefix, suffix or time list into the text "null".
		// filenamePrefix, filenameSuffix, userId and password are put without it and stay null if
		// null.
		o.put("collectTargetDir", collectTargetDir+"");
		o.put("collectFileNamePrefix", collectFileNamePrefix+"");
		o.put("collectFileNameDate", collectFileNameDate+"");
		o.put("collectFileNameSuffix", collectFileNameSuffix+"");
		o.put("collectDateDiff", collectDateDiff+"");
		o.put("collectHourDiff", collectHourDiff+"");
		o.put("collectIntervalType", collectIntervalType+"");
		o.put("collectIntervalWeek", collectIntervalWeek+"");
		o.put("collectIntervalMonth", collectIntervalMonth+"");
		o.put("collectFileGetTime", collectFileGetTime+"");
		o.put("collectFileSizeMax", collectFileSizeMax+"");
		o.put("collectFileSizeMaxType", collectFileSizeMaxType+"");
		o.put("collectFileSizeMin", collectFileSizeMin+"");
		o.put("collectFileSizeMinType", collectFileSizeMinType+"");
		o.put("filenamePrefix", filenamePrefix);
		o.put("filenameDate", filenameDate+"");
		o.put("filenameSuffix", filenameSuffix);
		o.put("retentionPeriod", "0");
		o.put("retentionUnit", "0");
		o.put("userId", userId);
		o.put("password", password);
		o.put("snmpOid", "");
		o.put("appId", appId);
		o.put("appRexp", appRexp);
		o.put("codeset", codeset+"");
		o.put("facilities", facilities);
		o.put("priorities", priorities);
		o.put("logMatching", "");
		o.put("exclogMatching", "");
		o.put("logMatchingCaseInsensitive", "0");
		o.put("exclogMatchingCaseInsensitive", "0");
		o.put("appRexpCaseInsensitive", appRexpCaseInsensitive+"");
		// Put as an int, matching buildWmiEventLogSetting.
		o.put("monAction", monAction);

		return o;
	}
	
	/**
	 * One object per server. Only protocol, type, port, status and regDate come from the record,
	 * and both writer flags are always "". No del key is sent for servers.
	 */
	private List<JSONObject> listServers(String afterDate) {

		List<JSONObject> serverList = Lists.newArrayList();

		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<BaseServerMgmtVO> servers = serverMgmtService.selectServerList(afterDate);

		for (BaseServerMgmtVO svr: servers) {
			JSONObject o = new JSONObject();
			
			o.put("protocol", svr.getProtocol());
			o.put("serverType", svr.getServerType());
			o.put("port", svr.getPort());
			o.put("status", svr.getStatus());
			o.put("useLogWriter", ""); //固定
			o.put("useRealtimeWriter", ""); //固定

			// 追加データ（同期用）
			o.put("regDate", svr.getRegDate());

			serverList.add(o);
		}
		return serverList;
	}


	/**
	 * Maps each content row by column name to camelCase keys. Only collect_id is stringified; the
	 * other values keep the types the service put into the map.
	 */
	private List<JSONObject> listUrlContents(String afterDate) {
		
		List<JSONObject> contentList = Lists.newArrayList();

		UrlContMgmtService urlContMgmtService = new UrlContMgmtService();
		List<Map<String, Object>> contList = urlContMgmtService.selectContentList(afterDate);

		for (Map<String, Object> cont: contList) {
			JSONObject o = new JSONObject();
			
			// A column missing from the row puts null under its key.
			o.put("urlContInfoId", cont.get("url_cont_info_id"));
			o.put("basicSettingLocalId", cont.get("collect_id")+"");
			o.put("urlContent", cont.get("url_content"));
			o.put("urlContentSize", cont.get("url_content_size"));
			o.put("urlHeader", cont.get("url_header"));
			o.put("urlHeaderSize", cont.get("url_header_size"));
			o.put("originalFlg", cont.get("original_flg"));
			o.put("createDate", cont.get("create_date"));
			
			contentList.add(o);
		}
		return contentList;
	}
	
	
	/**
	 * Every variable from selectVariables is listed as a numbered name/value pair.
	 */
	private List<JSONObject> listEnvironments(String afterDate) {

		List<JSONObject> envList = Lists.newArrayList();
		
		EnvironmentMgmtService environmentMgmtService = new EnvironmentMgmtService();
		int orderNo = 0;
		
		Map<String, String> vars = environmentMgmtService.selectVariables();
		Set<Map.Entry<String, String>> entrySet = vars.entrySet();
		// envNo counts from 0 in the map's iteration order, which depends on the Map
		// implementation the service returns.
		for (Map.Entry<String, String> entry : entrySet) {
			JSONObject o = new JSONObject();
			o.put("envNo", String.valueOf(orderNo++));
			o.put("envName", entry.getKey()); // 環境変数名
			o.put("envValue", entry.getValue()); // セット値
			envList.add(o);
		}
		
		return envList;
	}

	private List<JSONObject> listAllMonitoringParams(String afterDate) {
		return listMonitoringParams(null, afterDate);
	}
	
	/**
	 * Each parameter row also fetches its collect's SNMP monitoring record. Without one, all SNMP
	 * keys are "". With one, the port is fixed at "161" and the rest come from the record.
	 */
	private List<JSONObject> listMonitoringParams(String deviceId, String afterDate) {

		List<JSONObject> monitoringParamList = Lists.newArrayList();

		CollectMgmtService collectMgmtService = new CollectMgmtService();
		List<MonitoringParamMgmtVO> list = collectMgmtService.selectCollectMonitoringParamListIgnoreDeletion(deviceId, afterDate);

		for (MonitoringParamMgmtVO vo: list) {
			// One extra query per parameter row, so the cost grows with the number of parameters
			// returned.
			SnmpMonitoringMgmtVO snmpVo = collectMgmtService.selectSnmpMonitoring(vo.getCollectId(), true);

			JSONObject o = new JSONObject();
			o.put("monitoringInfoLocalId", vo.getMonitoringId()+"");
			o.put("basicSettingLocalId", vo.getCollectId()+"");
			// collectDispName and collectDispNameMod both carry the modified name; the unmodified
			// name goes out as collectDispNameOrg.
			o.put("collectDispName", vo.getCollectDispNameMod());
			o.put("collectDispNameMod", vo.getCollectDispNameMod());
			o.put("collectDispNameOrg", vo.getCollectDispName());
			o.put("analysisType", vo.getAnalysisType());
			o.put("monModId", vo.getMonModId());
			o.put("monItemId", vo.getMonItemId());
			o.put("ipaddress", vo.getIpAddress());
			o.put("timeout", vo.getTimeout()+"");
			o.put("monAction", vo.getMonAction());
			o.put("monModParam", vo.getMonModParam());
			o.put("monItemParam", vo.getMonItemParam());
			o.put("regDate", vo.getRegDate());
			o.put("modDate", vo.getModDate());
			o.put("version", vo.getVersion());
			o.put("del", vo.getDel());

			o.put("cautionCount", vo.getCautionCount()+"");
			o.put("warningCount", vo.getWarningCount()+"");
			// "161" is sent whenever a record exists, whatever port the record holds.
			o.put("snmpPort", ((snmpVo == null) ? "" : "161"));
			o.put("snmpVersion", ((snmpVo == null) ? "" : String.valueOf(snmpVo.getSnmpVersion())));
			o.put("snmpCommunity", ((snmpVo == null) ? "" : String.valueOf(snmpVo.getCommunity())));
			o.put("snmpId", ((snmpVo == null) ? "" : snmpVo.getSnmpUserId()));
			o.put("snmpSecuritylevel", ((snmpVo == null) ? "" : snmpVo.getSnmpLevel()));
			o.put("snmpAuth", ((snmpVo == null) ? "" : String.valueOf(snmpVo.getpAuthProtocol())));
			o.put("snmpAuthPassword", ((snmpVo == null) ? "" : snmpVo.getpAuthPassword()));		
			
			o.put("snmpEncryption", ((snmpVo == null) ? "" : String.valueOf(snmpVo.getSnmpPrivProtocol())));
			o.put("snmpEncryptPassword", ((snmpVo == null) ? "" : snmpVo.getSnmpPrivPassword()));		
			
			o.put("snmpEngineid",  ((snmpVo == null) ? "" : snmpVo.getSnmpEngined()));
			o.put("snmpContextname", ((snmpVo == null) ? "" : snmpVo.getSnmpContextname()));

			monitoringParamList.add(o);
		}
		return monitoringParamList;
	}
	
	
	/**
	 * Flattens the statistic rows into counts keyed by sum type, delete flag and device id. For
	 * example, sum_type "A", delete_flg "0", device_id "12" and count 7 give the entry "A0:12"
	 * mapped to 7. A later row with the same key overwrites the earlier count, and null columns
	 * appear in the key as "null".
	 */
	public Map<String, Integer> countCollectParamsByDevice() {
		Map<String, Integer> localDevCountMap = Maps.newHashMap();
		
		List<Map<String, Object>> list = collectMgmtService.selectDeviceCollectParamStat();
		
		// A null and an empty result both return the new, still-empty map.
		if (list == null || list.size() <= 0) return localDevCountMap;
		
		for (Map<String, Object> dev: list) {
			String sumType = String.valueOf(dev.get("sum_type"));
			String deviceId = String.valueOf(dev.get("device_id"));
			String deleteFlg = String.valueOf(dev.get("delete_flg"));
			// The count is read through its string form, so any integral type in the row works. A
			// null count, or one that is not a plain integer such as "7.0", throws
			// NumberFormatException.
			int collectParamCount = Integer.valueOf(String.valueOf(dev.get("count"))).intValue();
			
			// There is no separator between the sum type and the delete flag, so those two parts
			// join directly; "A" and "0" give "A0".
			String key = sumType + deleteFlg + ":" + deviceId;
			
			localDevCountMap.put(key, collectParamCount);
		}
		
		return localDevCountMap;
	}
	
}
