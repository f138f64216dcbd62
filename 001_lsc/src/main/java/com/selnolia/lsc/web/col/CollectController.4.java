package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);
	
	private static class AlertSettings {
		Integer collectId;
		String collectName = "";
		String collectName2 = "";
		String deviceIp = "";
		String body = "";
		String monItemParam = "";
		String ipAddress = "";
		String appRexp = "";
		String regDate = "";
		int monitorInterval = 3600;
		String matchValue = "";
		String deviceName = "";
		Integer timeout = 60;
		JSONArray alertTargets = new JSONArray();
		List<AlertEmailVO> alertEmailList;
	}


	@Deprecated
	@RequestMapping("/col/snmpMonitoringRegister_autoAlertCondition.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRegister_AutoAlertCondition(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		String status = "s";

		Integer deviceId = getParamInteger(req, "device_id", null);
		String snmpOid = req.getParameter("oid");
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			
		String sysObjectId = dev.getSysObjectId();
		String community = dev.getCommunity();
		String message = "";
		
		String oid = "";
		String targetName = "";
		int pos = snmpOid.indexOf(":");
		if(pos > 0) {
			oid = snmpOid.substring(0, pos);	
			targetName = snmpOid.substring(pos+1);
		} else {
			oid = snmpOid;
		}
		
		boolean registerProcessCompleted = false;
		
		if(oid.startsWith("1.3.6.1.4.1.9999.100.0.4.0")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");	
			alertConditionList.add(cond);
			
			String collectName = "if_sts";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
			
		} else if(oid.startsWith("1.3.6.1.4.1.9999.100.0.4.2")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			
			String collectName = "bps_i";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
			
		} else if(oid.startsWith("1.3.6.1.4.1.9999.100.0.5.2")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			
			String collectName = "bps_o";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
		}

		catch_all: {
		if(!registerProcessCompleted) {
			
			PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);
			
			// register with the first plugin module whose OID prefixes the requested one
			Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();
			while(iter.hasNext()) {
				String curOid = iter.next();
				PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(curOid);
				
				if(oid.startsWith(module.getOid())) {
					String collectName = module.getOidTitle();
					List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList(); 
					
					String highThreadHold = module.getHighThreadHold();
					if(highThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("1");
						cond.setCondValue(highThreadHold);
						alertConditionList.add(cond);
					}
			
					String lowThreadHold = module.getLowThreadHold();
					if(lowThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("3");
						cond.setCondValue(lowThreadHold);
						alertConditionList.add(cond);
					}
			
					String matchThreadHold = module.getMatchThreadHold();
					if(matchThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("4");
						cond.setCondValue(matchThreadHold);
						alertConditionList.add(cond);
					}
					
					if(!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
						message = "snmp monitor registering failed";
						status = "f";
					}
					registerProcessCompleted = true;
					break catch_all;
				}
			}
		}
		}
		
		if(!registerProcessCompleted) {
			OidMgmtService oidMgmtService = new OidMgmtService();
			OidMgmtVO oidObject = oidMgmtService.selectOid(oid);
			if (oidObject != null) {
				String collectName = oidObject.getTitle();
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList(); 
				
				if(!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			} else {
				message = "[" + oid + "] is not registed."; 
				status = "f";
				logger.error(message);
			}

			registerProcessCompleted = true;
		}
		
		if(status.equals("s")) {
			SyncManager.startSync();
		}

		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}


	@RequestMapping("/col/snmpMonitoringTest.do")
	public String snmpMonitoringTest(HttpServletRequest req, HttpServletResponse resp, Model model) throws IOException {

		Map<String, Object> result = snmpMonitoringTestNetStare(req, resp);
		
		model.addAttribute("status", result.get("status"));
		model.addAttribute("monItemName", result.get("monItemName"));
		model.addAttribute("queryResultList", fnModifiyTrafficMonItemValueTitle( (List<Map<String,JSONObject>>) result.get("queryResultList"), req.getLocale()));
		model.addAttribute("snmpItemSelected", result.get("snmpItemSelected"));

		return "col/test_watch_res";
	}

	private List<Map<String,JSONObject>> fnModifiyTrafficMonItemValueTitle (List<Map<String,JSONObject>> monItemObject, Locale locale){

		List<Map<String,JSONObject>> watchItemObj = monItemObject;
		String acquireAvailableTitle = super.getMessages("lsc.device.scan.traffic.value.title", locale);
		try {
			if( watchItemObj.size() > 0 ) {
				for( Map<String,JSONObject> itemMap : watchItemObj ) {
					Iterator<String> iter = itemMap.keySet().iterator();
					while(iter.hasNext()) {
						String key = iter.next();
						JSONObject item =  itemMap.get(key);
	
						// traffic items with a value show the localized title instead
						if(item.containsKey("monModId")) {
							String monModId = (String)item.get("monModId");
							String value = (String)item.get("value");
							if(monModId.startsWith("TR") && !StringUtils.isEmpty(value)) {
								item.put("value", acquireAvailableTitle);
							}
						}
						
					}
				}
			
				return monItemObject;
			}
		} catch( Exception ex ) {
			return monItemObject;
		}
		
		return monItemObject;
	
	}
	
	@RequestMapping("/col/snmpMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = snmpMonitoringRegisterStandalone(req, resp);
		} else {
			model = snmpMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/snmpMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = snmpMonitoringUpdateStandalone(req, resp);
		} else {
			model = snmpMonitoringUpdateNetStare(req, resp);
		}

		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}
		

		return model;
	}

	@RequestMapping("/col/snmpMonitoringRemove.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);

		String status = removeCollect(collectId, true);
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);

		return model;
	}

	@RequestMapping("/col/snmpMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		if(mpmVo == null) {
			model = snmpMonitoringInfoStandalone(collectId, req.getLocale());
			model.put("moduleVersion", "0");
		} else {
			model = snmpMonitoringInfoNetStare(collectId, mpmVo, req.getLocale()); 
			model.put("moduleVersion", mpmVo.getVersion());
		}
		
		return model;
	}
	
	@RequestMapping("/col/pingMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "PNG");
		if ( jObject != null ) {
			model.put("watchItemInfo", jObject);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;
	}
	
	@RequestMapping("/col/pingMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		

		try {
			JSONObject paramJsonObj = new JSONObject();
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			
			JSONParser jParser = new JSONParser();
			paramJsonObj = ((JSONObject)jParser.parse(jsonString));
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			
			analysisType = (String) paramJsonObj.get("analysisType");
			cautionCount = (int) NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = (int) NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			if(paramJsonObj.containsKey("defChgWatchItemList")) defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			if(paramJsonObj.containsKey("chgMonModParamList")) chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			if(paramJsonObj.containsKey("siteObjectList")) siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			if(paramJsonObj.containsKey("matchObjectList")) matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
		
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;	
		}

		// Create alert email list. 
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);

		// Create alert condition list[siteObject, matchObject]
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		
		mpmVo.setCollectId(collectId);
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);	
		mpmVo.setModDate(modDate);
		
		String status = "f";
		String message = "";
		
		// update monitoring configurations
		if ( collectMgmtService.updateCollectMonitoringParam( mpmVo ) == 0
				&& collectMgmtService.updateCollectAlertCondition( collectId, alertConditionList ) == 0 
				&& collectMgmtService.updateCollectAlertEmail( collectId, alertEmailList ) == 0) {
		
			status = "s";
		} 

		if(status.equals("s")) {
			SyncManager.startSync();
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}
	
	@RequestMapping("/col/pingMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = pingMonitoringRegisterStandalone(req, resp);
		} else {
			model = pingMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}
	
	
	@RequestMapping("/col/portMonitoringSelect.do")
	@ResponseBody
	public Map<String, Object> portMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
		// Parameters DataTable
		String drawParam = req.getParameter("draw"); 
		int draw = Integer.valueOf(drawParam);
		String startParam = req.getParameter("start");
		int startNum = Integer.valueOf(startParam);
		String lengthParam = req.getParameter("length");
		int len =  Integer.valueOf(lengthParam);
		
		// Parameters search condition
		String groupId = getParamString(req, "group_id", "");
		String deviceId = getParamString(req, "device_id", "");
		
		//멀티검색
		String subquery="";
		if(groupId != null && !groupId.isEmpty()) {
			subquery += " and g.GROUP_ID = '" + groupId.replace("'", "''") + "' ";
		}
		if(deviceId != null && !deviceId.isEmpty()) {
			subquery += " and c.DEVICE_ID = '" + deviceId.replace("'", "''") + "' ";
		}
		
		// total counts
		int totalCount = collectMgmtService.selectPollingListCount("PMT", subquery);
		List<PortMonitoringMgmtVO> logList = collectMgmtService.selectPortMonitoringList(subquery, startNum, len);

		// Table rows, sorted by the requested column
		List<List> list = new ArrayList<List>();
		if (logList != null) {
			List<String> item;
			for (PortMonitoringMgmtVO m : logList) {
				item = new ArrayList<String>();
				item.add(m.getGroupName());
				item.add(m.getDeviceName());
				item.add(m.getCollectName());
				item.add(m.getTarget());
				item.add("" + m.getDeviceId());
				item.add("" + m.getCollectId());
				item.add(m.getDeviceIp());
				item.add(m.getRegDate());
				list.add(item);
			}
		}

		int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
		final boolean isAsc = req.getParameter("order[0][dir]").equals("asc") ? true : false;

		Collections.sort(list, new Comparator() {
			public int compareByColumn(List o1, List o2) {
				String v1 = String.valueOf(o1.get(columnIndex));
				String v2 = String.valueOf(o2.get(columnIndex));
				if (isAsc) {
					return v1.compareTo(v2);
				} else {
					return v2.compareTo(v1);
				}
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareByColumn((List) o, (List) o1);
			}
		});

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("draw", draw);
		model.put("recordsTotal", totalCount);
		model.put("recordsFiltered", totalCount);
		model.put("data", list);

		return model;
	}
	
	
	@RequestMapping("/col/portMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> portMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "PMT");
		if ( jObject != null ) {
			model.put("watchItemInfo", jObject);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;
	}

	@RequestMapping("/col/portMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> portMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		if(!LicenseManager.isWithinGracePeriod()) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.title.port.require_pro_license", req.getLocale()).substring(1));
			return model;		
		}
		
		
		
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = portMonitoringRegisterStandalone(req, resp);
		} else {
			model = portMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}
	
	@RequestMapping("/col/portMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> portMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = portMonitoringUpdateStandalone(req, resp);
		} else {
			model = commonMonitoringUpdateNetStare("PMT", req, resp);
		}

		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}

		return model;
	}
}
