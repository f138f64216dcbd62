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

@Controller
public class DashboardController extends BaseController {
	private Logger logger = LogManager.getLogger( DashboardController.class );
	
	private static final String LOW_ALERT_LINE_FIELD = "_low";
	private static final String HIGH_ALERT_LINE_FIELD = "_high";
	private static final String ERROR_CUSTOM_BULLET = "/assets/images/redstar.png";
	private static final String ERROR_LINE_COLOR = "#f54b42";
	
	private WidgetMgmtService widgetMgmtService = new WidgetMgmtService();
	
	@RequestMapping("/dash/deviceSelect.do")
	 @ResponseBody
	 public Map<String, Object> deviceSelect(HttpServletRequest req, HttpServletResponse resp) {
	 	// Every response map carries "status" ("s" on success, "f" on failure) and "message"; the
	 	// client reads these keys.
	 	Map<String, Object> model = new HashMap<String, Object>();
	 	String status = "f";
	 	String message = "";
	 	
	 	// With no group_id the group id stays null and is passed on as is; the list is capped at
	 	// 1000 devices.
	 	Integer groupId = getParamInteger(req, "group_id", null);
	 	
	 	List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);

	 	// Only a null list counts as failure. An empty list is still a success with no devices.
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
	 * Kept so old callers still get a fixed success reply. It reads and changes nothing.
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
	
	@RequestMapping("/dash/loadWidgetLayout.do")
    @ResponseBody
    public Map<String, Object> loadWidgetLayout(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        // The tab defaults to 1 when no tabNo is sent.
        int tabNo = getParamInteger(req, "tabNo", 1);

        List<WidgetMgmtVO> listVo = widgetMgmtService.selectWidgetContent(tabNo);
        List<WidgetMgmtVO> widgetList = Lists.newArrayList();

        DeviceMgmtVO deviceVo = null;
        Set<String> set = new HashSet<String>();
        for( WidgetMgmtVO vo : listVo ) {
        	deviceVo = groupDeviceMgmtService.selectDevice( vo.getDeviceId() );
        	// Widgets whose device no longer exists are left out of the response. Their stored
        	// rows are not touched.
        	if( deviceVo == null ) {
        		set.add( String.valueOf( vo.getDeviceId() ) );
        		continue;
        	}
        	
        	vo.setDeviceName( deviceVo.getDeviceName() );
        	vo.setDeviceTitle(deviceVo.getDeviceName() + " (" + deviceVo.getDeviceIp() + ") ");
        	vo.setDeviceTruncTitle(getTruncDeviceName(deviceVo.getDeviceName()) + " (" + deviceVo.getDeviceIp() + ") ");
        	
        	// A widget with no saved title falls back to the truncated device title.
        	if( StringUtils.isEmpty( vo.getTitle() ) ) {
        		vo.setTitle( vo.getDeviceTruncTitle() );
        	}
        	
        	widgetList.add( vo );
        }
        
        model.put("widgetList", widgetList);
        model.put("status", "s");
        return model;
    }
	
	@RequestMapping("/dash/saveWidgetLayout.do")
    @ResponseBody
    public Map<String, Object> saveWidgetLayout(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        // Demo users are turned away before anything is parsed or deleted.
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
            // Parsing runs before the delete. If the contents fail to parse, the exception skips
            // the delete and the stored layout stays intact.
            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, widgetMgmtService);

            // The save replaces the whole tab: all of its rows are removed, then the parsed list
            // is inserted.
            widgetMgmtService.deleteWidgetInfoByTabNo( tabNo );
            
            // db insert
            if(listVo != null && listVo.size() > 0) {
            	
            	// Order numbers start at 1 and follow the order of the widgets in the submitted
            	// contents.
            	int widgetCount = 1;
            	for(WidgetMgmtVO vo : listVo) {
            		vo.setRegDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );
            		vo.setModDate( DateUtil.getCurrentDate( "yyyy-MM-dd HH:mm:ss" ) );
            		vo.setWidgetOrderNo(widgetCount);
            		vo.setWidgetTabNo(tabNo);
            		
            		widgetCount++;
            	}
            	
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
            
            // Existing widgets on the tab are shifted first. The new widget then takes order 0, so
            // it shows first.
            widgetMgmtService.updateWidgetOrderNoInc( tabNo );
            
            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, null);
            if(listVo != null && listVo.size() > 0) {
            	// Only the first parsed widget is stored. Any further widgets in the contents are
            	// ignored.
            	WidgetMgmtVO vo = listVo.get( 0 );
            	vo.setWidgetOrderNo( 0 );
            	vo.setWidgetId( widgetId );
            	vo.setWidgetTabNo( tabNo );
            	vo.setTitle( widgetTitle );
            	vo.setDatePeriod( datePeriod );
            	vo.setRefreshPeriod( refreshReriod );
            	// The selected monitoring items are stored as one comma-joined string, for example
            	// "a,b,c".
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
        	// An empty widgetId, or a widget not found on this tab, still reports success with no
        	// change.
        	if(!StringUtils.isEmpty(widgetId )) {
	        	WidgetMgmtVO savedVo = widgetMgmtService.selectWidgetInfoByWidgetId(widgetTabNo, widgetId);
	        	if( savedVo != null ) {
		            WidgetHtmlParser parser = new WidgetHtmlParser();
		            List<WidgetMgmtVO> listVo = parser.parseWidgets(contents, widgetMgmtService);
		            if (listVo != null && listVo.size() > 0) {
		            	for (WidgetMgmtVO vo : listVo) {
		                    // Only the submitted widget whose id matches the stored one is used.
		                    // The loop stops at the first match.
		                    if( savedVo.getWidgetId().equals( vo.getWidgetId() ) ) {
		                    	// An empty widget info leaves the stored widget unchanged. Title
		                    	// and periods are then not updated either.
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
	
	@RequestMapping("/dash/setup_dialog.html")
	 public String dialogWatch(HttpServletRequest req, HttpServletResponse resp, Model model) {
	 	List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
	 	List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();
	 	
	 	for(int i=0; i<groupList.size(); i++) {
	 		// Icon paths are built from the icon value. For example, icon 3 gives
	 		// "/assets/lsc/group/icon/group_16px_3.png".
	 		groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_" + groupList.get(i).getIcon() + ".png");
	 	}
	 	
	 	for(GroupMgmtVO group : groupList) {
	 		// A parent id of -1 marks a root group.
	 		if(group.getParentGroupId().intValue() == -1)
	 			rootGroupList.add(group);
	 	}
	 	
	 	Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();
	 	// subGroupMap keeps only direct children of root groups, keyed by root group id. Groups
	 	// further down are not in it but still get entries in deviceMap.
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
		 			
		 			// The list is put back on every match. The first child of a root therefore
		 			// creates the entry.
		 			subGroupMap.put(rootGroup.getGroupId(), subGroupList);
		 			break;
		 		}
		 	}
		}
	 	
	 	Map<Integer, List<DeviceMgmtVO>> deviceMap = Maps.newHashMap();
	 	Map<String, List<Map<String, String>>> collectMap = Maps.newHashMap();
	 	
	 	// The per-group device cap comes from configuration and defaults to 1000.
	 	int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
	 	
	 	for(GroupMgmtVO group : groupList) {
	 		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(group.getGroupId(), maxDeviceCount);
	 		for(int i=0; i<deviceList.size(); i++) {
	 			deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_" + deviceList.get(i).getIcon() + ".png");
	 		}
	 		deviceMap.put(group.getGroupId(), deviceList);
	 		
	 		for(DeviceMgmtVO dev : deviceList) {
	 			String sysObjectId = dev.getSysObjectId();
	 			String deviceId = String.valueOf(dev.getDeviceId());
	 			
	 			List<Map<String, String>> collectList = collectMgmtService.selectCollectList(Integer.valueOf(dev.getGroupId()), dev.getDeviceId(), "");
	 			for(Map<String, String> col : collectList) {
	 				String collectId = String.valueOf(col.get("collect_id"));
	 				String target = col.get("target");
	 				String moduleVersion = col.get("module_version");
	 				
					// Collections with a set module version take their target from the monitoring
					// parameters instead of the "target" column.
					if( !ModuleVersionCheck.isUnsetVersion(moduleVersion) ) {
						MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
						target = ModuleTargetUtil.getTarget(monParam);
					}
					
					String fmtCollectName = CollectDisplayUtil.getCollectTitle(sysObjectId, col.get("collect_type"), deviceId, col.get("collect_name"), col.get("module_name"), target, req.getLocale(), moduleVersion);
					col.put("fmt_collect_name", fmtCollectName);
					col.put("collect_type_file_download_flag", CollectTypeConstants.isDownloadableCollection(col.get("collect_type")) ? "1" : "0"); // 	파일 다운로드 해야 하는 콜렉션 정보 넘기기
					
					String collectType = col.get("collect_type");
					// URL collections overwrite the name set above with a URL-specific display
					// name.
					if(collectType.equals("URL")){
						col.put("fmt_collect_name", CollectDisplayUtil.getUrlDisplayName(col.get("module_name"), col.get("mon_item_param"), req.getLocale(), false));
					}
	 			}
	 			// The key is the group id and device id joined as text. For example, group 12 and
	 			// device 5 give "125". The page must build the same key to find the list.
	 			collectMap.put(group.getGroupId() + "" + dev.getDeviceId() + "", collectList);
	 		}
	 	}
	 	
	 	model.addAttribute( "rootGroupList", rootGroupList );
	 	model.addAttribute( "subGroupMap", subGroupMap );
	 	model.addAttribute( "deviceMap", deviceMap );
	 	model.addAttribute( "collectMap", collectMap );
	 	// Tab info is passed so the dialog can offer the widget tabs.
	 	model.addAttribute("tabList",  widgetMgmtService.selectWidgetTabInfoList());
	 	
		return "mon/widget/setup_dialog";
	 }
	
}
