package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;

/**
 * 대시보드 차트 데이터 로드 컨트롤러 
 */
@Controller
public class DashboardController extends BaseController{
	/**
	 * 로그
	 */
	private Logger logger = LogManager.getLogger(DashboardController.class);
	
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
				String cond = " and LOG_DATE >= '"+startDate+"' ";
				cond += " and COLLECT_ID in ('"+collect_id+"') ";
				if(StringUtils.isNotEmpty(endDate)) cond += " and LOG_DATE <= '"+endDate+"' ";
				
				List<Map<String, Object>> list = Lists.newArrayList();
				// 사건기반 로드 
				String collectType = c.get("collect_type");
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
