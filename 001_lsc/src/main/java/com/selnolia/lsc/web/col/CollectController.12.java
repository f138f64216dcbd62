package com.selnolia.lsc.web.col;
import com.google.common.base.Strings;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;

@Controller
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CollectController extends BaseController {
	
	private Logger logger = LogManager.getLogger(CollectController.class);

	// Runs an SNMP test without registering anything. With multi-selected items it tests every
	// value combination, keyed by its label. Otherwise it tests once, keyed by monItemName. Any
	// error while reading the request returns status "f" with the generic failure message.
	private Map<String, Object> snmpMonitoringTestNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String monModId = "", monItemId = "", monItemName = "";
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray snmpItemSelectedList = new JSONArray();
		
		try {
			JSONObject paramJsonObj = new JSONObject();
			
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			
			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			}
			
			// Without collect_id the module, item and raw parameters come from the request JSON.
			// With collect_id they come from the stored collect, and the name comes from
			// watch_name.
			Integer collectId = getParamInteger(req, "collect_id", null);
			if(collectId == null) {
				if (paramJsonObj.containsKey("rawMonModParamList")) {
					rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
				}
				
				monModId = (String)paramJsonObj.get("monModId");
				monItemId = (String)paramJsonObj.get("monItemId");
				
				monItemName = (String)paramJsonObj.get("monItemName");
			} else {
				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
				rawMonModParamList = MonParamJson.parseArray(vo.getMonModParam());
				monModId = vo.getMonModId();
				monItemId = vo.getMonItemId();
				monItemName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			}
			
			snmpItemSelectedList = getSnmpItemSelectedList(paramJsonObj);			
					
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;
		}

		List<Map<String, JSONObject>> resultList = new LinkedList<>();
		boolean snmpItemSelected = false;
		
		if (snmpItemSelectedList.size() > 0) {	
			snmpItemSelected = true;
			
			List<Map<String, JSONArray>> newChgMonModParamLists = newChgMonModParamList(snmpItemSelectedList, 0, chgMonModParamList, "");
			for (Map<String, JSONArray> map : newChgMonModParamLists) {
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, JSONArray> entry = (Map.Entry<String, JSONArray>) iterator.next();
					JSONObject result = watchItemSnmpTest(monModId, monItemId, monItemName, rawMonModParamList, entry.getValue(), defChgWatchItemList);
					
					// Combinations whose test returns null are left out of the result, so the list
					// can be shorter than the number of combinations.
					if (result != null) {
						Map<String, JSONObject> resultMap = new LinkedHashMap<>();
						resultMap.put(entry.getKey(), result);
						resultList.add(resultMap);						
					}				
					// Each map holds exactly one entry, so only that entry is handled.
					break;
				}						
			}
			
			// Fails only when no combination produced a result at all.
			if (resultList.isEmpty()) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
		} else {
			JSONObject result = watchItemSnmpTest(monModId, monItemId, monItemName, rawMonModParamList, chgMonModParamList, defChgWatchItemList);
			
			if (result == null) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
			
			Map<String, JSONObject> resultMap = new LinkedHashMap<>();
			resultMap.put(monItemName, result);
			resultList.add(resultMap);
		}
		
		Map<String, Object> model = new HashMap<>();
		model.put("status", "s");
		model.put("message", "");		
		model.put("monItemName", monItemName);
		model.put("queryResultList", resultList);
		model.put("snmpItemSelected", snmpItemSelected);
		
		return model;
	}
	

	// Expands the multi-selected SNMP items into every combination of their comma-separated values
	// (a cartesian product), recursing one item per level from idx. For items "a,b" and "x,y,z" it
	// returns six one-entry maps keyed "a, x", "a, y", "a, z", "b, x", "b, y" and "b, z". Each key
	// maps to the parameter list with those values applied. Callers must pass a non-empty list and
	// idx 0.
	private List<Map<String, JSONArray>> newChgMonModParamList(JSONArray snmpItemSelectedList, int idx,
			JSONArray chgMonModParamList, String key) {
		List<Map<String, JSONArray>> result = new ArrayList<>();
		JSONObject jsonObj = (JSONObject) snmpItemSelectedList.get(idx);
		// A paramValue with no comma yields a single value, so that item adds no extra
		// combinations.
		String[] values = jsonObj.get("paramValue").toString().split(",");

		for (int j = 0; j < values.length; j++) {

			JSONArray newChgMonModParamList;		
			newChgMonModParamList = setMonItemParam(chgMonModParamList, jsonObj, j);

			// The last item ends the recursion and emits the finished combination with its label.
			if ((snmpItemSelectedList.size() - 1) == idx) {
				Map<String, JSONArray> map = new HashMap<>();
				map.put(Strings.isNullOrEmpty(key) ? values[j] : (key + ", " + values[j]), newChgMonModParamList);
				result.add(map);
			} else {
				// Each value's parameter list becomes the base for the next item, so the values of
				// all earlier items carry into the final lists.
				result.addAll(newChgMonModParamList(snmpItemSelectedList, idx + 1, newChgMonModParamList, Strings.isNullOrEmpty(key) ? values[j] : (key + ", " + values[j])));
			}
		}

		return result;
	}
		

	// Registers SNMP monitoring for a device. With multi-selected items it registers one collect
	// per value combination. Otherwise it registers a single collect, rejecting duplicates.
	private  Map<String, Object> snmpMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		Integer deviceId = null;
		String monModId = "", monItemId = "", monItemName = "";
		String collectName = "", watchName = "";
		String analysisType = "";
		String moduleVersion = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		JSONArray snmpItemSelectedList = new JSONArray();
		
		// Taken once so that the registration and modification dates and the alert email entries
		// share one timestamp.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		try{
			JSONObject paramJsonObj = new JSONObject();
			
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			
			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			
			// A missing or non-numeric deviceId throws here and ends in the generic failure
			// response.
			deviceId = Integer.parseInt((String)paramJsonObj.get("deviceId"));
			
			monModId = (String)paramJsonObj.get("monModId");
			monItemId = (String)paramJsonObj.get("monItemId");
			monItemName = (String)paramJsonObj.get("monItemName");
			analysisType = (String)paramJsonObj.get("analysisType");
			collectName = (String)paramJsonObj.get("collectName");
			moduleVersion = (String)paramJsonObj.get("moduleVersion");
			// Missing or non-numeric counts become 0.
			cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			
			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("rawMonModParamList")) {
				rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			}
			if (paramJsonObj.containsKey("siteObjectList")) {
				siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			}
			if (paramJsonObj.containsKey("matchObjectList")) {
				matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
			}
			
			snmpItemSelectedList = getSnmpItemSelectedList(paramJsonObj); // Multi-selection Item List
			
			watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			// An empty watch_name falls back to the module's item name.
			if(watchName == null || watchName.equals("")) watchName = monItemName;
			
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;
		}
		
		// get the Device Info
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);
				
		// AlertCondition
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		
		// SnmpMonitoringMgmtVO
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setCommunity(MonParamJson.getParamValue(defChgWatchItemList, "watch_community"));
		svcVo.setSnmpLevel(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_level"));
		svcVo.setSnmpVersion(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_version"));
		svcVo.setSnmpUserId(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_user_id"));
		svcVo.setpAuthProtocol(MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_p_auth_protocol", "0"));
		svcVo.setpAuthPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_p_auth_password"));
		svcVo.setSnmpPrivProtocol(MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_snmp_priv_protocol", "0"));
		svcVo.setSnmpPrivPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_priv_password"));
		svcVo.setSnmpContextname(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_contextname"));
		svcVo.setSnmpEngined(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_engined"));
		svcVo.setCollectName(collectName);
		svcVo.setMonitorInterval(dev.getMonitorInterval());
 		
		// MonitoringParamMgmtVO
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setAnalysisType(analysisType);
		mpmVo.setCollectDispName(monItemName);// module Name
		mpmVo.setCollectDispNameMod(watchName);// Edit Name
		mpmVo.setCollectId(null);
		mpmVo.setDel("0");
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonModId(monModId);
		mpmVo.setMonItemId(monItemId);
		// The raw module parameters and the changed item parameters are stored separately. In
		// multi-selection the item parameters are replaced per combination.
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonitoringId(null);
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setVersion(moduleVersion);
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setRegDate(nowDate);
		mpmVo.setModDate(nowDate);

		if (snmpItemSelectedList.size() > 0) { // Multi-Selection Item
			boolean registFlg = false;
			List<Map<String, JSONArray>> newChgMonModParamLists = newChgMonModParamList(snmpItemSelectedList, 0, chgMonModParamList, "");
			
			for (Map<String, JSONArray> map : newChgMonModParamLists) {
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, JSONArray> entry = (Map.Entry<String, JSONArray>) iterator.next();
					// The same mpmVo is reused for every combination, and only its item parameters
					// are replaced, so the existence check below compares per combination.
					mpmVo.setMonItemParam(entry.getValue().toJSONString());
					
					// Unlike the single path, an unset or non-numeric setting here defaults to 1,
					// so the response check runs.
					int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),1);
					if(snmpCheckSkip == 1) { // 0 for skipping
						//call SnmpResponse Check
						boolean isOk = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, entry.getValue(), defChgWatchItemList);
						if(!isOk) {
							// Leaves only the one-entry loop, so a combination that fails the
							// check is skipped and the next one is tried.
							break;
						}
					}
					
					// check MonitoringParamMgmtVO
					if(!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
						// Returns at once on failure. Combinations registered earlier in this loop
						// are not undone here.
						if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertEmailList, alertConditionList)) {
							Map<String, Object> model = new HashMap<>();
							model.put("status", "f");
							model.put("message", "snmp monitor registering failed");
							return model;
						}
						registFlg = true;
					}				
					else {
					
						// An existing entry is an error only when there is a single combination.
						// With several combinations it counts as handled, so existing ones do not
						// block the rest.
						if(newChgMonModParamLists.size() == 1) {
							Map<String, Object> model = new HashMap<>();
							model.put("status", "f");
							model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
							return model;
						} else {
							registFlg = true;
						}
	
					}
					break;
				}						
			}
			
			// Fails only when no combination was registered or found to exist, for example when
			// every combination failed the response check.
			if(!registFlg) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
		} else { // Single (No Multi-Selection)
			
			// Here an unset or non-numeric setting defaults to 0, so the response check is skipped
			// unless it is set to 1.
			int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),0);
			if(snmpCheckSkip == 1) {
				//call SnmpResponse Check
				boolean isOk = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, chgMonModParamList, defChgWatchItemList);
				if(!isOk) {
					Map<String, Object> model = new HashMap<>();
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
					return model;
				}
			}
			
			// check MonitoringParamMgmtVO
			if(collectMgmtService.isModuleExist(deviceId, mpmVo)) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
				return model;
			}
			
			if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertEmailList, alertConditionList)) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", "snmp monitor registering failed");
				return model;
			}
		}
		
		Map<String, Object> model = new HashMap<>();
		model.put("status", "s");
		model.put("message", "");	
		return model;
	}

}
