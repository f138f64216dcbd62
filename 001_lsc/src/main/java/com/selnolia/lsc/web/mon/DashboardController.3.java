package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DashboardController extends BaseController {

	private WidgetMgmtService widgetMgmtService = new WidgetMgmtService();

	/**
	 * Renders a saved widget, with its number, title, group and device taken from the stored
	 * record rather than the request.
	 */
	@RequestMapping("/dash/widgetContents.html")
	public String widgetContents(HttpServletRequest req, HttpServletResponse resp,
			Model model) {
		String widgetId = getParamString(req, "widget_id", "");
		
		WidgetMgmtVO widgetVo = widgetMgmtService.selectWidgetInfoByWidgetId(widgetId);
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("widget_id",    widgetId);
		paramMap.put("widget_no",    widgetVo.getWidgetNo());
		paramMap.put("widget_title", widgetVo.getTitle());
		paramMap.put("group_id",     widgetVo.getGroupId());
		paramMap.put("device_id",    widgetVo.getDeviceId());
		
		return wigetContentBuild(widgetVo, model, paramMap, req.getLocale());
	}
	
	/**
	 * Preview render driven only by request parameters. Because no stored widget is passed, the
	 * settings string keeps its default and monitored items come from "mon_item_list[]".
	 */
	@RequestMapping("/dash/widget.html")
	public String widget(HttpServletRequest req, HttpServletResponse resp,
			Model model) {
		String widgetId    = getParamString(req, "widget_id", "");
		String widgetNo    = getParamString(req, "widget_no", "");
		String widgetTitle = getParamString(req, "widget_title", "");
		Integer groupId    = getParamInteger(req, "group_id", null);
		Integer deviceId   = getParamInteger(req, "device_id", null);
		String[] monItemList = req.getParameterValues("mon_item_list[]");
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("widget_id",    widgetId);
		paramMap.put("widget_no",    widgetNo);
		paramMap.put("widget_title", widgetTitle);
		paramMap.put("group_id",     groupId);
		paramMap.put("device_id",    deviceId);
		paramMap.put("monItemList",  monItemList);
		
		
		return wigetContentBuild(null, model, paramMap, req.getLocale());
	}
	
	private String wigetContentBuild(WidgetMgmtVO widgetVo, Model model, Map<String, Object> paramMap, Locale locale) {
		String widgetId    = (String) paramMap.get("widget_id");
		String widgetNo    = (String) paramMap.get("widget_no");
		String widgetTitle = (String) paramMap.get("widget_title");
		Integer groupId    = (Integer) paramMap.get("group_id");
		Integer deviceId   = (Integer) paramMap.get("device_id");
		String[] monItemListArray   = (String[]) paramMap.get("monItemList");
		
		
		
		// Default settings string, used whenever there is no stored widget or it lacks either
		// period. A stored widget with datePeriod "1" and refreshPeriod "30" yields "1,30".
		String widgetSettingInfo = "1,,,0";
		if(widgetVo != null && widgetVo.getDatePeriod() != null && widgetVo.getRefreshPeriod() != null){
			widgetSettingInfo = widgetVo.getDatePeriod() + "," + widgetVo.getRefreshPeriod();
		}
		
		
		if (StringUtils.isEmpty(widgetTitle)) {
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			widgetTitle = new StringBuilder(String.valueOf(dev.getDeviceName()))
					.append(" (")
					.append(dev.getDeviceIp())
					.append(") ").toString();
		}


		String retRage = "";
		
		// A string switch on a null widgetNo throws NullPointerException. The preview path
		// defaults widget_no to "", which falls through to the plugin lookup in default.
		switch (widgetNo) {
		
		case "_prun":
			retRage = "mon/widget/ping_run";
			break;
			
		case "_pttl":
			retRage = "mon/widget/ping_ttl";
			break;
			
		case "_psts":
			retRage = "mon/widget/port";
			break;
			
		case "_portoc":
			retRage = "mon/widget/port_oc";
			break;
			
		case "_mntsts":
			retRage = "mon/widget/if_mnt_sts";
			break;
			
		case "_box":
			retRage = "mon/widget/box";
			break;
		case "_ifsts":
			retRage = "mon/widget/if_sts";
			break;
			
		case "_ifbps":
			retRage = "mon/widget/if_bps";
			break;
		case "_bps":
			retRage = "mon/widget/bps";
			break;
		case "_arb":
			retRage = "mon/widget/aruba";
			break;
		case "_cpu":
			retRage = "mon/widget/cpu";
			break;
			
		case "_mem":
			retRage = "mon/widget/memory";
			break;
		case "_resouce":
			retRage = "mon/widget/resource";
			break;
		case "_plg":
			retRage = "mon/widget/plg";
			break;
		case "_hdd":
			
			// Stored widgets take their items from the database record. Previews take them from
			// the request and keep the empty list when none are sent.
			List<String> monItemList1 = Lists.newArrayList();
			if(widgetVo != null) {
				monItemList1 = widgetVo.getMonItemListAsList();
			} else {
				if(monItemListArray != null && monItemListArray.length > 0) {
					monItemList1 = Arrays.asList(monItemListArray);
				}
			}
			// Each item must be a numeric collect id, or Integer.valueOf throws. A missing collect
			// record counts as SNMP. The flags are only ever set, so mixed items can leave both
			// set, and other types set neither.
			for(String collectId : monItemList1) {
				Map<String, String> colInfo = collectMgmtService.selectCollectIgnoreDeletion(Integer.valueOf(collectId));
				if(colInfo == null) {
					model.addAttribute("coltype_snmp", "1");
					
				} else {
					String colType = colInfo.get("COLLECT_TYPE"); 
					if(colType.equalsIgnoreCase("SNP")) {
						model.addAttribute("coltype_snmp", "1");
						
					} else if(colType.equalsIgnoreCase("WMM")) {
						model.addAttribute("coltype_wmm", "1");
					}
				}
			}
			
			retRage = "mon/widget/hdd";
			break;
			
		case "_dio":
			
			List<String> monItemList0 = Lists.newArrayList();
			if(widgetVo != null) {
				monItemList0 = widgetVo.getMonItemListAsList();
			} else {
				if(monItemListArray != null && monItemListArray.length > 0) {
					monItemList0 = Arrays.asList(monItemListArray);
				}
			}
			for(String collectId : monItemList0) {
				Map<String, String> colInfo = collectMgmtService.selectCollectIgnoreDeletion(Integer.valueOf(collectId));
				if(colInfo == null) {
					model.addAttribute("coltype_snmp", "1");
					
				} else {
					String colType = colInfo.get("COLLECT_TYPE"); 
					if(colType.equalsIgnoreCase("SNP")) {
						model.addAttribute("coltype_snmp", "1");
						
					} else if(colType.equalsIgnoreCase("WMM")) {
						model.addAttribute("coltype_wmm", "1");
					}
				}
			}
			
			retRage = "mon/widget/disk_io";
			break;
			
		case "_custom":
			retRage = "mon/widget/customize";
			break;
			
		// The three URL widgets share one view and differ only in the localized title.
		case "_urlrt":
			model.addAttribute("widget_url_title", GlobalMessageSourceAccessor.instance().getMessage("lsc.dashboard.widget.item.url.responsetime", locale));
			retRage = "mon/widget/url";
			break;
		
		case "_urlrc":
			model.addAttribute("widget_url_title", GlobalMessageSourceAccessor.instance().getMessage("lsc.dashboard.widget.item.url.responsecode", locale));			retRage = "mon/widget/url";
			break;
			
		case "_urled":
			model.addAttribute("widget_url_title", GlobalMessageSourceAccessor.instance().getMessage("lsc.dashboard.widget.item.url.responsestat", locale));
			retRage = "mon/widget/url";
			break;

		case "_sysc":
			retRage = "mon/widget/syslog_c";
			break;
			
		case "_sysv":
			retRage = "mon/widget/syslog_v";
			break;
		
		case "_tac":
			retRage = "mon/widget/tac";
			break;
			
		case "_mtc":
			retRage = "mon/widget/metrics_c";
			break;
			
		case "_mtr":
			retRage = "mon/widget/metrics";
			break;
			
		case "_gwa":
			retRage = "mon/widget/gwa";
			break;
			
		case "_wmic":
			retRage = "mon/widget/wmi_c";
			break;
			
		case "_wmiv":
			retRage = "mon/widget/wmi_v";
			break;
			
		case "_acl":
			retRage = "mon/widget/cloudwatch_log";
			break;
			
		case "_acw":
			retRage = "mon/widget/cloudwatch";
			break;
			
		case "_ofa":
			retRage = "mon/widget/office365";
			break;
			
		case "_cto":
			retRage = "mon/widget/cto";
			break;

		default:
			//사용자지정 
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
			PluginWidget widget = pluginObject.getPluginWidget(widgetNo);

			String clientHtml = widget.getClientSideHtml();
			
			// A plugin widget without client-side HTML gets the not-supported view instead of a
			// custom one.
			if (clientHtml == null) {
				model.addAttribute("widget_title", widgetTitle);
				retRage = "mon/widget/not_support";
				
			} else {
				// Each ${name} placeholder in the plugin's HTML is swapped for the matching widget
				// value. Text values go through htmlText; the two Integer ids are inserted as-is,
				// and a null id becomes the text "null".
				clientHtml = clientHtml.replaceAll("\\$\\{widget_id\\}", htmlText(widgetId));
				clientHtml = clientHtml.replaceAll("\\$\\{widget_no\\}", htmlText(widgetNo));
				clientHtml = clientHtml.replaceAll("\\$\\{device_id\\}", String.valueOf(deviceId));
				clientHtml = clientHtml.replaceAll("\\$\\{group_id\\}", String.valueOf(groupId));
				clientHtml = clientHtml.replaceAll("\\$\\{widget_title\\}", htmlText(widgetTitle));
				clientHtml = clientHtml.replaceAll("\\$\\{widget_setting_info\\}", htmlText(widgetSettingInfo));
				
				model.addAttribute("wigetHtml", clientHtml);
				retRage = "mon/widget/custom";
				
			}
		}
		// These shared attributes are set after the switch, so they replace any same-named value a
		// case added, including widget_title.
		model.addAttribute("widget_id", widgetId);
		model.addAttribute("widget_title", widgetTitle);
		model.addAttribute("widget_no", widgetNo);
		model.addAttribute("group_id", groupId);
		model.addAttribute("device_id", deviceId);
		model.addAttribute("widget_setting_info", widgetSettingInfo);
		
		return retRage;
	}

	/**
	 * Escapes the value for HTML, then quotes it for use as a replaceAll replacement, so a '$' or
	 * '\' in user text is inserted literally instead of being read as a group reference. A null
	 * value stays null.
	 */
	private static String htmlText(String value) {
		if (value == null) {
			return null;
		}
		return Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(value));
	}

	/**
	 * 차트 데이터
	 */
	@RequestMapping("/dash/widgetData.do")
	@ResponseBody
	public Map<String, Object> widgetData(HttpServletRequest req, HttpServletResponse resp) {
		
		// The JSON reply carries "status": "f" when the widget id is empty, the widget is not
		// found or its device is not found, and "s" once chart data is built.
		Map<String, Object> model = Maps.newHashMap();
		
		String widgetId = getParamString(req, "widget_id", "");
		List<String> monItemList = Lists.newArrayList();
		if(StringUtils.isEmpty(widgetId)) {
			model.put("status", "f");
			return model;
		}
		
		WidgetMgmtVO widgetVo = widgetMgmtService.selectWidgetInfoByWidgetId(widgetId);
		
		if(widgetVo != null) {
			monItemList = widgetVo.getMonItemListAsList();
		}
		
		if(widgetVo == null) {
			model.put("status", "f");
			return model;
		}
		
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(widgetVo.getDeviceId());
		if(dev == null) {
			model.put("status", "f");
			return model;
		}
		// Widgets saved without separate period fields get them derived from the widget info and
		// written back, so later calls skip this step.
		if(widgetVo.getDatePeriod() == null || widgetVo.getRefreshPeriod() == null){
			Map<String, String> periodData = getPeriodData(widgetVo.getWidgetInfo());
			widgetVo.setDatePeriod(periodData.get("datePeriod"));
			widgetVo.setRefreshPeriod(periodData.get("refreshPeriod"));
			widgetMgmtService.updateWidgetInfo(widgetVo);
		}
		
		// The plugin and its widget are looked up for every widget type, because several built-in
		// builders and the plugin default use them.
		PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
		PluginWidget widget = pluginObject.getPluginWidget(widgetVo.getWidgetNo());
		
		switch (widgetVo.getWidgetNo()) {
		
		case "_prun":
			model = createChartDataPingRun(widgetVo, dev, model, req.getLocale());
			break;
			
		case "_pttl":
			model = createChartDataPingTtl(widgetVo, dev, model, req.getLocale());
			break;
			
		case "_psts":
			model = createChartDataTcpPortStatus(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		case "_portoc":
			model = createChartDataTcpPortOcStatus(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		
		case "_mntsts":
			model = createChartDataIfMntStatus(widgetVo, dev, model, req.getLocale());
			break;
			
		case "_box":
			model = createChartDataBox(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		case "_ifsts":
			model = createChartDataLanPortStatus(widgetVo, dev, model, req.getLocale());
			break;
		case "_ifbps":
			model = createChartDataLanPortBPS(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		case "_bps":
			model = createChartDataLanPacketBPS(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		case "_arb":
			model = createChartDataAruba(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_cpu":
			model = createChartDataCpu(widgetVo, pluginObject, widget, dev, monItemList, model, req.getLocale());
			break;
		
		case "_hdd":
			model = createChartDataHdd(widgetVo, pluginObject, widget, dev, monItemList, model, req.getLocale());
			break;
		case "_dio":
			model = createChartDataDiskIo(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		
		case "_mem":
			model = createChartDataMemoryVer2_1_1(widgetVo, pluginObject, widget, dev, monItemList, model, req.getLocale());
			break;
			
		case "_resouce":
			model = createChartDataCpuMemoryDisk(widgetVo, pluginObject, widget, dev, model, req.getLocale());
			break;
			
		case "_plg":
			model = createChartDataPlugin(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_custom":
			model = createChartDataCustomize(widgetVo, widget, dev, monItemList, model, req.getLocale());
			break;
			
		case "_urlrt":
			model = createChartDataURL(widgetVo, dev, monItemList, model, "_urlrt", req.getLocale());
			break;
			
		case "_urlrc":
			model = createChartDataURL(widgetVo, dev, monItemList, model, "_urlrc", req.getLocale());
			break;
			
		case "_urled":
			model = createChartDataURL(widgetVo, dev, monItemList, model, "_urled", req.getLocale());
			break;
			
		case "_tac":
			model = createChartDataTacLog(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_sysc":
			model = createChartDataSyslogCount(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_sysv":
			model = createChartDataSyslogVolume(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_mtc":
			model = createChartDataMetricsLog(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_mtr":
			model = createChartDataMetrics(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_gwa":
			model = createChartDataGwa(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_wmic":
			model = createChartDataWmiCount(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_wmiv":
			model = createChartDataWmiVolume(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_acl":
			model = createChartDataCloudWatchLog(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_acw":
			model = createChartDataCloudWatch(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_ofa":
			model = createChartDataOffice365(widgetVo, dev, monItemList, model, req.getLocale());
			break;
			
		case "_cto":
			model = createChartDataCatoLog(widgetVo, dev, monItemList, model, req.getLocale());
			break;
		
		default:
			// plugin-defined widget
			model = createChartDataCustom(widgetVo, pluginObject, widget, dev, model, req.getLocale());
		}
		
		// Set after the builder returns, so it overrides any status the builder put in the map.
		model.put("status", "s");
		return model;
	}

}
