/*
 * A Spring MVC controller with two JSON endpoints for the warning log screen. releaseStatus
 * releases a monitor status by passing a generated trap message through SnmpTrapProcessor, but
 * only for a collect that has an SNMP trap monitoring record. cacheLogSelect reads the current
 * alert and warning entries from the in-memory LogStatusCache. It joins each entry with collect
 * info, monitoring parameters and alert conditions loaded from collectMgmtService, and returns one
 * list of display strings per row. The two private helpers supply a default module version and
 * group alert conditions by collect id for that join.
 */
package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.log.service.LogStatusCache;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.monitor.alert.AlertSender;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.snmptrap.handler.SnmpTrapProcessor;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WarnLogController extends BaseController {

	private Logger logger = LogManager.getLogger(WarnLogController.class);

	/**
	 * Returns status "s" when the collect id has a trap monitoring record, otherwise "f" with a
	 * message; a missing col_id or mon_status parameter arrives as null.
	 */
	@RequestMapping(value="/warn/releaseStatus.do")
	public @ResponseBody Map<String, Object> releaseStatus(
			HttpServletRequest req, HttpServletResponse resp) {

		Integer collectId = this.getParamInteger(req, "col_id", null);
		Integer monStatus = this.getParamInteger(req, "mon_status", null);
		MonitorStatus status = MonitorStatus.fromInteger(monStatus);

		SnmpTrapMonitoringMgmtVO trapObj = collectMgmtService.selectSnmpTrapMonitoring(collectId);

		if (trapObj != null)
		{
			Date trapDate = new Date();
			String trapMessage = "status released.";
			// A new processor is built for each request, and handleTrap receives the current time,
			// a fixed release message, the requested status and an empty string.
			SnmpTrapProcessor processor = new SnmpTrapProcessor();
			processor.handleTrap(trapObj, trapDate, trapMessage, status, "");

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("status", "s");
			return map;
		}
		else
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("status", "f");
			map.put("message", "Not support operation.");
			return map;
		}
	}

	@RequestMapping(value="/warn/cacheLogSelect.do")
	public @ResponseBody Map<String, Object> cacheLogSelect(
			HttpServletRequest req, HttpServletResponse resp) {
		String orderDirection = this.getParamString(req, "order[0][dir]", "desc");
		Integer pageNum = this.getParamInteger(req, "page_num", 1);
		// A page number below 1 is clamped to 1, so startNum is never negative; for example, page
		// 3 with 10 rows gives a startNum of 20.
		if (pageNum < 1) {
			pageNum = 1;
		}
		int rowNum = this.getParamInteger(req, "row_num", 10);
		int startNum = (pageNum - 1) * rowNum;
		int draw = this.getParamInteger(req,  "draw", 0);
		Integer group_id = this.getParamInteger(req, "group_id", null);
		Integer device_id = this.getParamInteger(req, "device_id", null);
		Integer pCollectId = this.getParamInteger(req, "collect_id", null);
		// Any direction other than exactly "desc" gives false.
		boolean isDesc = orderDirection.equals("desc");
		int lastPageFlg = 0;

		List<List> list = new ArrayList<>();

		List<CacheItem> cacheLogList = Lists.newArrayList();
		try {
			cacheLogList = LogStatusCache.instance().selectAlertWarningList();

			// The flag becomes 1 only when the cache holds fewer entries than one page and a page
			// after the first was requested.
			if (cacheLogList.size() < rowNum && pageNum > 1) {
				lastPageFlg = 1;
			}

			String pCollectType = null;
			Map<Integer, Map<String, String>> colMap
			= this.collectMgmtService.selectCollectListAsMap(null, null, pCollectType);
			Map<Integer, MonitoringParamMgmtVO> monParamMap
				= this.collectMgmtService.selectCollectMonitoringParamListAsMap();
			// Key設定
			Map<Integer, List<AlertConditionMgmtVO>> alertConditionMap =
					buildAlertConditionListAsMapWithCollectIdKey(this.collectMgmtService.selectAlertConditionList(null));

			for (CacheItem cacheItem : cacheLogList) {


				// Cache entries whose collect id is missing from the collect map produce no row.
				Map<String, String> colInfo = colMap.get(cacheItem.getCollectId());
				if(colInfo == null) {
					continue;
				}
				String module_name = colInfo.get("module_name");
				String collect_name = colInfo.get("collect_name");
				String target = colInfo.get("target");
				String observeVal = cacheItem.getObserveVal();
				String sys_object_id = colInfo.get("sys_object_id");
				String collect_type = colInfo.get("collect_type");
				String deviceName = colInfo.get("device_name");
				String deviceIP = colInfo.get("device_ip");
				String collectDel = colInfo.get("del");

				// String.valueOf turns a missing mon_action into the text "null", so monAction is
				// never null here and only an explicit "0" skips the entry.
				String monAction = String.valueOf(colInfo.get("mon_action"));
				if (monAction != null && monAction.equals("0")) {
					continue;
				}
				MonitoringParamMgmtVO monParam = monParamMap.get(cacheItem.getCollectId());
				String moduleVersion = getModuleVersion(monParam);

				// Only collects whose del value is "0" produce a row; if del is null, the
				// exception reaches the outer catch and the rows built so far are returned.
				if (collectDel.equals("0")) {
					// For a versioned module, the target comes from the monitoring parameters, and
					// module_name takes the place of collect_name when the title is built.
					if(!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {

						if (monParam != null) {
							target = ModuleTargetUtil.getTarget(monParam);
						}
						collect_name = module_name;
					}


					String alert = "";
					List<AlertConditionMgmtVO> alertCondList = alertConditionMap.get(cacheItem.getCollectId());
					if (alertCondList == null) {
						alertCondList = Lists.newArrayList();
					}

					// For bps and cps, the two observed values are added and cps is multiplied by
					// 8: observeVal "100" and observeVal2 "50" give "1200" for cps and "150" for
					// bps, and an empty first value leaves an empty display.
					if(!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
						BigDecimal multiplicand = BigDecimal.valueOf(1);
						if (collect_name.equalsIgnoreCase("cps")) {
							multiplicand = BigDecimal.valueOf(8);
						}
						if (collect_name.equalsIgnoreCase("bps")
								|| collect_name.equalsIgnoreCase("cps")) {
								String observeVal2 = cacheItem.getObserveVal2();
								if (!StringUtils.isEmpty(cacheItem.getObserveVal())) {
									BigDecimal value = NumberUtils.createBigDecimal(cacheItem.getObserveVal());
									if (!StringUtils.isEmpty(observeVal2)) {
										value = value.add(NumberUtils.createBigDecimal(observeVal2));
									}
									value = value.multiply(multiplicand);
									observeVal = value.toString();
								}else {
									observeVal = "";
								}
							}
						// A non-empty collect name on the cache item replaces module_name in the
						// title.
						if (!cacheItem.getCollectName().isEmpty()) {
							module_name = cacheItem.getCollectName();
						}

						alertCondList = AlertSender.filterConditions(alertCondList);
					}


					// Each condition becomes "<caution or warning title>:<value> <above or below
					// text>", and the parts are joined with ", "; an alert type other than 1 or 2,
					// or an operator other than 1 or 3, leaves that part out.
					for (AlertConditionMgmtVO vo : alertCondList) {
						String msg = "";
						if (vo.getAlertType().equals("1")) {
							msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution");
						} else if (vo.getAlertType().equals("2")) {
							msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning");
						}
						msg += ":" + vo.getCondValue();
						if (vo.getOperator().equals("1")) {
							msg += " " + GlobalMessageSourceAccessor.instance().getMessage(
									"lsc.title.alert.operator.above");
						} else if (vo.getOperator().equals("3")) {
							msg += " " + GlobalMessageSourceAccessor.instance().getMessage(
									"lsc.title.alert.operator.below");
						}
						if (!alert.isEmpty()) {
							alert += ", ";
						}
						alert += msg;
					}

					// constructing output
					List<String> item = new ArrayList<String>();
					// The column order (status, date, device name, IP, title, value, collect type,
					// warning message, alert text, collect id) is positional, so any reader of
					// these rows depends on it.
					item.add(MonitorStatus.fromInteger(cacheItem.getLogStatus()).getValue() + "");
					String alertDate = cacheItem.getLogDate();
					// A log date shorter than the 14-character pattern gets the seconds value
					// appended, so a 12-character date plus a 2-character seconds value fills
					// yyyyMMddHHmmss.
					if (alertDate.length() < "yyyyMMddHHmmss".length()) {
						alertDate += cacheItem.getLogSec();
					}
					String formattedAlertDate = DateUtil.convertToTargetFormatDateStringByPattern(
							alertDate
							, "yyyyMMddHHmmss"
							, "yyyy-MM-dd HH:mm:ss");
					item.add(formattedAlertDate);
					item.add(deviceName);
					item.add(deviceIP);
					item.add(CollectDisplayUtil.buildCollectTitle(sys_object_id,
							collect_type,
							String.valueOf(colInfo.get("device_id")),
							collect_name, module_name, target,
							req.getLocale(), moduleVersion));
					item.add(CollectDisplayUtil.formatDisplayValue(collect_type, collect_name, observeVal, cacheItem.getColCount(),
							MonitorStatus.fromInteger(cacheItem.getLogStatus()),
							req.getLocale()));
					item.add(collect_type);
					item.add(cacheItem.getWarnMsg());
					item.add(alert);
					item.add(cacheItem.getCollectId() + "");
					list.add(item);
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the response still carries status "s" with whatever rows
			// were built before it.
			logger.error(e.getMessage(), e);
		}
		Map<String, Object> map = new HashMap<String, Object>();

		// Both totals equal the number of rows returned.
		map.put("recordsTotal", list.size());
		map.put("recordsFiltered", list.size());
		map.put("data", list);
		map.put("status", "s");
		return map;
	}

	/**
	 * A collect without monitoring parameters is given version "0".
	 */
	private String getModuleVersion(MonitoringParamMgmtVO monParam) {
		if (monParam != null) {
			return monParam.getVersion();
		} else {
			return "0";
		}
	}


	/**
	 * Conditions are grouped by collect id into a HashMap of ArrayLists; a collect with no
	 * conditions has no key, which is why the caller substitutes an empty list.
	 */
	private Map<Integer, List<AlertConditionMgmtVO>> buildAlertConditionListAsMapWithCollectIdKey(List<AlertConditionMgmtVO> alertCondListAll) {
		Map<Integer, List<AlertConditionMgmtVO>> alertConditionMap = alertCondListAll.stream().
				collect(Collectors.groupingBy(AlertConditionMgmtVO::getCollectId,
						HashMap::new,
						Collectors.toCollection(ArrayList::new)));
		return alertConditionMap;
	}
}
