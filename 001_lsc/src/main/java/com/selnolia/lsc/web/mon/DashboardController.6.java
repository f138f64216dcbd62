package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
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
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController {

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

    protected Map<String, Object> createChartDataDiskIo(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,List<String> monItemList, Map<String, Object> model, Locale locale) {
        String datePeriod = widgetVo.getDatePeriod();

        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        if(startDate.equals("")) {
            startDate = DateUtil.getDayAgoDate(1,"yyyyMMddHHmmss");
        }

        List<Map<String, Object>> colList = Lists.newArrayList();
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

}
