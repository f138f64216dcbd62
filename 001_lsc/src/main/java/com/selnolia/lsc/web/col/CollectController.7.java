package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles listing, reordering and removal of collect entries for a group or device node.
 */
@Controller
public class CollectController extends BaseController {

	private Logger logger = LogManager.getLogger(CollectController.class);

	@RequestMapping(value="/col/watchMethodList.do")
	public @ResponseBody Map<String, Object> watchMethodList(HttpServletRequest req, HttpServletResponse resp) {
		Integer groupId = null;
		Integer deviceId = null;

		// node_key is split on ':' and its last segment is the id. Any key containing "dev" names
		// a device, any other a group. A non-numeric id becomes 0.
		String nodeKey = req.getParameter("node_key");	
		if(nodeKey != null && !nodeKey.isEmpty()) {
			String[] keys = nodeKey.split(":");
			if(nodeKey.contains("dev")){
				deviceId = NumberUtils.toInt(keys[keys.length - 1]);	
			} else {
				groupId = NumberUtils.toInt(keys[keys.length - 1]);
			}
		}

		List<String> tmpList = collectMgmtService.selectDistinctCollectTypeList(groupId, deviceId);
		// FTPS / FTPT 모두 FTPT(=FTP콜렉션)으로 표시되도록 처리
		LinkedHashSet<String> tmpSet = Sets.newLinkedHashSet();
		// The linked set drops repeats and keeps the order in which each type first appeared.
		for(String collectType : tmpList) {
			if(collectType.equalsIgnoreCase("FPT") || collectType.equalsIgnoreCase("FPS")){
				tmpSet.add("FPT");
			} else {
				tmpSet.add(collectType);
			}
		}
		
		List<Map<String, String>> collectTypeList = Lists.newArrayList();
		for(String collectType : tmpSet) {
			Map<String, String> item = Maps.newHashMap();
			item.put("collect_type", collectType);
			item.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
			collectTypeList.add(item);	
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("collectTypeList", collectTypeList);
		model.put("status", "s");

		return model;
	}



	/**
	 * Returns true only when the moved id is the first entry. The caller guarantees at least two
	 * entries.
	 */
	private boolean isUpperDragged(String movedId, String[] idList) {
		if(movedId.equals(idList[0])) {
			return true;
		} else {
			return false;
		}
	}
	
	@RequestMapping("/col/changeOrderNo.do")
	public @ResponseBody Map<String, Object> changeOrderNo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			String movedId = getParamString(req, "moved_id", "");
			String ids = getParamString(req, "ids", "");
			if(StringUtils.isEmpty(ids)) {
				model.put("status", "f");
				return model;
			}
			String[] idList = ids.split(",");
			// Fewer than two ids leave nothing to shift, so the request fails before any update.
			if(idList.length < 2) {
				model.put("status", "f");
				return model;
			}

			
			// An empty or non-numeric moved_id throws here, and the catch below answers "f".
			Integer movedColId = Integer.valueOf(movedId);
			Map<String, String> movedCol = collectMgmtService.selectCollect(null, null, movedColId);
			// Captured before any update, because the first loop iteration below overwrites the
			// moved row's order_no when it is idList[0].
			String movedOrderNo = String.valueOf(movedCol.get("order_no"));
			String movedDeviceId = String.valueOf(movedCol.get("device_id"));
			
			// 위에서 아래로 드래깅
			if(isUpperDragged(movedId, idList)) {
				for(int i = 0 ; i < idList.length - 1 ; i++) {
					Integer curColId = Integer.valueOf(idList[i]);
					Integer nextColId = Integer.valueOf(idList[i+1]);
					// The next row is read before the next iteration overwrites it, so every value
					// read is still the old one. Swapping read and update order would copy one
					// value down the whole list.
					Map<String, String> nextCol = collectMgmtService.selectCollect(null, null, nextColId);
					String nextOrderNo = String.valueOf(nextCol.get("order_no"));
	
					collectMgmtService.updateOrderNo(curColId + "", nextOrderNo);
				}
				Integer endColId = Integer.valueOf(idList[idList.length-1]);
				collectMgmtService.updateOrderNo(endColId + "", movedOrderNo);
	
			// 아래 에서 위로 드래깅
			} else {
				// Walks backwards so each previous row is read before it is overwritten. For ids
				// 5,6,7 with orders 1,2,3 and 7 moved, the result is 7→2, 6→1, 5→3.
				for(int i =  idList.length - 1 ; i >= 1 ; i--) {
					Integer curColId = Integer.valueOf(idList[i]);
					Integer prevColId = Integer.valueOf(idList[i-1]);
					
					Map<String, String> prevCol = collectMgmtService.selectCollect(null, null, prevColId);
					String prevOrderNo = String.valueOf(prevCol.get("order_no"));
					
					collectMgmtService.updateOrderNo(curColId + "", prevOrderNo);
				}
				Integer startColId = Integer.valueOf(idList[0]);
				collectMgmtService.updateOrderNo(startColId + "", movedOrderNo);
			}
			
			List<Map<String, String>> colList = collectMgmtService.selectCollectList(null, Integer.valueOf(movedDeviceId), "");
			colList = checkAndResetCollectOrderNo(colList);
				
			
			model.put("status", "s");

			// 감지 순서 변경 후 동기화
			SyncManager.startSync();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
		}
		return model;
	}

	/**
	 * device_id 별 order_no 의 중복을 체크하고, 중복이 있으면 해당 장비의 순서를 다시 매긴다.
	 */
	private List<Map<String,String>> checkAndResetCollectOrderNo(List<Map<String,String>> colList) {
		// 감지 중복 상태 체크
		Set<String> deviceIdSet = Sets.newHashSet();
		Set<String> colOrderSet = Sets.newHashSet();
		for(Map<String, String> col : colList) {
			String device_id = String.valueOf(col.get("device_id"));
			String del = String.valueOf(col.get("del"));
			String order_no = String.valueOf(col.get("order_no"));
			
			// Deleted rows are skipped when looking for duplicates, but the renumbering loop below
			// still counts them.
			if(del.equalsIgnoreCase("1")) continue;
			// The key is device_id:order_no, so equal order numbers on different devices are not
			// duplicates.
			String orderKey = new StringBuilder(device_id).append(":").append(order_no).toString();
			if(!colOrderSet.contains(orderKey)) {
				colOrderSet.add(orderKey);
			} else {
				deviceIdSet.add(device_id);
			}
		}
		
		if(deviceIdSet.size() > 0) {
			logger.warn("duplicated orderno exist. reset orderno forcely");
			for(String thisDeviceId : deviceIdSet) {
				// Renumbers every row of the affected device from 1 in list order, so list order
				// decides the new sequence. For orders 1,2,2 the result is 1,2,3.
				int newOrderNo = 0;
				for(Map<String, String> col : colList) {
					String curDeviceId = String.valueOf(col.get("device_id"));
					if(!thisDeviceId.equalsIgnoreCase(curDeviceId)) continue;
					newOrderNo++;
					String colId = String.valueOf(col.get("collect_id"));
					// Mutates the given maps in place, so the returned list is the same list, now
					// updated.
					col.put("order_no", new StringBuilder(String.valueOf(newOrderNo)) + "");
					collectMgmtService.updateOrderNo(colId, Integer.valueOf(newOrderNo));
				}
			}
			// Sync runs only when numbers were rewritten. A list without duplicates is returned
			// untouched.
			SyncManager.startSync();
			return colList;
		} else {
			return colList;
		}
	}
	
	@RequestMapping(value="/col/watchList.html")
	public String watchListHtml(HttpServletRequest req, HttpServletResponse resp, Model model) {
		Integer groupId = null;
		Integer deviceId = null;
		Integer showDragIcon = 0;
		
		
		String nodeKey = req.getParameter("node_key");
		if(nodeKey != null && !nodeKey.isEmpty()) {
			String[] keys = nodeKey.split(":");
			if(nodeKey.contains("dev")){
				// The drag icon is shown only for a device node, because order numbers are kept
				// per device.
				deviceId = NumberUtils.toInt(keys[keys.length - 1]);
				showDragIcon = 1;
			} else {
				groupId = NumberUtils.toInt(keys[keys.length - 1]);
			}
		}
		

		String isNssLicFree = "N";
		// Marked "Y" when the service is unavailable or authentication returns null.
		if(!LicenseManager.isServiceAvailable()) {
			isNssLicFree = "Y";
		} else if(AuthManager.getInstance().authenticate() == null){ 
			isNssLicFree = "Y";
		}

		String isLscLicFree = "N";
		// Marked "Y" once the grace period is over.
		if(!LicenseManager.isWithinGracePeriod()){
			isLscLicFree = "Y"; 
		}

		model.addAttribute("showDragIcon",  showDragIcon);
		model.addAttribute("watchList", getWatchList(req, groupId, deviceId));
		model.addAttribute("isNssLicFree", isNssLicFree);
		model.addAttribute("isLscLicFree", isLscLicFree);

		return "col/watchList";
	}
	
	
	
	protected List<Map<String, String>> getWatchList(HttpServletRequest req, Integer groupId, Integer deviceId) {
		List<Map<String, String>> collectList = null;

		try {
			Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService.selectCollectMonitoringParamByDeviceId(deviceId);
			Map<Integer, List<AlertConditionMgmtVO>> alertCondMap = collectMgmtService.selectAlertConditionListByDeviceId(deviceId);
		
			collectList = collectMgmtService.selectCollectListByOrderNo(groupId, deviceId);
			for(Map<String, String> c : collectList) {
				String  deviceIdStr  = String.valueOf(c.get("device_id"));
				String  collectType  = String.valueOf(c.get("collect_type"));
				String  collectId    = String.valueOf(c.get("collect_id"));
				String  collectName  = String.valueOf(c.get("collect_name"));
				String  moduleName   = String.valueOf(c.get("module_name"));
				String  deviceCodeName = String.valueOf(c.get("device_code_name"));
				String  sysObjectId  = String.valueOf(c.get("sys_object_id"));
				String  moduleVersion = String.valueOf(c.get("module_version"));
				String  target = String.valueOf(c.get("target"));
				
				// With a set module version, the target comes from the monitoring parameters and
				// the row's own target is ignored.
				if(!ModuleVersionCheck.isUnsetVersion(moduleVersion)){
					MonitoringParamMgmtVO monParam = monParamMap.get(Integer.valueOf(collectId));
					target = ModuleTargetUtil.getTarget(monParam);
				}

				String alertDisp = "";
				if(alertCondMap.containsKey(Integer.valueOf(collectId))) {
					List<AlertConditionMgmtVO> alerts = alertCondMap.get(Integer.valueOf(collectId));
					for(AlertConditionMgmtVO v : alerts) {
						// Conditions are joined with a raw HTML break, so the condition value is
						// HTML-escaped below before it is appended.
						if(!alertDisp.isEmpty()) alertDisp += "<br/>";
						
						String val = v.getCondValue();
						// Both a null value and the literal text "null" are treated as no
						// condition, and such entries add nothing.
						if(val != null && !val.equals("null")){
							val = StringEscapeUtils.escapeHtml4(val);
							if(v.getAlertType().equals("1")) {
								// For if_sts the caution text uses the interface-down reason in
								// place of the value and operator.
								if(collectName.equalsIgnoreCase("if_sts")) { // 네트워크 인터페이스 감지에 대해서는 알람 타이틀 수정
									alertDisp += super.getMessages("lsc.col.caution.detect", req.getLocale()) 
											+ super.getMessages("lsc.monitor.status.decision.reason.if.down", req.getLocale());									
								} else {
									alertDisp += super.getMessages("lsc.col.caution.detect", req.getLocale()) 
											+ " " + val + " " + getOperationLabel(req, v.getOperator());
								}
							}
							if(v.getAlertType().equals("2")) {
								alertDisp += super.getMessages("lsc.col.warning.detect", req.getLocale()) 
										+ " " + val + " " + getOperationLabel(req, v.getOperator());
							}
							// Operators "4" and "5" add a same or different limit label after
							// whatever type text was added.
							if(v.getOperator().equals("4")) {
								alertDisp += super.getMessages("lsc.title.limit_same", req.getLocale());
							} else if(v.getOperator().equals("5")){
								alertDisp += super.getMessages("lsc.title.limit_diff", req.getLocale());
							}
						}
					}
				}
				
				c.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
				c.put("collect_type_name_watch", CollectTypeConstants.getCollectTypeNameForWatchList(collectType, req.getLocale()));

				// URL and VMM names are built from module_name and mon_item_param, not from the
				// collect name.
				if(collectType.equals("URL") || collectType.equals("VMM")){

					c.put("collect_name", CollectDisplayUtil.getUrlDisplayName(c.get("module_name"), c.get("mon_item_param"), req.getLocale()));
				}else{
					c.put("collect_name", CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, deviceIdStr, collectName, moduleName, target, req.getLocale(), moduleVersion));
				}

				c.put("alert_disp", alertDisp);
				
				if(collectType.equals(CollectTypeConstants.getCollectTypeName("SYS", req.getLocale()))){
					if(StringUtils.isEmpty(collectName)) collectName = deviceCodeName;
					c.put("collect_name", collectName);

				}
				
				c.putAll(getIconClass(req, collectType));
			}
			// Order numbers are per device, so the duplicate check runs only for a device node,
			// the same case that shows the drag icon.
			if(deviceId != null) collectList = checkAndResetCollectOrderNo(collectList);

			
			// On an exception the result is null if the query failed, or a partly annotated list
			// if a row failed.
			return collectList;
		}catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return collectList;
	}
	@RequestMapping(value="/col/removeWatchList.do")
	public @ResponseBody Map<String, Object> removeWatchList(HttpServletRequest req, HttpServletResponse resp) {
		String[] collectIds = req.getParameterValues("collect_list[]");
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			boolean flush = false;
			// A missing collect_list[] parameter makes this loop throw, and the request answers
			// "f".
			for(String collectIdStr : collectIds) {
				Integer collectId = NumberUtils.toInt(collectIdStr);
				
				// Each removal runs with flush false, and a single sync follows after the whole
				// loop.
				Map<String, String> colObj = collectMgmtService.selectCollect(null, null, collectId);
				if(colObj == null) {
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
				} else {
					String collectType = colObj.get("collect_type");
					if(collectType.equals("SYS")) {
						// These branches replace the model map, so the response shows the result
						// of the last id processed.
						model = syslogApplicationRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("SNT")) {
						model = snmpTrapMonitoringRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("FTS")) {
						model = ftpCollectionRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("SNP")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PNG")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PMT")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("URL")) {
						model.put("status", urlMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("MTR") || collectType.equals("MTC")) {
						model.put("status", metricsMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PLG")){
						model.put("status", pluginCollectionRemove(collectId, flush));
					} else if(collectType.equals("MQT")){
						model.put("status", mqttMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("OFA")) {
						model.put("status", office365MonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("BOX")) {
						model.put("status", boxMonitoringRemove(collectId, flush));
					} else if(collectType.equals("GWA")) {
						model.put("status", gwaMonitoringRemove(collectId, flush));
					} else if(collectType.equals("ARB")) {
						model.put("status", arubaMonitoringRemove(collectId, flush));
					} else if(collectType.equals("TAC")) {
						model.put("status", tacMonitoringRemove(collectId, flush));
					} else if(collectType.equals("CTO")) {
						model.put("status", ctoMonitoringRemove(collectId, flush));
					} else {
						model.put("status", removeCollect(collectId, flush));
					}
				}
			}
			SyncManager.startSync();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", e.getMessage());
		}
		return model;
	}
	
	@RequestMapping(value="/col/removeWatch.do")
	public @ResponseBody Map<String, Object> removeWatch(HttpServletRequest req, HttpServletResponse resp) {

		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			// device_id further limits the lookup, so a collect_id under another device is
			// reported as not existing.
			Map<String, String> colObj = collectMgmtService.selectCollect(null, deviceId, collectId);
		
			if(colObj == null) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
			} else {
				String collectType = colObj.get("collect_type");
				if(collectType.equals("SYS")) {
					// flush is true here, so no separate sync call follows the single removal.
					model = syslogApplicationRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("SNT")) {
					model = snmpTrapMonitoringRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("FTS")) {
					model = ftpCollectionRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("SNP")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PNG")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PMT")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("URL")) {
					model.put("status", urlMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("MTR") || collectType.equals("MTC")) {
					model.put("status", metricsMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PLG")){
					model.put("status", pluginCollectionRemove(collectId, true));
				} else if(collectType.equals("MQT")){
					model.put("status", mqttMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("OFA")) {
					model.put("status", office365MonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("BOX")) {
					model.put("status", boxMonitoringRemove(collectId, true));
				} else if(collectType.equals("GWA")) {
					model.put("status", gwaMonitoringRemove(collectId, true));
				} else if(collectType.equals("ARB")) {
					model.put("status", arubaMonitoringRemove(collectId, true));
				} else if(collectType.equals("TAC")) {
					model.put("status", tacMonitoringRemove(collectId, true));
				} else if(collectType.equals("CTO")) {
					model.put("status", ctoMonitoringRemove(collectId, true));
				} else {
					model.put("status", removeCollect(collectId, true));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", e.getMessage());
		}
		return model;
	}

	private Map<String, Object> ftpCollectionRemove(Integer collectId, Locale locale, boolean flush) throws IOException{
		String status = removeCollect(collectId, flush);
		
		try{
			// Reloads FTP users after the collect row is removed. A reload failure is only logged,
			// and the removal status is still returned.
			FtpServerManager.getInstance().reloadUsers();
		}catch(FtpException e){
			logger.error(e.getMessage(), e);
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		return model;
	}

	@RequestMapping(value="/col/selectCollectTypeName.do")
	public @ResponseBody Map<String, Object> selectCollectTypeName(HttpServletRequest req, HttpServletResponse resp) {
		// A missing collect_type is looked up as an empty string.
		String collectType = getParamString(req, "collect_type", "");
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
		return model;
	}

	
}
