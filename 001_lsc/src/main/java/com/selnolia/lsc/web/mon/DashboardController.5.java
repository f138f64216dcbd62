package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.JoinUtil;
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
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController{
	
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
            if(startDate.equals("")) {
                list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId);
            }else {
                list = logDataManagementService.selectDevicePingTtl(dev.getDeviceId(), collectId, startDate, endDate);
            }
            if(list.size() > 0) {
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
    
    protected Map<String, Object> createChartDataLanPortStatus(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model, Locale locale) {
        String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");
        
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);
        
        // 일자 지정안될경우 1일 전 부터 조회
        if(startDate.equals("")) {
            startDate = logDate;
        }
        
        String condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and LOG_DATE >= '").append(startDate).append("' ").toString();
        if(!endDate.equals("")) {
            condition += " and LOG_DATE <= '" + endDate + "' ";
        }
        
        List<Integer> collectIdList = Lists.newArrayList();
        List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectIfListOfDevice(dev.getDeviceId(), "if_sts");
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
            dataMap.put("log_date", m.get("LOG_DATE") + "" + m.get("LOG_SEC"));
            
            resultMap.put(dataMap.get("port"), dataMap);
        }
        
        String lastDate = "";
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
            String condition = new StringBuilder(" and  c.DEVICE_ID = '").append(dev.getDeviceId()).append("' ").append(" and COLLECT_NAME in ('bps_i' , 'bps_o')  ").append(" and c.COLLECT_ID in (" + JoinUtil.joinEnclosed(monItemList, ",", ""  ) + " )").toString();
            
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
            model.put("last_date", "-");
        }
        
        return model;
    }
    

}
