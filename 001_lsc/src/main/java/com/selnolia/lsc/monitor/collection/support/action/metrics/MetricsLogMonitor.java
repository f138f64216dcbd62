/*
 * Writes log events for a metrics collection. If the current acquire status is FAIL or absent, one
 * event is written and handled and the method returns. Otherwise the displayed value of the action
 * record is split into rows: a JSON array gives one row per element, other values give one row.
 * Each row is written as a monitor log event, and each row with data also as a collect record. A
 * summary event then carries the row count in its reserved field and is passed to
 * MetricsEventHandler, which writes it to the history log and logs it with that count. Acquire
 * alerts are sent with the alert value blanked.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor.AnalysisParams;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MetricsLogMonitor extends MetricsCollector {

	class MetricsEventHandler extends LoggingMonitorHandler {
		@Override
		public void handleEvent2(MonitorResult event) {
			HlogWriter.getInstance().writeEvent(event);
			// The row count comes from the summary event's reserved field and falls back to 0 when
			// that field is not an integer.
			int logCount = NumberUtils.toInt(event.getReserved(), 0);
			writeLogWithCount(event.getMessage(), 
					event.getResultDetail(),
					logCount, 
					event.getAnalysisCond(), 
					event.getStatus(), 
					event.getError());
		}		
	}
	
	public MetricsLogMonitor(MonitorConfiguration configuration) {
		super(configuration);
		logger = LogManager.getLogger(MetricsLogMonitor.class);
	}
	
	@Override
	protected List<MonitorHandler> createEventHandler() {
		List<MonitorHandler> eventHandlers = new ArrayList<>();
		MonitorHandler eventHandler = new MetricsEventHandler();
		eventHandlers.add(eventHandler);

		return eventHandlers;
	}
	
	// Writes one event per observed row, then a summary event carrying the row count.
	@Override
	public void processLogging(ActionResult result) {
		ActionRecord value = result.getAction();
		
		int collectId = this.monitorConfig.getCollection().getCollectId();
		String monModId = this.monitorConfig.getCollection().getMonitoringParams().getMonModId();
		String analyType = this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		JSONArray observeArray = new JSONArray();
		
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();
		MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
		if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {
			// The message holds the alert status, while the event itself carries the acquire
			// status.
			String message = "status="+currentAlertStatus.getValue();
			MonitorResult event = createEvent(currentAcquireStatus, 
					value.getMonitorStart(), value.getMonitorEnd(), 
					message, 
					"", value.getDecisionReason(), retryValList, retryStatusList);
			MonitorLogWriter.getInstance().writeEvent(event);
			this.handleEvent(eventHandlers, event);
			return;
		}
		
		AnalysisParams analysisObj = this.getAnalysisValueAndCondition(analyType);
		List<ModValueObject> valueList = (List<ModValueObject>) value.getValue();
		// the first value marked for display is observed
		String observeValue = "";
		// The first value with displayUsed "1" is used. If there is none, observeValue stays ""
		// and goes through detectValueType.
		for (ModValueObject obj : valueList) {
			if (obj.getDisplayUsed().equals("1")) {
				observeValue = obj.getValue();
				break;
			}
		}
		
		List<String> rows = Lists.newArrayList();
        // A numeric value is one row. Types 0 and 1 keep the whole string as one row, and type 2
        // is expanded as a JSON array.
        if (!NumberUtils.isNumber(observeValue)) { 
			switch(detectValueType(observeValue)) {		//observeValue is string
				case 0: {
					rows.add(observeValue);
					break;
				}
				case 1: {
					rows.add(observeValue);
					break;
				}
				case 2: {
					JSONArray array = parseJsonArray(observeValue);
					// An empty array becomes a single "{}" row, which is logged as the localized
					// no-data message.
					if (array.size() == 0) {
						rows.add("{}");
						break;
					}
					for(Object o : array) {
						// Object elements are stored as JSON text and other elements through
						// toString, so each row is a string.
						if (o instanceof JSONObject) {
							JSONObject item = (JSONObject) o;
							rows.add(item.toJSONString());
						} else {
							rows.add(o.toString());
						}
					}
					break;
				}
			}
		} else {
			rows.add(observeValue);	
		}
		
		String error = "";
		//string or {} will enter the one row
		for (String row : rows) {
			String message = row;
			// A "{}" row gets the no-data text as its message and writes no collect record.
			if (row.equals("{}")) {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.nodata");
			}
			MonitorResult event = createEvent(currentAlertStatus, 
					value.getMonitorStart(), value.getMonitorEnd(), 
					message, 
					row, error, retryValList, retryStatusList);
			event.setMonitorModuleId(monModId);
			event.setObserved(observeArray.toJSONString());
			event.setAnalysis(analysisObj.getConditionArray().toJSONString());
			MonitorLogWriter.getInstance().writeEvent(event);
			
			if (!row.equals("{}")) {
				CollectRecord collectEventItem = new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
				collectEventItem.setStartTime(event.getMonitorDate());
				collectEventItem.setEndTime(event.getMonitorDate());
				CollectLogWriter.getInstance().writeEvent(collectEventItem);
			}
		}//for log row end
		// For example, "[1,2,3]" gives 3. "[]" gives the single "{}" row, so its count is set back
		// to 0.
		int rowCount = rows.size(); 
		if (observeValue.equals("[]")) {
			rowCount = 0;	//an empty array means no rows
		}
		String msg = "{\"count\":"+rowCount+"}";	//msg for display sum value: 3 records
		String val = rowCount+"";	//for get count
		//add log summary
		MonitorResult event = createEvent(value.getStatus(), 
				value.getMonitorStart(), value.getMonitorEnd(), 
				msg, 
				val, error, retryValList, retryStatusList);
		// The summary uses the action record's status, while the row events use the current alert
		// status.
		event.setMonitorModuleId(monModId);
		event.setObserved(observeArray.toJSONString());
		event.setAnalysis(analysisObj.getConditionArray().toJSONString());
		event.setReserved(rowCount+"");		//row count, 0 if nothing was observed
		// The summary is only passed to the handlers here. MetricsEventHandler writes it to the
		// history log and reads the count back from reserved.
		handleEvent(eventHandlers, event);
	}

	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
		// The alert is built from the result with both alert values blanked, then put through the
		// common acquire-alert steps with messages built from the collect name, after which the
		// result's error message is recorded.
		String collectName = getCollectName();
		AlertRecord alertObject = createAlertObject(result);
		alertObject.setAlertValue("");	//doesn't show detail information
		alertObject.setAlertValueForDisplay("");
		
		Map<String, String> messageMap = buildMessageMap(collectName);
		commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
		
		setErrorMessage(result);
	} 
	
}
