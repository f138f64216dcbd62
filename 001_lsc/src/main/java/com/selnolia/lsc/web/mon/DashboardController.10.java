package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.WidgetConstants;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController {
	private Logger logger = LogManager.getLogger(DashboardController.class);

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

}
