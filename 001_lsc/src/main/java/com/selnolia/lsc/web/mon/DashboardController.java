package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.WidgetHtmlParser;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import com.google.common.collect.Sets;
import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import java.util.ArrayList;
import org.json.simple.JSONObject;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import org.apache.commons.lang3.StringEscapeUtils;
import com.selnolia.lsc.db.widget.vo.WidgetTabMgmtVO;
import org.apache.commons.lang.math.NumberUtils;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.MapComparator;
import java.util.Collections;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.common.WidgetConstants;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.MonParam;
import com.selnolia.lsc.utils.MonParamFinder;
import com.selnolia.lsc.utils.TextUtils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import org.apache.commons.io.IOUtils;

@Controller
public class DashboardController extends BaseController {
	private Logger logger = LogManager.getLogger( DashboardController.class );
	
	/**
	 * These four constants carry the same text as the literals the chart builders write into data
	 * rows: the '_low' and '_high' threshold keys, the red star bullet image path, and the line
	 * colour given to points whose status is not OK and whose value is empty.
	 */
	private static final String LOW_ALERT_LINE_FIELD = "_low";
	private static final String HIGH_ALERT_LINE_FIELD = "_high";
	private static final String ERROR_CUSTOM_BULLET = "/assets/images/redstar.png";
	private static final String ERROR_LINE_COLOR = "#f54b42";
	
	/**
	 * Built with new rather than injected. Every widget and tab read or write in this controller
	 * goes through this one instance, including the parser calls that are handed it in
	 * saveWidgetLayout and saveWidgetByWidgetIdLayout.
	 */
	private WidgetMgmtService widgetMgmtService = new WidgetMgmtService();
	
	/**
	 * Returns the devices of the group named by group_id, with 1000 as the second argument to
	 * selectDeviceList, the same slot dialogWatch fills from the max_device_count setting. Status
	 * is 's' whenever the service returns a list, even an empty one. Only a null result gives 'f'
	 * and a localized not-found message. deviceList is put in the reply either way, so on failure
	 * the client receives it as null.
	 */
	@RequestMapping("/dash/deviceSelect.do")
	 @ResponseBody
	 public Map<String, Object> deviceSelect(HttpServletRequest req, HttpServletResponse resp) {
	 	Map<String, Object> model = new HashMap<String, Object>();
	 	String status = "f";
	 	String message = "";
	 	
	 	Integer groupId = getParamInteger(req, "group_id", null);
	 	
	 	List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);

	 	if( deviceList != null ) {
	 		status = "s";
	 	} else {
			message = super.getMessages( "lsc.common.msg.fail_not_find_device_msg", req.getLocale() );
		}
	 	
	 	model.put( "status", status );
	 	model.put( "message", message );
	 	model.put( "deviceList", deviceList);
	 	
		return model;
	 }
	
	/**
	 * Kept only for old clients. It reads no parameters and does no lookups, and it always answers
	 * status 's' with an empty message.
	 */
	@Deprecated
	@RequestMapping("/dash/dashBoardSelect.do")
	@ResponseBody
	public Map<String, Object> dashBoardSelect(HttpServletRequest req, HttpServletResponse resp) {
		String status = "s";
		Map<String, Object> model = new HashMap<String, Object>();
		model.put( "status", status );
	 	model.put( "message", "" );
		return model;
	}
	
	/**
	 * Loads the widgets stored for one tab and adds device details to each before returning them.
	 * A widget whose device can no longer be found is left out of widgetList, and its device id is
	 * added to set. Status is always 's', so an empty tab and a tab whose devices were all removed
	 * both yield an empty list.
	 */
	@RequestMapping("/dash/loadWidgetLayout.do")
    @ResponseBody
    public Map<String, Object> loadWidgetLayout(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        int tabNo = getParamInteger(req, "tabNo", 1);

        List<WidgetMgmtVO> listVo = widgetMgmtService.selectWidgetContent(tabNo);
        List<WidgetMgmtVO> widgetList = Lists.newArrayList();

        DeviceMgmtVO deviceVo = null;
        Set<String> set = new HashSet<String>();
        for( WidgetMgmtVO vo : listVo ) {
        	// One device lookup per widget, so a tab with N widgets costs N service calls. A
        	// widget that shares a device with another still triggers its own lookup.
        	deviceVo = groupDeviceMgmtService.selectDevice( vo.getDeviceId() );
        	if( deviceVo == null ) {
        		set.add( String.valueOf( vo.getDeviceId() ) );
        		continue;
        	}
        	
        	vo.setDeviceName( deviceVo.getDeviceName() );
        	// Two titles are built from the same name and ip: the full one, 'name (ip) ', and one
        	// whose name is first shortened by getTruncDeviceName. Only the shortened form is used
        	// as the default title below.
        	vo.setDeviceTitle(deviceVo.getDeviceName() + " (" + deviceVo.getDeviceIp() + ") ");
        	vo.setDeviceTruncTitle(getTruncDeviceName(deviceVo.getDeviceName()) + " (" + deviceVo.getDeviceIp() + ") ");
        	
        	// A title the user stored always wins. Only an empty or null title is replaced, and
        	// then with the truncated device title, so long device names do not stretch the widget
        	// header.
        	if( StringUtils.isEmpty( vo.getTitle() ) ) {
        		vo.setTitle( vo.getDeviceTruncTitle() );
        	}
        	
        	widgetList.add( vo );
        }
        
        model.put("widgetList", widgetList);
        model.put("status", "s");
        return model;
    }
	
	/**
	 * Replaces every widget of a tab with the widgets parsed from the posted layout HTML,
	 * numbering them in their order in the HTML. Demo users are refused before any parsing or
	 * database work. Any exception is logged and answered with status 'f' and the exception
	 * message appended to the text.
	 */
	@RequestMapping("/dash/saveWidgetLayout.do")
    @ResponseBody
    public Map<String, Object> saveWidgetLayout(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        if(checkLscDemoUser()){
        	model.put("status", "f");
            model.put("message", "demo user cannot save save template! -> ");
            return model;
        }
        
        String contents = getParamString(req, "contents", "");
        int tabNo = getParamInteger(req, "tabNo", 1);

        
        Writer out = null;
        try {
        	
            WidgetHtmlParser parser = new WidgetHtmlParser();
            // Parsing runs before the delete. A parse exception therefore reaches the catch block
            // while the tab's stored widgets are still in place.
            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, widgetMgmtService);

            // Rows are not matched or merged with what is already stored: the whole tab is cleared
            // first. The posted HTML must therefore hold the complete layout of the tab, not just
            // the changed widgets.
            widgetMgmtService.deleteWidgetInfoByTabNo( tabNo );
            
            // db insert
            if(listVo != null && listVo.size() > 0) {
            	
            	// Order numbers follow the parse order and start at 1: the first widget in the
            	// HTML gets 1 and the third gets 3. Registration and modification dates are both
            	// set to the server's current time in yyyy-MM-dd HH:mm:ss, so any earlier
            	// registration date of a widget is replaced on every save.
            	int widgetCount = 1;
            	for(WidgetMgmtVO vo : listVo) {
            		vo.setRegDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );
            		vo.setModDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );
            		vo.setWidgetOrderNo(widgetCount);
            		vo.setWidgetTabNo(tabNo);
            		
            		widgetCount++;
            	}
            	
            	// All widgets are inserted in one call after every field is set. When the parse
            	// result is null or empty this block is skipped, and the tab is left with no
            	// widgets after the delete above.
            	widgetMgmtService.insertWidgetInfoList(listVo);
            }
            
            model.put("status", "s");
            model.put("message", "Saved template!");
        } catch (Exception e) {
        	logger.error( e.getMessage(), e );
            model.put("status", "f");
            model.put("message", "Failed save template! -> " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            	logger.error( e.getMessage(), e );
            }
        }
        
        return model;
    }
	
	/**
	 * Looks up one widget by widget_id and returns it as data. Status is always 's'; when nothing
	 * matches, data carries whatever the lookup returned for that case.
	 */
	@RequestMapping("/dash/getWidgetInfo.do")
    @ResponseBody
    public Map<String, Object> getWidgetInfo(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        String widgetId = getParamString(req, "widget_id", "");
        WidgetMgmtVO widgetVo = widgetMgmtService.selectWidgetInfoByWidgetId( widgetId );
        
        model.put( "status", "s" );
        model.put( "message", "" );
        model.put( "data", widgetVo );
        
        return model;
    }
	
	/**
	 * Adds one widget to a tab from posted HTML. Only the first widget parsed from contents is
	 * stored. Its id, title, date period, refresh period and monitoring items come from request
	 * parameters, not from the HTML. Failures are logged and answered with status 'f' and the
	 * exception text.
	 */
	@RequestMapping("/dash/regstWidgetSetting.do")
    @ResponseBody
    public Map<String, Object> regstWidgetSetting(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        String contents = getParamString(req, "contents", "");
        int tabNo = getParamInteger(req, "tab_no", 1);
        String widgetId = getParamString(req, "widget_id", "");
        String widgetTitle = getParamString(req, "widget_title", "");
        String datePeriod = getParamString(req, "date_period", "");
        String refreshReriod = getParamString(req, "refresh_period", "");
        String[] monItemList = req.getParameterValues("mon_item_list[]");     

        Writer out = null;
        try {
            WidgetHtmlParser parser = new WidgetHtmlParser();
            
            // Called for the tab before anything is parsed, and even when contents yield no
            // widget. The new widget is then stored with order number 0.
            widgetMgmtService.updateWidgetOrderNoInc( tabNo );
            
            // Null is handed to the parser here, while saveWidgetLayout and
            // saveWidgetByWidgetIdLayout pass widgetMgmtService.
            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, null);
            if(listVo != null && listVo.size() > 0) {
            	WidgetMgmtVO vo = listVo.get( 0 );
            	vo.setWidgetOrderNo( 0 );
            	vo.setWidgetId( widgetId );
            	vo.setWidgetTabNo( tabNo );
            	vo.setTitle( widgetTitle );
            	vo.setDatePeriod( datePeriod );
            	vo.setRefreshPeriod( refreshReriod );
            	// The mon_item_list[] values are joined with commas, so items 3 and 7 are stored
            	// as '3,7'. The chart endpoints later read this field back through
            	// getMonItemListAsList, and an empty result there means every matching collect of
            	// the device is charted.
            	vo.setMonItemList( JoinUtil.joinArray( monItemList, "," ) );
            	
            	vo.setRegDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );
            	vo.setModDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );

            	widgetMgmtService.insertWidgetInfo(vo);
            }
            
            model.put("status", "s");
            model.put("message", "Add widget!");
        } catch (Exception e) {
            logger.error( e.getMessage(), e );
            model.put("status", "f");
            model.put("message", "Failed add widget! -> " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            	logger.error( e.getMessage(), e );
            }
        }
        return model;
    }
	
	
	/**
	 * Updates one stored widget in place from the posted layout. The widget is found by tab and id
	 * and the layout HTML is parsed. The parsed widget with the same id supplies the new widget
	 * HTML, while title, date period and refresh period come from request parameters.
	 */
	@RequestMapping("/dash/saveWidgetByWidgetIdLayout.do")
    @ResponseBody
    public Map<String, Object> saveWidgetByWidgetIdLayout(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        String contents = getParamString(req, "contents", "");
        int widgetTabNo = getParamInteger(req, "tabNo", 1);
        String widgetId = getParamString(req, "widgetId", "");
        String widgetTitle = getParamString(req, "widgetTitle", "");
        String datePeriod = getParamString(req, "datePeriod", "");
        String refreshPeriod = getParamString(req, "refreshPeriod", "");
        try {
        	// An empty widgetId, a widget not found in the tab, or a parsed widget with empty
        	// widget info all end without an update. Each of these cases still replies 's' with
        	// 'Saved template!'; only an exception gives 'f'.
        	if(!StringUtils.isEmpty(widgetId )) {
	        	WidgetMgmtVO savedVo = widgetMgmtService.selectWidgetInfoByWidgetId(widgetTabNo, widgetId);
	        	if( savedVo != null ) {
		            WidgetHtmlParser parser = new WidgetHtmlParser();
		            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, widgetMgmtService);
		            if (listVo != null && listVo.size() > 0) {
		            	for (WidgetMgmtVO vo : listVo) {
		                    // Matching stops at the first parsed widget whose id equals the saved
		                    // one. Other parsed widgets in the HTML are ignored even if their
		                    // content changed.
		                    if( savedVo.getWidgetId().equals( vo.getWidgetId() ) ) {
		                    	if( !StringUtils.isEmpty( vo.getWidgetInfo() ) ) {
		                    		savedVo.setTitle( widgetTitle );
		                    		savedVo.setWidgetInfo( vo.getWidgetInfo() );
		                    		savedVo.setDatePeriod( datePeriod );
		                    		savedVo.setRefreshPeriod( refreshPeriod );
		                    		widgetMgmtService.updateWidgetInfo( savedVo );
		                    	}
		                    	break;
		                    }
		                }
		            }
	        	}
        	}
            model.put("status", "s");
            model.put("message", "Saved template!");
        } catch (Exception e) {
        	logger.error( e.getMessage(), e );
            model.put("status", "f");
            model.put("message", "Failed save template! -> " + e.getMessage());
        }
        
        return model;
    }
	
	/**
	 * Builds the model for the widget setup dialog: root groups, their direct subgroups, the
	 * devices of every group, the collect items of every device, and the dashboard tab list. Only
	 * two group levels are nested in subGroupMap. A group whose parent is not a root is placed in
	 * no subgroup list, although its devices are still loaded into deviceMap.
	 */
	@RequestMapping("/dash/setup_dialog.html")
	 public String dialogWatch(HttpServletRequest req, HttpServletResponse resp, Model model) {
	 	List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
	 	List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();
	 	
	 	for(int i=0; i<groupList.size(); i++) {
	 		// Icon paths are built from the stored icon value, so icon 3 gives
	 		// /assets/lsc/group/icon/group_16px_3.png. The same scheme is used for device icons
	 		// further down.
	 		groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_" + groupList.get(i).getIcon() + ".png");
	 	}
	 	
	 	for(GroupMgmtVO group : groupList) {
	 		// A parent group id of -1 marks a root group. intValue() is used so that the Integer
	 		// ids are compared as numbers.
	 		if(group.getParentGroupId().intValue() == -1)
	 			rootGroupList.add(group);
	 	}
	 	
	 	// Each group is compared only with the roots, and the break stops at the first root that
	 	// is its parent. A subgroup list is created the first time its root appears and stored
	 	// under the root's group id.
	 	Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();
	 	for(GroupMgmtVO group : groupList) {
		 	for(GroupMgmtVO rootGroup : rootGroupList) {
		 		if(group.getParentGroupId().intValue() == rootGroup.getGroupId().intValue()) {
		 			List<GroupMgmtVO> subGroupList = null;
		 			
		 			if( subGroupMap.containsKey(rootGroup.getGroupId()) ) {
		 				subGroupList = subGroupMap.get(rootGroup.getGroupId());
		 			} else {
		 				subGroupList = Lists.newArrayList();
		 			}
		 			subGroupList.add(group);
		 			
		 			subGroupMap.put(rootGroup.getGroupId(), subGroupList);
		 			break;
		 		}
		 	}
		}
	 	
	 	Map<Integer, List<DeviceMgmtVO>> deviceMap = Maps.newHashMap();
	 	Map<String, List<Map<String, String>>> collectMap = Maps.newHashMap();
	 	
	 	// The per-group device limit is read from the max_device_count setting, with 1000 as the
	 	// fallback argument. The same number is passed to selectDeviceList for every group.
	 	int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
	 	
	 	for(GroupMgmtVO group : groupList) {
	 		// Devices are loaded for every group, roots and subgroups alike. deviceMap is keyed by
	 		// group id, so the dialog can list the devices of a group at any depth.
	 		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(group.getGroupId(), maxDeviceCount);
	 		for(int i=0; i<deviceList.size(); i++) {
	 			deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_" + deviceList.get(i).getIcon() + ".png");
	 		}
	 		deviceMap.put(group.getGroupId(), deviceList);
	 		
	 		for(DeviceMgmtVO dev : deviceList) {
	 			String sysObjectId = dev.getSysObjectId();
	 			String deviceId = String.valueOf(dev.getDeviceId());
	 			
	 			// One collect query per device, with the device's group id converted by
	 			// Integer.valueOf and an empty type to get every collect type.
	 			List<Map<String, String>> collectList = collectMgmtService.selectCollectList(Integer.valueOf(dev.getGroupId()), dev.getDeviceId(), "");
	 			for(Map<String, String> col : collectList) {
	 				String collectId = String.valueOf(col.get("collect_id"));
	 				String target = col.get("target");
	 				String moduleVersion = col.get("module_version");
	 				
					// For items with a module version set, the target shown in the title comes
					// from the item's monitoring parameters through ModuleTargetUtil instead of
					// from the row's target column. This costs one parameter query per such item.
					if( !ModuleVersionCheck.isUnsetVersion(moduleVersion) ) {
						MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
						target = ModuleTargetUtil.getTarget(monParam);
					}
					
					String fmtCollectName = CollectDisplayUtil.getCollectTitle(sysObjectId, col.get("collect_type"), deviceId, col.get("collect_name"), col.get("module_name"), target, req.getLocale(), moduleVersion);
					col.put("fmt_collect_name", fmtCollectName);
					col.put("collect_type_file_download_flag", CollectTypeConstants.isDownloadableCollection(col.get("collect_type")) ? "1" : "0"); // 	파일 다운로드 해야 하는 콜렉션 정보 넘기기
					
					String collectType = col.get("collect_type");
					// For URL items the formatted title just computed is replaced with the name
					// from getUrlDisplayName, built from the module name and the item's own
					// parameters. The last argument here is false, while the URL chart passes
					// true.
					if(collectType.equals("URL")){
						col.put("fmt_collect_name", CollectDisplayUtil.getUrlDisplayName(col.get("module_name"), col.get("mon_item_param"), req.getLocale(), false));
					}
	 			}
	 			// The key is the group id and device id joined by ':'. For example, group 12 and
	 			// device 5 give "12:5". The page must build the same key to find the list.
	 			collectMap.put(group.getGroupId() + ":" + dev.getDeviceId() + "", collectList);
	 		}
	 	}
	 	
	 	model.addAttribute( "rootGroupList", rootGroupList );
	 	model.addAttribute( "subGroupMap", subGroupMap );
	 	model.addAttribute( "deviceMap", deviceMap );
	 	model.addAttribute( "collectMap", collectMap );
	 	model.addAttribute("tabList",  widgetMgmtService.selectWidgetTabInfoList());
	 	
		return "mon/widget/setup_dialog";
	 }


	/**
	 * Lists the collect items a user can pick for one widget kind. With exactly one device, items
	 * come from the plugin widget's fields and from collect types or names fixed per widget
	 * number. With the _custom kind, eligible items are gathered from every posted device. Each
	 * item's module_name then gets its target appended. Any exception is logged and answered with
	 * widgetMonSettingItemList set to null.
	 */
	@RequestMapping("/dash/getMonItemListOfDeviceWidgetNo.do")
	@ResponseBody
	public Map<String, Object> getMonItemListOfDeviceWidgetNo(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			SecurityLoginInfo.instance().getUserId();
			String[] deviceIds = req.getParameterValues("device_ids[]");
			String widgetNo = getParamString(req, "widget_no", null);
			// A LinkedHashSet keeps insertion order and uses map equality, so a collect row that
			// is reached by two routes, such as a plugin field and a fixed name, appears only once
			// in the reply.
			Set<Map<String, String>> widgetMonSettingItemList = Sets.newLinkedHashSet();
			
			// Only the single-device path looks at plugin widgets and the fixed lists below. With
			// several devices, items are added only when widget_no is _custom. A missing
			// device_ids[] or widget_no ends in the catch block.
			if (deviceIds.length == 1) {
				Integer deviceId = Integer.parseInt(deviceIds[0]);
				DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
				
				PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
				// Widgets come from the plugin chosen by the device's sysObjectId. The entry keyed
				// custom1 is skipped, and the cpu, mem and hdd widgets get localized display names
				// before the widget number is compared.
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
					// Only the widget whose number equals widget_no contributes. Each of its
					// fields is used as a collect name, and every collect of the device with that
					// name is added, so one field can add several items.
					if (!w.getNo().equals(widgetNo)) continue;
					for (String field : w.getFields()) {
						String collectName = field;
						
						List<Map<String, String>> colList = collectMgmtService.selectCollectByNameList(deviceId, collectName);
						if(colList == null || colList.size() == 0) continue;
						widgetMonSettingItemList.addAll(colList);
					}
				}
				
				// Widget numbers also map to fixed collect lists: _sysc and _sysv take all SYS
				// items, _wmic and _wmiv all WEL items, _pttl and _prun the collects named run,
				// and so on below. These lists add to what the plugin fields gave, and the set
				// drops duplicates.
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
				
				// Either interface traffic kind lists the bps_i, bps_o and bps collects together,
				// so the user can pick any of them for both chart kinds.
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
				
				// URL items are added last, keeping only those whose URL monitor type belongs to
				// widget_no. The method returns the same set it was given.
				widgetMonSettingItemList= setURLWidgetMonSettingItem(widgetNo, deviceId,widgetMonSettingItemList);
			}
			
			// Runs for any number of posted devices. Each device's full collect list is filtered
			// down to the kinds the customize chart can draw, and each kept item gets a formatted
			// title.
			if (widgetNo.equals("_custom")) {
				for (String deviceId : deviceIds) {
					List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, Integer.parseInt(deviceId), "");
					// Keyed by collect id, so the targets of versioned items below are read from
					// this map instead of one parameter query per item. The map is fetched once
					// per device.
					Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService.selectCollectMonitoringParamListAsMap();
					DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.parseInt(deviceId));
					String sysObjectId = dev.getSysObjectId();
				
					for (Map<String, String> col : collectList) {
						String collectType = col.get("collect_type");
						String collectName = col.get("collect_name");
						// URL items of monitor type CHG, ORG or PTN are left out. These are the
						// types that setURLWidgetList maps to the _urled widget.
						if (collectType.equals("URL")) {
							String monItemParam = col.get("mon_item_param");
							List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
							UrlMonitorParameter urlMonParam = new UrlMonitorParameter(jsonMonItemParam);
							if (urlMonParam.getMonitorType().equals("CHG") || urlMonParam.getMonitorType().equals("ORG") || urlMonParam.getMonitorType().equals("PTN"))
								continue;
						}
						
						// The negated conjunction is true only when the item matches none of the
						// listed names or types, so an item is kept when it matches at least one.
						// An rto_cpu item and a SYS item are kept, while an item named if_sts of
						// an unlisted type is skipped.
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
						
						// Same rule as the setup dialog: a versioned item takes its target from
						// its monitoring parameters. Here they are read from the prefetched map.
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
			
			// module_name falls back to collect_name and then gets the target in parentheses, so
			// module 'web' with target '80' becomes 'web(80)'. This runs for every item of every
			// path and costs one parameter query per item.
			for(Map<String, String> item : widgetMonSettingItemList ) {
				String collectName = item.get("collect_name");
				String moduleName = item.get("module_name");
				if (StringUtils.isEmpty(moduleName)) {
					moduleName = collectName;
					item.put("module_name", moduleName);
				}
				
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
		
		// Error reply: the list is null rather than empty, so the client can tell a failure from a
		// device without eligible items.
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("widgetMonSettingItemList", null);
		
		return model;
	}

	/**
	 * Adds the device's URL monitoring items whose monitor type belongs to widgetNo: ACK for
	 * _urlrc, ETM for _urlrt, and CHG, ORG or PTN for _urled. This is the same mapping
	 * setURLWidgetList uses to offer the kinds. Items are turned into string maps before they go
	 * into the set, and the set passed in is returned.
	 */
	protected Set<Map<String, String>> setURLWidgetMonSettingItem(String widgetNo,
			Integer deviceId, Set<Map<String, String>> widgetMonSettingItemList ) {

		List<Map<String, Object>> urlWidgetList = collectMgmtService.selectUrlMonitoringItem(deviceId);

		for (Map<String, Object> map : urlWidgetList) {
			String monItemParam = (String) map.get("mon_item_param");
			List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
			// The item's mon_item_param JSON is parsed for every URL item, whatever widgetNo is,
			// because the monitor type is known only after parsing.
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
	 * Copies six columns into a string map so URL rows fit the set of string maps. String.valueOf
	 * turns a missing value into the text 'null'. Other columns, such as mon_item_param, are not
	 * copied.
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
	 * Decides which widget kinds the posted devices support. Several devices only ever give
	 * _custom, and only when their collects total more than one. One device is checked against its
	 * plugin widgets and then against a fixed series of collect names and types. Errors are logged
	 * and answered with null values.
	 */
	@RequestMapping("/dash/getWidgetList.do")
	@ResponseBody
	public Map<String, Object> getWidgetList(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			SecurityLoginInfo.instance().getUserId();
			String[] deviceIds = req.getParameterValues("device_ids[]");
			List<String> widgetSupportList = Lists.newArrayList();
			
			if (deviceIds.length > 1) {
				List<String> deviceNameList = new ArrayList<String>();
				boolean isWidgetSupported = false;
				// The collect count adds up across devices. With two devices of one collect each,
				// the total is 1 after the first device and 2 after the second, which adds _custom
				// once; the flag stops a second add.
				int collectCount = 0;
				for (String deviceId : deviceIds) {
					DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.parseInt(deviceId));
					deviceNameList.add(dev.getDeviceName());
					
					collectCount += collectMgmtService.selectCollectCount(null,Integer.parseInt(deviceId));
					if (!isWidgetSupported && collectCount > 1) {
						widgetSupportList.add("_custom");
						isWidgetSupported = true;
					}
				}
				
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("device_ids", deviceIds);
				model.put("device_names", deviceNameList);
				model.put("widgetSupportList", widgetSupportList);
				return model;
			}
			
			// With a single device, the first posted id is the only one read.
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
				
				// A widget with a required list is supported only when every required name that
				// also appears among its fields has a collect on the device. A widget without one
				// is supported as soon as any field has a collect, and the break then skips its
				// other fields.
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
			
			// Collect types and names are checked one after another, and each found kind appends
			// its widget numbers, so the list order follows the order of these checks.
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
			
			// _pttl is offered for a ttl collect, and also for a run collect alone, because
			// createChartDataPingTtl falls back to the run collect. The contains() check below
			// keeps it from being added a second time.
			if (collectMgmtService.selectCollectByName(deviceId, "ttl") != null) {
				widgetSupportList.add("_pttl");
			}
			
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
			
			// Either direction of interface traffic is enough to offer _ifbps. Each direction is
			// checked by its own lookup.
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
			
			// URL kinds are offered only when the device has a collect named url. Which of _urlrc,
			// _urled and _urlrt appear then depends on the monitor type of each URL item.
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
			
			// Same rule as the multi-device branch: the device needs more than one collect for
			// _custom.
			if (collectMgmtService.selectCollectCount(null,deviceId) > 1) {
				widgetSupportList.add("_custom");
			}
			
			// A single-device reply carries scalar device_ids and device_names plus the plugin's
			// widgets map. The multi-device reply carries arrays and no widgets entry.
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("device_ids", dev.getDeviceId());
			model.put("device_names", dev.getDeviceName());
			model.put("widgets", wigdetList);
			model.put("widgetSupportList", widgetSupportList);
			return model;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// On error the keys are device_id and device_name, set to null along with widgets and
		// widgetSupportList.
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("device_id", null);
		model.put("device_name", null);
		model.put("widgets", null);
		model.put("widgetSupportList", null);
		return model;
	}

	/**
	 * Renders a stored widget. Number, title, group and device come from the saved row, and the
	 * row itself is passed on so the builder can read its periods and monitoring items.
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
	 * Renders a widget from request parameters alone. No stored row is passed, so the builder uses
	 * the default setting info '1,,,0' and takes monitoring items from mon_item_list[].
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
	
	/**
	 * Picks the view for a widget number and fills in the model attributes that view needs.
	 * Built-in numbers map straight to view names. Any other number is treated as a plugin widget:
	 * its client-side HTML gets its placeholders replaced and is rendered through the custom view,
	 * or through not_support when it has no HTML.
	 */
	private String wigetContentBuild(WidgetMgmtVO widgetVo, Model model, Map<String, Object> paramMap, Locale locale) {
		String widgetId    = (String) paramMap.get("widget_id");
		String widgetNo    = (String) paramMap.get("widget_no");
		String widgetTitle = (String) paramMap.get("widget_title");
		Integer groupId    = (Integer) paramMap.get("group_id");
		Integer deviceId   = (Integer) paramMap.get("device_id");
		String[] monItemListArray   = (String[]) paramMap.get("monItemList");
		
		
		
		// Setting info is datePeriod and refreshPeriod joined by a comma. A stored '1,,' and '0'
		// give '1,,,0', which equals the default used when there is no row or either part is null.
		String widgetSettingInfo = "1,,,0";
		if(widgetVo != null && widgetVo.getDatePeriod() != null && widgetVo.getRefreshPeriod() != null){
			widgetSettingInfo = widgetVo.getDatePeriod() + "," + widgetVo.getRefreshPeriod();
		}
		
		
		// An empty title becomes 'device name (ip) '. This needs device_id to resolve to a device.
		if (StringUtils.isEmpty(widgetTitle)) {
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			widgetTitle = new StringBuilder(String.valueOf(dev.getDeviceName()))
					.append(" (")
					.append(dev.getDeviceIp())
					.append(") ").toString();
		}


		String retRage = "";
		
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
			
			// For _hdd and _dio the chosen monitoring items decide which collect-type flags the
			// view gets. An item that is missing or of type SNP sets coltype_snmp, and an item of
			// type WMM sets coltype_wmm. Both flags are set when items are mixed. A stored row's
			// items take precedence over request items.
			List<String> monItemList1 = Lists.newArrayList();
			if(widgetVo != null) {
				monItemList1 = widgetVo.getMonItemListAsList();
			} else {
				if(monItemListArray != null && monItemListArray.length > 0) {
					monItemList1 = Arrays.asList(monItemListArray);
				}
			}
			for(String collectId : monItemList1) {
				// Looked up ignoring deletion, so a widget still pointing at a removed item keeps
				// its flag. An id that no longer exists at all counts as SNMP.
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
			
			// Same flag logic as the _hdd case, here to choose between the disk I/O views.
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
			
		case "_urlrt":
			model.addAttribute("widget_url_title", GlobalMessageSourceAccessor.instance().getMessage("lsc.dashboard.widget.item.url.responsetime", locale));
			retRage = "mon/widget/url";
			break;
		
		case "_urlrc":
			// Each URL kind renders the same url view; only the localized title attribute differs
			// between response time, response code and response state.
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

		// Numbers not listed above are plugin widgets of the device's plugin. A widget without
		// client HTML renders not_support with its title.
		default:
			//사용자지정 
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			PluginObject pluginObject = PluginManager.getPlugin(dev.getSysObjectId());
			PluginWidget widget = pluginObject.getPluginWidget(widgetNo);

			String clientHtml = widget.getClientSideHtml();
			
			if (clientHtml == null) {
				model.addAttribute("widget_title", widgetTitle);
				retRage = "mon/widget/not_support";
				
			} else {
				// Each ${name} placeholder is replaced. The values go through htmlText, so they
				// are HTML-escaped and any $ or \ in them is taken literally by replaceAll. Device
				// and group ids are inserted as text, so a null id appears as 'null'.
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
		// These attributes are set for every branch, after the switch. For not_support this puts
		// widget_title in again with the same value.
		model.addAttribute("widget_id", widgetId);
		model.addAttribute("widget_title", widgetTitle);
		model.addAttribute("widget_no", widgetNo);
		model.addAttribute("group_id", groupId);
		model.addAttribute("device_id", deviceId);
		model.addAttribute("widget_setting_info", widgetSettingInfo);
		
		return retRage;
	}

	/**
	 * Escapes HTML with escapeHtml4 and then quotes the result with Matcher.quoteReplacement,
	 * because replaceAll reads $ and \ in a replacement string as group references. Null stays
	 * null.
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
		
		// Returns chart data for a stored widget. A missing widget_id, an unknown widget or a
		// missing device give status 'f'. Otherwise the widget number selects a builder, and
		// status 's' is added after the builder returns into the same map.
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
		// A widget stored without both periods gets them from its HTML through getPeriodData,
		// which falls back to '1,,' and '0'. The row is updated so later requests skip this step.
		if(widgetVo.getDatePeriod() == null || widgetVo.getRefreshPeriod() == null){
			Map<String, String> periodData = getPeriodData(widgetVo.getWidgetInfo());
			widgetVo.setDatePeriod(periodData.get("datePeriod"));
			widgetVo.setRefreshPeriod(periodData.get("refreshPeriod"));
			widgetMgmtService.updateWidgetInfo(widgetVo);
		}
		
		// Plugin and plugin widget are resolved for every number. Only the cpu, hdd, mem,
		// _resouce, _custom and default branches pass them on.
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
		
		// Any number not listed runs the plugin widget's own script through createChartDataCustom.
		default:
			// plugin-defined widget
			model = createChartDataCustom(widgetVo, pluginObject, widget, dev, model, req.getLocale());
		}
		
		model.put("status", "s");
		return model;
	}

	/**
	 * Pages the dashboard tabs for a table. draw is echoed back, start and length select the
	 * slice, and both record totals are the full tab count because no filter is applied. Each row
	 * is a list of five strings in column order: order number, name, registration date,
	 * modification date, tab number. A missing or non-numeric draw, start or length makes
	 * Integer.valueOf throw.
	 */
	@RequestMapping(value = "/dash/dashboardTabList.do")
	public @ResponseBody Map<String, Object> getDsvDeviceStatus(HttpServletRequest req,
			HttpServletResponse resp) {
		String status = "s";
		String userId = SecurityLoginInfo.instance()
				.getUserId();

		String d = req.getParameter("draw");
		int draw = Integer.valueOf(d);

		String s = req.getParameter("start");
		Integer startNum = Integer.valueOf(s);

		String l = req.getParameter("length");
		Integer len = Integer.valueOf(l);

		int totalCount = widgetMgmtService.selectWidgetTabInfoCount();
		List<WidgetTabMgmtVO> volist = widgetMgmtService.selectWidgetTabParmamList(startNum,
				len);

		Map<String, Object> model = new HashMap<String, Object>();
		List<List> list = Lists.newArrayList();
		for (WidgetTabMgmtVO tab : volist) {
			List<String> item = new ArrayList<String>();
			item.add(String.valueOf(tab.getWidgetTabOrderNo()));
			item.add(tab.getWidgetTabNm());
			item.add(tab.getRegDate());
			item.add(tab.getModDate());
			item.add(String.valueOf(tab.getWidgetTabNo()));

			list.add(item);
		}

		model.put("draw", draw);
		model.put("recordsTotal", totalCount);
		model.put("recordsFiltered", totalCount);
		model.put("data", list);
		return model;
	}

	/**
	 * Creates a tab at the requested order position. When another tab already has that order
	 * number, updateWidgetTabOrderNoByOrderNo runs before the insert. Status is 's' only when the
	 * insert reports at least one row.
	 */
	@RequestMapping(value = "/dash/insertWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> insertWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		//by default order it as 1, otherwise user can specify whatever
		int tabOrderNo = getParamInteger(req, "tabOrderNo", 1);

		String tabNoName = req.getParameter("tabNoNm");

		// The value from getMaxWidgetTabNo is used as the new tab's number without any change
		// here.
		int nextTabNo = widgetMgmtService.getMaxWidgetTabNo();

		WidgetTabMgmtVO vo = new WidgetTabMgmtVO();

		vo.setWidgetTabOrderNo(tabOrderNo);
		vo.setWidgetTabNo(nextTabNo);
		vo.setWidgetTabNm(tabNoName);
		vo.setRegDate(regDate);
		vo.setModDate(regDate);

		//shift any existing order if there is already a widget with that order
		WidgetTabMgmtVO param = new WidgetTabMgmtVO();
		param.setWidgetTabOrderNo(tabOrderNo);
		List<WidgetTabMgmtVO> tablist = widgetMgmtService.selectWidgetTabOrderNo(param);
		if (tablist.size() > 0) {
			widgetMgmtService.updateWidgetTabOrderNoByOrderNo(vo);
		}

		int result = widgetMgmtService.insertWidgetTabInfo(vo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	/**
	 * Renames a tab and sets its order position. Other tabs are shifted only when this tab does
	 * not already hold the requested order number and some tab currently sits at it. Saving a tab
	 * again without moving it therefore changes no other tab.
	 */
	@RequestMapping(value = "/dash/updateWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> updateWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		int tabNo = getParamInteger(req, "tabNo", null);
		int tabOrderNo = getParamInteger(req, "tabOrderNo", 1);//by default order it as 1, otherwise user can specify whatever
		String tabNoName = req.getParameter("tabNoNm");

		WidgetTabMgmtVO vo = new WidgetTabMgmtVO();

		vo.setWidgetTabOrderNo(tabOrderNo);
		vo.setWidgetTabNo(tabNo);
		vo.setWidgetTabNm(tabNoName);
		// The registration date is overwritten with the current time together with the
		// modification date.
		vo.setRegDate(regDate);
		vo.setModDate(regDate);

		//shift any existing order if there is already a widget with that order (but only for new order that is not found in old list yet)
		//note: this is done before update so it will get the old list
		WidgetTabMgmtVO param = new WidgetTabMgmtVO();
		param.setWidgetTabNo(tabNo);
		List<WidgetTabMgmtVO> tablist = widgetMgmtService.selectWidgetTabOrderNo(param);
		if (tablist.size() > 0) {
			boolean chkUpdateFlg = true;
			for (WidgetTabMgmtVO tmp : tablist) {
				// A match means this tab already has the requested order, so no shift is needed.
				if (tmp.getWidgetTabNo() == vo.getWidgetTabNo() && tmp.getWidgetTabOrderNo() == vo.getWidgetTabOrderNo()) {
					chkUpdateFlg = false;
					break;

				}

			}

			if (chkUpdateFlg) {
				WidgetTabMgmtVO paramTabOrderNo = new WidgetTabMgmtVO();
				paramTabOrderNo.setWidgetTabOrderNo(tabOrderNo);
				// The second lookup searches by order number rather than tab number, to find
				// whichever tab sits at the target position.
				List<WidgetTabMgmtVO> newlist = widgetMgmtService.selectWidgetTabOrderNo(paramTabOrderNo);
				if (newlist.size() > 0) {
					widgetMgmtService.updateWidgetTabOrderNoByOrderNo(vo);
				}

			}
		}

		int result = widgetMgmtService.updateWidgetTabInfo(vo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	/**
	 * Deletes a tab by number. Status is 's' when at least one row was deleted, and 'f' otherwise.
	 */
	@RequestMapping(value = "/dash/deleteWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> deleteWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		int tabNo = getParamInteger(req, "tabNo", null);
		String tabNoName = req.getParameter("tabNoNm");

		int result = widgetMgmtService.deleteWidgetTabInfo(tabNo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	/**
	 * return all list of collect log in a device
	 * @param dev the device
	 * @param collectType if collectType is "SYS"  - return syslog collect list, if "WEL" return WMI Log collect list
	 * @param monItemList return only monItemList in collect if it is not null
	 * @return the collect info list, filtered by monItemList when it is given
	 */
	protected List<Map<String, String>> getFilteredCollectInfoList(DeviceMgmtVO dev, String collectType, List<String> monItemList) {
		// Ids are compared as strings, so monItemList entries must be the exact decimal text of
		// collect_id: '12' matches but ' 12' does not. The filtered list keeps the order of the
		// collect list, not that of monItemList.
		List<Map<String, String>> colInfoList = collectMgmtService.selectCollectList(null, dev.getDeviceId(), collectType);

		//check for specific list
		if (monItemList != null && !monItemList.isEmpty()) {

			//build the filtered collect id list
			List<Map<String, String>> filteredList = Lists.newArrayList();


			for (Map<String, String> colInfo : colInfoList) {
				String curCollectId = String.valueOf(colInfo.get("collect_id"));

				if (monItemList.contains(curCollectId)) {
					filteredList.add(colInfo);
				}
			}
			return filteredList;
		} else {
			return colInfoList;
		}
	}

	/**
	 * Charts SYS log counts for the device. Without a date period the window starts one day back.
	 * The collect items supply both the COLLECT_ID filter and the app_name label, and last_date
	 * comes from the first item only.
	 */
	protected Map<String, Object> createChartDataSyslogCount(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
															 List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		// Always one day back. Besides serving as the default start, it is passed as the first
		// query argument in both branches.
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "SYS", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			// An item without a collect name is labelled with its device_code_name, which is not
			// HTML-escaped; collect names are.
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		// With no items the query is not run. Empty data, the label '-' and an empty last_date are
		// returned instead, and the COLLECT_ID clause built above is never used.
		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			// endDate is empty only when datePeriod is empty. An hour-based period gets the
			// current time as its end and so uses the range overload.
			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date
			for(Map<String, Object> curItem: list){
				// Chart labels use MM-dd HH:mm taken from positions 4 to 12 of log_date.
				curItem.put("date", getShortMonthDayHourMin((String)curItem.get("log_date")));
			}

			// last_date reflects only the first collect id, even when several items are charted.
			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;

		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name","-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	/**
	 * Charts SYS log volume with the same window and condition as the count variant. Each value
	 * becomes whole kilobytes followed by '/' and the localized time word, so 2048 becomes '2KB/'
	 * plus that word. Date and time go into separate yyyy-MM-dd and HH:mm:ss fields.
	 */
	protected Map<String, Object> createChartDataSyslogVolume(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
															  List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "SYS", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date and time
			for(Map<String, Object> curItem: list){
				curItem.put("date", getFormatDate((String)curItem.get("log_date")));
				curItem.put("time", getFormatTime((String)curItem.get("log_date")));
				// getDataSizeAsKB uses integer division, so 1500 bytes shows as 1KB. A value that
				// is not an integer makes Long.valueOf throw.
				curItem.put("value", getDataSizeAsKB(String.valueOf(curItem.get("value")))
						+ "/" + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.time", locale));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;

		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name","-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	/**
	 * Same as createChartDataSyslogCount, except that WEL collect items are read.
	 */
	protected Map<String, Object> createChartDataWmiCount(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
														  List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "WEL", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date
			for(Map<String, Object> curItem: list){
				curItem.put("date", getShortMonthDayHourMin((String)curItem.get("log_date")));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;
		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name", "-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	/**
	 * Same as createChartDataSyslogVolume, except that WEL collect items are read.
	 */
	protected Map<String, Object> createChartDataWmiVolume(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
														   List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "WEL", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date and time
			for(Map<String, Object> curItem: list){
				curItem.put("date", getFormatDate((String)curItem.get("log_date")));
				curItem.put("time", getFormatTime((String)curItem.get("log_date")));
				curItem.put("value", getDataSizeAsKB(String.valueOf(curItem.get("value")))
						+ "/" + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.time", locale));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;
		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name", "-");
			model.put("last_date", lastDate);
			return model;

		}
	}
	
    /**
     * Builds TTL points for the device. A collect named ttl is charted as queried. Otherwise the
     * run collect is used, provided its row has a mon_mod_id key, and its rows get threshold
     * values, error markers and one merged entry per log_date. When neither collect exists, data
     * is empty and last_date is ''.
     */
    protected Map<String, Object> createChartDataPingTtl(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {
        String lastDate = "";
        
        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        
        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);
        Map<String, String> colInfo = collectMgmtService.selectCollectByName(dev.getDeviceId(), "ttl");
        if(colInfo != null) {
            Integer collectId = NumberUtils.toInt(String.valueOf(colInfo.get("collect_id")));
            List<Map<String, Object>> list = Lists.newArrayList();
            // An empty start date means an empty datePeriod, and then the query without a range is
            // used.
            if(startDate.equals("")) {
                list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId);
            }else {
                list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId, startDate, endDate);
            }
            if(list.size() > 0) {
                // For the ttl collect the last date is taken from the final returned row rather
                // than from a separate lookup. It therefore depends on the order in which the
                // query returns rows.
                lastDate = (String) list.get(list.size()-1).get("log_date");
            }
            for(Map<String, Object> curItem : list) {
                curItem.put("date", getShortMonthDayHourMin((String) curItem.get("log_date")));
            }
            
            model.put("data", list);
            model.put("last_date", getFormatDateTime(lastDate));
            return model;
        }else {
            colInfo = collectMgmtService.selectCollectByName(dev.getDeviceId(), "run");
            // containsKey only checks that the key is present; its value is not read.
            if(colInfo != null && colInfo.containsKey("mon_mod_id")) {
                Integer collectId = NumberUtils.toInt(String.valueOf(colInfo.get("collect_id")));
        
                List<Map<String, Object>> list = Lists.newArrayList();
                if(startDate.equals("")) {
                    list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId);
                }else {
                    list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId, startDate, endDate);
                }
                for(Map<String, Object> curItem : list) {
                    curItem.put("date", getShortMonthDayHourMin((String) curItem.get("log_date")));
                }
                
                int cautionCount = 0, warningCount = 0;
                for(Map<String, Object> curItem : list) {
                    String  log_date = (String) curItem.get("log_date");
                    String   short_date = getShortMonthDayHourMin((String) curItem.get("log_date"));
                    String log_status = (String) curItem.get("log_status");
                    String  val = String.valueOf(curItem.get("value"));
                    String analysisCond = (String) curItem.get("analysis_cond");
                    // analysis_cond is a comma list of type:value pairs; '1:10,2:90' puts _low=10
                    // and _high=90 on the row. The counters make sure each line name is added to
                    // fieldNames and fieldDisps only on its first occurrence.
                    if(analysisCond != null && !analysisCond.isEmpty()) {
                        try {
                            String[] arry = analysisCond.split(",");
                            for(String cond : arry) {
                                String alertType = cond.split(":")[0];
                                String alertVal = cond.split(":")[1];
                                
                                if(alertType.equals("1")) {
                                    curItem.put("_low", alertVal);
                                    
                                    if(cautionCount++ < 1) {
                                        fieldNames.add("_low");
                                        fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale) );
                                    }
                                }
                                
                                if(alertType.equals("2")) {
                                    curItem.put("_high", alertVal);
                                    
                                    if(warningCount++ < 1) {
                                        fieldNames.add("_high");
                                        fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale) );
                                    }
                                }
                            }
                        }catch(Exception e) {
                        	// A malformed condition string is skipped so the remaining items are still processed
                        }
                    }
                    
                    String customBullet = "";
                    String lineColor = "";
                    
                    // A row whose status is not OK and whose value is empty or '0' gets the red
                    // star bullet, the error line colour and error='1'. Non-OK rows with other
                    // values keep the normal look.
                    if(MonitorStatus.OK != MonitorStatus.fromInteger(log_status)) {
                        if(StringUtils.isEmpty(val) || !StringUtils.isEmpty(val) && val.equals("0")) {
                            customBullet = "/assets/images/redstar.png";
                            lineColor = "#f54b42";
                            curItem.put("error", "1");
                        }

                        curItem.put("value", val);
                    }else {
                        curItem.put("value", val);
                    }
                    
                    // Rows with the same log_date merge into one entry. The later row's value,
                    // thresholds and markers overwrite the earlier ones.
                    if(dateListMap.containsKey(log_date)) {
                        Map<String, String> item = dateListMap.get(log_date);
                        
                        item.put("value", val);
                        
                        if(curItem.containsKey("_low")) item.put("_low", (String) curItem.get("_low"));
                        if(curItem.containsKey("_high")) item.put("_high", (String) curItem.get("_high"));
                        
                        item.put("customBullet", customBullet);
                        item.put("lineColor", lineColor);
                    }else {
                        Map<String, String> item = Maps.newHashMap();
                        item.put("date", short_date);
                        item.put("value", val);
                        if(curItem.containsKey("_low")) item.put("_low", (String) curItem.get("_low"));
                        if(curItem.containsKey("_high")) item.put("_high", (String) curItem.get("_high"));
                        
                        item.put("customBullet", customBullet);
                        item.put("lineColor", lineColor);
                        
                        dateListMap.put(log_date, item);
                    }
                }
                
                List<Map<String, String>> outList = Lists.newArrayList();
                Iterator<String> logDateIter = dateListMap.keySet().iterator();
                while(logDateIter.hasNext()) {
                    String logDate = logDateIter.next();
                    Map<String, String> data = dateListMap.get(logDate);
                    data.put("log_date", logDate);
                    outList.add(data);
                }
                
                // dateListMap is a HashMap with no defined iteration order, so this sort on
                // log_date is what puts the points in time order.
                MapComparator comp = new MapComparator("log_date");
                Collections.sort(outList, comp);
                
                lastDate = getLastLogDate(collectId);
                
                model.put("data", outList);
                model.put("fieldNames", fieldNames);
                model.put("fieldDisps", fieldDisps);
                
                
                model.put("last_date", getFormatDateTime(lastDate));
                return model;
            }else {
                model.put("data", new ArrayList<>());
                model.put("last_date", lastDate);
                return model;
            }
        }
    }
    
    /**
     * Lists the run collect's rows with log_status replaced by a localized word and a display
     * colour. OK, WARNING, CAUTION and FAIL each have their own word and colour; any other status
     * gets the unknown pair. With no run collect, data is empty and last_date is ''.
     */
    protected Map<String, Object> createChartDataPingRun(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {
        String lastDate = "";
        
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);
        Map<String, String> colInfo = collectMgmtService.selectCollectByName(dev.getDeviceId(), "run");
        if(colInfo != null) {
            Integer collectId = NumberUtils.toInt(String.valueOf(colInfo.get("collect_id")));
            List<Map<String, Object>> list = Lists.newArrayList();
            if(startDate.equals("")) {
                list = logDataManagementService.selectDevicePingRun(dev.getDeviceId(), collectId);
            }else {
                list = logDataManagementService.selectDevicePingRun(dev.getDeviceId(), collectId, startDate, endDate);
            }
            
            for(Map<String, Object> curItem : list) {
                String log_status = (String) curItem.get("log_status");
                
                // log_status is overwritten in place, so the returned rows hold the display word
                // instead of the status code.
                if(MonitorStatus.fromInteger(log_status) == MonitorStatus.OK) {
                    curItem.put("log_status", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.normalcy", locale));
                    curItem.put("log_color", "#5fb503");
                }else if(MonitorStatus.fromInteger(log_status) == MonitorStatus.WARNING) {
                    curItem.put("log_status", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning", locale));
                    curItem.put("log_color", "#ff6600");
                }else if(MonitorStatus.fromInteger(log_status) == MonitorStatus.CAUTION) {
                    curItem.put("log_status", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution", locale));
                    curItem.put("log_color", "#ff9e01");
                }else if(MonitorStatus.fromInteger(log_status) == MonitorStatus.FAIL) {
                    curItem.put("log_status", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.abnormality", locale));
                    curItem.put("log_color", "#ff0f00");
                }else{
                    curItem.put("log_status", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown", locale));
                    curItem.put("log_color", "#ababb1");
                }
            }
            
            lastDate = getLastLogDate(collectId);
            
            model.put("data", list);
            model.put("last_date", getFormatDateTime(lastDate));
            return model;
        }else {
            model.put("data", new ArrayList<>());
            model.put("last_date", lastDate);
            return model;
        }
    }
    
    /**
     * Shows the latest state of each if_sts interface item. A row counts as failed when its status
     * is FAIL or its observe_val is not '1'. Rows are keyed by the TARGET column, so when a port
     * has several rows, the one that comes last in the query result is kept.
     */
    protected Map<String, Object> createChartDataLanPortStatus(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {
        String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");
        
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);
        
        // 일자 지정안될경우 1일 전 부터 조회
        if(startDate.equals("")) {
            startDate = logDate;
        }
        
        // The window starts one day back when no period is set.
        String condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and LOG_DATE >= '").append(startDate).append("' ").toString();
        if(!endDate.equals("")) {
            condition += " and LOG_DATE <= '" + endDate + "' ";
        }
        
        List<Integer> collectIdList = Lists.newArrayList();
        List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectIfListOfDevice(dev.getDeviceId(), "if_sts");
        // Without any if_sts items no COLLECT_ID clause is added, so the condition covers every
        // collect of the device in the window.
        if(portList.size() > 0) {
            for(SnmpMonitoringMgmtVO p : portList) {
                collectIdList.add(p.getCollectId());
            }
            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",", ""  ) + " )" ;
        }
        
        List<Map<String, Object>> list = Lists.newArrayList();
        if(endDate.equals("")) {
            list = logDataManagementService.selectDeviceInterfaceStatusList(logDate, condition);
        }else {
            list = logDataManagementService.selectDeviceInterfaceStatusList(logDate, condition, startDate, endDate);
        }
        
        Map<String, Map<String, String>> resultMap = Maps.newHashMap();
        for(Map<String, Object> m : list) {
            Map<String, String> dataMap = new HashMap<>();
            MonitorStatus logStatus = MonitorStatus.fromInteger((String) m.get("log_status"));
            if(logStatus == MonitorStatus.FAIL) {
                dataMap.put("log_status", MonitorStatus.FAIL.toString());
            }else {
                String val = (String) m.get("observe_val");
                if(!StringUtils.isEmpty(val)) {
                    if(val.equalsIgnoreCase("1")) {
                        dataMap.put("log_status", MonitorStatus.OK.toString());
                    }else {
                        dataMap.put("log_status", MonitorStatus.FAIL.toString());
                    }
                }else {
                    dataMap.put("log_status", MonitorStatus.FAIL.toString());
                }
            }
            
            dataMap.put("port", m.get("TARGET") +"");
            // log_date here is the LOG_DATE and LOG_SEC columns joined as text.
            dataMap.put("log_date", m.get("LOG_DATE") + "" + m.get("LOG_SEC"));
            
            resultMap.put(dataMap.get("port"), dataMap);
        }
        
        String lastDate = "";
        // last_date follows the first interface item only.
        if(collectIdList.size() > 0) {
            lastDate = getLastLogDate(collectIdList.get(0));
        }
        
        if(resultMap != null && resultMap.size() > 0) {
            model.put("port_list", portList);
            model.put("data", resultMap);
            model.put("last_date", getFormatDateTime(lastDate));
        }else {
            model.put("port_list", portList);
            model.put("data", new HashMap<>());
            model.put("last_date", lastDate);
        }
        
        return model;
    }
    
    /**
     * Builds incoming and outgoing traffic per log_date from bps_i and bps_o items. Each date
     * starts with in and out at '0'. A bps_i row fills in and any other collect name fills out, so
     * a date with only an outgoing row shows zero incoming.
     */
    @Deprecated
    protected Map<String, Object> createChartDataLanPortBPS(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {
        String baseLogDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");
        
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);
        
        // 일자 지정 안될경우 1일 전 부터 조회
        if(startDate.equals("")) {
            startDate = baseLogDate;
        }
        
        List<SnmpMonitoringMgmtVO> portList = Lists.newArrayList();
        
        if(monItemList != null && monItemList.size() > 0) {
            // With monitoring items, the collect query is narrowed to their ids. toCollectIdList
            // turns the strings into integers for the IN list.
            String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and COLLECT_NAME in ('bps_i' , 'bps_o')  ").append(" and c.COLLECT_ID in (" + JoinUtil.joinEnclosed(toCollectIdList(monItemList), ",", ""  ) + " )").toString();
            
            portList = collectMgmtService.selectSnmpMonitoringList(condition);
        }else {
            String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and COLLECT_NAME in ('bps_i' , 'bps_o')  ").toString();
            portList = collectMgmtService.selectSnmpMonitoringList(condition);
        }
        
        String condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and LOG_DATE >= '").append(startDate).append("' ").toString();
        if(!endDate.equals("")) {
            condition += " and LOG_DATE <= '" + endDate + "' ";
        }
        
        List<Integer> collectIdList = Lists.newArrayList();
        if(portList.size() > 0) {
            for(SnmpMonitoringMgmtVO p : portList) {
                collectIdList.add(p.getCollectId());
            }
            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",", ""  ) + " )" ;
        }
        
        // startDate is passed as the first argument and also appears inside the condition. There
        // is no range overload here, so endDate limits rows only through the condition.
        List<Map<String, String>> totalList = logDataManagementService.selectDeviceTrafficStreamList(startDate, condition);
        
        Map<String, Map<String, String>> dataMap = Maps.newHashMap();
        for(Map<String, String> t : totalList) {
            String logDate = t.get("log_date");
            String collectName = t.get("collect_name");
            String bps = String.valueOf(t.get("bps"));
            
            if(dataMap.containsKey(logDate)) {
                Map<String, String> data = dataMap.get(logDate);
                
                if(collectName.equals("bps_i")) {
                    data.put("in", bps);
                }else {
                    data.put("out", bps);
                }
            }else {
                Map<String, String> data = Maps.newHashMap();
                data.put("log_date", logDate);
                data.put("date", getShortMonthDayHourMin(logDate));
                data.put("in", "0");
                data.put("out", "0");
                
                if(collectName.equals("bps_i")) {
                    data.put("in", bps);
                }else {
                    data.put("out", bps);
                }
                
                dataMap.put(logDate, data);
            }
        }
        
        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dataMap.keySet().iterator();
        while(logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dataMap.get(logDate);
            outList.add(data);
        }
        
        // Sorted on the short MM-dd HH:mm label, while most builders sort on log_date.
        MapComparator comp = new MapComparator("date");
        Collections.sort(outList, comp);
        
        String lastDate = "";
        if(collectIdList.size() > 0) {
            lastDate = getLastLogDate(collectIdList.get(0));
        }
        
        if(outList.size() > 0) {
            model.put("data", outList);
            model.put("last_date", getFormatDateTime(lastDate));
        }else {
            model.put("data", outList);
            // When there is no data, last_date is '-' instead of a looked-up date.
            model.put("last_date", "-");
        }
        
        return model;
    }

    /**
     * Trims each entry and converts it with NumberUtils.toInt, which gives 0 for text that is not
     * an integer: ' 12 ' becomes 12 and 'x' becomes 0. A null list gives null.
     */
    private List<Integer> toCollectIdList(List<String> items) {
        if(items == null) {
            return null;
        }
        List<Integer> ids = Lists.newArrayList();
        for(String item : items) {
            ids.add(NumberUtils.toInt(StringUtils.trim(item)));
        }
        return ids;
    }

    /**
     * Charts read and write rates of dio items, from SNMP and WMM collects alike. Both collect
     * queries fill colList, which supplies the ids for the log query. Each log row gives io_r and
     * io_w rounded to two decimals, so 1.5 becomes '1.50'. Rows sharing a log_date overwrite one
     * another, so with several items each date keeps the values of the row read last.
     */
    protected Map<String, Object> createChartDataDiskIo(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
        String datePeriod = widgetVo.getDatePeriod();

        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        if(startDate.equals("")) {
            startDate = DateUtil.getDayAgoDate(1,"yyyyMMddHHmmss");
        }

        List<Map<String, Object>> colList = Lists.newArrayList();
        // The SNMP query always carries a COLLECT_ID IN list built from monItemList. The loops
        // below check the ids against monItemList again.
        String condition = new StringBuilder(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                .append(" and COLLECT_NAME = '").append("dio").append("'  ")
                .append(" and c.COLLECT_ID in (").append(JoinUtil.joinEnclosed(toCollectIdList(monItemList), ",","")).append(" )")
                .toString();
        List<SnmpMonitoringMgmtVO> allColList = collectMgmtService.selectSnmpMonitoringList(condition);

        if(monItemList!=null && monItemList.size()>0) {
            for (SnmpMonitoringMgmtVO vo : allColList) {
                if(monItemList.contains(vo.getCollectId()+"")) {
                    Map<String, Object> colItem = Maps.newHashMap();
                    colItem.put("collect_id", vo.getCollectId());
                    colItem.put("disp_name", vo.getCollectDispNameMod());
                    colList.add(colItem);

                }
            }
        }else{
            for (SnmpMonitoringMgmtVO vo : allColList) {
                Map<String, Object> colItem = Maps.newHashMap();
                colItem.put("collect_id", vo.getCollectId());
                colItem.put("disp_name", vo.getCollectDispNameMod());
                colList.add(colItem);
            }
        }

        // The WMM query is not narrowed by id; the loops below filter by monItemList. Display
        // names come from each item's MonitorParamConfig, at one parameter query per item.
        condition = new StringBuilder(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                .append(" and c.COLLECT_TYPE = '").append("WMM").append("' ")
                .append(" and COLLECT_NAME = '").append("dio").append("'  ")
                .toString();
        List<WmmMonitoringMgmtVO> allWmiList = collectMgmtService.selectWmmMonitoringList(condition);

        if(monItemList!=null && monItemList.size()>0) {
            for(WmmMonitoringMgmtVO vo : allWmiList) {
                if(monItemList.contains(vo.getCollectId() + "")) {
                    Map<String, Object> colItem = Maps.newHashMap();
                    MonitoringParamMgmtVO monParamVo = collectMgmtService.selectCollectMonitoringParamByCollectId(vo.getCollectId());
                    MonitorParamConfig monitorParamConfig = new MonitorParamConfig(monParamVo);
                    String dispName = monitorParamConfig.getCollectDispName();
                    colItem.put("collect_id", vo.getCollectId());
                    colItem.put("disp_name", dispName);
                    colList.add(colItem);
                }
            }
        }else{
            for(WmmMonitoringMgmtVO vo : allWmiList) {
                MonitoringParamMgmtVO monParamVo = collectMgmtService.selectCollectMonitoringParamByCollectId(vo.getCollectId());
                MonitorParamConfig monitorParamConfig = new MonitorParamConfig(monParamVo);
                String dispName = monitorParamConfig.getCollectDispName();

                Map<String, Object> colItem = Maps.newHashMap();
                colItem.put("collect_id", vo.getCollectId());
                colItem.put("disp_name", dispName);
                colList.add(colItem);
            }
        }

        condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                .append(" and LOG_DATE >= '").append(startDate).append("' ")
                .toString();
        if(!endDate.equals("")) {
            condition += " and LOG_DATE <= '"+endDate+"' ";
        }

        List<Integer> collectIdList = Lists.newArrayList();
        // Without any items no COLLECT_ID clause is added, so the log query covers every collect
        // of the device in the window.
        if(colList.size() > 0) {
            for(Map<String, Object> p : colList) {
                collectIdList.add(NumberUtils.toInt(String.valueOf(p.get("collect_id"))));
            }
            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",","") + " )";
        }

        List<Map<String, String>> totalList = Lists.newArrayList();
        if(endDate.equals("")) {
            totalList = logDataManagementService.selectDeviceDiskIoList(startDate, condition);
        }else{
            totalList = logDataManagementService.selectDeviceDiskIoList(startDate, condition,startDate,endDate);
        }

        Map<String, Map<String, String>> dataMap = Maps.newHashMap();
        for(Map<String, String> t : totalList) {
            String logDate = t.get("log_date");
            String collectName = t.get("collect_name");
            String io_r = String.format("%.2f",NumberUtils.createBigDecimal(String.valueOf(t.get("io_r"))));
            String io_w = String.format("%.2f",NumberUtils.createBigDecimal(String.valueOf(t.get("io_w"))));

            if(dataMap.containsKey(logDate)) {
                Map<String, String> data = dataMap.get(logDate);
                data.put("io_r", io_r);
                data.put("io_w", io_w);
            }else{
                Map<String, String> data =  Maps.newHashMap();
                data.put("log_date", logDate);
                data.put("date", this.getShortMonthDayHourMin(logDate));
                data.put("io_r", io_r);
                data.put("io_w", io_w);
                dataMap.put(logDate, data);
            }
        }


        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dataMap.keySet().iterator();
        while(logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dataMap.get(logDate);
            outList.add(data);
        }

        MapComparator comp = new MapComparator("log_date");
        Collections.sort((List)outList, comp);

        String lastDate = "";
        if(collectIdList.size() > 0) {
            lastDate = this.getLastLogDate(collectIdList.get(0));
        }

        if(outList.size() > 0) {
            model.put("data", outList);
            model.put("last_date", this.getFormatDateTime(lastDate));
        }else{
            model.put("data", outList);
            model.put("last_date", "-");
        }

        return model;
    }

    /**
     * Charts incoming and outgoing rates of bps items. Each log row carries both bps_i and bps_o,
     * formatted to two decimals. As in createChartDataDiskIo, a later row with the same log_date
     * replaces the in and out values of an earlier one.
     */
    protected Map<String, Object> createChartDataLanPacketBPS(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
        String datePeriod = widgetVo.getDatePeriod();

        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        if(startDate.equals("")) {
            startDate = DateUtil.getDayAgoDate(1,"yyyyMMddHHmmss");
        }

        List<SnmpMonitoringMgmtVO> portList = Lists.newArrayList();

        if(monItemList!=null && monItemList.size() > 0) {
            String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                    .append(" and COLLECT_NAME = '").append("bps").append("' ")
                    .append(" and c.COLLECT_ID in (").append(JoinUtil.joinEnclosed(toCollectIdList(monItemList), ",","")).append(" )")
                    .toString();
            portList = collectMgmtService.selectSnmpMonitoringList(condition);
        }else{
            String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                    .append(" and COLLECT_NAME = '").append("bps").append("' ")
                    .toString();
            portList = collectMgmtService.selectSnmpMonitoringList(condition);
        }

        String condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                .append(" and LOG_DATE >= '").append(startDate).append("' ")
                .toString();
        if(!endDate.equals("")) {
            condition += " and LOG_DATE <= '"+endDate+"' ";
        }


        List<Integer> collectIdList = Lists.newArrayList();
        if(portList.size() > 0) {
            for(SnmpMonitoringMgmtVO p : portList) {
                collectIdList.add(p.getCollectId());
            }
            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",","") + " )";
        }

        List<Map<String, String>> totalList = Lists.newArrayList();
        if(endDate.equals("")) {
            totalList = logDataManagementService.selectDevicePacketBPSList(startDate, condition);
        }else{
            totalList = logDataManagementService.selectDevicePacketBPSList(startDate, condition,startDate,endDate);
        }

        Map<String, Map<String, String>> dataMap = Maps.newHashMap();
        for(Map<String, String> t : totalList) {
            String logDate = t.get("log_date");
            String collectName = t.get("collect_name");
            String bps_i = String.format("%.2f",NumberUtils.createBigDecimal(String.valueOf(t.get("bps_i"))));
            String bps_o = String.format("%.2f",NumberUtils.createBigDecimal(String.valueOf(t.get("bps_o"))));

            if(dataMap.containsKey(logDate)) {
                Map<String, String> data = dataMap.get(logDate);
                data.put("in", bps_i);
                data.put("out", bps_o);
            }else{
                Map<String, String> data =  Maps.newHashMap();
                data.put("log_date", logDate);
                data.put("date", this.getShortMonthDayHourMin(logDate));
                data.put("in", bps_i);
                data.put("out", bps_o);
                dataMap.put(logDate, data);
            }
        }


        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dataMap.keySet().iterator();
        while(logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dataMap.get(logDate);
            outList.add(data);
        }

        MapComparator comp = new MapComparator("log_date");
        Collections.sort((List)outList, comp);

        String lastDate = "";
        if(collectIdList.size() > 0) {
            lastDate = this.getLastLogDate(collectIdList.get(0));
        }

        if(outList.size() > 0) {
            model.put("data", outList);
            model.put("last_date", this.getFormatDateTime(lastDate));
        }else{
            model.put("data", outList);
            model.put("last_date", "-");
        }

        return model;
    }

    /**
     * Charts log counts of each ACL item as its own series. The series key is the display name
     * followed by the collect id, so module 'errors' with id 7 gives 'errors7'. Thresholds in
     * analysis_cond add '_low_<value>' and '_high_<value>' lines, each registered once per
     * distinct value.
     */
    protected Map<String, Object> createChartDataCloudWatchLog(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
        String lastDate = "";

        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();

        String datePeriod = widgetVo.getDatePeriod();

        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<Map<String, String>> colInfoList = this.getFilteredCollectInfoList(dev, "ACL", monItemList);

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        for(Map<String, String> c : colInfoList) {
            String collectId = String.valueOf(c.get("collect_id"));
            String fieldDisp = "";
            if(StringUtils.isEmpty(c.get("module_name"))) {
                fieldDisp = c.get("collect_name");
            }else {
                fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
            }
            String field = fieldDisp + collectId;

            fieldDisps.add(fieldDisp);
            fieldNames.add(field);

            // The one-hour fallback is applied inside the loop. The first item sets startDate, and
            // all later items keep that value.
            String logDate = DateUtil.getHourAgoDate(1,"yyyyMMddHHmmss");
            if(startDate.equals(""))
                startDate = logDate;

            // Each item is queried on its own with its own COLLECT_ID, while the syslog builders
            // query all items at once.
            String condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                    .append(" and LOG_DATE >= '").append(startDate).append("' ")
                    .append(" and COLLECT_ID in (").append(collectId).append(" )")
                    .toString();
            if(!endDate.equals("")) {
                condition += " and LOG_DATE <= '"+endDate+"' ";
            }

            List<Map<String, Object>> list = Lists.newArrayList();
            if(endDate.equals("")) {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition);
            }else{
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition,startDate,endDate);
            }

            for(Map<String, Object> curItem : list) {
                String log_date = (String)curItem.get("log_date");
                String short_date = this.getShortMonthDayHourMin((String)curItem.get("log_date"));
                String val = String.valueOf(curItem.get("value"));
                String analysisCond = (String)curItem.get("analysis_cond");
                Map<String, String> dataItem = null;
                // Rows of different items at the same log_date share one data map. This is how
                // several series line up on one time axis.
                if(dateListMap.containsKey(log_date)) {
                    dataItem = dateListMap.get(log_date);
                    dataItem.put(field, val);
                }else {
                    dataItem = Maps.newHashMap();
                    dataItem.put("date", short_date);
                    dataItem.put(field, val);
                }

                // analysis_cond holds "type:value" pairs; type 1 is a lower threshold, type 2 an upper one
                if(analysisCond!=null && !analysisCond.isEmpty()) {
                    // A pair without ':' throws on index 1. The empty catch then drops the rest of
                    // that row's pairs, while the value already written stays.
                    try{
                        for(String cond : analysisCond.split(",")) {
                            String alertType=cond.split(":")[0];
                            String alertVal=cond.split(":")[1];
                            if(alertType.equals("1")){
                                String lowerLimitFieldName = "_low_"+alertVal;
                                dataItem.put(lowerLimitFieldName, alertVal);
                                if(!fieldNames.contains(lowerLimitFieldName)){
                                    fieldNames.add(lowerLimitFieldName);
                                    fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold",locale));
                                }
                            }
                            if(alertType.equals("2")){
                                String upperLimitFieldName = "_high_"+alertVal;
                                dataItem.put(upperLimitFieldName, alertVal);
                                if(!fieldNames.contains(upperLimitFieldName)){
                                    fieldNames.add(upperLimitFieldName);
                                    fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold",locale));
                                }
                            }
                        }
                    }catch(Exception e){}
                }

                dateListMap.put(log_date, dataItem);
            }

            // last_date ends as the last log date of the last item processed.
            lastDate = this.getLastLogDate(Integer.valueOf(Integer.parseInt(collectId)));
        }


        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();
        while(logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }

        MapComparator comp = new MapComparator("log_date");
        Collections.sort((List)outList, comp);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("graph_type", "line");
        model.put("last_date", this.getFormatDateTime(lastDate));
        return model;
    }

    /**
     * Same construction as createChartDataCloudWatchLog, applied to OFA collect items: one series
     * per item keyed by display name plus collect id, with thresholds registered once per distinct
     * value.
     */
    protected Map<String, Object> createChartDataOffice365(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
        String lastDate = "";

        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();

        String datePeriod = widgetVo.getDatePeriod();

        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<Map<String, String>> colInfoList = this.getFilteredCollectInfoList(dev, "OFA", monItemList);

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        for(Map<String, String> c : colInfoList) {
            String collectId = String.valueOf(c.get("collect_id"));
            String fieldDisp = "";
            if(StringUtils.isEmpty(c.get("module_name"))) {
                fieldDisp = c.get("collect_name");
            }else {
                fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
            }
            String field = fieldDisp + collectId;

            fieldDisps.add(fieldDisp);
            fieldNames.add(field);

            String logDate = DateUtil.getHourAgoDate(1,"yyyyMMddHHmmss");
            if(startDate.equals(""))
                startDate = logDate;

            String condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
                    .append(" and LOG_DATE >= '").append(startDate).append("' ")
                    .append(" and COLLECT_ID in (").append(collectId).append(" )")
                    .toString();
            if(!endDate.equals("")) {
                condition += " and LOG_DATE <= '"+endDate+"' ";
            }

            List<Map<String, Object>> list = Lists.newArrayList();
            if(endDate.equals("")) {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition);
            }else{
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition,startDate,endDate);
            }

            for(Map<String, Object> curItem : list) {
                String log_date = (String)curItem.get("log_date");
                String short_date = this.getShortMonthDayHourMin((String)curItem.get("log_date"));
                String val = String.valueOf(curItem.get("value"));
                String analysisCond = (String)curItem.get("analysis_cond");
                Map<String, String> dataItem = null;
                if(dateListMap.containsKey(log_date)) {
                    dataItem = dateListMap.get(log_date);
                    dataItem.put(field, val);
                }else {
                    dataItem = Maps.newHashMap();
                    dataItem.put("date", short_date);
                    dataItem.put(field, val);
                }

                // analysis_cond holds "type:value" pairs; type 1 is a lower threshold, type 2 an upper one
                if(analysisCond!=null && !analysisCond.isEmpty()) {
                    try{
                        for(String cond : analysisCond.split(",")) {
                            String alertType=cond.split(":")[0];
                            String alertVal=cond.split(":")[1];
                            if(alertType.equals("1")){
                                String lowerLimitFieldName = "_low_"+alertVal;
                                dataItem.put(lowerLimitFieldName, alertVal);
                                if(!fieldNames.contains(lowerLimitFieldName)){
                                    fieldNames.add(lowerLimitFieldName);
                                    fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold",locale));
                                }
                            }
                            if(alertType.equals("2")){
                                String upperLimitFieldName = "_high_"+alertVal;
                                dataItem.put(upperLimitFieldName, alertVal);
                                if(!fieldNames.contains(upperLimitFieldName)){
                                    fieldNames.add(upperLimitFieldName);
                                    fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold",locale));
                                }
                            }
                        }
                    }catch(Exception e){}
                }

                dateListMap.put(log_date, dataItem);
            }

            lastDate = this.getLastLogDate(Integer.valueOf(Integer.parseInt(collectId)));
        }


        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();
        while(logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }

        MapComparator comp = new MapComparator("log_date");
        Collections.sort((List)outList, comp);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("graph_type", "line");
        model.put("last_date", this.getFormatDateTime(lastDate));
        return model;
    }

    /**
     * Same per-item series construction as createChartDataCloudWatchLog, applied to MTC collect
     * items. The collect-name fallback for the display name is not HTML-escaped, while module
     * names are.
     */
    protected Map<String, Object> createChartDataMetricsLog(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {
        String lastDate = "";

        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "MTC", monItemList);

        List<String> fieldDisps = Lists.newArrayList();  //그래프 갯수에 맞게 생성
        List<String> fieldNames = Lists.newArrayList(); //field 이름은 고유값으로 대체

        // 모니터링 항목별로 가져온다.
        for (Map<String, String> c : colInfoList) {
            String collectId = String.valueOf(c.get("collect_id"));
            String fieldDisp = "";
            if (StringUtils.isEmpty(c.get("module_name"))) {
                fieldDisp = c.get("collect_name");
            }else {
                fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
            }

            String field = new StringBuilder(String.valueOf(fieldDisp)).append(collectId).toString();

            fieldDisps.add(fieldDisp);
            fieldNames.add(field);


            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            String condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            condition += " and LOG_DATE >= '" + startDate +"' ";
            condition += " and COLLECT_ID in (" + collectId + " )";
            if (!endDate.equals("")) {
                condition += " and LOG_DATE <= '" + endDate +"' ";
            }

            List<Map<String, Object>> list = Lists.newArrayList();

            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition);
            } else {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);
            }

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String short_date = getShortMonthDayHourMin((String) curItem.get("log_date"));

                String val = String.valueOf(curItem.get("value"));
                String analysisCond = (String) curItem.get("analysis_cond");

                Map<String, String> dataItem = null;
                if (dateListMap.containsKey(log_date)) {
                    dataItem = dateListMap.get(log_date);
                    dataItem.put(field, val);

                } else {
                    dataItem = Maps.newHashMap();
                    dataItem.put("date", short_date);
                    dataItem.put(field, val);
                }


                if (analysisCond != null && !analysisCond.isEmpty()) {
                    try {

                        // 임계치 정보는 "유형:값" 형식으로 쉼표로 구분되어 넘어 온다. (1: 하한, 2: 상한)
                        String[] conditions = analysisCond.split(",");
                        for (String cond : conditions) {
                            String alertType = cond.split(":")[0];
                            String alertVal = cond.split(":")[1];

                            if (alertType.equals("1")) {
                                String lowerLimitFieldName = new StringBuilder("_low_").append(alertVal).toString();

                                dataItem.put(lowerLimitFieldName, alertVal);
                                if (!fieldNames.contains(lowerLimitFieldName)) {

                                    fieldNames.add(lowerLimitFieldName);
                                    fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale) );
                                }
                            }

                            if (alertType.equals("2")) {
                                String upperLimitFieldName = new StringBuilder("_high_").append(alertVal).toString();

                                dataItem.put(upperLimitFieldName, alertVal);
                                if (!fieldNames.contains(upperLimitFieldName)) {

                                    fieldNames.add(upperLimitFieldName);
                                    fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale) );
                                }
                            }
                        }

                    }catch(Exception ex) {}


                }

                dateListMap.put(log_date, dataItem);
            }

            lastDate = getLastLogDate(Integer.parseInt(collectId));
        }

        // 결과 리스트 생성
        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();

        while (logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }

        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }


    /**
     * Charts each MTR metric item as a series keyed by its collect id alone. Display names come
     * from the module name, or from the item's target when that is empty. They are HTML-escaped
     * and numbered when two series share a name. Values that are not numbers are plotted as 0.
     */
    protected Map<String, Object> createChartDataMetrics(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){
        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String lastDate = "";

        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<MetricsMonitoringMgmtVO> allMetricsList = collectMgmtService.selectMetricsMonitoringList("MTR", dev.getDeviceId(), null, false);

        List<MetricsMonitoringMgmtVO> metricsList = Lists.newArrayList();
        //선택된 항목만 가져오기
        if (monItemList != null && monItemList.size() > 0) {
            //선택된 항목만 가져온다.
            for (MetricsMonitoringMgmtVO vo : allMetricsList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    metricsList.add(vo);
                }
            }
        }else {
            //선택값이 없으면 전체 항목
            metricsList.addAll(allMetricsList);
        }

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();

        for(MetricsMonitoringMgmtVO metric: metricsList) {
            //모듈명 미 정의된 대상 모듈명 처리함.
            String fieldTmp = metric.getModuleName();
            if(StringUtils.isEmpty(fieldTmp)) {
                // Falls back to the target derived from the item's monitoring parameters.
                fieldTmp = ModuleTargetUtil.getTarget(collectMgmtService.selectCollectMonitoringParamByCollectId(metric.getCollectId()));
            }
            String disp = StringEscapeUtils.escapeHtml4(fieldTmp);

            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            // The condition ends with 'group by LOG_DATE', so the query that receives this text
            // groups this item's rows by log date.
            String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            conditionBase += " and COLLECT_ID in ('" + metric.getCollectId() + "') ";
            conditionBase += " and LOG_DATE >= '" + startDate +"' ";
            if ( !endDate.equals("")) {
                conditionBase += " and LOG_DATE <= '" + endDate +"' ";
            }
            conditionBase += " group by LOG_DATE ";

            List<Map<String, Object>> list = Lists.newArrayList();
            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
            } else {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
            }

            String field = new StringBuilder().append(metric.getCollectId()).toString();
            fieldNames.add(field);
            fieldDisps.add(disp);

            String lowThreadHold = null;
            String highThreadHold = null;

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String formt_date = getShortMonthDayHourMin(log_date);
                String log_status = (String) curItem.get("log_status");
                if(StringUtils.isEmpty(log_status)){log_status = MonitorStatus.OK.toString();}

                String val = String.valueOf(curItem.get("value"));

                //NG인경우
                String customBullet = "";
                String lineColor = "";
                // The error marker is decided before the numeric check below, so a non-OK row with
                // an empty value is drawn as 0 with the red star bullet. An empty log_status is
                // treated as OK beforehand.
                if(MonitorStatus.OK != MonitorStatus.fromInteger(log_status) && StringUtils.isEmpty(val)) {
                    customBullet = "/assets/images/redstar.png";
                    lineColor = "#f54b42";
                }

                //value 가 숫자가 아닌경우. 0으로 셋팅.
                if(!NumberUtils.isNumber(val)) {
                    val = "0";
                    curItem.put("value", val);
                }

                if (dateListMap.containsKey(log_date)) {
                    Map<String, String> item = dateListMap.get(log_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    // Marker keys are the field plus '-customBullet' and '-lineColor', such as
                    // '12-customBullet'. Each series therefore keeps its own marker at a shared
                    // date.
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );

                } else {
                    Map<String, String> item = Maps.newHashMap();
                    item.put("date", formt_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );

                    dateListMap.put(log_date, item);
                }
            }

            Integer collectId =  metric.getCollectId();
            lastDate = getLastLogDate(collectId);
        }

        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();
        while (logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }


        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        //모듈명으로 Disp명이 중복된경우. 넘버링 처리
        fieldDisps = getDuplicatedNameWithNumber(fieldDisps);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("chart_type", "");
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }

    /*
     * CloudWatch 그래프
     */
    protected Map<String, Object> createChartDataCloudWatch(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){
        // Same construction as createChartDataMetrics over the device's ACW items, with one
        // addition: each series gets a unit from selectAcwUnit. The unit is stored in unitList at
        // the same index as its field in fieldNames, so the client can pair them by position.
        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String lastDate = "";

        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<AcwCloudWatchVO> allCwList = collectMgmtService.selectCloudWatchMonitoringList(dev.getDeviceId());

        List<AcwCloudWatchVO> cwList = Lists.newArrayList();
        //선택된 항목만 가져오기
        if (monItemList != null && monItemList.size() > 0) {
            //선택된 항목만 가져온다.
            for (AcwCloudWatchVO vo : allCwList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    cwList.add(vo);
                }
            }
        }else {
            //선택값이 없으면 전체 항목
            cwList.addAll(allCwList);
        }

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        List<String> unitList = Lists.newArrayList();

        for(AcwCloudWatchVO cw: cwList) {
            //모듈명 미 정의된 대상 모듈명 처리함.
            String fieldTmp = cw.getCollectDispNameMod();
            // When the display name is empty, the target derived from the item's monitoring
            // parameters is used instead.
            if(StringUtils.isEmpty(fieldTmp)) {
                fieldTmp = ModuleTargetUtil.getTarget(collectMgmtService.selectCollectMonitoringParamByCollectId(cw.getCollectId()));
            }

            String disp = StringEscapeUtils.escapeHtml4(fieldTmp);

            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            conditionBase += " and COLLECT_ID in ('" + cw.getCollectId() + "') ";
            conditionBase += " and LOG_DATE >= '" + startDate +"' ";
            if ( !endDate.equals("")) {
                conditionBase += " and LOG_DATE <= '" + endDate +"' ";
            }
            conditionBase += " group by LOG_DATE ";

            List<Map<String, Object>> list = Lists.newArrayList();
            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
            } else {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
            }

            // The unit lookup receives the same start and end as the value query, plus the
            // one-hour-back date.
            String unit = logDataManagementService.selectAcwUnit(dev.getDeviceId(), cw.getCollectId(), logDate, startDate, endDate);

            String field = new StringBuilder().append(cw.getCollectId()).toString();
            fieldNames.add(field);
            fieldDisps.add(disp);
            unitList.add(unit);

            String lowThreadHold = null;
            String highThreadHold = null;

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String formt_date = getShortMonthDayHourMin(log_date);
                String log_status = (String) curItem.get("log_status");
                if(StringUtils.isEmpty(log_status)){log_status = MonitorStatus.OK.toString();}

                String val = String.valueOf(curItem.get("value"));

                //NG인경우
                String customBullet = "";
                String lineColor = "";
                if(MonitorStatus.OK != MonitorStatus.fromInteger(log_status) && StringUtils.isEmpty(val)) {
                    customBullet = "/assets/images/redstar.png";
                    lineColor = "#f54b42";
                }


                //value 가 숫자가 아닌경우. 0으로 셋팅.
                if(!NumberUtils.isNumber(val)) {
                    val = "0";
                    curItem.put("value", val);
                }

                if (dateListMap.containsKey(log_date)) {
                    Map<String, String> item = dateListMap.get(log_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );
                } else {
                    Map<String, String> item = Maps.newHashMap();
                    item.put("date", formt_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );
                    dateListMap.put(log_date, item);
                }
            }

            Integer collectId =  cw.getCollectId();
            lastDate = getLastLogDate(collectId);
        }

        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();
        while (logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }


        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        //모듈명으로 Disp명이 중복된경우. 넘버링 처리
        fieldDisps = getDuplicatedNameWithNumber(fieldDisps);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("unitList", unitList);
        model.put("data", outList);
        model.put("chart_type", "");
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }

    /**
     * Charts the device's port items, narrowed by monItemList when one is given.
     * selectDevicePortStatusList returns the status map ready-made; this method only builds its
     * condition and adds the port list and last date.
     */
    protected Map<String, Object> createChartDataTcpPortStatus(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

        List<PortMonitoringMgmtVO> portList = Lists.newArrayList();
        List<PortMonitoringMgmtVO> allPortList = collectMgmtService.selectPortMonitoringListOfDevice(dev.getDeviceId());

        if (monItemList != null && monItemList.size() > 0 ) {
            for (PortMonitoringMgmtVO vo : allPortList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    portList.add(vo);
                }
            }
        }else {
            portList.addAll(allPortList);
        }

        // The window starts one hour back when no period is set.
        String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        if (startDate.equals("")) {
            startDate = logDate;
        }
        String condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
        condition += " and LOG_DATE >= '" + startDate +"' " ;
        if (!endDate.equals("")) {
            condition += " and LOG_DATE <= '" + endDate +"' ";
        }

        List<Integer> collectIdList = Lists.newArrayList();
        if(portList.size() > 0) {
            for(PortMonitoringMgmtVO p: portList) {
                collectIdList.add(p.getCollectId());
            }

            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",", "") + " )";
        }

        Map<String, Map<String, String>> resultMap = null;

        if (endDate.equals("")) {
            resultMap = logDataManagementService.selectDevicePortStatusList(logDate, condition);
        }else {
            resultMap = logDataManagementService.selectDevicePortStatusList(logDate, condition, startDate, endDate);
        }


        String lastDate = "";
        // last_date is looked up only when the status map has entries, and then from the first
        // port item.
        if(resultMap!=null && resultMap.size() > 0) {
            if(collectIdList.size() > 0) {
                lastDate = getLastLogDate(collectIdList.get(0));
            }

            model.put("port_list", portList);
            model.put("data", resultMap);
            model.put("last_date", getFormatDateTime(lastDate));

        }else {
            model.put("port_list", portList);
            model.put("data", new HashMap<>());
            model.put("last_date", lastDate);
        }

        return model;
    }

	/**
	 * Charts open and close checks of port items. Each row gets a numeric label from its observed
	 * text and is regrouped by short date into one map. That map holds '<collectId>-label',
	 * '-ports', '-log_status', '-observe_val2' and '-observe_val3' keys for each item. collectIds
	 * and collectNames describe the items in the same order.
	 */
	protected Map<String, Object> createChartDataTcpPortOcStatus(
    		WidgetMgmtVO widgetVo,
    		DeviceMgmtVO dev, List<String> monItemList,
    		Map<String, Object> model,
    		Locale locale){

		List<PortMonitoringMgmtVO> allPortList = collectMgmtService.selectPortMonitoringListOfDevice(dev.getDeviceId());


		//모니터링 항목 체크해서 필터링
		List<PortMonitoringMgmtVO> portList = Lists.newArrayList();

		if( monItemList == null || monItemList.size() <= 0){
			portList.addAll(allPortList);
		} else {
			for(PortMonitoringMgmtVO vo : allPortList){
				if( monItemList.contains(vo.getCollectId()+"") ){
					portList.add(vo);
				}
			}
		}

		String startLogDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");


		//날짜 검색 방시으로 선격
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		if(startDate.equals("")){
			startDate = startLogDate;
		}


		String condition = " and  DEVICE_ID = '" + dev.getDeviceId() + "' ";
		condition += " and LOG_DATE >= '" + startDate + "' ";
		if(!endDate.equals("")){
			condition += " and LOG_DATE <= '" + endDate + "' ";
		}

		List<Integer> collectIdList = Lists.newArrayList();


		if(portList.size() > 0){
			for( PortMonitoringMgmtVO p : portList){
				collectIdList.add(p.getCollectId());
			}
			condition  += " and COLLECT_ID in (";
			condition  += JoinUtil.joinEnclosed(collectIdList, ",", "");
			condition  += " )";
		}

		List<Map<String,String>> resultList = null;
		if(endDate.equals("")){
			resultList = logDataManagementService.selectDevicePortOcStatusList(startLogDate, condition);
		} else {
			resultList = logDataManagementService.selectDevicePortOcStatusList(startLogDate, condition, startDate, endDate);
		}

		String lastDate = "";
		for( Map<String, String> t : resultList ){

			String observeVal = t.get("observe_val");
			String logDate = t.get("log_date");
			String logSec = t.get("log_sec");

			String status = t.get("log_status");
			t.put("status", status);

			t.put("date", getShortMonthDayHourMin(logDate) );

			// Observed texts map to fixed labels: ALL OPEN 10, OPEN CHECK ERR 20, ALL CLOSE 30,
			// CLOSE CHECK ERR 40. Any other text gets label 0 when the status is FAIL, and no
			// label otherwise.
			if(observeVal.equals("ALL OPEN")){
				t.put("label", String.valueOf(10) );
			} else if(observeVal.equals("OPEN CHECK ERR")){
				t.put("label", String.valueOf(20) );
			} else if(observeVal.equals("ALL CLOSE")){
				t.put("label", String.valueOf(30) );
			} else if(observeVal.equals("CLOSE CHECK ERR")){
				t.put("label", String.valueOf(40) );
			} else if(NumberUtils.toInt(status) == MonitorStatus.FAIL.getValue()  ) {
				t.put("label", String.valueOf(0) );
			}

			// lastDate holds the date and seconds of the final row. It is replaced below by the
			// first item's last log when there is at least one port item.
			lastDate = logDate + logSec;
		}


		// Local holder for one item's escaped name and port text, stored once per collect id.
		class CollectData{
			public String collectName;
			public String ports;
		}

		//key = 모니터링 ID
		Map<String, CollectData> collectMap = Maps.newHashMap();

		//key = 날짜
		Map<String, Map<String, String>> dateMap = Maps.newTreeMap();

		// dateMap is a TreeMap, so dates come out in ascending order of their MM-dd HH:mm text
		// without a separate sort.
		for( Map<String, String> t : resultList ){

			String collectName = t.get("collect_name");
			String collectId = String.valueOf(t.get("collect_id"));

			String date = t.get("date");

			String label = t.get("label");
			String logStatus = t.get("log_status");

			String observe_val2 = t.get("observe_val2");
			String observe_val3 = t.get("observe_val3");

			String ports = "";
			// The port text is the mon_para_value of the item's second monitoring parameter, at
			// index 1. It is looked up again for every row, at one parameter query each time.
			for( PortMonitoringMgmtVO p : portList){

				if(p.getCollectId() != NumberUtils.toInt(collectId)){
					continue;
				}

				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(p.getCollectId());

				MonitorParamConfig monitorModParam = null;
				if(vo != null){
					monitorModParam = new MonitorParamConfig(vo);
				}
				ports = ((JSONObject)monitorModParam.getMonItemParams().get(1)).get("mon_para_value") + "";
				break;
			}

			if(!collectMap.containsKey(collectId)){
				CollectData data = new CollectData();
				data.collectName = StringEscapeUtils.escapeHtml3(collectName);
				data.ports = ports;
				collectMap.put(collectId, data);
			}

			if( dateMap.containsKey(date) ){
				Map<String, String> m = dateMap.get(date);
				m.put(collectId + "-label", label);
				m.put(collectId + "-ports", ports);
				m.put(collectId + "-log_status", logStatus);
				m.put(collectId + "-observe_val2", observe_val2);
				m.put(collectId + "-observe_val3", observe_val3);
			} else {
				Map<String, String> m = Maps.newHashMap();
				m.put(collectId + "-label", label);
				m.put(collectId + "-ports", ports);
				m.put(collectId + "-log_status",	logStatus);
				m.put(collectId + "-observe_val2", observe_val2);
				m.put(collectId + "-observe_val3", observe_val3);
				dateMap.put(date, m);
			}
		}

		List<Map<String, String>> dateList = Lists.newArrayList();
		Iterator<String> iter = dateMap.keySet().iterator();

		while( iter.hasNext() ){
			String date = iter.next();
			Map<String, String> m = dateMap.get(date);
			m.put("date", date);
			dateList.add(m);
		}

		List<String> collectNames = Lists.newArrayList();

		// collectIds and collectNames come from one pass over the same key set, so entry i of
		// collectNames describes entry i of collectIds. An item named 'web' with ports '80,443' is
		// shown as 'web (80,443)'.
		Set<String> collectIds = collectMap.keySet();
		for( String collectId : collectIds){
			CollectData data = collectMap.get(collectId);
			String dispName = data.collectName + " (" + data.ports + ")";
			collectNames.add(dispName);
		}


		if(collectIdList.size() > 0){
			lastDate = getLastLogDate(collectIdList.get(0));
		}

		if( dateList != null && dateList.size() > 0 ){
			model.put("data", dateList);
			model.put("last_date",  getFormatDateTime(lastDate));
		} else {
			model.put("data", dateList);
			model.put("last_date",  lastDate);
		}

		model.put("collectIds", collectIds);
		model.put("collectNames", collectNames);

		return model;
	}
	

	/**
	 * Shows the latest state of each mnt_sts interface item, keyed by the port value read from the
	 * item's monitoring parameter 4. A numeric observed value is turned into a label through the
	 * number:label list in parameter 8. A label of 'up' in any case, or the value '1' when no
	 * label is found, gives link_state '1'; anything else gives '2'. An empty value gives '2' and
	 * no alert_state.
	 */
	protected Map<String, Object> createChartDataIfMntStatus(
    		WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model,
    		Locale locale){

    	List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectIfListOfDevice(dev.getDeviceId(), "mnt_sts");

    	String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

    	//날짜 검색 방시으로 선격
    	String datePeriod = widgetVo.getDatePeriod();
    	String startDate = getStartDateFromDatePeriod(datePeriod);
    	String endDate = getEndDateFromDatePeriod(datePeriod);

    	if(startDate.equals("")){
    		startDate = logDate;
    	}

    	String condition = " and  DEVICE_ID = '" + dev.getDeviceId() + "' ";
    	condition += " and LOG_DATE >= '" + startDate + "' ";

    	if(!endDate.equals("")){
    		condition += " and LOG_DATE <= '" + endDate + "' ";
    	}

    	List<Integer> collectIdList = Lists.newArrayList();

    	if(portList.size() > 0){
    		for( SnmpMonitoringMgmtVO p : portList){
    			// Each port item's target is replaced with its parameter-4 value, so port_list
    			// shows the same key that the data map uses.
    			p.setTarget( getMonParamValueList(p.getCollectId(), 4));

	    		collectIdList.add(p.getCollectId());
    		}
    		condition  += " and COLLECT_ID in (";
    		condition  += JoinUtil.joinEnclosed(collectIdList, ",", "");
    		condition  += " )";
    	}

    	Map<String, Map<String, String>> resultMap = Maps.newHashMap();

    	// Only the range-less query is called, even when the period has an end date; that end date
    	// still limits rows through the condition.
    	List<Map<String, Object>> list = logDataManagementService.selectDeviceInterfaceMntStatusList(logDate, condition);


    	for( Map<String, Object> m : list ){
    		String port = getMonParamValueList(NumberUtils.toInt(String.valueOf(m.get("COLLECT_ID"))), 4);
    		String matchStringReplaceOpt = getMonParamValueList(NumberUtils.toInt(String.valueOf(m.get("COLLECT_ID"))), 8);

    		String val = (String)m.get("observe_val");
    		
    		Map<String, String> dataMap = new HashMap<String, String >();
    		
    		if(StringUtils.isEmpty(val)) {
    			dataMap.put("link_state","2");
    		} else {
    			String thisStatusLabel = "";
    			if(!NumberUtils.isNumber(val)) {
    				thisStatusLabel = val;
    			} else {
    				// "번호:라벨" 목록에서 값에 맞는 라벨을 찾는다
    				if(!StringUtils.isEmpty(matchStringReplaceOpt)) {
    					// With '1:up,2:down', a value of '2' gives 'down' and so link_state '2'.
    					// An entry that does not split into exactly two parts is skipped.
    					String[] items = matchStringReplaceOpt.split(",");
    					for(String item : items) {
    						String[] matches = item.split(":");
    						if(matches.length==2) {
    							String statusNumber=matches[0];
    							String statusLabel=matches[1];
    							if(statusNumber.equalsIgnoreCase(val)) {
    								thisStatusLabel=statusLabel;
    								break;
    							}
    						}
    					}
    				}	
    			}
    			if(StringUtils.isEmpty(thisStatusLabel)) {
    				if(val.equalsIgnoreCase("1")) {
    					dataMap.put("link_state","1");
    				} else {
    					dataMap.put("link_state","2");
    				}
    			} else {
    				if(thisStatusLabel.equalsIgnoreCase("up")) {
    					dataMap.put("link_state","1");
    				} else {
    					dataMap.put("link_state","2");
    				}
    			}
    			
    			MonitorStatus logStatus = MonitorStatus.fromInteger((String)m.get("log_status"));
    			dataMap.put("alert_state", logStatus.toString());
    		}

            dataMap.put("port", port);
    		dataMap.put("log_date", m.get("LOG_DATE") + "" + m.get("LOG_SEC") );

    		// Keyed by port, so a later row of the same port replaces an earlier one.
    		resultMap.put(dataMap.get("port"), dataMap);
    	}


		String lastDate = "";

		if(collectIdList.size() > 0){
			Integer collectId = collectIdList.get(0);
			lastDate = getLastLogDate(collectId);
		}

		if( resultMap != null && resultMap.size() > 0 ){
			model.put("port_list", portList);
			model.put("data", resultMap);
			model.put("last_date",  getFormatDateTime(lastDate));
		} else {
			model.put("port_list", portList);
			model.put("data", new HashMap<String, Map<String, String>>());
			model.put("last_date",  lastDate);
		}

		return model;
	}


	/**
	 * Charts the memory items named by the widget's fields plus rto_mem. Each item is one series
	 * keyed by collect name plus id, so rto_mem with id 12 gives 'rto_mem12'. Threshold lines use
	 * the shared names '_low' and '_high'. The per-item counters append each of them once for
	 * every item that has thresholds.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	protected Map<String, Object> createChartDataMemory(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget,  DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){

		String lastDate = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();

		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());

		//날짜 검색 방시으로 선격
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		if( !widget.getFields().contains("rto_mem") ){
			fieldNameList.add("rto_mem");
		}

		String condition = " and  c.DEVICE_ID = '" + dev.getDeviceId() + "' ";
		condition += " and COLLECT_NAME in (" +JoinUtil.joinEnclosed(fieldNameList, ",", "'") + ")" ;


		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);

		if( targetColList != null && targetColList.size() > 0 ){
			for( SnmpMonitoringMgmtVO colVo : targetColList ){

				// A null or empty monitoring item list selects every matching item.
				if( (monItemList == null || monItemList.size() <= 0) ||  monItemList.contains(colVo.getCollectId()+"") ){

					//field 이름인 collectName + collectId
					String field = colVo.getCollectName() + colVo.getCollectId();

					String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");


					if(startDate.equals("")){
						startDate = logDate;
					}

					String conditionBase = " and DEVICE_ID = '" + dev.getDeviceId() + "' ";
					conditionBase += " and LOG_DATE >= '" + startDate + "' ";
					conditionBase += " and COLLECT_ID in ('" + colVo.getCollectId() +"') ";

					if(!endDate.equals("")){
						conditionBase += " and LOG_DATE <= '" + endDate + "' ";
					}


					List<Map<String, Object>> list = Lists.newArrayList();
					if( endDate.equals("") ){
						list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
					} else {
						list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
					}

					fieldNames.add(field);
					fieldDisps.add(colVo.getCollectDispNameMod());

					int cautionCount = 0;
					int warningCount = 0;

					for( Map<String, Object> curItem : list){

						String log_date = (String)curItem.get("log_date");
						String short_date = getShortMonthDayHourMin((String)curItem.get("log_date"));

						String analysisCond = (String)curItem.get("analysis_cond");
						if(analysisCond != null && !analysisCond.isEmpty()){
							try{
								String[] arry = analysisCond.split(",");
								for(String cond : arry){
									String alertType = cond.split(":")[0];
									String alertVal = cond.split(":")[1];
									if(alertType.equals("1")){
										curItem.put("_low", alertVal);
										if(cautionCount++ < 1){
											fieldNames.add("_low");
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
										}
									}
									if(alertType.equals("2")){
										curItem.put("_high", alertVal);
										if(warningCount++ < 1){
											fieldNames.add("_high");
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
										}
									}
								}
							}catch(Exception e){}
						}

						String val = String.valueOf(curItem.get("value"));
						curItem.put(field, val);

						if( dateListMap.containsKey(log_date) ){
							Map<String, String> item = dateListMap.get(log_date);
							item.put(field, val);

							if( curItem.containsKey("_low")  ){
								item.put("_low", (String)curItem.get("_low"));
							}

							if( curItem.containsKey("_high") ){
								item.put("_high", (String)curItem.get("_high"));
							}

						} else {
							Map<String, String>  item = Maps.newHashMap();
							item.put("date", short_date);
							item.put(field, val);
							if( curItem.containsKey("_low")  ){
								item.put("_low", (String)curItem.get("_low"));
							}
							if( curItem.containsKey("_high") ){
								item.put("_high", (String)curItem.get("_high"));
							}
							dateListMap.put(log_date, item);
						}
					}

					lastDate = getLastLogDate(colVo.getCollectId());
				}
			}
		}

		List<Map<String, String>> outList = Lists.newArrayList();

		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while(logDateIter.hasNext()){
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}

		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);

		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);

		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date",  getFormatDateTime(lastDate) );

		return model;
	}
	/**
	 * Older memory chart in which threshold lines are named per item as '_low_<collectId>' and
	 * '_high_<collectId>', so each item keeps its own line. The counters still register each name
	 * only on its first occurrence within that item.
	 */
	@Deprecated
	protected Map<String,Object> createChartDataMemoryVer2(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget, DeviceMgmtVO dev, List<String> monItemList, Map<String,Object> model, Locale locale) {
		
		String lastDate = "";
		Map<String, Map<String,String>> dateListMap = Maps.newHashMap();
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());
		
		String datePeriod = widgetVo.getDatePeriod();
		
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		if(!widget.getFields().contains("rto_mem")){
			fieldNameList.add("rto_mem");
		}
		String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME in (").append(JoinUtil.joinEnclosed(fieldNameList, ",", "'")).append(")").toString();
		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);
		
		if ((targetColList != null) && (targetColList.size() > 0)) {
			for(SnmpMonitoringMgmtVO colVo : targetColList) {
				if ((monItemList != null) && (monItemList.size() > 0)) {
					// monitor page의 dashboard에서는 모니터링 주기 선택된 아이템만 차트 표시
					if (!monItemList.contains(colVo.getCollectId() + "")) continue;
				}
				String field = colVo.getCollectName() + colVo.getCollectId();
				String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
				if(startDate.equals("")) startDate = logDate;
				String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
										.append(" and LOG_DATE >= '").append(startDate).append("' ")
										.append(" and COLLECT_ID in ('").append(colVo.getCollectId()).append("') ").toString();
				if(!endDate.equals(""))
				{
					conditionBase += " and LOG_DATE <= '"+ endDate +"' ";
				}
													
				List<Map<String,Object>> list = Lists.newArrayList();
				if(endDate.equals(""))
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
				else
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
					
				fieldNames.add(field);
				fieldDisps.add(colVo.getCollectDispNameMod());
				
				int cautionCount = 0;
				int warningCount = 0;
				
				for(Map<String,Object> curItem : list) {
					String log_date = (String)curItem.get("log_date");
					String short_date = (String)getShortMonthDayHourMin((String)curItem.get("log_date"));
					
					String analysisCond = (String)curItem.get("analysis_cond");
					if(analysisCond != null && !analysisCond.isEmpty() )
					{
						try
						{
							String arry[] = analysisCond.split(",");
							for(String cond : arry)
							{
								String alertType = cond.split(":")[0];
								String alertVal = cond.split(":")[1];
								if(alertType.equals("1"))
								{
									curItem.put("_low", alertVal);
									if(cautionCount++ < 1)
									{
										fieldNames.add("_low_"+ colVo.getCollectId());
										fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
									}
								}
								if(alertType.equals("2"))
								{
									curItem.put("_high", alertVal);
									if(warningCount++ < 1)
									{
										fieldNames.add("_high_"+ colVo.getCollectId());
										fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
									}
								}
							}
						}catch(Exception e)
						{}
					}
					
					String val = String.valueOf(curItem.get("value"));
					curItem.put(field, val);
					String lowAlertField = "_low_"+ colVo.getCollectId();
					String highAlertField = "_high_"+ colVo.getCollectId();
					if(dateListMap.containsKey(log_date))
					{
						Map<String,String> item = dateListMap.get(log_date);
						item.put(field, val);
						if(curItem.containsKey("_low"))
							item.put(lowAlertField, (String)curItem.get("_low"));
						if(curItem.containsKey("_high"))
							item.put(highAlertField, (String)curItem.get("_high"));
					}
					else
					{
						Map<String,String> item = Maps.newHashMap();
						item.put("date", short_date);
						item.put(field, val);
						if(curItem.containsKey("_low"))
							item.put(lowAlertField, (String)curItem.get("_low"));
						if(curItem.containsKey("_high"))
							item.put(highAlertField, (String)curItem.get("_high"));
						
						dateListMap.put(log_date, item);
					}
				}
				
				lastDate = getLastLogDate(colVo.getCollectId());
			}
			
		}
		
		List<Map<String,String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while(logDateIter.hasNext())
		{
			String logDate = logDateIter.next();
			Map<String,String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList,comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));
		
		return model;
	}

	/**
	 * 메모리 모니터링 차트 데이터 생성.
	 * 임계치 필드는 임계치 값별 키(_low_{값}, _high_{값})로 추가된다.
	 */
	protected Map<String,Object> createChartDataMemoryVer2_1_1(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget, DeviceMgmtVO dev, List<String> monItemList, Map<String,Object> model, Locale locale)
	{
		
		// All series and threshold lines are merged into one map per log_date. Threshold keys are
		// built from the value, so two items with the same limit share one line, which fieldNames
		// lists once. startDate falls back to one hour back on the first item and keeps that value
		// for the rest.
		String lastDate = "";
		Map<String, Map<String,String>> dateListMap = Maps.newHashMap(); //timeset 객체
		List<String> fieldDisps = Lists.newArrayList();  // 필드 타이틀명 세팅용
		List<String> fieldNames = Lists.newArrayList();//key-sets입력용
		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		if(!widget.getFields().contains("rto_mem") ) {
			fieldNameList.add("rto_mem");
		}
		String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME in (").append(JoinUtil.joinEnclosed(fieldNameList, ",", "'")).append(")").toString();
		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);
		
		if ((targetColList != null) && (targetColList.size() > 0)) {
			for(SnmpMonitoringMgmtVO colVo : targetColList) {
				if ((monItemList != null) && (monItemList.size() > 0)) {
					// monitor page의 dashboard에서는 모니터링 주기 선택된 아이템만 차트 표시
					if (!monItemList.contains(colVo.getCollectId() + "")) continue;
				}
				// The field key is the collect name plus the id, so 'rto_mem' with id 12 gives
				// 'rto_mem12'. This keeps two memory items on one device apart.
				String field = colVo.getCollectName() + colVo.getCollectId();
				String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
				if(startDate.equals("")) startDate = logDate;
				String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
										.append(" and LOG_DATE >= '").append(startDate).append("' ")
										.append(" and COLLECT_ID in ('").append(colVo.getCollectId()).append("') ").toString();
				if(!endDate.equals(""))
				{
					conditionBase += " and LOG_DATE <= '"+ endDate +"' ";
				}
													
				List<Map<String,Object>> list = Lists.newArrayList();
				if(endDate.equals("")) {
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
				} else {
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
				}
				fieldNames.add(field);
				fieldDisps.add(colVo.getCollectDispNameMod());
				
				for(Map<String,Object> curItem : list) {
					String log_date = (String)curItem.get("log_date");
					String short_date = (String)getShortMonthDayHourMin((String)curItem.get("log_date"));
					
					String val = String.valueOf(curItem.get("value"));
					String analysisCond = (String)curItem.get("analysis_cond");
					Map<String,String> dataItem = null;
					
					if(dateListMap.containsKey(log_date))
					{
						dataItem = dateListMap.get(log_date);
					}
					else
					{
						dataItem = Maps.newHashMap();
						dataItem.put("date", short_date);
					}
					dataItem.put(field, val);
					if(analysisCond != null && !analysisCond.isEmpty() )
					{
						try
						{
							String arry[] = analysisCond.split(",");
							for(String cond : arry)
							{
								String alertType = cond.split(":")[0];
								String alertVal = cond.split(":")[1];
								if(alertType.equals("1"))
								{
									String lowerLimitFieldName = "_low_"+ alertVal;
									dataItem.put(lowerLimitFieldName, alertVal);
									if(!fieldNames.contains(lowerLimitFieldName))
										{
											fieldNames.add(lowerLimitFieldName);
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
									}
								}
								if(alertType.equals("2"))
								{
									String upperLimitFieldName = "_high_"+ alertVal;
									dataItem.put(upperLimitFieldName, alertVal);
									if(!fieldNames.contains(upperLimitFieldName))
										{
											fieldNames.add(upperLimitFieldName);
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
									}
								}
							}
						}catch(Exception e)
						{}
					}
					dateListMap.put(log_date, dataItem);
				}
				
				lastDate = getLastLogDate(colVo.getCollectId());
			}
			
		}
		
		List<Map<String,String>> outList = Lists.newArrayList();
		
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while(logDateIter.hasNext())
		{
			String logDate = logDateIter.next();
			Map<String,String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList,comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));
		return model;
		
	}
	
	// CPU 모니터링 차트 데이터 생성
	protected Map<String,Object> createChartDataCpu(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget, DeviceMgmtVO dev, List<String> monItemList, Map<String,Object> model, Locale locale)
	{
		
		// Same construction as createChartDataMemoryVer2_1_1 over the widget's fields plus
		// rto_cpu, which is added whether or not the fields already hold it. Rows without
		// analysis_cond are stored right away and skip the threshold parsing.
		String lastDate = "";
		Map<String, Map<String,String>> dateListMap = Maps.newHashMap(); //timeset 객체
		List<String> fieldDisps = Lists.newArrayList();  // 필드 타이틀명 세팅용
		List<String> fieldNames = Lists.newArrayList();//key-sets입력용
		
		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		fieldNameList.add("rto_cpu");
		
		String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME in (").append(JoinUtil.joinEnclosed(fieldNameList, ",", "'")).append(")").toString();
		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);
		
		if ((targetColList != null) && (targetColList.size() > 0)) {
			for(SnmpMonitoringMgmtVO colVo : targetColList) {
				if ((monItemList != null) && (monItemList.size() > 0)) {
					// monitor page의 dashboard에서는 모니터링 주기 선택된 아이템만 차트 표시
					if (!monItemList.contains(colVo.getCollectId() + "")) continue;
				}
				String field = colVo.getCollectName() + colVo.getCollectId();
				String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
				if(startDate.equals("")) startDate = logDate;
				String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
										.append(" and LOG_DATE >= '").append(startDate).append("' ")
										.append(" and COLLECT_ID in ('").append(colVo.getCollectId()).append("') ").toString();
				if(!endDate.equals(""))
				{
					conditionBase += " and LOG_DATE <= '"+ endDate +"' ";
				}
													
				List<Map<String,Object>> list = Lists.newArrayList();
				if(endDate.equals("")) {
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
				} else {
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
				}
				fieldNames.add(field);
				fieldDisps.add(colVo.getCollectDispNameMod());
				for(Map<String,Object> curItem : list) {
					String log_date = (String)curItem.get("log_date");
					String short_date = (String)getShortMonthDayHourMin((String)curItem.get("log_date"));
					
					String val = String.valueOf(curItem.get("value"));
					String analysisCond = (String)curItem.get("analysis_cond");
					Map<String,String> dataItem = null;
					
					if(dateListMap.containsKey(log_date))
					{ dataItem = dateListMap.get(log_date); 
					  dataItem.put(field, val);
					}
					else
					{ dataItem = Maps.newHashMap();
						dataItem.put("date", short_date);
						dataItem.put(field, val);
					}
					// A row without conditions is stored here and the continue skips the parse. A
					// row with conditions is stored after the try block below.
					if(analysisCond == null || analysisCond.isEmpty()) {
						dateListMap.put(log_date, dataItem); continue;
					}
					try
					{
						String arry[] = analysisCond.split(",");
						for(String cond : arry)
						{
							String alertType = cond.split(":")[0];
							String alertVal = cond.split(":")[1];
							if(alertType.equals("1"))
							{
								String lowerLimitFieldName = "_low_"+ alertVal;
								dataItem.put(lowerLimitFieldName, alertVal);
								if(!fieldNames.contains(lowerLimitFieldName))
									{
										fieldNames.add(lowerLimitFieldName);
										fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
								}
							}
							if(alertType.equals("2"))
							{
								String upperLimitFieldName = "_high_"+ alertVal;
								dataItem.put(upperLimitFieldName, alertVal);
								if(!fieldNames.contains(upperLimitFieldName))
									{
										fieldNames.add(upperLimitFieldName);
										fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
								}
							}
						}
					}catch(Exception e)
					{}
					
					dateListMap.put(log_date, dataItem);
				}
				lastDate = getLastLogDate(colVo.getCollectId());
			}
		}
		
		List<Map<String,String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while(logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String,String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList,comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));
		return model;
		
	}
	
	/**
	 * Older chart that reads only the first item named by the widget's first field and returns its
	 * rows directly. Each row gets a short date, its value copied under the field name and shared
	 * '_low' and '_high' threshold values. The display name comes from the plugin module with that
	 * title. Without a matching item, data is an empty list and last_date is '-'.
	 */
	@Deprecated
	protected Map<String,Object> createChartDataCpu_v2_1(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget, DeviceMgmtVO dev, Map<String,Object> model, Locale locale)
	{
		List<String> fieldDisps = Lists.newArrayList();//화면 표시 Field 명
		List<String> fieldNames = Lists.newArrayList();//key-sets 입력용
		String field = (String) widget.getFields().get(0);
		List<Map<String,Object>> list = Lists.newArrayList();
		String condition;
		String lastDate = "";
		
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		
		condition = new StringBuilder(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME in ('").append(field).append("')  ").toString();
		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);
		
		condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
		if(targetColList.size() != 0)
		{
			SnmpMonitoringMgmtVO colVo = targetColList.get(0);
			Integer collectId = colVo.getCollectId();
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
			
			if(startDate.equals(""))
				startDate = logDate;
				
			condition += " and COLLECT_ID in ('"+ collectId +"') ";
			condition += " and LOG_DATE >= '"+ startDate +"' ";
			if(!endDate.equals(""))
			{
				condition += " and LOG_DATE <= '"+ endDate +"' ";
			}
			
			if(endDate.equals(""))
				list = logDataManagementService.selectDeviceObserveValueList(logDate, condition);
			else
				list = logDataManagementService.selectDeviceObserveValueList(logDate, condition, startDate, endDate);
			
			lastDate = getLastLogDate(collectId);
			
			PluginModule m = pluginObject.getPluginModuleByTitle(field);
			
			fieldNames.add(field);
			fieldDisps.add(m.getDispName());
			
			int cautionCount = 0;
			int warningCount = 0;
			
			for(Map<String,Object> curItem : list) {
				curItem.put("date", getShortMonthDayHourMin((String)curItem.get("log_date")));
				
				String analysisCond = (String)curItem.get("analysis_cond");
				if(analysisCond != null && !analysisCond.isEmpty() )
				{
					try
					{
						String arry[] = analysisCond.split(",");
						for(String cond : arry)
						{
							String alertType = cond.split(":")[0];
							String alertVal = cond.split(":")[1];
							if(alertType.equals("1"))
							{
								curItem.put("_low", alertVal);
								if(cautionCount++ < 1)
								{
									fieldNames.add("_low");
									fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
								}
							}
							if(alertType.equals("2"))
							{
								curItem.put("_high", alertVal);
								if(warningCount++ < 1)
								{
									fieldNames.add("_high");
									fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
								}
							}
						}
					}catch(Exception e)
					{
						logger.error(e.getMessage(), e);
					}
				}
				
				String val = String.valueOf(curItem.get("value"));
				curItem.put(field, val);
			}
		}
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", list);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));
		
		return model;
	}

	/**
	 * Charts disk usage for the items named by the widget's first field, from SNMP and WMM
	 * collects alike. Each series is keyed by the item's target and labelled 'display
	 * name(target)'. Every column of a log row is copied onto the point, so shared keys such as
	 * value and log_status hold whatever the item written last for that date had.
	 */
	protected Map<String, Object> createChartDataHdd(WidgetMgmtVO widgetVo, PluginObject pluginObject,
			PluginWidget widget, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		String lastDate = "";

		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);
		String hddField = (String) widget.getFields().get(0);

		String condition = new StringBuilder().append(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME = '").append(hddField).append("'  ").toString();
		List<Map<String, Object>> colList = Lists.newArrayList();
		List<SnmpMonitoringMgmtVO> allColList = collectMgmtService.selectSnmpMonitoringList(condition);
		if (monItemList != null && monItemList.size() > 0) {
			for (SnmpMonitoringMgmtVO vo : allColList) {
				if (monItemList.contains(vo.getCollectId() + "")) {
					Map<String, Object> colItem = Maps.newHashMap();
					colItem.put("collect_id", vo.getCollectId());
					// SNMP items use the collect's own target as their field key.
					colItem.put("field", vo.getTarget());
					colItem.put("disp_name", vo.getCollectDispNameMod());
					colList.add(colItem);
				}
			}
		} else {
			for (SnmpMonitoringMgmtVO vo : allColList) {
				Map<String, Object> colItem = Maps.newHashMap();
				colItem.put("collect_id", vo.getCollectId());
				colItem.put("field", vo.getTarget());
				colItem.put("disp_name", vo.getCollectDispNameMod());
				colList.add(colItem);
			}
		}

		condition = new StringBuilder().append(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and c.COLLECT_TYPE = '").append("WMM").append("' ")
				.append(" and COLLECT_NAME = '").append(hddField).append("'  ").toString();
		List<WmmMonitoringMgmtVO> allWmiList = collectMgmtService.selectWmmMonitoringList(condition);
		if (monItemList != null && monItemList.size() > 0) {
			for (WmmMonitoringMgmtVO vo : allWmiList) {
				if (monItemList.contains(vo.getCollectId() + "")) {
					Map<String, Object> colItem = Maps.newHashMap();
					MonitoringParamMgmtVO monParamVo = collectMgmtService
							.selectCollectMonitoringParamByCollectId(vo.getCollectId());
					MonitorParamConfig monitorModParam = new MonitorParamConfig(monParamVo);
					// Filtered WMM items take their field from the mon_para_value of the
					// monitoring parameter at index 4. Unfiltered ones use vo.getTarget(), and an
					// empty result is handled below.
					String target = (String) ((JSONObject) monitorModParam.getMonItemParams().get(4)).get("mon_para_value");
					String dispName = monitorModParam.getCollectDispName();

					colItem.put("collect_id", vo.getCollectId());
					colItem.put("field", target);
					colItem.put("disp_name", dispName);
					colList.add(colItem);
				}
			}
		} else {
			for (WmmMonitoringMgmtVO vo : allWmiList) {
				MonitoringParamMgmtVO monParamVo = collectMgmtService
						.selectCollectMonitoringParamByCollectId(vo.getCollectId());
				MonitorParamConfig monitorModParam = new MonitorParamConfig(monParamVo);
				String target = (String) ((JSONObject) monitorModParam.getMonItemParams().get(4)).get("mon_para_value");
				String dispName = monitorModParam.getCollectDispName();
				Map<String, Object> colItem = Maps.newHashMap();

				colItem.put("collect_id", vo.getCollectId());
				colItem.put("field", vo.getTarget());
				colItem.put("disp_name", dispName);
				colList.add(colItem);
			}
		}

		int cautionCount = 0;
		int warningCount = 0;
		pluginObject.getPluginModuleByTitle(hddField);
		for (Map<String, Object> disk : colList) {

			Integer collectId = (Integer) disk.get("collect_id");
			String field = (String) disk.get("field");
			String dispName = (String) disk.get("disp_name");
			// An empty or null target is replaced with the one ModuleTargetUtil derives from the
			// item's monitoring parameters.
			if (StringUtils.isEmpty(field)) {
				field = ModuleTargetUtil
						.getTarget(collectMgmtService.selectCollectMonitoringParamByCollectId(collectId));
			}

			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
			if (startDate.equals("")) {
				startDate = logDate;
			}

			String conditionBase = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId())
					.append("' ").append(" and COLLECT_ID in ('").append(collectId).append("') ")
					.append(" and LOG_DATE >= '").append(startDate).append("' ").toString();

			if (!endDate.equals("")) {
				conditionBase = conditionBase + " and LOG_DATE <= '" + endDate + "' ";
			}
			conditionBase = conditionBase + " group by LOG_DATE ";

			List<Map<String, Object>> list = Lists.newArrayList();
			if (endDate.equals("")) {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
			} else {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate,
						endDate);
			}

			fieldDisps.add(dispName + "(" + field + ")");
			fieldNames.add(field);

			String lowThreadHold = null;
			String highThreadHold = null;
			for (Map<String, Object> curItem : list) {
				String log_date = (String) curItem.get("log_date");
				String log_status = (String) curItem.get("log_status");
				String short_date = getShortMonthDayHourMin((String) curItem.get("log_date"));
				String analysisCond = (String) curItem.get("analysis_cond");
				if (analysisCond != null && !analysisCond.isEmpty()) {
					try {
						String[] arry = analysisCond.split(",");
						for (String cond : arry) {
							String alertType = cond.split(":")[0];
							String alertVal = cond.split(":")[1];

							// Type 1 pairs write both '_low' and '_low_<value>' on the row, while
							// type 2 pairs write only '_high_<value>'. Only the suffixed names are
							// added to fieldNames.
							if (alertType.equals("1")) {
								curItem.put("_low", alertVal);
								String lowerLimitFieldName = "_low_" + alertVal;
								curItem.put(lowerLimitFieldName, alertVal);
								if (!fieldNames.contains(lowerLimitFieldName)) {
									fieldNames.add(lowerLimitFieldName);
									fieldDisps.add(GlobalMessageSourceAccessor.instance()
											.getMessage("lsc.title.low_threadhold", locale));
								}
							}
							if (alertType.equals("2")) {
								String upperLimitFieldName = "_high_" + alertVal;
								curItem.put(upperLimitFieldName, alertVal);
								if (!fieldNames.contains(upperLimitFieldName)) {
									fieldNames.add(upperLimitFieldName);
									fieldDisps.add(GlobalMessageSourceAccessor.instance()
											.getMessage("lsc.title.high_threadhold", locale));
								}
							}
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

				String val = String.valueOf(curItem.get("value"));
				String customBullet = "";
				String lineColor = "";

				// Same error rule as the ping TTL chart: a non-OK row with an empty or '0' value
				// gets the red star bullet, the error colour and error='1'.
				if (MonitorStatus.OK != MonitorStatus.fromInteger(log_status)) {
					if (StringUtils.isEmpty(val) || (!StringUtils.isEmpty(val) && val.equals("0"))) {
						customBullet = "/assets/images/redstar.png";
						lineColor = "#f54b42";
						curItem.put("error", "1");
					}
					curItem.put("value", val);
				} else {
					curItem.put("value", val);
				}
				if (dateListMap.containsKey(log_date)) {
					Map<String, String> item = dateListMap.get(log_date);
					item.put(field, val);
					// putAll copies every row column as text; the item's own marker keys are
					// written after it, so they are not overwritten by row columns.
					item.putAll(getAsStringMap(curItem));
					item.put(field + "-customBullet", customBullet);
					item.put(field + "-lineColor", lineColor);

				} else {
					Map<String, String> item = Maps.newHashMap();

					item.put("date", short_date);
					item.put(field, val);
					item.putAll(getAsStringMap(curItem));
					item.put(field + "-customBullet", customBullet);
					item.put(field + "-lineColor", lineColor);

					dateListMap.put(log_date, item);
				}
			}

			lastDate = getLastLogDate(collectId);
		}

		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while (logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);

		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));

		return model;
	}

	/**
	 * Charts only the first item named by the widget's first field. Its rows are returned as
	 * queried, plus a short date, the value under the field name and shared '_low' and '_high'
	 * thresholds, with each name registered once.
	 */
	protected Map<String, Object> createChartDataCpuMemoryDisk(WidgetMgmtVO widgetVo, PluginObject pluginObject,
			PluginWidget widget, DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {

		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();

		String field = (String) widget.getFields().get(0);
		List<Map<String, Object>> list = Lists.newArrayList();
		String lastDate = "";

		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		String condition = new StringBuilder().append(" and c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and COLLECT_NAME in ('").append(field).append("')  ").toString();

		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);

		condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();

		if (targetColList.size() != 0) {
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");

			if (startDate.equals("")) {
				startDate = logDate;
			}

			SnmpMonitoringMgmtVO colVo = targetColList.get(0);
			Integer collectId = colVo.getCollectId();
			condition = condition + " and COLLECT_ID in ('" + collectId + "') ";
			condition = condition + " and LOG_DATE >= '" + startDate + "' ";

			if (!endDate.equals("")) {
				condition = condition + " and LOG_DATE <= '" + endDate + "' ";
			}

			if (endDate.equals("")) {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, condition);
			} else {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, condition, startDate, endDate);
			}

			lastDate = getLastLogDate(collectId);
			PluginModule m = pluginObject.getPluginModuleByTitle(field);
			fieldNames.add(field);
			fieldDisps.add(m.getDispName());

			int cautionCount = 0;
			int warningCount = 0;

			for (Map<String, Object> curItem : list) {
				curItem.put("date", getShortMonthDayHourMin((String) curItem.get("log_date")));

				String analysisCond = (String) curItem.get("analysis_cond");
				if (analysisCond != null && !analysisCond.isEmpty()) {
					try {
						String[] arry = analysisCond.split(",");
						for (String cond : arry) {
							String alertType = cond.split(":")[0];
							String alertVal = cond.split(":")[1];

							if (alertType.equals("1")) {
								curItem.put("_low", alertVal);
								if (cautionCount++ < 1) {
									fieldNames.add("_low");
									fieldDisps.add(GlobalMessageSourceAccessor.instance()
											.getMessage("lsc.title.low_threadhold", locale));
								}
							}
							if (alertType.equals("2")) {
								curItem.put("_high", alertVal);
								if (warningCount++ < 1) {
									fieldNames.add("_high");
									fieldDisps.add(GlobalMessageSourceAccessor.instance()
											.getMessage("lsc.title.high_threadhold", locale));
								}
							}
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				String val = (String) curItem.get("value");
				curItem.put(field, val);
			}
		}

		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", list);
		model.put("chart_type", widget.getChartType());
		model.put("graph_type", widget.getGraphType());
		model.put("last_date", getFormatDateTime(lastDate));
		return model;
	}

	/**
	 * Runs the plugin widget's own script with the device's group and device ids and copies
	 * fieldNames, fieldDisps, data and lastDate from its result. Any exception is logged and all
	 * four keys are set to empty strings, so the client gets a reply with the usual keys.
	 */
	protected Map<String, Object> createChartDataCustom(WidgetMgmtVO vo, PluginObject pluginObject, PluginWidget widget,
			DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {

		Set<String> fieldNameList = Sets.newHashSet();
		fieldNameList.addAll(widget.getFields());
		try {
			Map<String, Object> retVal = widget.executeScript(dev.getGroupId(), dev.getDeviceId());
			model.put("fieldNames", retVal.get("fieldNames"));
			model.put("fieldDisps", retVal.get("fieldDisps"));
			model.put("data", retVal.get("data"));
			model.put("last_date", retVal.get("lastDate"));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("fieldNames", "");
			model.put("fieldDisps", "");
			model.put("data", "");
			model.put("last_date", "");
		}
		return model;
	}

	/**
	 * Charts the URL items whose monitor type maps to the requested widget type through
	 * WidgetConstants.getURLWidgetType. Each matching item is one series keyed by its collect id.
	 * For _urled, observed texts become levels: EQUAL 300, DIFF 200 and anything else 100, and a
	 * period with an end date uses the max-value query.
	 */
	protected Map<String, Object> createChartDataURL(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
			List<String> monItemList, Map<String, Object> model, String selectedUrlWidgetType, Locale locale) {

		String lastDate = "";

		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		List<String> fieldTypes = Lists.newArrayList();
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		List<Map<String, Object>> allUrlList = collectMgmtService.selectUrlMonitoringItem(dev.getDeviceId());
		List<Map<String, Object>> urlList = Lists.newArrayList();
		if (monItemList != null && monItemList.size() > 0) {
			for (Map<String, Object> map : allUrlList) {
				String collectId = String.valueOf(map.get("collect_id"));
				if (monItemList.contains(collectId)) {
					urlList.add(map);
				}
			}
		} else {
			urlList.addAll(allUrlList);
		}

		for (Map<String, Object> map : urlList) {
			String collectId = String.valueOf(map.get("collect_id"));
			String moduleName = (String) map.get("module_name");
			String monItemParam = (String) map.get("mon_item_param");
			List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
			UrlMonitorParameter urlMonParam = new UrlMonitorParameter(jsonMonItemParam);
			String urlWidgetType = WidgetConstants.getURLWidgetType(urlMonParam.getMonitorType());
			String field = collectId;

			// only items of the selected URL widget type
			if (selectedUrlWidgetType.equals(urlWidgetType)) {
				String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
				if (startDate.equals("")) {
					startDate = logDate;
				}

				String conditionBase = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId())
						.append("' ").append(" and LOG_DATE >= '").append(startDate).append("' ")
						.append(" and COLLECT_ID in ('").append(collectId).append("') ").toString();

				if (!endDate.equals("")) {
					conditionBase = conditionBase + " and LOG_DATE <= '" + endDate + "' ";
				}

				List<Map<String, Object>> list = Lists.newArrayList();
				if (endDate.equals("")) {
					list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
				} else {
					if (selectedUrlWidgetType.equals("_urled")) {
						list = logDataManagementService
								.selectDeviceMaxObserveValueList(logDate, conditionBase, startDate, endDate);
					} else {
						list = logDataManagementService
								.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
					}
				}

				// The display name comes from getUrlDisplayName with true as its last argument,
				// while the setup dialog passes false.
				String urlDispName = CollectDisplayUtil.getUrlDisplayName(moduleName, monItemParam, locale, true);
				fieldDisps.add(urlDispName);
				fieldNames.add(field);
				fieldTypes.add(urlWidgetType);

				int cautionCount = 0;
				int warningCount = 0;
				for (Map<String, Object> curItem : list) {
					String log_date = (String) curItem.get("log_date");
					String short_date = getShortMonthDayHourMin((String) curItem.get("log_date"));
					String analysisCond = (String) curItem.get("analysis_cond");
					if (analysisCond != null && !analysisCond.isEmpty()) {
						try {
							String[] arry = analysisCond.split(",");
							for (String cond : arry) {
								String alertType = cond.split(":")[0];
								String alertVal = cond.split(":")[1];

								if (alertType.equals("1")) {
									curItem.put("_low", alertVal);
									// '_low' and '_high' are shared by all items, but each item's
									// counters start at zero. Each name is therefore appended
									// again for every item that has thresholds.
									if (cautionCount++ < 1) {
										fieldNames.add("_low");
										fieldDisps.add(GlobalMessageSourceAccessor.instance()
												.getMessage("lsc.title.low_threadhold", locale));
									}
								}
								if (alertType.equals("2")) {
									curItem.put("_high", alertVal);
									if (warningCount++ < 1) {
										fieldNames.add("_high");
										fieldDisps.add(GlobalMessageSourceAccessor.instance()
												.getMessage("lsc.title.high_threadhold", locale));
									}
								}
							}
						} catch (Exception e) {
							// Ignore error when search content in analysis_cond
						}
					}

					String val = String.valueOf(curItem.get("value"));
					curItem.put(field, val);
					if (dateListMap.containsKey(log_date)) {
						Map<String, String> item = dateListMap.get(log_date);
						item.put(field, val);
						if (selectedUrlWidgetType.equals("_urled")) {
							if (val.equals("EQUAL")) {
								item.put(field, "300");
							} else if (val.equals("DIFF")) {
								item.put(field, "200");
							} else {
								item.put(field, "100");
							}
						}
						if (curItem.containsKey("_low")) {
							item.put("_low", (String) curItem.get("_low"));
						}
						if (curItem.containsKey("_high")) {
							item.put("_high", (String) curItem.get("_high"));
						}
					} else {
						Map<String, String> item = Maps.newHashMap();
						item.put("date", short_date);
						item.put(field, val);
						if (selectedUrlWidgetType.equals("_urled")) {
							if (val.equals("EQUAL")) {
								item.put(field, "300");
							} else if (val.equals("DIFF")) {
								item.put(field, "200");
							} else {
								item.put(field, "100");
							}
						}
						if (curItem.containsKey("_low")) {
							item.put("_low", (String) curItem.get("_low"));
						}
						if (curItem.containsKey("_high")) {
							item.put("_high", (String) curItem.get("_high"));
						}
						dateListMap.put(log_date, item);
					}
				}

				lastDate = getLastLogDate(Integer.valueOf(NumberUtils.toInt(collectId)));
			}
		}

		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while (logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}

		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);

		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("fieldTypes", fieldTypes);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastDate));

		return model;
	}
	
	/**
	 * Turns the first eight characters of a yyyyMMdd... text into yyyy-MM-dd. An empty text gives
	 * '-'.
	 */
	private String getFormatDate(String logDate) {
		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(0, 4)+"-"+logDate.substring(4, 6)+"-"+logDate.substring(6, 8);								
		return fmtDate;
	}
	/**
	 * Takes HH:mm:ss from positions 8 to 14 when the text has at least 14 characters, and HH:mm
	 * from positions 8 to 12 otherwise. An empty text gives '-'.
	 */
	private String getFormatTime(String logDate) {		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = "";
		if(logDate.length()>=14)
			fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12)+":"+logDate.substring(12, 14);
		else
			fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12);										
		return fmtDate;
	}
	/**
	 * Formats yyyyMMddHHmmss text as 'yyyy-MM-dd HH:mm:ss', or without seconds when it is shorter
	 * than 14 characters. Null or empty gives '-', which is how charts without logs show their
	 * last date.
	 */
	private String getFormatDateTime(String logDate) {		
		if(StringUtils.isEmpty(logDate))
			return "-";
		
		String fmtDate = "";
		if(logDate.length()>=14)
			fmtDate = logDate.substring(0, 4)+"-"+logDate.substring(4, 6)+"-"+logDate.substring(6, 8)+" "+logDate.substring(8, 10)+":"+logDate.substring(10, 12)+":"+logDate.substring(12, 14);
		else
			fmtDate = logDate.substring(0, 4)+"-"+logDate.substring(4, 6)+"-"+logDate.substring(6, 8)+" "+logDate.substring(8, 10)+":"+logDate.substring(10, 12);										
		
		return fmtDate;
	}
	/**
	 * Takes HH:mm from positions 8 to 12. An empty text gives '-'.
	 */
	private String getShortHourMin(String logDate) {		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12);		
								
		return fmtDate;	
	}
	/**
	 * Takes dd/HHh, so day 05 and hour 09 give '05/09h'. An empty text gives '-'.
	 */
	private String getShortDayHour(String logDate) {
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(6, 8)+"/"+logDate.substring(8, 10)+"h";									
		return fmtDate;
	}
	/**
	 * Takes dd/HH:mm from positions 6 to 12. An empty text gives '-'.
	 */
	private String getShortDayHourMin(String logDate) {
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(6, 8)+"/"+logDate.substring(8, 10)+":"+logDate.substring(10, 12);									
		return fmtDate;
	}
	/**
	 * Takes MM-dd HH:mm, the label format of every chart point built in this class. An empty text
	 * gives '-'.
	 */
	private String getShortMonthDayHourMin(String logDate) {
		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(4, 6)+"-"+logDate.substring(6, 8)+" "+logDate.substring(8, 10)+":"+logDate.substring(10, 12);									
		return fmtDate;
	}
	/**
	 * Whole kilobytes by integer division with 'KB' appended: '2048' gives '2KB' and '1500' gives
	 * '1KB'.
	 */
	private String getDataSizeAsKB(String dataSize) {										
		Long v =Long.valueOf(dataSize);											
		Long r = v /1024;											
		return r+"KB";
	}
	/**
	 * Takes HH:mm:ss and needs at least 14 characters. An empty text gives '-'.
	 */
	private String getShortTime(String logDate) {										
		if(logDate.isEmpty())
			return "-";
		String fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12)+":"+logDate.substring(12, 14);											
		return fmtDate;
	}
	
	/**
	 * Names longer than 14 characters are passed to TextUtils.truncate with 14 and get '..'
	 * appended. Shorter names go through the same call without the suffix.
	 */
	private String getTruncDeviceName(String fullDeviceName) {
		int trunc_length = 14;
		if(fullDeviceName.length()>trunc_length)
			return TextUtils.truncate(fullDeviceName, trunc_length)+"..";
		
		return TextUtils.truncate(fullDeviceName, 14)+"";																						
	}
	
	/**
	 * Returns the value of monitoring parameter monParamId for one item by searching the merged
	 * parameters of its MonitorParamConfig. Each call costs one parameter query.
	 */
	private String getMonParamValueList(Integer collectId, Integer monParamId) {
		
		MonitoringParamMgmtVO paramMgmtVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		MonitorParamConfig param = new MonitorParamConfig(paramMgmtVo);
		MonParam monParam = MonParamFinder.findMonParam(param.buildMergedParams(), monParamId);
		return monParam.getValue();
	}
	
	/**
	 * Start of the window described by datePeriod, in yyyyMMddHHmmss; see getDateFromDatePeriod.
	 */
	public String getStartDateFromDatePeriod(String datePeriod) {
		return getDateFromDatePeriod(datePeriod, true);
	}
	
	/**
	 * End of the window described by datePeriod, in yyyyMMddHHmmss; see getDateFromDatePeriod.
	 */
	public String getEndDateFromDatePeriod(String datePeriod) {
		return getDateFromDatePeriod(datePeriod, false);
	}
	
	/**
	 * A datePeriod is either 'hours,,' or ',start,end' with dates in yyyy-MM-dd HH:mm:ss. '3,,'
	 * splits to ['3'], so the start is three hours back and the end is now. In the range form,
	 * start or end is reformatted to yyyyMMddHHmmss. A range that fails to parse, or lacks its end
	 * part, is logged and gives ''. An empty datePeriod gives '' for both.
	 */
	public String getDateFromDatePeriod(String datePeriod, Boolean startDateYn) {
		String strDate = "";
		if(datePeriod.equals("")) {			
			return strDate;
		}
		
		String[] arrStr = datePeriod.split(",");
		String strHour = arrStr[0];
		if(strHour.equals("")) { //range day
			try {
				if(startDateYn)
					strDate = DateUtil.formatDate(DateUtil.stringToDate(arrStr[1], "yyyy-MM-dd HH:mm:ss"), "yyyyMMddHHmmss");
				else
					strDate = DateUtil.formatDate(DateUtil.stringToDate(arrStr[2], "yyyy-MM-dd HH:mm:ss"), "yyyyMMddHHmmss");
			} catch (Exception e) {				
				logger.error(e.getMessage(),e);
			}			
		} else {
			if(startDateYn) {
				strDate = DateUtil.getHourAgoDate(Integer.parseInt(strHour), "yyyyMMddHHmmss");				
			} else {
				strDate = DateUtil.getCurrentDate("yyyyMMddHHmmss");				
			}
		}
		
		return strDate;
	}
	
	/**
	 * Latest log date of one item, or '' when selectLastLog returns null. Callers pass the result
	 * to getFormatDateTime, which turns '' into '-'.
	 */
	protected String getLastLogDate(Integer collectId) {
		String lastDate = "";
		Map<String, Object> lastLog = logDataManagementService.selectLastLog(collectId, 1);
		if(lastLog != null) 
			lastDate = (String) lastLog.get("log_date");
		
		return lastDate;
	}
	
	/**
	 * Same as the single-id version, over a list of ids; createChartDataCustomize uses it to get
	 * one date across all items.
	 */
	protected String getLastLogDate(List<Integer> collectIdList) {
		String lastDate = "";
		Map<String, Object> lastLog = logDataManagementService.selectLastLog(collectIdList, 1);
		if(lastLog != null) 
			lastDate = (String) lastLog.get("log_date");
		
		return lastDate;
	}
	
	/**
	 * Offers URL widget kinds from the monitor type of each URL item: ACK gives _urlrc, ETM gives
	 * _urlrt, and CHG, ORG or PTN give _urled. A kind is appended once per matching item, so two
	 * ETM items add _urlrt twice.
	 */
	protected void setURLWidgetList(List<String> widgetSupportList, Integer deviceId) {
		
		List<Map<String, Object>> urlWidgetList = collectMgmtService.selectUrlMonitoringItem(deviceId);
		for(Map<String, Object> map : urlWidgetList) {		
			
			String monItemParam = (String) map.get("mon_item_param");				
			List<JSONObject> jsonMonItemParam = MonParamJson.parseArray(monItemParam);
			
			UrlMonitorParameter urlMonParam = new UrlMonitorParameter(jsonMonItemParam);
			if(urlMonParam.getMonitorType().equals("ACK")) {					
				widgetSupportList.add("_urlrc");
			} else if(urlMonParam.getMonitorType().equals("CHG")) {					
				widgetSupportList.add("_urled");						
			} else if(urlMonParam.getMonitorType().equals("ORG")) {					
				widgetSupportList.add("_urled");						
			} else if(urlMonParam.getMonitorType().equals("ETM")) {					
				widgetSupportList.add("_urlrt");						
			} else if(urlMonParam.getMonitorType().equals("PTN")) {					
				widgetSupportList.add("_urled");						
			}
		}		        
    }
	
	
	/**
	 * Counts how often disp already occurs in the list and appends that count in parentheses when
	 * it is not zero. With ['a','a'] and 'a' the result is 'a (2)'; with an empty list it is 'a'.
	 */
	private String getNameWithNumberIfDuplicatedName(List<String> fieldDisps, String disp) {
		int duplicatedCount = 0;
		
		for(String curDisp : fieldDisps) {
			if(curDisp.equals(disp)) {
				duplicatedCount++;
			}
		}
		
		if(duplicatedCount > 0) {
			return disp + " ("+duplicatedCount+")";
		} else {
			return disp;
		}		
			
	}
	
	/**
	 * Numbers names that occur more than once and leaves unique ones alone. ['cpu','mem','cpu']
	 * gives ['cpu (1)','mem','cpu (2)']. The first 'cpu' sees a frequency of 2 and starts at 1,
	 * and the second raises its counter to 2.
	 */
	private static List<String> getDuplicatedNameWithNumber(List<String> al) {
	    ArrayList<String> filenameList = new ArrayList<String>();	    
	    Map<String, Integer> counters = new HashMap<String, Integer>();
	    for (String fileName : al) {	    	
	        
	    	Integer count = counters.get(fileName);
	    	boolean toConcat = true;
	    	if (count == null) {	    		
	    		count = Collections.frequency(al, fileName);
	    		if(count.equals(1))
	    			toConcat = false;
	    		
	            count = 1;
	        } else {
	            // increase an integer
	            count = count +1;
	        }
	        counters.put(fileName, count);
	    	if(toConcat)
	    		filenameList.add(fileName.concat(" (").concat(count+"").concat(")"));
	    	else 
	    		filenameList.add(fileName);
	    }
	    return filenameList;
	}
	
	/**
	 * Reads the period settings from stored widget HTML. It takes the first line containing
	 * '"divWidgetSetting_' and the marker 'style="display: none">', then the text after that
	 * marker with '</div>' removed. '1,,,0' splits into four parts, giving datePeriod '1,,' and
	 * refreshPeriod '0'. Fewer than four parts, or no such line, keep the defaults '1,,' and '0'.
	 */
	private Map<String, String> getPeriodData(String widgetContent)	{
		Map<String, String> data = Maps.newHashMap();
		data.put("datePeriod", "1,,");
		data.put("refreshPeriod", "0");
		
		InputStream is = null;
		try {
			is = new ByteArrayInputStream( widgetContent.getBytes() );
			List<String> allines = IOUtils.readLines(is, "UTF-8");
			for(String line : allines){
				if(line.contains("\"divWidgetSetting_")){
					String findStr = "style=\"display: none\">";
					int pos = line.indexOf(findStr);
					if(pos<0){
						continue;
					}
					String periodInfoStr = line.substring(pos + findStr.length());
					periodInfoStr = periodInfoStr.replaceAll("</div>", "");
					String[] items = periodInfoStr.split(",");
					if(items.length>=4){
						String datePeriod = items[0] + "," + items[1] + "," + items[2];
						String refreshPeriod = items[3];
						
						data.put("datePeriod", datePeriod);
						data.put("refreshPeriod", refreshPeriod);
					}
					break;
				}
			}
		} catch (UncheckedIOException e1) {
			logger.error(e1.getMessage(), e1);
		} finally {
			if(is != null) { try { is.close(); } catch (IOException e) {} is = null;}
		}
		
		return data;
	}
	
	/**
	 * Copies a row into a string map: each non-null value becomes its text, and null stays null.
	 */
	private Map<String, String> getAsStringMap(Map<String, Object> curItem){
		Map<String, String> map = Maps.newHashMap();
		for(Map.Entry<String, Object> entry : curItem.entrySet()){
			map.put(entry.getKey(), entry.getValue()!=null ? entry.getValue() + "" : null);
		}
		return map;
	}
	
	/**
	 * Charts log counts per BOX item with the shared per-item series scheme. computeIfAbsent
	 * creates a date entry the first time a date is seen, and addAnalysisConditions adds the
	 * threshold lines. Unlike the ACL builder, the collect-name fallback for the display name is
	 * HTML-escaped as well.
	 */
	protected Map<String, Object> createChartDataBox(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

		String lastDate  = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		String datePeriod = widgetVo.getDatePeriod();
		String startDate  = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);
		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "BOX", monItemList);
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		for(Map<String, String> c : colInfoList) {
		
			String collectId = String.valueOf(c.get("collect_id"));
			String fieldDisp = "";
			if(StringUtils.isEmpty(c.get("module_name")))
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("collect_name"));
			else
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
		
			String field = fieldDisp + collectId;
			fieldDisps.add(fieldDisp);
			fieldNames.add(field);								
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");				
			if(startDate.equals(""))
				startDate = logDate;

			String condition = " and DEVICE_ID = '"+dev.getDeviceId()+"' " +
								 " and LOG_DATE >= '"+startDate+"' ";
			condition += " and COLLECT_ID in ("+collectId+" )";
			
			if(!endDate.equals("")) {
				condition +=  " and LOG_DATE <= '"+endDate+"' ";			
			}
			
			List<Map<String, Object>> list = Lists.newArrayList();
			if(endDate.equals("")) {				
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);			
			} else {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);
			}
			
			for(Map<String, Object> curItem : list) {
				String curLogDate = (String) curItem.get("log_date");
				String shortDate = getShortMonthDayHourMin((String) curItem.get("log_date"));
				String val = String.valueOf(curItem.get("value"));
				String analysisCond = (String) curItem.get("analysis_cond");
				
				// The lambda runs only for a new date, so the short label is written once per
				// date. The put after this call stores the same map under the same key again.
				Map<String, String> dataItem = dateListMap.computeIfAbsent(curLogDate, date-> {
					Map<String, String> newItem = new HashMap<>();
					newItem.put("date", shortDate);
					return newItem;
				});
				
				dataItem.put(field, val);
				addAnalysisConditions(dataItem, fieldDisps, fieldNames, analysisCond, locale);
				dateListMap.put(curLogDate, dataItem);				
			}
			
			lastDate = getLastLogDate(Integer.valueOf(Integer.parseInt(collectId)));		
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		
		while(logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastDate));
		
		return model;
		
	}

	/**
	 * Same construction as createChartDataBox, applied to PLG collect items.
	 */
	protected Map<String, Object> createChartDataPlugin(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {
	
		String lastDate  = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		String datePeriod = widgetVo.getDatePeriod();
		String startDate  = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);
		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "PLG", monItemList);		
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		for(Map<String, String> c : colInfoList) {
		
			String collectId = String.valueOf(c.get("collect_id"));
			String fieldDisp = "";
			if(StringUtils.isEmpty(c.get("module_name")))
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("collect_name"));
			else
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
		
			String field = fieldDisp + collectId;
			fieldDisps.add(fieldDisp);
			fieldNames.add(field);								
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");				
			if(startDate.equals(""))
				startDate = logDate;

			String condition = " and DEVICE_ID = '"+dev.getDeviceId()+"' " +
								 " and LOG_DATE >= '"+startDate+"' ";
			condition += " and COLLECT_ID in ("+collectId+" )";
			
			if(!endDate.equals("")) {
				condition +=  " and LOG_DATE <= '"+endDate+"' ";			
			}
			
			List<Map<String, Object>> list = Lists.newArrayList();
			if(endDate.equals("")) {				
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);			
			} else {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);
			}
						
			for(Map<String, Object> curItem : list) {
				
				String curLogDate = (String) curItem.get("log_date");
				String shortDate = getShortMonthDayHourMin((String) curItem.get("log_date"));
				String val = String.valueOf(curItem.get("value"));
				String analysisCond = (String) curItem.get("analysis_cond");
				Map<String, String> dataItem = dateListMap.computeIfAbsent(curLogDate, date-> {
					Map<String, String> newItem = new HashMap<>();
					newItem.put("date", shortDate);
					return newItem;
				});
				
				dataItem.put(field, val);
				addAnalysisConditions(dataItem, fieldDisps, fieldNames, analysisCond, locale);
				dateListMap.put(curLogDate, dataItem);
			}
			
			lastDate = getLastLogDate(Integer.valueOf(Integer.parseInt(collectId)));
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		
		while(logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastDate));
		
		return model;
		
	}	

	/**
	 * Same construction as createChartDataBox, applied to GWA collect items.
	 */
	protected Map<String, Object> createChartDataGwa(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {		
				
		String lastDate  = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		String datePeriod = widgetVo.getDatePeriod();
		String startDate  = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);
		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "GWA", monItemList);
		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		for(Map<String, String> c : colInfoList) {
		
			String collectId = String.valueOf(c.get("collect_id"));
			String fieldDisp = "";
			if(StringUtils.isEmpty(c.get("module_name")))
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("collect_name"));
			else
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
		
			String field = fieldDisp + collectId;
			fieldDisps.add(fieldDisp);
			fieldNames.add(field);								
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");				
			if(startDate.equals(""))
				startDate = logDate;

			String condition = " and DEVICE_ID = '"+dev.getDeviceId()+"' " +
								 " and LOG_DATE >= '"+startDate+"' ";
			condition += " and COLLECT_ID in ("+collectId+" )";
			
			if(!endDate.equals("")) {
				condition +=  " and LOG_DATE <= '"+endDate+"' ";			
			}
			
			List<Map<String, Object>> list = Lists.newArrayList();
			if(endDate.equals("")) {				
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);			
			} else {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);
			}
			
			for(Map<String, Object> curItem : list) {
				
				String curLogDate = (String) curItem.get("log_date");
				String shortDate = getShortMonthDayHourMin((String) curItem.get("log_date"));
				String val = String.valueOf(curItem.get("value"));
				String analysisCond = (String) curItem.get("analysis_cond");
					
				Map<String, String> dataItem = dateListMap.computeIfAbsent(curLogDate, date-> {
					Map<String, String> newItem = new HashMap<>();
					newItem.put("date", shortDate);
					return newItem;
				});
				
				dataItem.put(field, val);
				addAnalysisConditions(dataItem, fieldDisps, fieldNames, analysisCond, locale);
				dateListMap.put(curLogDate, dataItem);
			}
			
			lastDate = getLastLogDate(Integer.valueOf(Integer.parseInt(collectId)));		
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		
		while(logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastDate));
		
		return model;
		
	}
	
	/**
	 * Aruba Chart
	 * @param widgetVo
	 * @param dev
	 * @param monItemList
	 * @param model
	 * @param locale
	 * @return model
	 */
	protected Map<String, Object> createChartDataAruba(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

		// Same construction as createChartDataMetrics, applied to the device's ARB metric items.
		// Each series is keyed by collect id, non-numeric values are plotted as 0, markers are set
		// for non-OK empty values, and duplicate display names are numbered.
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		String lastLogDate = "";
		
		//기간
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		
		//장비 수집 모니터링 
		List<MetricsMonitoringMgmtVO> allMetricsList = collectMgmtService.selectMetricsMonitoringList("ARB", dev.getDeviceId(), null, false); 
		List<MetricsMonitoringMgmtVO> metricsList = Lists.newArrayList();
		
		//모니터링 아이템 
		if(monItemList != null && monItemList.size() > 0) {
			for(MetricsMonitoringMgmtVO vo : allMetricsList) {
				if(monItemList.contains(vo.getCollectId()+"")) {
					metricsList.add(vo);
				}
			}
		}else {
			metricsList.addAll(allMetricsList);
		}
		
		List<String> fieldDisps = Lists.newArrayList(); //필드명 화면표시명
		List<String> fieldNames = Lists.newArrayList(); //필드명 
		
		//데이터 생성 
		for( MetricsMonitoringMgmtVO metric : metricsList ) {
			String fieldTmp = metric.getModuleName();
			if( StringUtils.isEmpty(fieldTmp) ) {
				fieldTmp = ModuleTargetUtil.getTarget( collectMgmtService.selectCollectMonitoringParamByCollectId( metric.getCollectId()  ) ); 
			}
			String disp = StringEscapeUtils.escapeHtml4(fieldTmp);
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss"); //1시간 전
	        if(startDate.equals("")) startDate = logDate; //시작일 
			String cond = " and DEVICE_ID = '"+dev.getDeviceId()+"' "
			+" and COLLECT_ID in ('"+metric.getCollectId()+"') "
			+" and LOG_DATE >= '"+startDate+"' ";
			if(!endDate.equals("")) cond += " and LOG_DATE <= '"+endDate+"' ";
			cond += " group by LOG_DATE ";
			
			List<Map<String, Object>> list = Lists.newArrayList(); //데이터 
			if(endDate.equals("")) {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, cond);
			}else {
				list = logDataManagementService.selectDeviceObserveValueList(logDate, cond, startDate, endDate);
			}
			
			String fieldName = metric.getCollectId()+"";
			fieldNames.add(fieldName);
			fieldDisps.add(disp);
			
			String lowvalue = null;
			String highvalue = null;
			
			for(Map<String, Object> currItem : list) {
				String dateStr = (String) currItem.get("log_date");
				String shortdate = getShortMonthDayHourMin(dateStr);
				 // 로그 상태값 
                String log_status = (String) currItem.get("log_status");
                if( StringUtils.isEmpty(log_status) ) log_status = MonitorStatus.OK.toString();
                // 결과값 
            	String val = String.valueOf( currItem.get("value") );
            	// 커스텀 표시 
            	String customBullet = "";
            	String lineColor = "";
            	// The marker is decided before the numeric check, so a non-OK row with an empty
            	// value is drawn as 0 with the red star bullet.
            	if( MonitorStatus.OK != MonitorStatus.fromInteger( log_status ) && StringUtils.isEmpty( val ) ) {
            		customBullet = "/assets/images/redstar.png";	
            		lineColor = "#f54b42";
            	}
            	
            	if (!NumberUtils.isNumber(val)) {
            		val = "0";
            		currItem.put("value", val);
            	}
            	
            	if (dateListMap.containsKey(dateStr)) {
            		
            		Map<String, String> item = dateListMap.get(dateStr);
            		item.put(fieldName, val);
            		if(lowvalue != null) item.put("_low", lowvalue); //하위 임계치 
            		if(highvalue != null) item.put("_high", highvalue); //상위 임계치 
            		
            		// Custome Mark 수정 
            		item.put(fieldName+"-customBullet", customBullet);
            		item.put(fieldName+"-lineColor", lineColor);
            		
            	} else {
            		Map<String, String> item = Maps.newHashMap();
            		item.put("date", shortdate);
            		item.put(fieldName, val);
            		if(lowvalue != null) item.put("_low", lowvalue);
            		if(highvalue != null) item.put("_high", highvalue);
            		
            		// Custome Mark 수정 
            		item.put(fieldName+"-customBullet", customBullet);
            		item.put(fieldName+"-lineColor", lineColor);
            		
            		dateListMap.put(dateStr, item);
            	}
            }
			
			Integer collectId = metric.getCollectId();
	        lastLogDate = getLastLogDate( collectId );
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while (logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		
		fieldDisps = getDuplicatedNameWithNumber( fieldDisps );
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
        model.put("chart_type", "");
        model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastLogDate));
		
		return model;
	}
	
	/**
	 * 사용자 정의 차트
	 * @param widgetVo
	 * @param widget
	 * @param dev
	 * @param monItemList
	 * @param model
	 * @param locale
	 * @return
	 */
	protected Map<String, Object> createChartDataCustomize(WidgetMgmtVO widgetVo, PluginWidget widget, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
		
		// Charts the items chosen for a _custom widget, which may come from several devices.
		// Event-type items are charted as log counts and all others as observed values. All of
		// them are merged into one map per log_date, with series keyed by display name plus
		// collect id. last_date is the latest log across every item.
		String lastLogDate = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		
		List<String> fieldDisps = Lists.newArrayList(); //필드명 화면표시명
		List<String> fieldNames = Lists.newArrayList(); //필드명 
		
		//기간
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		
		//수집 항목 
		List<Map<String, String>> colInfoList = new ArrayList<>();
		
		List<Integer> collectIdList = new ArrayList<>(); 
		Integer collectId = null;
		// monItemList must not be null here because it is iterated directly. An entry that fails
		// to parse, or whose lookup throws, is logged and skipped while the rest are processed.
		for(String monItem : monItemList) {
			try {
				collectId = Integer.parseInt(monItem);
				colInfoList.add(collectMgmtService.selectCollect(null, null, collectId));
				collectIdList.add(collectId);
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		if( colInfoList.size() > 0 )
		{
			for(Map<String, String> c : colInfoList) {
				String collect_id = String.valueOf(c.get("collect_id"));
				String fieldDisp = "";
				
				
				if ( StringUtils.isEmpty( c.get("module_name") ) )
					fieldDisp = c.get("collect_name");
				else
					fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
				String fieldName = fieldDisp + collect_id; //필드명 변경 방지 
				
				fieldDisps.add(fieldDisp);
				fieldNames.add(fieldName);
				
				String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss"); //1시간 전
		        if(StringUtils.isEmpty(startDate)) startDate = logDate; //기간
				// There is no DEVICE_ID clause, because a _custom widget's items may belong to
				// different devices, as getMonItemListOfDeviceWidgetNo gathers them from every
				// posted device.
				String cond = " and LOG_DATE >= '"+startDate+"' ";
				cond += " and COLLECT_ID in ('"+collect_id+"') ";
				if(StringUtils.isNotEmpty(endDate)) cond += " and LOG_DATE <= '"+endDate+"' ";
				
				List<Map<String, Object>> list = Lists.newArrayList();
				// 사건기반 로드 
				String collectType = c.get("collect_type");
				// WEL, SYS, MTC, OFA, ACL, BOX, GWA and CTO items are charted as log counts; every
				// other type is charted as observed values.
				if ( collectType.equals("WEL") || collectType.equals("SYS") || collectType.equals("MTC") || collectType.equals("OFA") || collectType.equals("ACL") || collectType.equals("BOX") || collectType.equals("GWA") || collectType.equals("CTO") ) { 
					if(StringUtils.isEmpty(endDate)) list = logDataManagementService.selectDeviceLogCountList(logDate, cond);
					else list = logDataManagementService.selectDeviceLogCountList(logDate, cond, startDate, endDate);
				}else {
					if(StringUtils.isEmpty(endDate)) list = logDataManagementService.selectDeviceObserveValueList(logDate, cond);
					else list = logDataManagementService.selectDeviceObserveValueList(logDate, cond, startDate, endDate);
				}
				
				for(Map<String, Object> currItem : list) {
					String log_date = (String) currItem.get("log_date");
					String short_date = getShortMonthDayHourMin((String) currItem.get("log_date"));
					String val = String.valueOf((Object) currItem.get("value"));
					Map<String, String> dataItem = null;
					if ( dateListMap.containsKey(log_date) ) {
						dataItem = dateListMap.get(log_date);
						dataItem.put(fieldName, val);
						
						
					} else {
						dataItem = Maps.newHashMap();
						dataItem.put("date", short_date);
						dataItem.put(fieldName, val);
					
					}
					dateListMap.put(log_date, dataItem);
				}
			}
			
			// One lookup over all collected ids gives the last date across every item. This
			// differs from the per-item builders, which keep only the last item's date.
			lastLogDate = getLastLogDate( collectIdList);
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
        for (Map.Entry<String, Map<String, String>> entry : dateListMap.entrySet()) {
            String logDate = entry.getKey();
            Map<String, String> data = entry.getValue();
            data.put("log_date", logDate);
            outList.add(data);
        }
		
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("last_date", getFormatDateTime(lastLogDate));
		
		return model;
	}
	
	
	/**
	 * Adds threshold lines from an analysis_cond text of comma-separated type:value pairs to a
	 * data point. Type 1 writes '_low_<value>' and type 2 writes '_high_<value>', each registered
	 * in fieldNames and fieldDisps only the first time that name appears. '1:10,2:90' gives
	 * '_low_10' and '_high_90'. A malformed pair is logged and ends the parse of that text.
	 */
	private void addAnalysisConditions(Map<String, String> dataItem, List<String> fieldDisps, List<String> fieldNames, String analysisCond, Locale locale) {
		if ( analysisCond == null || analysisCond.isEmpty() ) return;

		try {
			String[] arry = analysisCond.split(",");
			
			for (String cond : arry) {
				String alertType = cond.split(":")[0];
				String alertVal = cond.split(":")[1];
				if (alertType.equals("1")) { // 하위 임계치
					String lowerLimitFieldName = "_low_" + alertVal;
					
					dataItem.put(lowerLimitFieldName, alertVal);
					if (!fieldNames.contains(lowerLimitFieldName)) {
						fieldNames.add(lowerLimitFieldName);
						fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
					}
				}
				if (alertType.equals("2")) { // 상위 임계치
					String upperLimitFieldName = "_high_" + alertVal;
					
					dataItem.put(upperLimitFieldName, alertVal);
					if (!fieldNames.contains(upperLimitFieldName)) {
						fieldNames.add(upperLimitFieldName);
						fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Tacacs Chart
	 * @param widgetVo
	 * @param dev
	 * @param monItemList
	 * @param model
	 * @param locale
	 * @return
	 */
	protected Map<String, Object> createChartDataTacLog(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

		// Charts log counts per TAC item with the shared per-item series scheme used by
		// createChartDataBox. The collect-name fallback for the display name is not HTML-escaped
		// here.
		String lastLogDate = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		
		//기간
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		
		//수집 항목 
		List<Map<String, String>> colInfoList = this.getFilteredCollectInfoList(dev, "TAC", monItemList);
		
		List<String> fieldDisps = Lists.newArrayList(); //필드명 화면표시명
		List<String> fieldNames = Lists.newArrayList(); //필드명 
		
		for(Map<String,String> c : colInfoList) {
			String collect_id = String.valueOf(c.get("collect_id"));
			
			String fieldDisp = "";
			if ( StringUtils.isEmpty( c.get("module_name") ) )
				fieldDisp = c.get("collect_name");
			else
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
			String fieldName = fieldDisp + collect_id; //필드명 변경 방지 
			
			fieldDisps.add(fieldDisp);
			fieldNames.add(fieldName);
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss"); //1시간 전
		    if(startDate.equals("")) startDate = logDate; //시작일 
			String cond = " and DEVICE_ID = '"+dev.getDeviceId()+"' "
			+" and LOG_DATE >= '"+startDate+"' "
			+" and COLLECT_ID in ("+collect_id+" )"
			;
			if(!endDate.equals("")) cond += " and LOG_DATE <= '"+endDate+"' ";
			
			List<Map<String, Object>> list;
			if(endDate.equals("")) { //종료일 없는 경우 
				list = logDataManagementService.selectDeviceLogCountList(logDate, cond);
			}else { //종료일 있는경우
				list = logDataManagementService.selectDeviceLogCountList(logDate, cond, startDate, endDate);
			}
			
			for(Map<String, Object> currItem : list) {
				String log_date = (String) currItem.get("log_date");
				String shortDate = getShortMonthDayHourMin((String) currItem.get("log_date"));
				String val = String.valueOf(currItem.get("value"));
				
				// 분석 조건이 있는 경우 (콤마로 구분하여 문자열로 넘어옴: 1:값, 2:값 방식)
				String analysisCond = (String) currItem.get("analysis_cond");

				// The lambda runs only for a new date, so the short label is set once. Later items
				// at the same date add their own series keys to this map.
				Map<String, String> dataItem = dateListMap.computeIfAbsent(log_date, date -> {
	                Map<String, String> newItem = new HashMap<>();
	                newItem.put("date", shortDate);
	          
					return newItem;
	            });

	            dataItem.put(fieldName, val);
	            addAnalysisConditions(dataItem, fieldDisps, fieldNames, analysisCond, locale);
	            dateListMap.put(log_date, dataItem);
	        }
			
			lastLogDate = getLastLogDate( Integer.valueOf(Integer.parseInt(collect_id)) );
		}
		
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while (logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime(lastLogDate));
		
		return model;		
	}
	
	/**
	 * CATO logs
	 * @param widgetVo
	 * @param dev
	 * @param monItemList
	 * @param model
	 * @param locale
	 * @return
	 */
	protected Map<String, Object> createChartDataCatoLog(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {
		
		// Charts log counts per CTO item with the same per-item series scheme as
		// createChartDataTacLog, including threshold lines from addAnalysisConditions and one
		// merged map per log_date.
		String lastLogDate = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
		
		//기간 
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = this.getStartDateFromDatePeriod(datePeriod);
		String endDate = this.getEndDateFromDatePeriod(datePeriod);
		
		//수집 항목 
		List<Map<String, String>> colInfoList = this.getFilteredCollectInfoList(dev, "CTO", monItemList);
		
		List<String> fieldDisps = Lists.newArrayList(); //필드명 화면표시명
		List<String> fieldNames = Lists.newArrayList(); //필드명 
		
		for(Map<String,String> c : colInfoList) {
			String collect_id = String.valueOf(c.get("collect_id"));
			
			String fieldDisp = "";
			if ( StringUtils.isEmpty( c.get("module_name") ) )
				fieldDisp = c.get("collect_name");
			else
				fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
			String fieldName = fieldDisp + collect_id; //변경 방지 
			
			fieldDisps.add(fieldDisp); 
			fieldNames.add(fieldName); 
			
			String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss"); //1시간 전
        	if(startDate.equals("")) startDate = logDate; //시작일 
        	String cond = " and DEVICE_ID = '"+dev.getDeviceId()+"' "
			+" and LOG_DATE >= '"+startDate+"' "
			+" and COLLECT_ID in ("+collect_id+" )"
			;
			if( !endDate.equals("") ) cond += " and LOG_DATE <= '"+endDate+"' ";
			
			List<Map<String, Object>> list;
			if(endDate.equals("")) { //종료일 없는 경우 
				list = logDataManagementService.selectDeviceLogCountList(logDate, cond);
			}else { //종료일 있는경우
				list = logDataManagementService.selectDeviceLogCountList(logDate, cond, startDate, endDate);
			}

			for (Map<String, Object> currItem : list) {
				String log_date = (String) currItem.get("log_date");
				String shortDate = getShortMonthDayHourMin((String) currItem.get("log_date"));
				String val = String.valueOf(currItem.get("value"));
				String analysisCond = (String) currItem.get("analysis_cond");
	    	        
				Map<String, String> dataItem = dateListMap.computeIfAbsent(log_date, date -> {
	                Map<String, String> newItem = new HashMap<>();
	                newItem.put("date", shortDate);
	            
	                return newItem;
	            });

	            dataItem.put(fieldName, val);
	            addAnalysisConditions(dataItem, fieldDisps, fieldNames, analysisCond, locale);
	            dateListMap.put(log_date, dataItem);
	        }
	        // last_date ends as the last log date of the last item processed.
	        lastLogDate = getLastLogDate(Integer.valueOf(Integer.parseInt(collect_id)));
		}
		
		//dateListMap => outList  
		List<Map<String, String>> outList = Lists.newArrayList();
		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while (logDateIter.hasNext()) {
			String logDate = logDateIter.next();
			Map<String, String> data = dateListMap.get(logDate);
			data.put("log_date", logDate);
			outList.add(data);
		}
		MapComparator comp = new MapComparator("log_date");
		Collections.sort(outList, comp);
		
		model.put("fieldNames", fieldNames);
		model.put("fieldDisps", fieldDisps);
		model.put("data", outList);
		model.put("graph_type", "line");
		model.put("last_date", getFormatDateTime( lastLogDate ));
		
		return model;		
	}
}
