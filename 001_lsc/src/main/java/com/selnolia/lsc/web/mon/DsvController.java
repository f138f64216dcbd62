/*
 * Serves the dsv diagram screens: per-user resource items valued from the newest ResourceMonitor
 * samples, device watch dialogs built from collect rows and LogStatusCache entries, saving and
 * loading the diagram JSON, and a level-based group/device tree. Status flows one way:
 * getDeviceStatusList gives each device a status, getGroupStatusList folds those into groups
 * through mergeGroupStatus and lifts them to parent groups, and getDsv or getDsvDeviceStatus write
 * the results into diagram nodes or the response. Diagram pushes go to SyncManager on
 * executorPool, which every request shares. groupDeviceMgmtService, collectMgmtService,
 * messageSourceAccessor and the request-parameter helpers are inherited from BaseController.
 */
package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.dsv.vo.DsvMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.db.url.service.UrlContMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring keeps one controller instance by default, so dsvMgmtService, usingTreeLayout and
 * executorPool are shared by all concurrent requests.
 */
@Controller
public class DsvController extends BaseController {

	private Logger logger = LogManager.getLogger(DsvController.class);

	/**
	 * One service instance, built directly and not injected, serves every handler in this
	 * controller.
	 */
	private DsvMgmtService dsvMgmtService = new DsvMgmtService();

	/**
	 * Read once when the controller is built, so changing tree_layout needs a restart; only the
	 * value 1 selects the tree-layout branch of getDsv, and the default is 0.
	 */
	private int usingTreeLayout = ApplicationConfigUtil.getIntValue("tree_layout", 0);
	
	/**
	 * Handler that executorPool calls when a sync task cannot be accepted.
	 */
	RejectedTaskLogger rejectionHandler = new RejectedTaskLogger();
	ThreadFactory threadFactory = Executors.defaultThreadFactory();
	/**
	 * Two core threads and a queue of two: a third concurrent task waits in the queue, tasks five
	 * and six start extra threads up to four, and a seventh goes to rejectionHandler. Extra
	 * threads exit after 10 seconds idle.
	 */
	ThreadPoolExecutor executorPool =
			new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), threadFactory, rejectionHandler);	

	/**
	 * A rejected task is only logged; it is dropped and not retried, and the handler that
	 * submitted it still reports its own status.
	 */
	class RejectedTaskLogger implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			logger.warn(r.toString() + " is rejected");
		}
	}

	/**
	 * Handed to executorPool.execute as a plain Runnable, so run executes on a pool thread and
	 * start is not called here.
	 */
	class SyncThread extends Thread {
		protected boolean running = false;
		protected String dsvData = null;
		protected boolean syncAll = false;

		public SyncThread(String dsvData, boolean syncAll) {
			this.dsvData = dsvData;
			this.syncAll = syncAll;
		}

		@Override
		public void run() {
			// Each run builds its own SyncManager and sends the dsv JSON string exactly as the
			// handler prepared it.
			new SyncManager().sendDsvData(dsvData);
		}
	}

	/**
	 * Expects the base64-decoded sel_id_list to be a comma-separated list of "item_id;graph_type"
	 * pairs. Example: "cpu;line,mem;column" leaves cpu shown as a line and mem shown as a column,
	 * and every other item hidden.
	 */
	@RequestMapping("/dsv/updateDisplaySetup.do")
	public @ResponseBody Map<String, Object> updateDisplaySetup (HttpServletRequest req, HttpServletResponse resp) {
		String userId = SecurityLoginInfo.instance().getUserId();
		String status = "s";
		Map<String, Object> model = new HashMap<String, Object>();
		
		try {
			// An empty value becomes one empty entry; reading its graph type then throws, so the
			// catch reports failure after all flags have already been zeroed.
			String sel_id_list_str = getParamBase64DecodedString(req, "sel_id_list", "");
				
			String[] sel_id_list = sel_id_list_str.split(",");
			
			// Hiding everything first is what hides items that are missing from the request;
			// without this reset, items chosen earlier would stay visible.
			dsvMgmtService.updateAllResourceItemListDisplayFlgAsZero(userId);
			
			// Read once so that listed ids the user has no row for are skipped rather than
			// inserted.
			List<Map<String, Object>> list = dsvMgmtService.selectResourceItemList(userId);
			
			for (String item_info : sel_id_list) {
				String[] itemInfo = item_info.split(";");
				String item_id = itemInfo[0];
				String graph_type = itemInfo[1];
				
				Optional<Map<String, Object>> matchingObject = list.stream().
						filter(p -> p.get("item_id").equals(item_id)).
						findFirst();
				Map<String, Object> item = matchingObject.orElse(null);
				
				if (item != null) {
					//update
					Map<String, Object> paramMap = Maps.newHashMap();
					paramMap.put("user_id", userId);
					paramMap.put("item_id", item_id);
					paramMap.put("graph_type", graph_type);
					paramMap.put("display_flg", "1");
					dsvMgmtService.updateResourceItemList(paramMap);
				}
			}
			
			model.put("status", status);
			model.put("message", "");
			return model;
		} catch (Exception e) {
			logger.warn(e.getMessage());
			model.put("status", 'f');
			model.put("message", e.getMessage());
		}
		return model;
	}

	/**
	 * Returns every resource item of the user with its current value and display flag. On the
	 * first call it seeds the default list, then adds one hidden row per disk that has no row yet,
	 * and finally re-reads the list so those rows are included.
	 */
	@RequestMapping("/dsv/selectResourceItemInfo.do")
	public @ResponseBody Map<String, Object> selectResourceItemInfo(HttpServletRequest req, HttpServletResponse resp) {
		String userId = SecurityLoginInfo.instance().getUserId();
		String status = "s";
		Map<String, Object> model = new HashMap<String, Object>();
		
		JSONParser parser = new JSONParser();
		
		List<Map<String, Object>> list = dsvMgmtService.selectResourceItemList(userId);
		
		if (list.size() == 0) {
			//insert default list
			dsvMgmtService.insertDefaultResourceItemList(userId);
			list = dsvMgmtService.selectResourceItemList(userId);
		}
		
		CircularFifoQueue<Map<String, String>> resouceList = ResourceMonitor.getResourceHistory();
		// Takes the newest sample: CircularFifoQueue adds at the tail, so the last index holds the
		// most recent entry.
		Map<String, String> res =resouceList.get(resouceList.size() - 1);
		// all-disk holds a JSON object of disk name to value; it is flattened into the sample
		// below.
		String diskStr = res.get("all-disk");
		
		Set<String> nameSet = Sets.newHashSet();
		try {
			// A missing or unparsable all-disk value throws here; the catch logs it and no disk
			// rows are added.
			JSONObject disk = (JSONObject)parser.parse(diskStr);
			nameSet.addAll(disk.keySet());
			
			for(String diskName : nameSet) {
				// Stores each disk value under its own name, so createResourceItem can find it
				// through item_id, which equals the disk name for DISK rows.
				res.put(diskName, (String)disk.get(diskName));
			}
		} catch(Exception e) {
			logger.warn(e.getMessage());
		}
		
		List<String>diskNames = Lists.newArrayList(nameSet);
		// Sorting fixes the order in which new disk rows are inserted, whatever the HashSet order.
		Collections.sort(diskNames);
		
		for(String diskName : diskNames) {
		    Optional<Map<String, Object>> matchingObject = list.stream().
		    		filter(p -> p.get("item_id").equals(diskName)).
		    		findFirst();
		    Map<String, Object> item = matchingObject.orElse(null);
		    if (item == null) {
		    	//insert
				Map<String, Object> paramMap = Maps.newHashMap();
				paramMap.put("user_id", userId);
				paramMap.put("item_type", "DISK");
				// item_name holds the disk name and a message key, joined by a semicolon.
				paramMap.put("item_name", diskName + ";" + "lsc.title.usage_ratio");
				paramMap.put("item_id", diskName);
				paramMap.put("graph_type", "column");
				// New disks start hidden until the user selects them through updateDisplaySetup.
				paramMap.put("display_flg", "0");
				dsvMgmtService.insertResourceItemList(paramMap);
		    }
		}
		
		// Re-read so the disk rows inserted above appear in the result.
		list = dsvMgmtService.selectResourceItemList(userId);
			
		// Insertion order follows the query order; items whose six fields are all equal collapse
		// into one entry.
		Set<Map<String, String>> itemList = Sets.newLinkedHashSet();
		
		for (Map<String, Object> item : list) {
			String itemType = item.get("item_type") + "";
			String itemName = item.get("item_name") + "";
			String itemNamePrx = item.get("item_name_prefix") + "";
			String itemNameId = item.get("item_name_id") + "";
			String itemId = item.get("item_id") + "";
			String graph_type = item.get("graph_type") + "";
			String displayFlg = item.get("display_flg") + "";
			
			// The label comes from the message for item_name_id, with the prefix in square
			// brackets in front when the prefix string is not empty.
			if (!StringUtils.isEmpty(itemNamePrx)) {
				itemName = "[" + itemNamePrx + "]" + getMessages(itemNameId, req.getLocale());
			} else {
				itemName = getMessages(itemNameId, req.getLocale());
			}
			
			itemList.add(createResourceItem(itemType, itemName, itemId, graph_type, displayFlg, res));
		}
		
		model.put("itemList", itemList);
		model.put("status", status);
		model.put("message", "");
		return model;
	}

	/**
	 * Builds the client entry for one item, taking its value from the sample map by item id.
	 * Example: for id "cpu", res.get("cpu") becomes "value"; an id with no entry is logged and
	 * shown as "0.00".
	 */
	private Map<String, String> createResourceItem(String type, String itemName, String itemId, String graphType,
			String displayFlg, Map<String, String> res) {
		String itemValue = res.get(itemId);
		
		if (itemValue == null) {
			logger.warn("[" + itemId + "] vale null::zero");
			itemValue = "0.00";
		}
		
		Map<String, String> item = Maps.newHashMap();
		item.put("type", type);
		item.put("name", itemName);
		item.put("value", itemValue);
		item.put("id", itemId);
		item.put("graph_type", graphType);
		item.put("display", displayFlg);
		return item;
	}

	/**
	 * Like selectResourceItemInfo but covers the whole history: it returns the rows from
	 * selectResourceItemList(userId, true), seeded with defaults when that is empty, plus every
	 * sample with its disk values flattened in.
	 */
	@RequestMapping("/dsv/selectSystemInfo.do")
	public @ResponseBody Map<String, Object> selectSystemInfo(HttpServletRequest req, HttpServletResponse resp) {
		String userId = SecurityLoginInfo.instance().getUserId();
		String status = "s";
		Map<String, Object> model = new HashMap<String, Object>();
		
		JSONParser parser = new JSONParser();
		
		List<Map<String, Object>> displayItems = dsvMgmtService.selectResourceItemList(userId, true);
		
		if (displayItems.size() == 0) {
			//insert default list
			dsvMgmtService.insertDefaultResourceItemList(userId);
			displayItems = dsvMgmtService.selectResourceItemList(userId, true);
		}

		CircularFifoQueue<Map<String, String>> resouceList = ResourceMonitor.getResourceHistory();
		// Accumulates across samples, so a sample gets a key for every disk seen so far. Example:
		// if sample one has disk C and sample two has only D, sample two receives C as null and D
		// with its value.
		Set<String> diskNames = Sets.newHashSet();
	
		for (Map<String, String> res : resouceList) {
			String diskStr = res.get("all-disk");
			try {
				JSONObject disk = (JSONObject)parser.parse(diskStr);
				diskNames.addAll(disk.keySet());
				
				for(String diskName : diskNames) {
					res.put(diskName, (String)disk.get(diskName));
				}
			} catch(Exception e) {
				// A sample with no parsable all-disk is logged and left unflattened; the loop goes
				// on with the next sample.
				logger.warn(e.getMessage());
			}
		}
	
		for (Map<String, Object> item : displayItems) {
			String itemName = item.get("item_name") + "";
			String itemNamePrx = item.get("item_name_prefix") + "";
			String itemNameId = item.get("item_name_id") + "";
			
			if (!StringUtils.isEmpty(itemNamePrx)) {
				itemName = "[" + itemNamePrx + "]" + getMessages(itemNameId, req.getLocale());
			} else {
				itemName = getMessages(itemNameId, req.getLocale());
			}

			// The localized label replaces item_name inside the row maps that are returned.
			item.put("item_name", itemName);
		}
		
		model.put("resourceList", resouceList);
		model.put("displayItems", displayItems);
		model.put("status", status);
		model.put("message", "");
		return model;
	}
	@Deprecated
	public @ResponseBody Map<String, Object> selectSystemInfoOld(HttpServletRequest req, HttpServletResponse resp) {
		String status = "s";
		Map<String, Object> model = new HashMap<String, Object>();
		
		JSONParser parser = new JSONParser();

		CircularFifoQueue<Map<String, String>> resouceList = ResourceMonitor.getResourceHistory();
		Set<String> diskNames = Sets.newHashSet();
		
		for(Map<String, String> res : resouceList) {
			String diskStr = res.get("all-disk");
			try {
				JSONObject disk = (JSONObject)parser.parse(diskStr);
				diskNames.addAll(disk.keySet());
				
				for(String diskName : diskNames) {
					res.put(diskName, (String)disk.get(diskName));
				}
			} catch(Exception e) {
				logger.warn(e.getMessage());
			}
		}
	
		model.put("resourceList", resouceList);
		// diskNames is the union of disk names over all samples, in HashSet order.
		model.put("diskNames", diskNames);
		model.put("status", status);
		model.put("message", "");
		return model;
	}

	/**
	 * Builds the traffic watch dialog for one device. nodeId is either "dev_<deviceId>" or
	 * "<groupId>.<deviceId>": "dev_17" and "3.17" both give 17, and non-numeric text gives 0
	 * through NumberUtils.toInt.
	 */
	@RequestMapping("/dsv/dialog_traffic_watch.html")
	public String dialogTrafficWatch(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String nodeId = req.getParameter("nodeId");
		String linkId = req.getParameter("linkId");
		String selectedCollectId = req.getParameter("collectId");
		Integer deviceId = null;
		
		if(nodeId.startsWith("dev_")) {
			deviceId = NumberUtils.toInt(nodeId.replace("dev_", ""));
		} else {
			String devIdStr = nodeId.substring(nodeId.indexOf(".")+1);
			deviceId = NumberUtils.toInt(devIdStr);
		}
		
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		if(dev == null) {
			// A device that does not exist gets the empty dialog view and no collect data.
			return "mon/dsv/device_watch_empty";
		}
		String sysObjectId = dev.getSysObjectId();
		
		List<Map<String, String>> collectFilteredList = Lists.newArrayList();
		
		// Only SNP collects are loaded; the loop below keeps just the traffic ones.
		List<Map<String, String>> tmpCollectList = collectMgmtService.selectCollectList(null, deviceId, "SNP");
		
		long startTm = System.currentTimeMillis();
		
		for(Map<String, String> c : tmpCollectList) {
			String collectId = String.valueOf(c.get("collect_id"));
			String collectType = c.get("collect_type");
			
			String collectName = c.get("collect_name");
			String moduleName = c.get("module_name");
			
			// Keeps collects named bps, cps, bps_i or bps_o, compared without case; all others are
			// left out of collectFilteredList.
			if(!collectName.equalsIgnoreCase("bps") && !collectName.equalsIgnoreCase("cps")
					&& !collectName.equalsIgnoreCase("bps_i") && !collectName.equalsIgnoreCase("bps_o")) {
				continue;
			}
			
			BigDecimal multiplicand = BigDecimal.valueOf(1L);
			
			if(collectName.equalsIgnoreCase("cps")) {
				// Only cps values are scaled by 8 to give the "bps" field; the other names keep a
				// factor of 1.
				multiplicand = BigDecimal.valueOf(8L);
			}
			
			String targetInterfaceName = "";
			String moduleVersion = c.get("module_version");
			// Modules with a set version take their target interface from the monitoring
			// parameter; otherwise the collect row's own target column is used.
			if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
				MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(Integer.valueOf(collectId));
				targetInterfaceName = ModuleTargetUtil.getTarget(monParam);
				c.put("target", targetInterfaceName);
			} else {
				targetInterfaceName = c.get("target");
			}
		
			CacheItem data = LogStatusCache.instance().selectCollectLastLog(
					Integer.valueOf(NumberUtils.toInt(collectId)));

			if(data != null) {
				String date = "-";
				String time = "-";
				try {
					// Date and seconds are joined and expected as yyyyMMddHHmmss: characters 0–8
					// are the date, 8–14 the time. On a failure each field keeps the value it had
					// reached, starting from "-".
					String logDate = data.getLogDate() + data.getLogSec();
					date = logDate.substring(0, 8);
					date = DateUtil.convertToTargetFormatDateStringByPattern(date, "yyyyMMdd", "yyyy-MM-dd");
					time = logDate.substring(8, 14);
					time = DateUtil.convertToTargetFormatDateStringByPattern(time, "HHmmss", "HH:mm:ss");
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
				MonitorStatus logStatus = MonitorStatus.fromInteger(data.getLogStatus());

				c.put("log_date", date);
				c.put("log_time", time);
				c.put("log_data", data.getLogData());
				c.put("log_status", logStatus.getValue() + "");
				c.put("log_status_disp", MonitorStatus.toDisplayString(logStatus, req.getLocale()));
				c.put("warn_msg", data.getWarnMsg());

				String observeVal = data.getObserveVal();
				String observeVal2 = data.getObserveVal2();	
				
				String value = "";
				String valueAsBps = "";
				
				// The two observed values are added. Example for cps: 100 and 25 give "125" as the
				// value and "1000" as bps. When the first value is empty, value and bps both stay
				// "".
				if(!StringUtils.isEmpty(observeVal)) {
					BigDecimal value1 = NumberUtils.createBigDecimal(observeVal);
					
					if(!StringUtils.isEmpty(observeVal2)) {
						value1 = value1.add(NumberUtils.createBigDecimal(observeVal2));
					}
					
					value = value1.toString();
					value1 = value1.multiply(multiplicand);
					valueAsBps = value1.toString();
				} else {
					value = "";
				}
				
				Long colCount = data.getColCount();
				// The value before scaling is what is formatted for display; the scaled figure
				// goes only into "bps".
				String formattedVal = CollectDisplayUtil.formatDisplayValue(collectType, collectName, value, colCount, logStatus, req.getLocale());
				// Display text is cut to 50 characters.
				c.put("observe_val", TextUtils.truncateWithEllipsis(formattedVal, 50));	
				c.put("bps", valueAsBps);
			} else {
				// Without a cached log the status is blank, the value shows the localized unknown
				// text, and bps is "0".
				c.put("log_status", "");
				c.put("log_status_disp", MonitorStatus.toDisplayString(null, req.getLocale()));
				c.put("observe_val", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown", req.getLocale()));
				c.put("bps", "0");			
			}
			
			// collect_name is overwritten with the full display title, which uses the target
			// interface chosen above.
			c.put("collect_name", CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, String.valueOf(deviceId), collectName, moduleName, targetInterfaceName, req.getLocale(), moduleVersion));	
			c.put("collect_type_disp", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
			collectFilteredList.add(c);
		}
		
		long endTm = System.currentTimeMillis();
		logger.debug("dialog_watch time : " + (endTm - startTm) + " (ms)");	
		
		CacheItem devStatus = LogStatusCache.instance().selectLastDeviceStatus(deviceId);
		// A device with no cached status is shown as OK.
		MonitorStatus logStatus = MonitorStatus.OK;

		if(devStatus != null) {
			logStatus = MonitorStatus.fromInteger(devStatus.getLogStatus());
		}

		String icon = "";

		// WARNING and FAIL share the danger label; any status other than the four named ones gets
		// the inverse label.
		if(logStatus == MonitorStatus.CAUTION) {
			icon = "&nbsp;<span class='label label-warning'>";
		} else if(logStatus == MonitorStatus.WARNING) {
			icon = "&nbsp;<span class='label label-danger'>";
		} else if(logStatus == MonitorStatus.FAIL) {
			icon = "&nbsp;<span class='label label-danger'>";
		} else if(logStatus == MonitorStatus.OK) {
			icon = "&nbsp;<span class='label label-normal'>";
		} else {
			icon = "&nbsp;<span class='label label-inverse'>";
		}

		icon += MonitorStatus.toDisplayString(logStatus, req.getLocale()) + "</span>&nbsp;";	
		// Name and IP are HTML-escaped because the title is put into markup next to the raw span
		// tags above.
		String title = icon + StringEscapeUtils.escapeHtml3(dev.getDeviceName()) + " (" + StringEscapeUtils.escapeHtml3(dev.getDeviceIp()) + ")";
	
		
		model.addAttribute("title", title);
		model.addAttribute("nodeId", nodeId);
		model.addAttribute("linkId", linkId);
		model.addAttribute("collectId", selectedCollectId);
		model.addAttribute("collectList", collectFilteredList);	
		
		return "mon/dsv/device_traffic_watch_response";
	}

	/**
	 * Builds the watch dialog for every collect of a device. Monitoring parameters are loaded once
	 * as a map keyed by collect id instead of one query per collect. Any exception is logged and
	 * the same view is returned without the title and collectList attributes.
	 */
	@RequestMapping("/dsv/dialog_watch.html")
	public String dialogWatch(HttpServletRequest req, HttpServletResponse resp, Model model) {
		try {
			String nodeId = req.getParameter("nodeId");
			Integer deviceId = null;
			
			if(nodeId.startsWith("dev_")) {
				deviceId = NumberUtils.toInt(nodeId.replace("dev_", ""));
			} else {
				// Keeps only the part after the first dot, so "3.17" becomes "17".
				nodeId = nodeId.substring(nodeId.indexOf(".")+1);
				deviceId = NumberUtils.toInt(nodeId);
			}
			
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			
			if(dev == null) {
				return "mon/dsv/device_watch_empty";
			}
			
			String sysObjectId = dev.getSysObjectId();
			
			Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService.selectCollectMonitoringParamListAsMap(deviceId);
			List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, deviceId, "");
			
			
			long startTm = System.currentTimeMillis();
			
			for(Map<String, String> c : collectList) {
				
				String collectId = String.valueOf(c.get("collect_id"));
				String collectType = c.get("collect_type");
				String collectName = c.get("collect_name");
				String moduleName = c.get("module_name");	
				// Concatenation turns a null target into the text "null".
				String target = c.get("target")+"";
				String moduleVersion = c.get("module_version");
				if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
					MonitoringParamMgmtVO monParam = monParamMap.get(Integer.valueOf(collectId));
					target = ModuleTargetUtil.getTarget(monParam);
					c.put("target", target);
				}
				
				// Unlike the traffic dialog, this lookup also passes the collect type.
				CacheItem data = LogStatusCache.instance().selectCollectLastLog(
						Integer.valueOf(NumberUtils.toInt(collectId)), collectType);
	
				if(data != null) {
					String date = "-";
					String time = "-";
					try {
						String logDate = data.getLogDate() + data.getLogSec();
						date = logDate.substring(0, 8);
						date = DateUtil.convertToTargetFormatDateStringByPattern(date, "yyyyMMdd", "yyyy-MM-dd");
						time = logDate.substring(8, 14);
						time = DateUtil.convertToTargetFormatDateStringByPattern(time, "HHmmss", "HH:mm:ss");
					} catch(Exception e) {
						logger.error(e.getMessage(), e);
					}	
					MonitorStatus logStatus = MonitorStatus.fromInteger(data.getLogStatus());
	
					c.put("log_date", date);
					c.put("log_time", time);
					c.put("log_data", data.getLogData());
					c.put("log_status", logStatus.getValue() + "");
					c.put("log_status_disp", MonitorStatus.toDisplayString(logStatus, req.getLocale()));
					c.put("warn_msg", data.getWarnMsg());	
					String observeVal = data.getObserveVal();
					
					BigDecimal multiplicand = BigDecimal.valueOf(1L);
					
					if(collectName.equalsIgnoreCase("cps")) {
						multiplicand = BigDecimal.valueOf(8L);
					}
					
					// For bps and cps the two observed values are summed, and cps is then
					// multiplied by 8. Example: cps values 10 and 5 give "120". Other collect
					// names keep observeVal unchanged.
					if(collectName.equalsIgnoreCase("bps") || collectName.equalsIgnoreCase("cps")) {
						String observeVal2 = data.getObserveVal2();
						
						if(!StringUtils.isEmpty(observeVal)) {
							BigDecimal value = NumberUtils.createBigDecimal(observeVal);
							
							if(!StringUtils.isEmpty(observeVal2)) {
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
					c.put("observe_val", TextUtils.truncateWithEllipsis(formattedVal, 50));				
				} else {
					c.put("log_status", "");
					c.put("log_status_disp", MonitorStatus.toDisplayString(null, req.getLocale()));
					c.put("observe_val", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown", req.getLocale()));
				}
				
				String targetName = target;
				
				// Shortens interface names for the title. Example: "GigabitEthernet0/1" becomes
				// "Gi0/1". The checks match case exactly, so "FastEthernet" is not caught again by
				// the lowercase "ethernet" check.
				if(targetName.indexOf("GigabitEthernet") != -1) {
					targetName = "Gi" + targetName.replace("GigabitEthernet", "");
				}
				if(targetName.indexOf("FastEthernet") != -1) {
					targetName = "Fa" + targetName.replace("FastEthernet", "");
				}
				if(targetName.indexOf("ethernet") != -1) {
					targetName = "eth" + targetName.replace("ethernet", "");
				}
				
				c.put("collect_name", CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, String.valueOf(deviceId), collectName, moduleName, targetName, req.getLocale(), moduleVersion));	
				
				c.put("collect_type_disp", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
				//setting disp name
				if(collectType.equals("URL")) {
					// URL collects replace the title with a name built from the module name and
					// mon_item_param.
					c.put("collect_name", CollectDisplayUtil.getUrlDisplayName(moduleName, c.get("mon_item_param"), req.getLocale()));
				}	
				
				if(collectType.equals("VMM")) {
					// VMM collects take the title from the monitoring parameter map; a collect id
					// missing from the map fails here, and the outer catch handles it.
					MonitoringParamMgmtVO monParam = monParamMap.get(Integer.valueOf(collectId));
					c.put("collect_name", monParam.getCollectDispNameMod());
				}	
				
				// Escaping comes last, so the title is escaped whichever of the naming paths set
				// it.
				c.put("collect_name", StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}
	
			long endTm = System.currentTimeMillis();
			logger.debug("dialog_watch time : " + (endTm - startTm) + " (ms)");	
			// The device status is computed against this device's collect list, not against all
			// collects.
			CacheItem devStatus = LogStatusCache.instance().selectLastDeviceStatus(deviceId, collectList);
			MonitorStatus logStatus = MonitorStatus.OK;
	
			if(devStatus != null) {
				logStatus = MonitorStatus.fromInteger(devStatus.getLogStatus());
			}
	
			String icon = "";
	
			if(logStatus == MonitorStatus.CAUTION) {
				icon = "&nbsp;<span class='label label-warning'>";
			} else if(logStatus == MonitorStatus.WARNING) {
				icon = "&nbsp;<span class='label label-danger'>";
			} else if(logStatus == MonitorStatus.FAIL) {
				icon = "&nbsp;<span class='label label-danger'>";
			} else if(logStatus == MonitorStatus.OK) {
				icon = "&nbsp;<span class='label label-normal'>";
			} else {
				icon = "&nbsp;<span class='label label-inverse'>";
			}
	
			icon += MonitorStatus.toDisplayString(logStatus, req.getLocale()) + "</span>&nbsp;";	
			String title = icon + StringEscapeUtils.escapeHtml3(dev.getDeviceName()) + " (" + StringEscapeUtils.escapeHtml3(dev.getDeviceIp()) + ")";
		
			model.addAttribute("title", title);
			model.addAttribute("collectList", collectList);
			
			return "mon/dsv/device_watch_response";
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return "mon/dsv/device_watch_response";
	}

	/**
	 * Returns the last saved content of one URL collect; a missing or non-numeric collectId is
	 * looked up as 0.
	 */
	@RequestMapping("/dsv/getDsvUrlContents.do")
	public @ResponseBody Map<String, Object> getDsvUrlContents(HttpServletRequest req, HttpServletResponse resp) {
		String status = "s";
		SecurityLoginInfo.instance().getUserId();
		String collectId = req.getParameter("collectId");
		
		UrlContMgmtService urlContMgmtService = new UrlContMgmtService();
		List<Map<String, Object>> contentInfo = urlContMgmtService.selectLastSavedContent(NumberUtils.toInt(collectId));

		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("urlContent", contentInfo);
		model.put("status", status);
		model.put("message", "");
		return model;
	}

	/**
	 * Delegates to dsvMgmtService.updateLastGroupDeviceUpdatedTime; the response carries status
	 * "f" whatever that call does.
	 */
	@RequestMapping("/dsv/updateLastGroupDeviceUpdatedTime.do")
	public @ResponseBody Map<String, Object> updateLastGroupDeviceUpdatedTime (HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		
		model.put("status", status);
		model.put("message", "");
				
		dsvMgmtService.updateLastGroupDeviceUpdatedTime();
		return model;
	}

	/**
	 * Replaces the user's stored diagram: all earlier rows are deleted before the new one is
	 * saved, so one diagram per user remains. An exception from the service is not caught and
	 * leaves this handler.
	 */
	@RequestMapping("/dsv/saveDsv.do")
	public @ResponseBody Map<String, Object> saveDsv (HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		
		model.put("status", status);
		model.put("message", "");

		String dsvData  = getDsvData(req, "dsv");
		String userId = SecurityLoginInfo.instance().getUserId();
		// The same timestamp fills both the creation and the last-update fields.
		String createTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");		
		
		DsvMgmtVO dsv = new DsvMgmtVO();
		dsv.setData(dsvData);
		dsv.setCreateUser(userId);
		dsv.setCreateDate(createTime);
		dsv.setLastupdateUser(userId);
		dsv.setLastUpdate(createTime);
		dsvMgmtService.deleteDsvAll(userId);
		dsvMgmtService.saveDsv(dsv);
		
		model.put("status", "s");
		

		return model;
	}

	/**
	 * Queues a push of the posted diagram through SyncManager. Users other than "admin" get "s"
	 * right away and nothing is queued.
	 */
	@RequestMapping("/dsv/syncDsv.do")
	public @ResponseBody Map<String, Object> syncDsv (HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		
		model.put("status", status);
		model.put("message", "");
		
		String userId = SecurityLoginInfo.instance().getUserId();
		if(!userId.equals("admin")) {
			model.put("status", "s");
			return model;
		}
		
		String dsvData  = getDsvData(req, "dsv");
		
		// When the license is outside its grace period or authenticate returns null, nothing is
		// queued and the status stays "f".
		if(!LicenseManager.isWithinGracePeriod() || AuthManager.getInstance().authenticate() == null) {
		} else {
			SyncThread thread = new SyncThread(dsvData, false);
			executorPool.execute(thread);
			
			// "s" means the task was handed to the pool, not that data was sent; a task refused by
			// rejectionHandler still returns "s".
			status = "s";
		}
		
		model.put("status", status);
		return model;
	}

	/**
	 * Returns the user's stored diagram JSON with live statuses written into its nodes. reset=1
	 * deletes the stored diagram and returns empty data. Outside the license grace period the data
	 * also stays empty.
	 */
	@RequestMapping("/dsv/getDsv.do")
	public @ResponseBody Map<String, Object> getDsv(HttpServletRequest req, HttpServletResponse resp) {
		String resStatus = "s";
		String userId = SecurityLoginInfo.instance().getUserId();
		String resetFlg = getParamString(req, "reset", "");
		
		String dsvData = "";
		// Caps how many devices get a status; the default is 1000.
		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		
		if (resetFlg.equals("1")) {
			dsvMgmtService.deleteDsvAll(userId);
		}
		else {
			if(!LicenseManager.isWithinGracePeriod()) {
			} else {
				List<Map<String, String>> colListAll = collectMgmtService.selectCollectList(null, null, "");
				List<DeviceMgmtVO> deviceListAll = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
				List<Map<String, Object>> deviceStatusList = getDeviceStatusList(colListAll, deviceListAll);
				// Group statuses are derived from the device statuses just computed, so both
				// describe the same moment.
				List<Map<String, Object>> groupStatusList = getGroupStatusList(deviceStatusList);
				
				DsvMgmtVO dsv = dsvMgmtService.getDsv(userId);			
				
				if(dsv != null) {
					dsvData = dsv.getData();
					
					// With tree layout on, link points and the loc of lsc nodes are removed so the
					// client lays those parts out again.
					if(usingTreeLayout == 1) {
						JSONParser p = new JSONParser();
						
						try {
							JSONObject o = (JSONObject) p.parse(dsvData);
				
							List<JSONObject> nodeList = (List<JSONObject>) o.get("nodeDataArray");	
							List<JSONObject> linkList = (List<JSONObject>) o.get("linkDataArray");
							
							for(JSONObject link : linkList) {
								link.remove("points");
							}
							
							o.put("linkDataArray", linkList);
							
							for(JSONObject node : nodeList) {
								String category = (String) node.get("category");
								if(category.equalsIgnoreCase("lsc")) {
									node.remove("loc");
								}
								// Both helpers change the node object in place and return it, so
								// the reassignment leaves the list as it is; the list is already
								// updated.
								node = deviceNodeUpdate(node, deviceStatusList);
								node = groupNodeUpdate(node, groupStatusList);
							}
							
							o.put("nodeDataArray", nodeList);
							dsvData = o.toJSONString();				
						} catch(ParseException e1) {
							// On a parse error the stored string is returned without status
							// changes.
							logger.error(e1.getMessage(), e1);
						}				
					} else {
						JSONParser p = new JSONParser();
						
						try {
							JSONObject o = (JSONObject) p.parse(dsvData);
			
							List<JSONObject> nodeList = (List<JSONObject>) o.get("nodeDataArray");		
							for(JSONObject node : nodeList) {
								node = deviceNodeUpdate(node, deviceStatusList);
								node = groupNodeUpdate(node, groupStatusList);
							}
							
							o.put("nodeDataArray", nodeList);
							dsvData = o.toJSONString();				
						} catch(ParseException e1) {
							logger.error(e1.getMessage(), e1);
						}
					}
				}
			}
		}
		
		/*대쉬보드 변경된 아이콘 대응*/
		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceListIgnoreDeletion(null);
		// Runs on every path; with reset or outside the grace period dsvData is empty and the icon
		// step returns it unchanged.
		dsvData = setChangeDsvDeviceIcon(dsvData, deviceList);
		
		Map<String, Object> model = new HashMap<String, Object>();

		model.put("data", dsvData);	
		model.put("status", resStatus);
		model.put("message", "");
			
		return model;
	}
	
	/**
	 * For device nodes, clears both visibility flags and copies the status of the entry whose
	 * "groupId.deviceId" equals the node key. Example: key "3.17" matches groupId 3 and deviceId
	 * 17. A node with no match keeps its stored status, and nodes of other categories are returned
	 * untouched.
	 */
	private JSONObject deviceNodeUpdate(JSONObject node, List<Map<String, Object>> deviceStatusList) {
		String category = (String) node.get("category");
		
		
		if(category.equalsIgnoreCase("device")) {
			node.put("fire_visible", false);
			node.put("cloud_visible", false);
			String key = (String) node.get("key");
			Iterator iterator = deviceStatusList.iterator();
			while(iterator.hasNext()) {
				Map<String, Object> devSts = (Map<String, Object>)iterator.next();
				Object groupId = devSts.get("groupId");
				Object deviceId = devSts.get("deviceId");

				String curKey = groupId + "." + deviceId;
				
				if(curKey.equals(key)) {
					
					Integer deviceStatus = (Integer) devSts.get("status");
					if (deviceStatus != MonitorStatus.OK.getValue()){
						if (deviceStatus == MonitorStatus.CAUTION.getValue()){
							node.put("cloud_visible", false);
						}
						else{
							node.put("fire_visible", false);
						}
					}
					node.put("status", deviceStatus);
					
					break;
				}
			}
		}
		return node;
	}
	
	/**
	 * Group nodes are reset to OK and then take the merged status of the entry whose groupId
	 * equals the node key. Both are compared as strings, so a numeric key 5 from the JSON matches
	 * groupId 5. Groups with no entry, such as groups without devices, stay OK.
	 */
	private JSONObject groupNodeUpdate(JSONObject node, List<Map<String, Object>> groupStatusList) {
		
		String category = (String) node.get("category");
		// 그룹 노드인 경우 상태가 변경될 수 있음.
		if (!"group".equalsIgnoreCase(category)) return node;
				
		node.put("fire_visible", false);
		node.put("cloud_visible", false);
		node.put("status", MonitorStatus.OK.getValue());
		// dsv Data key: groupId
		String key = String.valueOf(node.get("key"));
		for(Map<String, Object> grpSts : groupStatusList) {
			if(String.valueOf(grpSts.get("groupId")).equals(key)) {
				node.put("status", grpSts.get("status"));
				break;
			}
		}
		
		return node;
	}

	/**
	 * Returns groups and devices for the client, deleted ones included, together with device
	 * statuses, group statuses and per-device traffic. When the user has a saved diagram, the
	 * group and device lists are requested with the last updated time; otherwise null is passed.
	 */
	@RequestMapping("/dsv/getDsvDeviceStatus.do")
	public @ResponseBody Map<String, Object> getDsvDeviceStatus(HttpServletRequest req, HttpServletResponse resp) {
		String status = "s";
		String userId = SecurityLoginInfo.instance().getUserId();
		DsvMgmtVO dsv = dsvMgmtService.getDsv(userId);
		
		List<GroupMgmtVO> groupList = Lists.newArrayList();
		List<DeviceMgmtVO> deviceList = Lists.newArrayList();
		String afterThisDate = null;
		
		if(dsv != null) {
			afterThisDate = dsvMgmtService.selectLastGroupDeviceUpdatedTime();	
		}
		
		groupList = groupDeviceMgmtService.selectGroupListIngoreDeletion(afterThisDate);		
		deviceList = groupDeviceMgmtService.selectDeviceListIgnoreDeletion(afterThisDate);
		

		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		
		// Collect and device lists are loaded once and shared by the status, group and traffic
		// computations below.
		List<Map<String, String>> colListAll = collectMgmtService.selectCollectList(null, null, "");
		List<DeviceMgmtVO> deviceListAll = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		List<Map<String, Object>> deviceStatusList = getDeviceStatusList(colListAll, deviceListAll);
		
		model.put("groupList", groupList);
		model.put("deviceList", deviceList);
		model.put("deviceStatusList", deviceStatusList);
		model.put("groupStatusList", getGroupStatusList(deviceStatusList));
		model.put("deviceTrafficList", getDeviceTrafficList(colListAll, deviceListAll));
		model.put("status", status);
		model.put("message", "");
			
		return model;
	}	
	
	/**
	 * Lays out groups and devices in up to three rows. Root groups form level 1 and every other
	 * group forms level 2, however deep it is. Devices are placed one level below their group:
	 * level 2 under a root group, level 3 under any other group. Devices are limited to the first
	 * 1000 that selectDeviceList returns.
	 */
	@RequestMapping("/col/groupDeviceByLevel.do")
	public @ResponseBody Map<String, Object> groupDeviceByLevel(HttpServletRequest req, HttpServletResponse resp)
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", "s");
		
		try {
			List<DeviceMgmtVO> devList = groupDeviceMgmtService.selectDeviceList(null, 0, 1000);
			List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupListByGroupId();
			
			int maxLevel = 1;
			Map<Integer, Integer> groupLevelMap = Maps.newHashMap();
			List<JSONObject> level1Objects = Lists.newArrayList();
			List<JSONObject> level2Objects = Lists.newArrayList();
			List<JSONObject> level3Objects = Lists.newArrayList();
			int level = 1;
			for(GroupMgmtVO grp : groupList) {
				// Non-root groups are all placed at level 2, so a nested group appears on the same
				// row as its parent.
				if(grp.isRootGroupId()) {
					level = 1;
				} else {
					level = 2;
				}
				JSONObject nodeItem = new JSONObject();
				nodeItem.put("parentKey", grp.getParentGroupId());
				nodeItem.put("key", grp.getGroupId());
				nodeItem.put("name", grp.getGroupName());
				nodeItem.put("icon", grp.getIcon());
				nodeItem.put("del", grp.getDel());
				nodeItem.put("type", "group");
				nodeItem.put("level", level);

				if(level == 1) {
					level1Objects.add(nodeItem);
				}
				
				if(level == 2) {
					level2Objects.add(nodeItem);
					maxLevel = level;
				}
			
				groupLevelMap.put(grp.getGroupId(), level);
			}
			
			for(JSONObject grp : level1Objects) {
				Integer curGroupId = (Integer) grp.get("key");
				String type = String.valueOf(grp.get("type"));
		
				if(!type.equals("group")) {
					continue;
				}
				
				for(DeviceMgmtVO dev : devList) {
					if(curGroupId != dev.getGroupId()) {
						continue;
					}
					
					// A device's level is its group's level plus one, using the map filled in the
					// loop above.
					level = groupLevelMap.get(dev.getGroupId()) + 1;

					JSONObject nodeItem = new JSONObject();
					nodeItem.put("parentKey", dev.getGroupId());
					nodeItem.put("key", dev.getDeviceId());
					nodeItem.put("ip", dev.getDeviceIp());
					nodeItem.put("name", dev.getDeviceName());
					nodeItem.put("icon", dev.getIcon());
					nodeItem.put("del", dev.getDel());
					nodeItem.put("type", "device");
					nodeItem.put("level", level);

					if(level == 2) {
						level2Objects.add(nodeItem);
					}
					
					if(level == 3) {
						maxLevel = level;
						level3Objects.add(nodeItem);
					}					
				}
			}
			
			// Walks a snapshot array of level 2. Device entries added by the previous loop fail
			// the group check, and this loop adds only to level 3.
			for (JSONObject grp : level2Objects.toArray(new JSONObject[0])) {
				Integer curGroupId = (Integer) grp.get("key");
				String type = String.valueOf(grp.get("type"));
				
				if(type.equals("group")) {
					for(DeviceMgmtVO dev : devList) {
						if(curGroupId != dev.getGroupId()) {
							continue;
						}

						level = groupLevelMap.get(dev.getGroupId()) + 1;
						
						JSONObject nodeItem = new JSONObject();
						nodeItem.put("parentKey", dev.getGroupId());
						nodeItem.put("key", dev.getDeviceId());
						nodeItem.put("ip", dev.getDeviceIp());
						nodeItem.put("name", dev.getDeviceName());
						nodeItem.put("icon", dev.getIcon());
						nodeItem.put("del", dev.getDel());
						nodeItem.put("type", "device");
						nodeItem.put("level", level);

						if(level == 3) {
							maxLevel = level;
							level3Objects.add(nodeItem);
						}	
					}
				}
			}
			
			// maxSibling is the size of the largest row.
			int maxSibling = level1Objects.size();
			
			if(level2Objects.size() > maxSibling) {
				maxSibling = level2Objects.size();
			}
			
			if(level3Objects.size() > maxSibling) {
				maxSibling = level3Objects.size();
			}	

			int perNodeWidth = 100;
			int perNodeHeight = 160;
			int spaceWidth = maxSibling * perNodeWidth;
			int lscx = 0;
			int lscy = 40;
			
			// Centers a row of n nodes, spaced perNodeWidth apart, on lscx. Example: 5 nodes give
			// -200, so they span -200 to 200; one node sits at lscx.
			int level1Offset = lscx - ((perNodeWidth / 2) * (level1Objects.size()-1));
			int level2Offset = lscx - ((perNodeWidth / 2) * (level2Objects.size()-1));
			int level3Offset = lscx - ((perNodeWidth / 2) * (level3Objects.size()-1));	
			
			// Rows are stacked 160 apart: level 1 at 160, level 2 at 320, level 3 at 480.
			int level1OffsetY = perNodeHeight;
			int level2OffsetY = level1OffsetY+perNodeHeight;
			int level3OffsetY = level2OffsetY+perNodeHeight;	
			
			if(level1Objects.size() == 1) {
				level1Offset = lscx;
			}
			
			if(level2Objects.size() == 1) {
				level2Offset = lscx;
			}
			
			if(level3Objects.size() == 1) {
				level3Offset = lscx;
			}
			
			model.put("lvl1", level1Objects);
			model.put("lvl2", level2Objects);
			model.put("lvl3", level3Objects);
			model.put("maxSibling", maxSibling);
			model.put("lscx", lscx);
			model.put("lscy", lscy);
			model.put("perNodeWidth", perNodeWidth);
			model.put("level1Offset", level1Offset);
			model.put("level2Offset", level2Offset);
			model.put("level3Offset", level3Offset);
			model.put("level1OffsetY", level1OffsetY);
			model.put("level2OffsetY", level2OffsetY);
			model.put("level3OffsetY", level3OffsetY);
			
			return model;
		} catch (Exception e) {
			// On an exception the model keeps status "s" but holds none of the layout keys.
			logger.error(e.getMessage(), e);
		}

		return model;
	}
	
	/**
	 * Pushes the posted base64 diagram through SyncManager on the pool. Without a valid license or
	 * authentication it returns "f" with a message and queues nothing. With initTree=1 it first
	 * moves the lsc node from the old position to the new one.
	 */
	@RequestMapping("/dsv/syncDsvData.do")
	public @ResponseBody Map<String, Object> syncDsvData(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		
		model.put("status", status);
		model.put("message", "");
		
		if(!LicenseManager.isWithinGracePeriod() || AuthManager.getInstance().authenticate() == null) {
			model.put("message", "No LscLicensePro.");
			return model;
		} else {
			String dsvData = getParamBase64DecodedString(req, "dsv", "");
		
			int initTree = getParamInteger(req, "initTree", 0);
			String initX = getParamString(req, "initX", "");
			String initY = getParamString(req, "initY", "");
			String newX = getParamString(req, "newX", "");
			String newY = getParamString(req, "newY", "");
			
			if(initTree == 1) {
				JSONParser p = new JSONParser();
			
				try {
					JSONObject o2 = (JSONObject) p.parse(dsvData);
					List<JSONObject> nodeList = (List<JSONObject>) o2.get("nodeDataArray");
					
					for(JSONObject node : nodeList) {
						String category = (String) node.get("category");
						// Only the first lsc node is examined; the break below ends the loop
						// whether or not its position matched.
						if(!category.equalsIgnoreCase("lsc")) {
							continue;
						}
						
						String location = (String) node.get("loc");
						
						// loc is "x y" separated by one space. Example: loc "0 40" with initX "0",
						// initY "40", newX "120" and newY "80" becomes "120 80"; any other loc is
						// kept.
						String[] parts = location.split(" ");
						
						if(parts[0].equals(initX) && parts[1].equals(initY)) {
							String newLoc = newX + " " + newY;
							node.put("loc", newLoc);							
						}
						
						break;
					}	
					
					o2.put("nodeDataArray", nodeList);	
					dsvData = o2.toJSONString();
					
				}catch(ParseException e1) {
					// On a parse error the diagram is still queued, in its decoded but unmodified
					// form.
					logger.error(e1.getMessage(), e1);
				}				
			}
			
			SyncThread thread = new SyncThread(dsvData, false);
			executorPool.execute(thread);
		}
		
		// "s" is returned even when the pool refuses the task.
		model.put("status", "s");				
		return model;
	}
	
	/**
	 * Passes dsv_target_id and dsv_destiny_id to insertDsvSelectedByUserId and maps its result:
	 * positive means success, negative returns the no-dsv-data message, and zero returns the
	 * generic failure message.
	 */
	@RequestMapping("/dash/dsvExport.do")
	public @ResponseBody Map<String, Object> dsvExport(HttpServletRequest req, HttpServletResponse resp) {

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";
		DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		String dsvTargetId = getParamString(req, "dsv_target_id", "");
		String dsvDestinyId = getParamString(req, "dsv_destiny_id", "");
		
		try {
			int rtnValue = dsvMgmtService.insertDsvSelectedByUserId(dsvTargetId, dsvDestinyId);
			if(rtnValue > 0)
				status = "s";
			else if (rtnValue < 0){
				status = "f";   
				message = messageSourceAccessor.getMessage("lsc.dsv.export.dsv.no_dsv_data");
			}
			else if (rtnValue == 0) {
				status = "f";   
				message = messageSourceAccessor.getMessage("lsc.common.msg.fail_process_msg");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// An exception keeps status "f" and returns its own message text.
			message = e.getMessage();
		}

		model.put("message", message);
		model.put("status", status);
		
		return model;
	}	
	
	/**
	 * Gives one entry per device, in the order of deviceListAll, holding its group, id, name and
	 * last cached status as an int; a device with nothing cached counts as OK.
	 */
	protected List<Map<String, Object>> getDeviceStatusList(List<Map<String, String>> colListAll,
			List<DeviceMgmtVO> deviceListAll) {
		List<Map<String, Object>> deviceList = Lists.newArrayList();

		for (DeviceMgmtVO dev : deviceListAll) {
			CacheItem devStatus = LogStatusCache.instance().selectLastDeviceStatus(dev.getDeviceId(), colListAll);
			MonitorStatus logStatus = MonitorStatus.OK;

			if (devStatus != null) {
				logStatus = MonitorStatus.fromInteger(devStatus.getLogStatus());
			}

			Map<String, Object> devSts = Maps.newHashMap();
			
			devSts.put("groupId", dev.getGroupId());						
			devSts.put("deviceId", dev.getDeviceId());	
			devSts.put("deviceName", dev.getDeviceName());	
			devSts.put("status", logStatus.getValue());
			
			deviceList.add(devSts);			
		}

		return deviceList;
	}
	
	/**
	 * Folds device statuses into one status per group with mergeGroupStatus, then lifts them to
	 * parent groups. The LinkedHashMap keeps groups in first-seen order, and parents added later
	 * come at the end. Example: a group with one OK and one CAUTION device gets CAUTION; adding a
	 * FAIL device makes it FAIL.
	 */
	protected List<Map<String, Object>> getGroupStatusList(List<Map<String, Object>> deviceStatusList) {

		Map<Integer, Integer> groupStatusMap = Maps.newLinkedHashMap();

		for(Map<String, Object> devSts : deviceStatusList) {
			Integer groupId = (Integer)devSts.get("groupId");
			Integer devStatus = (Integer)devSts.get("status");

			// Entries without a group or status are skipped, so they affect no group.
			if(groupId == null || devStatus == null) {
				continue;
			}

			groupStatusMap.put(groupId, mergeGroupStatus(groupStatusMap.get(groupId), devStatus));
		}
		
		propagateToParentGroup(groupStatusMap);

		List<Map<String, Object>> groupList = Lists.newArrayList();

		for(Map.Entry<Integer, Integer> entry : groupStatusMap.entrySet()) {
			Map<String, Object> grpSts = Maps.newHashMap();
			
			grpSts.put("groupId", entry.getKey());	
			grpSts.put("status", entry.getValue());
			
			groupList.add(grpSts);
		}

		return groupList;
	}
	
	private void propagateToParentGroup(Map<Integer, Integer> groupStatusMap) {
		// propagate to parent group
		List<GroupMgmtVO> allGroupList = groupDeviceMgmtService.selectGroupListByGroupId();
		// With no groups there are no parents to update, and the map is left as it was.
		if (CollectionUtils.isEmpty(allGroupList)) return;
			
		// Parents read child statuses from this snapshot, so the result does not depend on group
		// order but moves up only one level. Example: a FAIL group under parent P under
		// grandparent G makes P FAIL, while G gets only what P's own devices gave it.
		Map<Integer, Integer> sourceMap = Maps.newHashMap(groupStatusMap);
		// completed, device status -> group status 
		for (GroupMgmtVO group : allGroupList) {
			Integer parentGroupId = group.getParentGroupId();
			// skip root groups
			if (parentGroupId == null || parentGroupId == -1) continue;
			
			Integer childStatus = sourceMap.get(group.getGroupId());
			// 대쉬보드에 표시되지 않는 하위 그룹이 있다. -> 장비 미배정 그룹 
			if (childStatus == null) continue;
				
			// The parent's current status is merged with the child's, so a parent with its own
			// devices keeps the worse of the two.
			groupStatusMap.put(parentGroupId
					, mergeGroupStatus(groupStatusMap.get(parentGroupId), childStatus));
		}
	}
	
	/**
	 * Priority is fire status, then CAUTION, then OK. An existing fire status is never replaced,
	 * so between two fire statuses the first one wins. Example: current CAUTION with FAIL gives
	 * FAIL; current FAIL with WARNING stays FAIL; current CAUTION with OK stays CAUTION.
	 */
	private int mergeGroupStatus(Integer curStatus, int devStatus) {
		
		// fire statuses win over caution, caution wins over OK
		if (curStatus != null && isFireStatus(curStatus)) return curStatus;
		if (isFireStatus(devStatus)) return devStatus;
		if (devStatus == MonitorStatus.CAUTION.getValue()) return MonitorStatus.CAUTION.getValue();

		// The first OK device of a group sets the group to OK.
		if (curStatus == null) return MonitorStatus.OK.getValue();
		return curStatus;
	}
	
	/**
	 * Any status other than OK or CAUTION counts as a fire status, including WARNING, FAIL and any
	 * other value.
	 */
	private boolean isFireStatus(int status) {
		return status != MonitorStatus.OK.getValue() && status != MonitorStatus.CAUTION.getValue();  
	}
	
	/**
	 * Gives one entry per device, in the order of deviceListAll, holding its group, id and the
	 * traffic list that LogStatusCache returns for it.
	 */
	protected List<Map<String, Object>> getDeviceTrafficList(List<Map<String, String>> colListAll,
			List<DeviceMgmtVO> deviceListAll) {
		List<Map<String, Object>> deviceList = Lists.newArrayList();

		for (DeviceMgmtVO dev : deviceListAll) {
			List<Map<String, String>> bpsList  = LogStatusCache.instance().selectDeviceTraffic(dev.getDeviceId(), colListAll);

			Map<String, Object> devSts = Maps.newHashMap();
			
			devSts.put("groupId", dev.getGroupId());						
			devSts.put("deviceId", dev.getDeviceId());	
			devSts.put("bpsList", bpsList);
			
			deviceList.add(devSts);			
		}

		return deviceList;
	}
	
	/**
	 * Updates device icon images in the stored diagram to each device's current icon, because
	 * devices may have changed icons since the diagram was saved. The result is rebuilt only after
	 * every node is done, so any failure logs and returns the original string.
	 */
	private String setChangeDsvDeviceIcon(String dsvData, List<DeviceMgmtVO> deviceList) {
		
		// Empty data, an empty device list or unparsable JSON returns the input unchanged.
		if(dsvData.isEmpty() || deviceList.isEmpty()) return dsvData;
		
		JSONObject dsvObject = MonParamJson.parseObject(dsvData);
		if (dsvObject == null) return dsvData;

		try {
			JSONArray nodeDataArray = (JSONArray)dsvObject.get("nodeDataArray");
			for(int i=0; i < nodeDataArray.size(); i++) {
				JSONObject obj = (JSONObject)nodeDataArray.get(i);
				String key = obj.get("key") + "";
				String source = obj.get("source") + "";
				String[] arry = key.split("\\.");
				
				// Only keys with exactly two dot-separated parts, "groupId.deviceId", are treated
				// as device nodes.
				if( arry.length == 2) {
					for(DeviceMgmtVO devVo : deviceList) 
						{
							String devIconId = devVo.getIcon();
							String devGroupId = devVo.getGroupId() + "";
							String deviceInfoId = devVo.getDeviceId() + "";

							
							if(key.equals(devGroupId + "." + deviceInfoId)) {
								if(!source.isEmpty()) 
								{
									// Replaces each run of two digits, any one character and "png"
									// in the image path. Example: "img/dev_05.png" with icon "12"
									// becomes "img/dev_12.png".
									source = source.replaceAll("[0-9]{2}.png", devIconId+".png");
									obj.put("source", source);
								}
								// The first device with a matching key ends the search, whether or
								// not the node had a source.
								break;
							}
						}
				}
			}
			dsvData = dsvObject.toJSONString();				
		}catch(Exception e1) {
			logger.error(e1.getMessage(), e1);
		}				
		
		return dsvData;
		
	}
}
