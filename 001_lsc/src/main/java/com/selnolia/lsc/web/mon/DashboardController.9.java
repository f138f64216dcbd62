package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController {
	
	private Logger logger = LogManager.getLogger(DashboardController.class);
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
}
