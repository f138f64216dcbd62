package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the dashboard widget requests: which widgets a device can show, and which collect items
 * feed a chosen widget. The widget numbers and the collect names or types they stand for appear in
 * both handlers, so a change in one should be matched in the other.
 */
@Controller
public class DashboardController extends BaseController {
	private Logger logger = LogManager.getLogger(DashboardController.class);

	/**
	 * Returns the collect items for "widget_no" on the devices in "device_ids[]" under
	 * "widgetMonSettingItemList". Any exception is logged and the list comes back as null, so
	 * callers must accept a null list.
	 */
	@RequestMapping("/dash/getMonItemListOfDeviceWidgetNo.do")
	@ResponseBody
	public Map<String, Object> getMonItemListOfDeviceWidgetNo(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			SecurityLoginInfo.instance().getUserId();
			String[] deviceIds = req.getParameterValues("device_ids[]");
			String widgetNo = getParamString(req, "widget_no", null);
			// A linked set keeps the order rows were added and drops rows equal by content.
			// Several lookups below can return the same row, for example "_mem" through plugin
			// fields and through "rto_mem", and each row then appears once.
			Set<Map<String, String>> widgetMonSettingItemList = Sets.newLinkedHashSet();
			
			// Widget-specific lookups run only for a single device. With several devices only
			// "_custom" yields items.
			if (deviceIds.length == 1) {
				Integer deviceId = Integer.parseInt(deviceIds[0]);
				DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
				
				PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
				Map<String, PluginWidget> wigdetList = pluginObject.getPluginWidgets();
				Iterator<String> it = wigdetList.keySet().iterator();
				while (it.hasNext()) {
					String oid = it.next();
					if (oid.equals("custom1")) {
						continue;
					}
					
					PluginWidget w = wigdetList.get(oid);
					// The title is set from the request locale before the widget filter below, so
					// every cpu, mem or hdd widget of the plugin is renamed, not only the
					// requested one.
					if(w.getNo().equals("_cpu")) {
						w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.cpu_usage_ratio", req.getLocale()));
					}else if(w.getNo().equals("_mem")) {
						w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.mem_usage_ratio", req.getLocale()));
					}else if(w.getNo().equals("_hdd")) {
						w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.hdd_usage_ratio", req.getLocale()));
					}
					if (!w.getNo().equals(widgetNo)) continue;
					for (String field : w.getFields()) {
						String collectName = field;
						
						List<Map<String, String>> colList = collectMgmtService.selectCollectByNameList(deviceId, collectName);
						// A field with no collect item adds nothing and does not fail the widget.
						if(colList == null || colList.size() == 0) continue;
						widgetMonSettingItemList.addAll(colList);
					}
				}
				
				if (widgetNo.equals("_sysc") || widgetNo.equals("_sysv")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "SYS"));
				}
				if (widgetNo.equals("_wmic") || widgetNo.equals("_wmiv")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "WEL"));
				}
				if (widgetNo.equals("_pttl") || widgetNo.equals("_prun")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "run"));
				}
				
				if (widgetNo.equals("_ifsts")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "if_sts"));
				}
				
				// Both interface traffic widgets draw on the same three collect names.
				if (widgetNo.equals("_ifbps") || widgetNo.equals("_bps")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "bps_i"));
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "bps_o"));
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "bps"));
				}
				
				if (widgetNo.equals("_dio")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "dio"));
				}
				
				if (widgetNo.equals("_psts")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "port"));
				}
				
				if (widgetNo.equals("_portoc")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "port_oc"));
				}
				
				if (widgetNo.equals("_mem")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "rto_mem"));
				}
				
				if (widgetNo.equals("_mntsts")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "mnt_sts"));
				}
				
				if (widgetNo.equals("_mtr")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectByNameList(deviceId, "mtr"));
				}
				
				if (widgetNo.equals("_acw")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "ACW"));
				}
				
				if (widgetNo.equals("_acl")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "ACL"));
				}
				
				if (widgetNo.equals("_mtc")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "MTC"));
				}
				
				if (widgetNo.equals("_ofa")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "OFA"));
				}
				
				if (widgetNo.equals("_box")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "BOX"));
				}
				
				if (widgetNo.equals("_gwa")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "GWA"));
				}
				
				if (widgetNo.equals("_arb")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "ARB"));
				}
				
				if (widgetNo.equals("_tac")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "TAC"));
				}
				
				if(widgetNo.equals("_cto")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "CTO"));
				}
				
				if (widgetNo.equals("_plg")) {
					widgetMonSettingItemList.addAll(collectMgmtService.selectCollectList(null, deviceId, "PLG"));
				}
				
				// URL items are appended last; the helper adds to the same set and returns it.
				widgetMonSettingItemList= setURLWidgetMonSettingItem(widgetNo, deviceId,widgetMonSettingItemList);
			}
			
			// This runs after the single-device block and also for a single device, because
			// "_custom" matches none of the widget numbers above.
			if (widgetNo.equals("_custom")) {
				for (String deviceId : deviceIds) {
					List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, Integer.parseInt(deviceId), "");
					Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService.selectCollectMonitoringParamListAsMap();
					DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.parseInt(deviceId));
					String sysObjectId = dev.getSysObjectId();
				
					for (Map<String, String> col : collectList) {
						String collectType = col.get("collect_type");
						String collectName = col.get("collect_name");
						// URL items watching content changes (CHG, ORG, PTN) are left out; other
						// URL items pass, since "URL" is in the list below.
						if (collectType.equals("URL")) {
							String monItemParam = col.get("mon_item_param");
							List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
							UrlMonitorParameter urlMonParam = new UrlMonitorParameter(jsonMonItemParam);
							if (urlMonParam.getMonitorType().equals("CHG") || urlMonParam.getMonitorType().equals("ORG") || urlMonParam.getMonitorType().equals("PTN"))
								continue;
						}
						
						// An item is kept when its name or its type is in this list; every other
						// item is skipped.
						if ( !collectName.equals("rto_cpu") && 
							 !collectName.equals("rto_hdd") &&
							 !collectType.equals("SYS") && 
							 !collectType.equals("WEL") && 
							 !collectName.equals("run") && 
							 !collectName.equals("bps") && 
							 !collectName.equals("dio")&& 
							 !collectName.equals("rto_mem")&& 
							 !collectName.equals("mtr")&& 
							 !collectType.equals("ACW")&&
							 !collectType.equals("ACL")&&
							 !collectType.equals("MTC")&&
							 !collectType.equals("OFA")&&
							 !collectType.equals("BOX")&&
							 !collectType.equals("GWA")&&
							 !collectType.equals("URL")&&
							 !collectType.equals("ARB")&&
							 !collectType.equals("TAC")&&
							 !collectType.equals("CTO")&&
							 !collectType.equals("PLG")){
							continue;
						}
						
						String collectId = String.valueOf(col.get("collect_id"));
						String target =  col.get("target");
						
						String moduleVersion = col.get("module_version");
						
						// For items with a set module version, the stored target is replaced by
						// the one from the monitoring parameters.
						if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
							
							MonitoringParamMgmtVO monParam = monParamMap.get(Integer.valueOf(collectId));
							target = ModuleTargetUtil.getTarget(monParam);	
						}
						String fmtCollectName = CollectDisplayUtil.getCollectTitle(sysObjectId, col.get("collect_type"), deviceId, col.get("collect_name"),
								col.get("module_name"), target, req.getLocale(), moduleVersion);
						
						col.put("fmt_collect_name", fmtCollectName);
						widgetMonSettingItemList.add(col);
					}
				}
			}
			
			// Applies to every item, custom or not. An empty module name falls back to the collect
			// name, and a target is appended, e.g. "disk" with target "C:" becomes "disk(C:)".
			for(Map<String, String> item : widgetMonSettingItemList ) {
				String collectName = item.get("collect_name");
				String moduleName = item.get("module_name");
				if (StringUtils.isEmpty(moduleName)) {
					moduleName = collectName;
					item.put("module_name", moduleName);
				}
				
				// A missing id becomes the text "null", which Integer.valueOf rejects, ending in
				// the catch block.
				String collectId = String.valueOf(item.get("collect_id"));				
				MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
				String target = ModuleTargetUtil.getTarget(monParam);
				if (!StringUtils.isEmpty(target)) {
					item.put("module_name", new StringBuilder(String.valueOf(moduleName)).append("(").append(target).append(")").toString());
				}
			}
			
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("widgetMonSettingItemList", widgetMonSettingItemList);
			
			return model;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("widgetMonSettingItemList", null);
		
		return model;
	}

	/**
	 * Adds URL items whose monitor type matches the widget: "_urlrc" takes ACK, "_urlrt" takes
	 * ETM, "_urled" takes CHG, ORG and PTN. Other widget numbers add nothing, though every URL row
	 * is still read and parsed.
	 */
	protected Set<Map<String, String>> setURLWidgetMonSettingItem(String widgetNo,
			Integer deviceId, Set<Map<String, String>> widgetMonSettingItemList ) {

		List<Map<String, Object>> urlWidgetList = collectMgmtService.selectUrlMonitoringItem(deviceId);

		for (Map<String, Object> map : urlWidgetList) {
			String monItemParam = (String) map.get("mon_item_param");
			List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
			UrlMonitorParameter urlMonParam = new UrlMonitorParameter(jsonMonItemParam);
			if (widgetNo.equals("_urlrc")) {
				if (urlMonParam.getMonitorType().equals("ACK")) {
					widgetMonSettingItemList.add(convertMapAsStringMap(map));
				}
			}
			if (widgetNo.equals("_urled")) {
				if (urlMonParam.getMonitorType().equals("CHG")) {
					widgetMonSettingItemList.add(convertMapAsStringMap(map));
				}
			}
			if (widgetNo.equals("_urled")) {
				if (urlMonParam.getMonitorType().equals("ORG")) {
					widgetMonSettingItemList.add(convertMapAsStringMap(map));
				}
			}
			if (widgetNo.equals("_urlrt")) {
				if (urlMonParam.getMonitorType().equals("ETM")) {
					widgetMonSettingItemList.add(convertMapAsStringMap(map));
				}
			}
			if (widgetNo.equals("_urled")) {
				if (urlMonParam.getMonitorType().equals("PTN")) {
					widgetMonSettingItemList.add(convertMapAsStringMap(map));
				}
			}
		}
		
		return widgetMonSettingItemList;
	}


	/**
	 * Copies only these six columns. A missing value becomes the text "null", not null, so the
	 * empty-module-name fallback in the caller does not apply to these rows.
	 */
	private Map<String, String> convertMapAsStringMap(Map<String, Object> src) {
		Map<String, String> col = Maps.newHashMap();
		col.put("collect_id",   String.valueOf(src.get("collect_id")));
		col.put("collect_name", String.valueOf(src.get("collect_name")));
		col.put("collect_type", String.valueOf(src.get("collect_type")));
		col.put("device_ip",    String.valueOf(src.get("device_ip")));
		col.put("device_name",  String.valueOf(src.get("device_name")));
		col.put("module_name",  String.valueOf(src.get("module_name")));
		return col;
	}
	


	/**
	 * Lists the widget numbers the given devices support under "widgetSupportList". A missing
	 * "device_ids[]" or an empty array throws and ends in the catch block.
	 */
	@RequestMapping("/dash/getWidgetList.do")
	@ResponseBody
	public Map<String, Object> getWidgetList(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			SecurityLoginInfo.instance().getUserId();
			String[] deviceIds = req.getParameterValues("device_ids[]");
			List<String> widgetSupportList = Lists.newArrayList();
			
			// With several devices only "_custom" can be offered, once the collect counts summed
			// so far exceed 1. For example, two devices with one item each give 2 and offer it.
			if (deviceIds.length > 1) {
				List<String> deviceNameList = new ArrayList<String>();
				boolean isWidgetSupported = false;
				int collectCount = 0;
				for (String deviceId : deviceIds) {
					DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.parseInt(deviceId));
					deviceNameList.add(dev.getDeviceName());
					
					collectCount += collectMgmtService.selectCollectCount(null,Integer.parseInt(deviceId));
					// The flag keeps "_custom" from being added again as the count keeps growing.
					if (!isWidgetSupported && collectCount > 1) {
						widgetSupportList.add("_custom");
						isWidgetSupported = true;
					}
				}
				
				Map<String, Object> model = new HashMap<String, Object>();
				// Here ids and names are the request array and a list; the single-device reply
				// below holds one id and one name.
				model.put("device_ids", deviceIds);
				model.put("device_names", deviceNameList);
				model.put("widgetSupportList", widgetSupportList);
				return model;
			}
			
			Integer deviceId = Integer.parseInt(deviceIds[0]);
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
			
			Map<String, PluginWidget> wigdetList = pluginObject.getPluginWidgets();
			Iterator<String> it = wigdetList.keySet().iterator();
			while (it.hasNext()) {
				String oid = it.next();
				if (oid.equals("custom1")) {
					continue;
				}
				
				PluginWidget w = wigdetList.get(oid);
				if(w.getNo().equals("_cpu")) {
					w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.cpu_usage_ratio", req.getLocale()));
				}else if(w.getNo().equals("_mem")) {
					w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.mem_usage_ratio", req.getLocale()));
				}else if(w.getNo().equals("_hdd")) {
					w.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.hdd_usage_ratio", req.getLocale()));
				}
				
				// A widget with a required list is offered only when every field that is also
				// required has a collect item. Fields not in that list, and required names not
				// among the fields, are not checked.
				boolean requiredExist = true;
				for (String field : w.getFields()) {
					
					String collectName = field;
					Map<String, String> col = collectMgmtService.selectCollectByName(deviceId, collectName);
					
					if(w.getRequired() != null && w.getRequired().size() > 0){
						for(String eql_req : w.getRequired()){
							if(eql_req.equals(collectName) && col == null){
								requiredExist = false;
							}
						}
					}else if(col != null){
						widgetSupportList.add(w.getNo());
						break;
					}
				}
				
				if(w.getRequired() != null && w.getRequired().size() > 0 && requiredExist) {
					widgetSupportList.add(w.getNo());
				}
			}
			
			List<Map<String, String>> colInfoList = collectMgmtService.selectCollectList(null, deviceId, "SYS");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_sysc");
				widgetSupportList.add("_sysv");
			}
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "WEL");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_wmic");
				widgetSupportList.add("_wmiv");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "ttl") != null) {
				widgetSupportList.add("_pttl");
			}
			
			// "_pttl" is offered for "ttl" or for "run". The contains check keeps it from being
			// added twice when both exist.
			Map<String, String> colMap = collectMgmtService.selectCollectByName(deviceId, "run");
			if (colMap != null) {
				widgetSupportList.add("_prun");
				if (!widgetSupportList.contains("_pttl")) {
					widgetSupportList.add("_pttl");
				}
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "if_sts") != null) {
				widgetSupportList.add("_ifsts");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "bps_i") != null) {
				widgetSupportList.add("_ifbps");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "bps_o") != null) {
				widgetSupportList.add("_ifbps");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "bps") != null) {
				widgetSupportList.add("_bps");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "dio") != null) {
				widgetSupportList.add("_dio");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "port") != null) {
				widgetSupportList.add("_psts");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "port_oc") != null) {
				widgetSupportList.add("_portoc");
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "rto_mem") != null) {
				widgetSupportList.add("_mem");
			}
			if (collectMgmtService.selectCollectByName(deviceId, "mnt_sts") != null) {
				widgetSupportList.add("_mntsts");
			}
			
			// URL widgets are considered only when the device has a collect item named "url".
			if (collectMgmtService.selectCollectByName(deviceId, "url") != null) {
				setURLWidgetList(widgetSupportList, deviceId);
			}
			
			if (collectMgmtService.selectCollectByName(deviceId, "mtr") != null) {
				widgetSupportList.add("_mtr");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "MTC");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_mtc");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "OFA");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_ofa");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "ACW");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_acw");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "ACL");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_acl");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "BOX");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_box");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "GWA");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_gwa");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "ARB");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_arb");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "TAC");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_tac");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "CTO");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_cto");
			}
			
			colInfoList = collectMgmtService.selectCollectList(null, deviceId, "PLG");
			if (colInfoList != null && colInfoList.size() > 0) {
				widgetSupportList.add("_plg");
			}
			
			// "_custom" needs more than one collect item on this device.
			if (collectMgmtService.selectCollectCount(null,deviceId) > 1) {
				widgetSupportList.add("_custom");
			}
			
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("device_ids", dev.getDeviceId());
			model.put("device_names", dev.getDeviceName());
			// The full plugin widget map is returned, including "custom1" and the names localized
			// above.
			model.put("widgets", wigdetList);
			model.put("widgetSupportList", widgetSupportList);
			return model;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("device_id", null);
		model.put("device_name", null);
		model.put("widgets", null);
		model.put("widgetSupportList", null);
		return model;
	}
	
}
