package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Collections;
import java.util.HashMap;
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

    protected Map<String, Object> createChartDataMetricsLog(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {
        String lastDate = "";

        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "MTC", monItemList);

        List<String> fieldDisps = Lists.newArrayList();  //그래프 갯수에 맞게 생성
        List<String> fieldNames = Lists.newArrayList(); //field 이름은 고유값으로 대체

        // 모니터링 항목별로 가져온다.
        for (Map<String, String> c : colInfoList) {
            String collectId = String.valueOf(c.get("collect_id"));
            String fieldDisp = "";
            if (StringUtils.isEmpty(c.get("module_name"))) {
                fieldDisp = c.get("collect_name");
            }else {
                fieldDisp = StringEscapeUtils.escapeHtml3(c.get("module_name"));
            }

            String field = new StringBuilder(String.valueOf(fieldDisp)).append(collectId).toString();

            fieldDisps.add(fieldDisp);
            fieldNames.add(field);


            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            String condition = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            condition += " and LOG_DATE >= '" + startDate +"' ";
            condition += " and COLLECT_ID in (" + collectId + " )";
            if (!endDate.equals("")) {
                condition += " and LOG_DATE <= '" + endDate +"' ";
            }

            List<Map<String, Object>> list = Lists.newArrayList();

            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition);
            } else {
                list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);
            }

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String short_date = getShortMonthDayHourMin((String) curItem.get("log_date"));

                String val = String.valueOf(curItem.get("value"));
                String analysisCond = (String) curItem.get("analysis_cond");

                Map<String, String> dataItem = null;
                if (dateListMap.containsKey(log_date)) {
                    dataItem = dateListMap.get(log_date);
                    dataItem.put(field, val);

                } else {
                    dataItem = Maps.newHashMap();
                    dataItem.put("date", short_date);
                    dataItem.put(field, val);
                }


                if (analysisCond != null && !analysisCond.isEmpty()) {
                    try {

                        // 임계치 정보는 "유형:값" 형식으로 쉼표로 구분되어 넘어 온다. (1: 하한, 2: 상한)
                        String[] conditions = analysisCond.split(",");
                        for (String cond : conditions) {
                            String alertType = cond.split(":")[0];
                            String alertVal = cond.split(":")[1];

                            if (alertType.equals("1")) {
                                String lowerLimitFieldName = new StringBuilder("_low_").append(alertVal).toString();

                                dataItem.put(lowerLimitFieldName, alertVal);
                                if (!fieldNames.contains(lowerLimitFieldName)) {

                                    fieldNames.add(lowerLimitFieldName);
                                    fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale) );
                                }
                            }

                            if (alertType.equals("2")) {
                                String upperLimitFieldName = new StringBuilder("_high_").append(alertVal).toString();

                                dataItem.put(upperLimitFieldName, alertVal);
                                if (!fieldNames.contains(upperLimitFieldName)) {

                                    fieldNames.add(upperLimitFieldName);
                                    fieldDisps.add( GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale) );
                                }
                            }
                        }

                    }catch(Exception ex) {}


                }

                dateListMap.put(log_date, dataItem);
            }

            lastDate = getLastLogDate(Integer.parseInt(collectId));
        }

        // 결과 리스트 생성
        List<Map<String, String>> outList = Lists.newArrayList();
        Iterator<String> logDateIter = dateListMap.keySet().iterator();

        while (logDateIter.hasNext()) {
            String logDate = logDateIter.next();
            Map<String, String> data = dateListMap.get(logDate);
            data.put("log_date", logDate);
            outList.add(data);
        }

        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }


    protected Map<String, Object> createChartDataMetrics(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){
        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String lastDate = "";

        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<MetricsMonitoringMgmtVO> allMetricsList = collectMgmtService.selectMetricsMonitoringList("MTR", dev.getDeviceId(), null, false);

        List<MetricsMonitoringMgmtVO> metricsList = Lists.newArrayList();
        //선택된 항목만 가져오기
        if (monItemList != null && monItemList.size() > 0) {
            //선택된 항목만 가져온다.
            for (MetricsMonitoringMgmtVO vo : allMetricsList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    metricsList.add(vo);
                }
            }
        }else {
            //선택값이 없으면 전체 항목
            metricsList.addAll(allMetricsList);
        }

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();

        for(MetricsMonitoringMgmtVO metric: metricsList) {
            //모듈명 미 정의된 대상 모듈명 처리함.
            String fieldTmp = metric.getModuleName();
            if(StringUtils.isEmpty(fieldTmp)) {
                fieldTmp = ModuleTargetUtil.getTarget(collectMgmtService.selectCollectMonitoringParamByCollectId(metric.getCollectId()));
            }
            String disp = StringEscapeUtils.escapeHtml4(fieldTmp);

            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            conditionBase += " and COLLECT_ID in ('" + metric.getCollectId() + "') ";
            conditionBase += " and LOG_DATE >= '" + startDate +"' ";
            if ( !endDate.equals("")) {
                conditionBase += " and LOG_DATE <= '" + endDate +"' ";
            }
            conditionBase += " group by LOG_DATE ";

            List<Map<String, Object>> list = Lists.newArrayList();
            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
            } else {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
            }

            String field = new StringBuilder().append(metric.getCollectId()).toString();
            fieldNames.add(field);
            fieldDisps.add(disp);

            String lowThreadHold = null;
            String highThreadHold = null;

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String formt_date = getShortMonthDayHourMin(log_date);
                String log_status = (String) curItem.get("log_status");
                if(StringUtils.isEmpty(log_status)){log_status = MonitorStatus.OK.toString();}

                String val = String.valueOf(curItem.get("value"));

                //NG인경우
                String customBullet = "";
                String lineColor = "";
                if(MonitorStatus.OK != MonitorStatus.fromInteger(log_status) && StringUtils.isEmpty(val)) {
                    customBullet = "/assets/images/redstar.png";
                    lineColor = "#f54b42";
                }

                //value 가 숫자가 아닌경우. 0으로 셋팅.
                if(!NumberUtils.isNumber(val)) {
                    val = "0";
                    curItem.put("value", val);
                }

                if (dateListMap.containsKey(log_date)) {
                    Map<String, String> item = dateListMap.get(log_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );

                } else {
                    Map<String, String> item = Maps.newHashMap();
                    item.put("date", formt_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );

                    dateListMap.put(log_date, item);
                }
            }

            Integer collectId =  metric.getCollectId();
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


        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        //모듈명으로 Disp명이 중복된경우. 넘버링 처리
        fieldDisps = getDuplicatedNameWithNumber(fieldDisps);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("data", outList);
        model.put("chart_type", "");
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }

    /*
     * CloudWatch 그래프
     */
    protected Map<String, Object> createChartDataCloudWatch(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){
        Map<String, Map<String, String>> dateListMap = Maps.newHashMap();
        String lastDate = "";

        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        List<AcwCloudWatchVO> allCwList = collectMgmtService.selectCloudWatchMonitoringList(dev.getDeviceId());

        List<AcwCloudWatchVO> cwList = Lists.newArrayList();
        //선택된 항목만 가져오기
        if (monItemList != null && monItemList.size() > 0) {
            //선택된 항목만 가져온다.
            for (AcwCloudWatchVO vo : allCwList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    cwList.add(vo);
                }
            }
        }else {
            //선택값이 없으면 전체 항목
            cwList.addAll(allCwList);
        }

        List<String> fieldDisps = Lists.newArrayList();
        List<String> fieldNames = Lists.newArrayList();
        List<String> unitList = Lists.newArrayList();

        for(AcwCloudWatchVO cw: cwList) {
            //모듈명 미 정의된 대상 모듈명 처리함.
            String fieldTmp = cw.getCollectDispNameMod();
            if(StringUtils.isEmpty(fieldTmp)) {
                fieldTmp = ModuleTargetUtil.getTarget(collectMgmtService.selectCollectMonitoringParamByCollectId(cw.getCollectId()));
            }

            String disp = StringEscapeUtils.escapeHtml4(fieldTmp);

            String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
            if (startDate.equals("")) {
                startDate = logDate;
            }

            String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
            conditionBase += " and COLLECT_ID in ('" + cw.getCollectId() + "') ";
            conditionBase += " and LOG_DATE >= '" + startDate +"' ";
            if ( !endDate.equals("")) {
                conditionBase += " and LOG_DATE <= '" + endDate +"' ";
            }
            conditionBase += " group by LOG_DATE ";

            List<Map<String, Object>> list = Lists.newArrayList();
            if (endDate.equals("")) {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
            } else {
                list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
            }

            String unit = logDataManagementService.selectAcwUnit(dev.getDeviceId(), cw.getCollectId(), logDate, startDate, endDate);

            String field = new StringBuilder().append(cw.getCollectId()).toString();
            fieldNames.add(field);
            fieldDisps.add(disp);
            unitList.add(unit);

            String lowThreadHold = null;
            String highThreadHold = null;

            for (Map<String, Object> curItem : list) {
                String log_date = (String) curItem.get("log_date");
                String formt_date = getShortMonthDayHourMin(log_date);
                String log_status = (String) curItem.get("log_status");
                if(StringUtils.isEmpty(log_status)){log_status = MonitorStatus.OK.toString();}

                String val = String.valueOf(curItem.get("value"));

                //NG인경우
                String customBullet = "";
                String lineColor = "";
                if(MonitorStatus.OK != MonitorStatus.fromInteger(log_status) && StringUtils.isEmpty(val)) {
                    customBullet = "/assets/images/redstar.png";
                    lineColor = "#f54b42";
                }


                //value 가 숫자가 아닌경우. 0으로 셋팅.
                if(!NumberUtils.isNumber(val)) {
                    val = "0";
                    curItem.put("value", val);
                }

                if (dateListMap.containsKey(log_date)) {
                    Map<String, String> item = dateListMap.get(log_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );
                } else {
                    Map<String, String> item = Maps.newHashMap();
                    item.put("date", formt_date);
                    item.put(field, val);
                    if(lowThreadHold != null) item.put("_low", lowThreadHold);
                    if(highThreadHold != null) item.put("_high", highThreadHold);
                    item.put(new StringBuilder(String.valueOf(field)).append("-customBullet").toString(), customBullet );
                    item.put(new StringBuilder(String.valueOf(field)).append("-lineColor").toString(), lineColor );
                    dateListMap.put(log_date, item);
                }
            }

            Integer collectId =  cw.getCollectId();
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


        //날짜순으로 정렬
        MapComparator comp = new MapComparator("log_date");
        Collections.sort(outList, comp);

        //모듈명으로 Disp명이 중복된경우. 넘버링 처리
        fieldDisps = getDuplicatedNameWithNumber(fieldDisps);

        model.put("fieldNames", fieldNames);
        model.put("fieldDisps", fieldDisps);
        model.put("unitList", unitList);
        model.put("data", outList);
        model.put("chart_type", "");
        model.put("graph_type", "line");
        model.put("last_date", getFormatDateTime(lastDate));
        return model;
    }

    protected Map<String, Object> createChartDataTcpPortStatus(WidgetMgmtVO widgetVo, DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale) {

        List<PortMonitoringMgmtVO> portList = Lists.newArrayList();
        List<PortMonitoringMgmtVO> allPortList = collectMgmtService.selectPortMonitoringListOfDevice(dev.getDeviceId());

        if (monItemList != null && monItemList.size() > 0 ) {
            for (PortMonitoringMgmtVO vo : allPortList) {
                if (monItemList.contains(vo.getCollectId()+"")) {
                    portList.add(vo);
                }
            }
        }else {
            portList.addAll(allPortList);
        }

        String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
        String datePeriod = widgetVo.getDatePeriod();
        String startDate = getStartDateFromDatePeriod(datePeriod);
        String endDate = getEndDateFromDatePeriod(datePeriod);

        if (startDate.equals("")) {
            startDate = logDate;
        }
        String condition = new StringBuilder(" and  DEVICE_ID = '").append(dev.getDeviceId()).append("' ").toString();
        condition += " and LOG_DATE >= '" + startDate +"' " ;
        if (!endDate.equals("")) {
            condition += " and LOG_DATE <= '" + endDate +"' ";
        }

        List<Integer> collectIdList = Lists.newArrayList();
        if(portList.size() > 0) {
            for(PortMonitoringMgmtVO p: portList) {
                collectIdList.add(p.getCollectId());
            }

            condition += " and COLLECT_ID in (" + JoinUtil.joinEnclosed(collectIdList, ",", "") + " )";
        }

        Map<String, Map<String, String>> resultMap = null;

        if (endDate.equals("")) {
            resultMap = logDataManagementService.selectDevicePortStatusList(logDate, condition);
        }else {
            resultMap = logDataManagementService.selectDevicePortStatusList(logDate, condition, startDate, endDate);
        }


        String lastDate = "";
        if(resultMap!=null && resultMap.size() > 0) {
            if(collectIdList.size() > 0) {
                lastDate = getLastLogDate(collectIdList.get(0));
            }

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
}
