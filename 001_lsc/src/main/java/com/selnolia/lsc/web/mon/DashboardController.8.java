package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin.PluginWidget;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.MapComparator;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

@Controller
public class DashboardController extends BaseController {

	protected Map<String, Object> createChartDataTcpPortOcStatus(
    		WidgetMgmtVO widgetVo,
    		DeviceMgmtVO dev, List<String> monItemList,
    		Map<String, Object> model,
    		Locale locale){

		List<PortMonitoringMgmtVO> allPortList = collectMgmtService.selectPortMonitoringListOfDevice(dev.getDeviceId());


		//모니터링 항목 체크해서 필터링
		List<PortMonitoringMgmtVO> portList = Lists.newArrayList();

		if( monItemList == null || monItemList.size() <= 0){
			portList.addAll(allPortList);
		} else {
			for(PortMonitoringMgmtVO vo : allPortList){
				if( monItemList.contains(vo.getCollectId()+"") ){
					portList.add(vo);
				}
			}
		}

		String startLogDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");


		//날짜 검색 방시으로 선격
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		if(startDate.equals("")){
			startDate = startLogDate;
		}


		String condition = " and  DEVICE_ID = '" + dev.getDeviceId() + "' ";
		condition += " and LOG_DATE >= '" + startDate + "' ";
		if(!endDate.equals("")){
			condition += " and LOG_DATE <= '" + endDate + "' ";
		}

		List<Integer> collectIdList = Lists.newArrayList();


		if(portList.size() > 0){
			for( PortMonitoringMgmtVO p : portList){
				collectIdList.add(p.getCollectId());
			}
			condition  += " and COLLECT_ID in (";
			condition  += JoinUtil.joinEnclosed(collectIdList, ",", "");
			condition  += " )";
		}

		List<Map<String,String>> resultList = null;
		if(endDate.equals("")){
			resultList = logDataManagementService.selectDevicePortOcStatusList(startLogDate, condition);
		} else {
			resultList = logDataManagementService.selectDevicePortOcStatusList(startLogDate, condition, startDate, endDate);
		}

		String lastDate = "";
		for( Map<String, String> t : resultList ){

			String observeVal = t.get("observe_val");
			String logDate = t.get("log_date");
			String logSec = t.get("log_sec");

			String status = t.get("log_status");
			t.put("status", status);

			t.put("date", getShortMonthDayHourMin(logDate) );

			if(observeVal.equals("ALL OPEN")){
				t.put("label", String.valueOf(10) );
			} else if(observeVal.equals("OPEN CHECK ERR")){
				t.put("label", String.valueOf(20) );
			} else if(observeVal.equals("ALL CLOSE")){
				t.put("label", String.valueOf(30) );
			} else if(observeVal.equals("CLOSE CHECK ERR")){
				t.put("label", String.valueOf(40) );
			} else if(NumberUtils.toInt(status) == MonitorStatus.FAIL.getValue()  ) {
				t.put("label", String.valueOf(0) );
			}

			lastDate = logDate + logSec;
		}


		class CollectData{
			public String collectName;
			public String ports;
		}

		//key = 모니터링 ID
		Map<String, CollectData> collectMap = Maps.newHashMap();

		//key = 날짜
		Map<String, Map<String, String>> dateMap = Maps.newTreeMap();

		for( Map<String, String> t : resultList ){

			String collectName = t.get("collect_name");
			String collectId = String.valueOf(t.get("collect_id"));

			String date = t.get("date");

			String label = t.get("label");
			String logStatus = t.get("log_status");

			String observe_val2 = t.get("observe_val2");
			String observe_val3 = t.get("observe_val3");

			String ports = "";
			for( PortMonitoringMgmtVO p : portList){

				if(p.getCollectId() != NumberUtils.toInt(collectId)){
					continue;
				}

				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(p.getCollectId());

				MonitorParamConfig monitorModParam = null;
				if(vo != null){
					monitorModParam = new MonitorParamConfig(vo);
				}
				ports = ((JSONObject)monitorModParam.getMonItemParams().get(1)).get("mon_para_value") + "";
				break;
			}

			if(!collectMap.containsKey(collectId)){
				CollectData data = new CollectData();
				data.collectName = StringEscapeUtils.escapeHtml3(collectName);
				data.ports = ports;
				collectMap.put(collectId, data);
			}

			if( dateMap.containsKey(date) ){
				Map<String, String> m = dateMap.get(date);
				m.put(collectId + "-label", label);
				m.put(collectId + "-ports", ports);
				m.put(collectId + "-log_status", logStatus);
				m.put(collectId + "-observe_val2", observe_val2);
				m.put(collectId + "-observe_val3", observe_val3);
			} else {
				Map<String, String> m = Maps.newHashMap();
				m.put(collectId + "-label", label);
				m.put(collectId + "-ports", ports);
				m.put(collectId + "-log_status",	logStatus);
				m.put(collectId + "-observe_val2", observe_val2);
				m.put(collectId + "-observe_val3", observe_val3);
				dateMap.put(date, m);
			}
		}

		List<Map<String, String>> dateList = Lists.newArrayList();
		Iterator<String> iter = dateMap.keySet().iterator();

		while( iter.hasNext() ){
			String date = iter.next();
			Map<String, String> m = dateMap.get(date);
			m.put("date", date);
			dateList.add(m);
		}

		List<String> collectNames = Lists.newArrayList();

		Set<String> collectIds = collectMap.keySet();
		for( String collectId : collectIds){
			CollectData data = collectMap.get(collectId);
			String dispName = data.collectName + " (" + data.ports + ")";
			collectNames.add(dispName);
		}


		if(collectIdList.size() > 0){
			lastDate = getLastLogDate(collectIdList.get(0));
		}

		if( dateList != null && dateList.size() > 0 ){
			model.put("data", dateList);
			model.put("last_date",  getFormatDateTime(lastDate));
		} else {
			model.put("data", dateList);
			model.put("last_date",  lastDate);
		}

		model.put("collectIds", collectIds);
		model.put("collectNames", collectNames);

		return model;
	}
	

	protected Map<String, Object> createChartDataIfMntStatus(
    		WidgetMgmtVO widgetVo, DeviceMgmtVO dev, Map<String, Object> model,
    		Locale locale){

    	List<SnmpMonitoringMgmtVO> portList = collectMgmtService.selectIfListOfDevice(dev.getDeviceId(), "mnt_sts");

    	String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

    	//날짜 검색 방시으로 선격
    	String datePeriod = widgetVo.getDatePeriod();
    	String startDate = getStartDateFromDatePeriod(datePeriod);
    	String endDate = getEndDateFromDatePeriod(datePeriod);

    	if(startDate.equals("")){
    		startDate = logDate;
    	}

    	String condition = " and  DEVICE_ID = '" + dev.getDeviceId() + "' ";
    	condition += " and LOG_DATE >= '" + startDate + "' ";

    	if(!endDate.equals("")){
    		condition += " and LOG_DATE <= '" + endDate + "' ";
    	}

    	List<Integer> collectIdList = Lists.newArrayList();

    	if(portList.size() > 0){
    		for( SnmpMonitoringMgmtVO p : portList){
    			p.setTarget( getMonParamValueList(p.getCollectId(), 4));

	    		collectIdList.add(p.getCollectId());
    		}
    		condition  += " and COLLECT_ID in (";
    		condition  += JoinUtil.joinEnclosed(collectIdList, ",", "");
    		condition  += " )";
    	}

    	Map<String, Map<String, String>> resultMap = Maps.newHashMap();

    	List<Map<String, Object>> list = logDataManagementService.selectDeviceInterfaceMntStatusList(logDate, condition);


    	for( Map<String, Object> m : list ){
    		String port = getMonParamValueList(NumberUtils.toInt(String.valueOf(m.get("COLLECT_ID"))), 4);
    		String matchStringReplaceOpt = getMonParamValueList(NumberUtils.toInt(String.valueOf(m.get("COLLECT_ID"))), 8);

    		String val = (String)m.get("observe_val");
    		
    		Map<String, String> dataMap = new HashMap<String, String >();
    		
    		if(StringUtils.isEmpty(val)) {
    			dataMap.put("link_state","2");
    		} else {
    			String thisStatusLabel = "";
    			if(!NumberUtils.isNumber(val)) {
    				thisStatusLabel = val;
    			} else {
    				// "번호:라벨" 목록에서 값에 맞는 라벨을 찾는다
    				if(!StringUtils.isEmpty(matchStringReplaceOpt)) {
    					String[] items = matchStringReplaceOpt.split(",");
    					for(String item : items) {
    						String[] matches = item.split(":");
    						if(matches.length==2) {
    							String statusNumber=matches[0];
    							String statusLabel=matches[1];
    							if(statusNumber.equalsIgnoreCase(val)) {
    								thisStatusLabel=statusLabel;
    								break;
    							}
    						}
    					}
    				}	
    			}
    			if(StringUtils.isEmpty(thisStatusLabel)) {
    				if(val.equalsIgnoreCase("1")) {
    					dataMap.put("link_state","1");
    				} else {
    					dataMap.put("link_state","2");
    				}
    			} else {
    				if(thisStatusLabel.equalsIgnoreCase("up")) {
    					dataMap.put("link_state","1");
    				} else {
    					dataMap.put("link_state","2");
    				}
    			}
    			
    			MonitorStatus logStatus = MonitorStatus.fromInteger((String)m.get("log_status"));
    			dataMap.put("alert_state", logStatus.toString());
    		}

            dataMap.put("port", port);
    		dataMap.put("log_date", m.get("LOG_DATE") + "" + m.get("LOG_SEC") );

    		resultMap.put(dataMap.get("port"), dataMap);
    	}


		String lastDate = "";

		if(collectIdList.size() > 0){
			Integer collectId = collectIdList.get(0);
			lastDate = getLastLogDate(collectId);
		}

		if( resultMap != null && resultMap.size() > 0 ){
			model.put("port_list", portList);
			model.put("data", resultMap);
			model.put("last_date",  getFormatDateTime(lastDate));
		} else {
			model.put("port_list", portList);
			model.put("data", new HashMap<String, Map<String, String>>());
			model.put("last_date",  lastDate);
		}

		return model;
	}


	@SuppressWarnings("unused")
	@Deprecated
	protected Map<String, Object> createChartDataMemory(WidgetMgmtVO widgetVo, PluginObject pluginObject, PluginWidget widget,  DeviceMgmtVO dev, List<String> monItemList, Map<String, Object> model, Locale locale){

		String lastDate = "";
		Map<String, Map<String, String>> dateListMap = Maps.newHashMap();

		List<String> fieldDisps = Lists.newArrayList();
		List<String> fieldNames = Lists.newArrayList();
		List<String> fieldNameList = Lists.newArrayList();
		fieldNameList.addAll(widget.getFields());

		//날짜 검색 방시으로 선격
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		if( !widget.getFields().contains("rto_mem") ){
			fieldNameList.add("rto_mem");
		}

		String condition = " and  c.DEVICE_ID = '" + dev.getDeviceId() + "' ";
		condition += " and COLLECT_NAME in (" +JoinUtil.joinEnclosed(fieldNameList, ",", "'") + ")" ;


		List<SnmpMonitoringMgmtVO> targetColList = collectMgmtService.selectSnmpMonitoringList(condition);

		if( targetColList != null && targetColList.size() > 0 ){
			for( SnmpMonitoringMgmtVO colVo : targetColList ){

				if( (monItemList == null || monItemList.size() <= 0) ||  monItemList.contains(colVo.getCollectId()+"") ){

					//field 이름인 collectName + collectId
					String field = colVo.getCollectName() + colVo.getCollectId();

					String logDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");


					if(startDate.equals("")){
						startDate = logDate;
					}

					String conditionBase = " and DEVICE_ID = '" + dev.getDeviceId() + "' ";
					conditionBase += " and LOG_DATE >= '" + startDate + "' ";
					conditionBase += " and COLLECT_ID in ('" + colVo.getCollectId() +"') ";

					if(!endDate.equals("")){
						conditionBase += " and LOG_DATE <= '" + endDate + "' ";
					}


					List<Map<String, Object>> list = Lists.newArrayList();
					if( endDate.equals("") ){
						list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase);
					} else {
						list = logDataManagementService.selectDeviceObserveValueList(logDate, conditionBase, startDate, endDate);
					}

					fieldNames.add(field);
					fieldDisps.add(colVo.getCollectDispNameMod());

					int cautionCount = 0;
					int warningCount = 0;

					for( Map<String, Object> curItem : list){

						String log_date = (String)curItem.get("log_date");
						String short_date = getShortMonthDayHourMin((String)curItem.get("log_date"));

						String analysisCond = (String)curItem.get("analysis_cond");
						if(analysisCond != null && !analysisCond.isEmpty()){
							try{
								String[] arry = analysisCond.split(",");
								for(String cond : arry){
									String alertType = cond.split(":")[0];
									String alertVal = cond.split(":")[1];
									if(alertType.equals("1")){
										curItem.put("_low", alertVal);
										if(cautionCount++ < 1){
											fieldNames.add("_low");
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.low_threadhold", locale));
										}
									}
									if(alertType.equals("2")){
										curItem.put("_high", alertVal);
										if(warningCount++ < 1){
											fieldNames.add("_high");
											fieldDisps.add(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.high_threadhold", locale));
										}
									}
								}
							}catch(Exception e){}
						}

						String val = String.valueOf(curItem.get("value"));
						curItem.put(field, val);

						if( dateListMap.containsKey(log_date) ){
							Map<String, String> item = dateListMap.get(log_date);
							item.put(field, val);

							if( curItem.containsKey("_low")  ){
								item.put("_low", (String)curItem.get("_low"));
							}

							if( curItem.containsKey("_high") ){
								item.put("_high", (String)curItem.get("_high"));
							}

						} else {
							Map<String, String>  item = Maps.newHashMap();
							item.put("date", short_date);
							item.put(field, val);
							if( curItem.containsKey("_low")  ){
								item.put("_low", (String)curItem.get("_low"));
							}
							if( curItem.containsKey("_high") ){
								item.put("_high", (String)curItem.get("_high"));
							}
							dateListMap.put(log_date, item);
						}
					}

					lastDate = getLastLogDate(colVo.getCollectId());
				}
			}
		}

		List<Map<String, String>> outList = Lists.newArrayList();

		Iterator<String> logDateIter = dateListMap.keySet().iterator();
		while(logDateIter.hasNext()){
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
		model.put("last_date",  getFormatDateTime(lastDate) );

		return model;
	}

}
