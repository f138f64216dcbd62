package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;
import com.selnolia.lsc.monitor.configuration.MonParamConfig;
import com.selnolia.lsc.monitor.plugin2.MonParam;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.MonParamFinder;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController {

	private Logger logger = LogManager.getLogger(DashboardController.class);
	
	private String getFormatDate(String logDate) {
		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(0, 4)+"-"+logDate.substring(4, 6)+"-"+logDate.substring(6, 8);								
		return fmtDate;
	}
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
	private String getShortHourMin(String logDate) {		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12);		
								
		return fmtDate;	
	}
	private String getShortDayHour(String logDate) {
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(6, 8)+"/"+logDate.substring(8, 10)+"h";									
		return fmtDate;
	}
	private String getShortDayHourMin(String logDate) {
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(6, 8)+"/"+logDate.substring(8, 10)+":"+logDate.substring(10, 12);									
		return fmtDate;
	}
	private String getShortMonthDayHourMin(String logDate) {
		
		if(logDate.isEmpty())
			return "-";
		
		String fmtDate = logDate.substring(4, 6)+"-"+logDate.substring(6, 8)+" "+logDate.substring(8, 10)+":"+logDate.substring(10, 12);									
		return fmtDate;
	}
	private String getDataSizeAsKB(String dataSize) {										
		Long v =Long.valueOf(dataSize);											
		Long r = v /1024;											
		return r+"KB";
	}
	private String getShortTime(String logDate) {										
		if(logDate.isEmpty())
			return "-";
		String fmtDate = logDate.substring(8, 10)+":"+logDate.substring(10, 12)+":"+logDate.substring(12, 14);											
		return fmtDate;
	}
	
	private String getTruncDeviceName(String fullDeviceName) {
		int trunc_length = 14;
		if(fullDeviceName.length()>trunc_length)
			return TextUtils.truncate(fullDeviceName, trunc_length)+"..";
		
		return TextUtils.truncate(fullDeviceName, 14)+"";																						
	}
	
	private String getMonParamValueList(Integer collectId, Integer monParamId) {
		
		MonitoringParamMgmtVO paramMgmtVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		MonParamConfig param = new MonParamConfig(paramMgmtVo);
		MonParam monParam = MonParamFinder.findMonParam(param.buildMergedParams(), monParamId);
		return monParam.getValue();
	}
	
	public String getStartDateFromDatePeriod(String datePeriod) {
		return getDateFromDatePeriod(datePeriod, true);
	}
	
	public String getEndDateFromDatePeriod(String datePeriod) {
		return getDateFromDatePeriod(datePeriod, false);
	}
	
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
	
	protected String getLastLogDate(Integer collectId) {
		String lastDate = "";
		Map<String, Object> lastLog = logDataManagementService.selectLastLog(collectId, 1);
		if(lastLog != null) 
			lastDate = (String) lastLog.get("log_date");
		
		return lastDate;
	}
	
	protected String getLastLogDate(List<Integer> collectIdList) {
		String lastDate = "";
		Map<String, Object> lastLog = logDataManagementService.selectLastLog(collectIdList, 1);
		if(lastLog != null) 
			lastDate = (String) lastLog.get("log_date");
		
		return lastDate;
	}
	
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
		} catch (IOException e1) {
			logger.error(e1.getMessage(), e1);
		} finally {
			if(is != null) { try { is.close(); } catch (IOException e) {} is = null;}
		}
		
		return data;
	}
	
	private Map<String, String> getAsStringMap(Map<String, Object> curItem){
		Map<String, String> map = Maps.newHashMap();
		for(Map.Entry<String, Object> entry : curItem.entrySet()){
			map.put(entry.getKey(), entry.getValue()!=null ? entry.getValue() + "" : null);
		}
		return map;
	}
	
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

}
