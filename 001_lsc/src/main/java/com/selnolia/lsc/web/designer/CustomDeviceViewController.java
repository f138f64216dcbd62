/*
 * Serves the custom device screen designer. Two page actions forward to the same wizard JSP and
 * differ only in the editable flag. JSON actions list a device's collect items, save and load the
 * device's custom DSV JSON, and build a live watch list. The list and watch actions both read rows
 * from collectMgmtService.selectCollectList, and when a module version is set they replace the
 * stored target with one derived from the monitoring parameters. The watch list also merges each
 * row with its latest cached log from LogStatusCache and derives a device-wide status badge, while
 * saving a DSV updates the device and then calls SyncManager.startSync.
 */
package com.selnolia.lsc.web.designer;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 장비 뷰 Controller<br/>
 */
@Controller
public class CustomDeviceViewController extends BaseController {

	//로거 인스턴스를 생성
	private Logger logger = LogManager.getLogger(CustomDeviceViewController.class);
	
	/**
	 * 사용자정의 화면 편집.
	 * @param req
	 * @param resp
	 * @param model
	 * @return
	 */
	@RequestMapping( "/customDesign.do" )
	public String customDesign(HttpServletRequest req, HttpServletResponse resp, Model model) {
		// The lookup passes -1 as the fallback when deviceInfoId is absent, and the value goes to
		// the page unchanged, so the wizard sees the same id whatever the mode.
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		
		model.addAttribute("objectSymbolList", getObjectSymbolList(req.getLocale()));
		model.addAttribute("deviceInfoId", deviceInfoId);
		// editable is a string flag for the JSP; customView sets the same attributes except that
		// it passes "false".
		model.addAttribute("editable", "true");
		
		return "forward:/WEB-INF/views/designer/wizard.jsp";
	}

	/**
	 * 사용자정의 화면 뷰
	 * @param req
	 * @param resp
	 * @param model
	 * @return
	 */
	@RequestMapping( "/customView.do" )
	public String customView(HttpServletRequest req, HttpServletResponse resp, Model model) {
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		
		model.addAttribute("objectSymbolList", getObjectSymbolList(req.getLocale()));
		model.addAttribute("deviceInfoId", deviceInfoId);
		model.addAttribute("editable", "false");
		
		return "forward:/WEB-INF/views/designer/wizard.jsp";
	}
	

	/**
	 * 사용자정의 장비 WIDGET.<br/>
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping( "/custom/getSettingList.do" )
	@ResponseBody
	public Map<String, Object> getSettingList(HttpServletRequest req, HttpServletResponse resp) {
		// draw is echoed back untouched so the table client can match the reply to its request;
		// recordsTotal and recordsFiltered are both the full row count because no filtering or
		// paging happens here.
		Integer draw = getParamInteger(req, "draw", 0);
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		
		List<List<String>> list = Lists.newArrayList();
		List<Map<String, String>> settingList = collectMgmtService.selectCollectList(null, deviceInfoId, "");
		
		for(Map<String, String> colInfo : settingList) {
			// collect_id is passed through String.valueOf because the map value may not really be
			// a String; a non-numeric id throws NumberFormatException and fails the whole request.
			Integer collectId = Integer.valueOf(String.valueOf(colInfo.get("collect_id")));
			
			String moduleName = colInfo.get("module_name");
			String collectName = colInfo.get("collect_name");
			String sysObjectId = colInfo.get("sys_object_id");
			String collectType = colInfo.get("collect_type");
			String deviceName = colInfo.get("device_name");
			String deviceCodeName = colInfo.get("device_code_name");
			String deviceIdStr = String.valueOf(colInfo.get("device_id"));
			String monItemParam = colInfo.get("mon_item_param");
			
			String moduleVersion = String.valueOf(colInfo.get("module_version"));
			
			String target = String.valueOf(colInfo.get("target"));
			// With a set module version, the target comes from the collect's monitoring parameter
			// row and overrides the target column read above.
			if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
				MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId.intValue());
				
				target = ModuleTargetUtil.getTarget(monParam);
			}
			
			// URL and VMM items are named from the module name and monitoring parameter; every
			// other type gets a composed title in which the module name is HTML-escaped first.
			if ( (collectType.equals("URL")) || (collectType.equals("VMM")) ) {
				collectName = CollectDisplayUtil.getUrlDisplayName(moduleName, monItemParam, req.getLocale());
			} else {
				collectName = CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, deviceIdStr, collectName, StringEscapeUtils.escapeHtml4(moduleName), target, req.getLocale(), moduleVersion);
			}

			// For SYS items an empty title falls back to the device code name, and the result is
			// HTML-escaped.
			if (collectType.equals("SYS")) {
				//collect_name, device_code_name, device_name
				if (StringUtils.isEmpty(collectName)) {
					collectName = deviceCodeName;
				}
				
				collectName = StringEscapeUtils.escapeHtml4(collectName);
			}
			
			
			
			// Each row is a three-element list of collect id, type and display name, and the
			// client reads it by position, so the order must not change.
			List<String> item = new ArrayList<String>();

			item.add(collectId + "");
			item.add(collectType);
			item.add(collectName);
			
			list.add(item);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		model.put("draw", draw);
		model.put("recordsTotal", list.size());
		model.put("recordsFiltered", list.size());
		model.put("data", list);
		model.put("status", "s");
		
		return model;
	}
	
	/**
	 * 사용자 정의 장비의 config 및 dsv 정보를 저장.<br/>
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping( "/custom/saveCustomDeviceDsv.do" )
	@ResponseBody
	public Map<String, Object> saveCustomDeviceDsv(HttpServletRequest req, HttpServletResponse resp) {
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		String customDsv = getDsvData(req, "customDsv");
		
		// When no device matches, nothing is saved and no sync runs, yet the response still
		// reports status "s".
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceInfoId);
		
		if (device != null) {
			device.setCustomDsv(customDsv);
			
			groupDeviceMgmtService.updateDevice(device);
			// The sync starts only after updateDevice has stored the new DSV.
			SyncManager.startSync();
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		model.put("status", "s");
		
		return model;
	}
	
	/**
	 * 사용자 정의 장비의 config 및 dsv 정보값을 조회하여 dsv 정보값으로 그려준다..<br/>
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping( "/custom/loadCustomDeviceDsvData.do" )
	@ResponseBody
	public Map<String, Object> loadCustomDeviceDsvData(HttpServletRequest req, HttpServletResponse resp) {
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceInfoId);
		
		Map<String, Object> model = new HashMap<String, Object>();

		// Status is set before the lookup, so a missing device or an unparsable DSV still returns
		// "s", just without a "data" key.
		model.put("status", "s");
		
		if (device != null) {
			JSONParser parser = new JSONParser();
			JSONObject dsvJson = null;
			
			try {
				// The stored text is parsed and then re-serialized with toJSONString, while an
				// empty DSV returns "{}" so the designer always gets a JSON string when the device
				// exists.
				if (!StringUtils.isEmpty(device.getCustomDsv())) {
					dsvJson = (JSONObject)parser.parse(device.getCustomDsv());
					
					String dsvData = dsvJson.toJSONString();
					
					model.put("data", dsvData);
				} else {
					model.put("data", "{}");
				}
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		return model;
	}
	
	
	
	/**
	 * 장비에 대한 수집항목 및 Status 정보를 제공한다..<br/>
	 * @param req
	 * @param resp
	 * @return 
	 */
	@RequestMapping( "/custom/deviceWatchList.do" )
	@ResponseBody
	public Map<String, Object> deviceWatchList(HttpServletRequest req, HttpServletResponse resp) {
		Integer deviceInfoId = getParamInteger(req, "deviceInfoId", -1);
		
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceInfoId);
		String sysObjectId = dev.getSysObjectId();
		
		List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, deviceInfoId, "");
		
		// The start time is only used for the debug timing line written after the loop.
		long startTm = System.currentTimeMillis();
		for(Map<String, String> collectInfo : collectList) {
			String collectId = String.valueOf(collectInfo.get("collect_id"));
			
			String collectType = collectInfo.get("collect_type");
			String collectName = collectInfo.get("collect_name");
			String moduleName = collectInfo.get("module_name");
			
			// Appending "" turns a missing target into the text "null" rather than a null
			// reference.
			String target = collectInfo.get("target") + "";
			
			String moduleVersion = collectInfo.get("module_version");
			if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
				MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
				
				target = ModuleTargetUtil.getTarget(monParam);
				
				// The resolved target is written back into the row because the row itself is
				// returned to the client.
				collectInfo.put("target", target);
			}
			
			// NumberUtils.toInt yields 0 for a non-numeric id, so such a row simply finds no
			// cached log.
			CacheItem data = LogStatusCache.instance().selectCollectLastLog(NumberUtils.toInt(collectId), collectType);
			if ( data != null) {
				String date = "-";
				String time = "-";
				
				try {
					// The date and second parts are concatenated and cut by position: characters
					// 0–8 are read as yyyyMMdd and 8–14 as HHmmss; a shorter string makes
					// substring throw, which is caught and leaves "-" in both fields.
					String logDate = data.getLogDate()+ ""+data.getLogSec();
					
					//대시보드 화면 날짜형식은 YYYY-MM-DD HH:mm:ss
					date = logDate.substring(0, 8);
					date = DateUtil.convertToTargetFormatDateStringByPattern(date, "yyyyMMdd", "yyyy-MM-dd");
					time = logDate.substring(8, 14);
					time = DateUtil.convertToTargetFormatDateStringByPattern(time, "HHmmss", "HH:mm:ss");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				
				
				
				MonitorStatus logStatus = MonitorStatus.fromInteger(data.getLogStatus());
				
				collectInfo.put("log_date", date);
				collectInfo.put("log_time", time);
				collectInfo.put("log_data", data.getLogData());
				collectInfo.put("log_status", logStatus.getValue() + "");
				collectInfo.put("log_status_disp", MonitorStatus.toDisplayString(logStatus, req.getLocale()));
				collectInfo.put("warn_msg", data.getWarnMsg());
				collectInfo.put("mon_action", collectInfo.get("mon_action"));
				
				String observeVal = data.getObserveVal();
				
				// cps values are multiplied by 8 and bps by 1; with observeVal "100" and
				// observeVal2 "50", cps gives (100+50)×8 = 1200, bps gives 150, and an empty
				// observeVal yields "" even if observeVal2 is set.
				BigDecimal multiplicand = BigDecimal.valueOf(1);
				if (collectName.equalsIgnoreCase("cps")) {
					multiplicand = BigDecimal.valueOf(8);
				}
				
				if ( (collectName.equalsIgnoreCase("bps")) || (collectName.equalsIgnoreCase("cps")) ) {
					//input, output 값으로 분리되어 있은 경우에 대한 처리..
					//input, output 을 더하도록 처리
					String observeVal2 = data.getObserveVal2();
					
					if (!StringUtils.isEmpty(observeVal)) {
						// createBigDecimal throws NumberFormatException on non-numeric text, which
						// is not caught here and ends the request.
						BigDecimal value = NumberUtils.createBigDecimal(observeVal);
						
						if (!StringUtils.isEmpty(observeVal2)) {
							value = value.add(NumberUtils.createBigDecimal(observeVal2));
						}
						value = value.multiply(multiplicand);
						
						observeVal = value.toString();
					} else {
						observeVal = "";
					}
				}	
				
				Long colCount = data.getColCount();

				String formattedVal = CollectDisplayUtil.formatDisplayValue(collectType, collectName, observeVal, colCount, logStatus, req.getLocale());
				
				// The formatted value is cut to 50 characters with an ellipsis so long log values
				// fit the table.
				collectInfo.put("observe_val", TextUtils.truncateWithEllipsis(formattedVal, 50));
			} else {
				// Without a cached log the status is empty, its display text comes from a null
				// status, and the value is the localized "unknown" message.
				collectInfo.put("log_status", "");
				collectInfo.put("log_status_disp", MonitorStatus.toDisplayString(null, req.getLocale()));
				
				collectInfo.put("observe_val", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown", req.getLocale()));
			}

			
			// Interface names are shortened only for the title, so "GigabitEthernet0/1" becomes
			// "Gi0/1"; the prefix is always put in front, so "Port GigabitEthernet1" becomes
			// "GiPort 1", and the row's target keeps the full name.
			String targetName = target;
			if ( targetName .indexOf("GigabitEthernet") != -1 ) {
				targetName = "Gi" + targetName.replace("GigabitEthernet", "");
			}
			if ( targetName.indexOf("FastEthernet") != -1 ) {
				targetName = "Fa" + targetName.replace("FastEthernet", "");
			}
			if ( targetName.indexOf("ethernet") != -1 ) {
				targetName = "eth" + targetName.replace("ethernet", "");
			}

			// The title uses deviceInfoId as the device id, and URL and VMM rows overwrite it just
			// below.
			collectInfo.put("collect_name", CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, String.valueOf(deviceInfoId), collectName, moduleName, targetName, req.getLocale(), moduleVersion));
			collectInfo.put("collect_type_disp", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
			
			if (collectType.equals("URL")) {
				collectInfo.put("collect_name", CollectDisplayUtil.getUrlDisplayName(moduleName, collectInfo.get("mon_item_param"), req.getLocale()));
			}

			if (collectType.equals("VMM")) {
				//VMM 항목 display 명에 대한 처리..
				MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
				
				// VMM rows take their display name straight from the monitoring parameter row,
				// replacing both titles set above.
				collectInfo.put("collect_name", monParam.getCollectDispNameMod());
			}
			
		}
		
		long endTm = System.currentTimeMillis();
		
		logger.debug("dialog_watch time : " + (endTm - startTm) + " (ms)");
		
		// The device status is computed from the cache over the whole collect list; with no cached
		// status the badge defaults to OK.
		CacheItem devStatus = LogStatusCache.instance().selectLastDeviceStatus(deviceInfoId, collectList);
		
		MonitorStatus logStatus = MonitorStatus.OK;
		if (devStatus != null) {
			logStatus = MonitorStatus.fromInteger(devStatus.getLogStatus());
		}
		
		// OK, Warning, Caution, Failure, Stop/UnKnown.
		String icon = "";
		// CAUTION maps to the warning label, WARNING and FAIL both map to danger, OK maps to
		// normal, and every other status maps to inverse.
		if (logStatus == MonitorStatus.CAUTION) {
			icon = "&nbsp;<span class='label label-warning'>";
		} else if (logStatus == MonitorStatus.WARNING) {
			icon = "&nbsp;<span class='label label-danger'>";
		} else if (logStatus == MonitorStatus.FAIL) {
			icon = "&nbsp;<span class='label label-danger'>";
		} else if (logStatus == MonitorStatus.OK) {
			icon = "&nbsp;<span class='label label-normal'>";
		} else {
			icon = "&nbsp;<span class='label label-inverse'>";
		}
		
		icon += MonitorStatus.toDisplayString(logStatus, req.getLocale()) + "</span>&nbsp;";
		
		// The device name and IP are HTML-escaped while the badge markup is kept raw, because the
		// title is inserted as HTML.
		String title = icon + StringEscapeUtils.escapeHtml4(dev.getDeviceName()) + " (" + StringEscapeUtils.escapeHtml4(dev.getDeviceIp()) + ")";
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		model.put("title", title);
		model.put("collectList", collectList);
		
		return model;
	}
}
