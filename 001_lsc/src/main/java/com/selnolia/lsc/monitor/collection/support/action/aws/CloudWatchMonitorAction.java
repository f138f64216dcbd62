/*
 * Polls one CloudWatch metric statistic each collection cycle and turns it into a monitor status,
 * a logged event and alerts. processQuery computes a time window that ends at the monitoring time
 * and calls queryCloudWatch. It packs the code, value and unit into three ModValueObject entries,
 * rates the value against warning and then caution thresholds, and stores the alert type in an
 * inherited field. processLogging, processAcquireAlerting and processMonitorAlerting later read
 * the resulting ActionRecord: the first builds an event from entries flagged for display, and the
 * other two build an AlertRecord plus mail texts for the base class's alert handling.
 */
package com.selnolia.lsc.monitor.collection.support.action.aws;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.CliShellConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.cloudwatch.AwsCloudWatchClient;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CloudWatchMonitorAction  extends AbstractMonitor{
	protected static final Logger LOGGER = LogManager.getLogger(CloudWatchMonitorAction.class); 
	protected String targetName = null;
	/**
	 * Client that performs the metric request in queryCloudWatch; each action instance holds its
	 * own.
	 */
	protected AwsCloudWatchClient cloudWatchClient = new AwsCloudWatchClient();
	private static final SyncDataService syncService = new SyncDataService();
	public CloudWatchMonitorAction(MonitorConfiguration configuration) {
		super(configuration);
		commonWatchInitial(configuration);
		
	}
	
	@Override
	protected ActionRecord processQuery() {
		try {
			CliShellConfiguration pollingConfig = (CliShellConfiguration) monitorConfig.getCollection();

			String datePattern = "yyyy-MM-dd'T'HH:mm:ss+09:00";
			
			// Falls back to 300 seconds when the configured interval is missing or not an integer.
			Integer  monitoringIntervalSec = NumberUtils.toInt(monitorConfig.getCollection().getMonitorInterval(), 5 * 60);
			
			// The window start lies interval × ratio seconds before the monitoring time, so with
			// 300 and the default 2 the query covers the 600 seconds before it.
			Integer correctionRatio = ApplicationConfigUtil.getIntValue("acw_correction_ration", 2);
			//取得履歴開始時間
			Date dtStart =DateUtil.getSecondAgoDate(monitorConfig.getMonitoringDatetime(), monitoringIntervalSec * correctionRatio);
			
			String startDateTime = DateUtil.formatTimeZoneDate(dtStart, datePattern, ZoneId.systemDefault().getId());
			
			//監視時間
			String endDateTime = DateUtil.formatTimeZoneDate(monitorConfig.getMonitoringDatetime(), datePattern, ZoneId.systemDefault().getId());
			
			// settings
			MonitoringParamMgmtVO monParam = pollingConfig.getMonitoringParams();
			
			int timeout = monParam.getTimeout() == null? 3 : monParam.getTimeout().intValue();
			timeout = timeout * 1000;
			
			MonitorParamConfig monitorModParam = new MonitorParamConfig(monParam);

			// query CloudWatch for the metric.
			CloudWatchResponse response = queryCloudWatch(pollingConfig,monitorModParam,startDateTime,endDateTime,monitoringIntervalSec);
			
			// The order of these three entries matters: processLogging maps display-flagged
			// entries to value, note and extra in turn, and its retry list reads index 0, which is
			// this code entry.
			ModValueObject valueObject1 = new ModValueObject();
			valueObject1.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.acw.code"));
			valueObject1.setSndName("code");
			valueObject1.setValueType(2);
			valueObject1.setDisplayUsed("0");
			valueObject1.setValue(response.getCode()+"");
			
	        ModValueObject valueObject2 = new ModValueObject();
	        valueObject2.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.acw.value"));
	        valueObject2.setSndName("value");
	        valueObject2.setValueType(1);
	        valueObject2.setDisplayUsed("1");
	        // The value comes from queryCloudWatch, already rounded to four decimals when numeric,
	        // or empty when the statistic was absent.
	        valueObject2.setValue(response.getValue(), false);
	        
	        ModValueObject valueObject3 = new ModValueObject();
	        valueObject3.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.acw.unit"));
	        valueObject3.setSndName("unit");
	        valueObject3.setValueType(1);
	        valueObject3.setDisplayUsed("1");
	        valueObject3.setValue(response.getUnit());
	        
			List<ModValueObject> valueList = Lists.newArrayList();
			valueList.add(valueObject1);
			valueList.add(valueObject2);
			valueList.add(valueObject3);
			
			MonitorStatus status = MonitorStatus.OK;
			// a successful query is ok unless a threshold is exceeded; otherwise it is considered fail.
			if (response.isSuccess() && valueList != null && valueList.size() > 0) {
				String gottaValue = response.getValue();
				if (this.checkWarning(gottaValue)) {
					status = MonitorStatus.WARNING;
					alertType = "2";
				} else if (this.checkCaution(gottaValue)) {
					status = MonitorStatus.CAUTION;
					alertType = "1";
				}
			} else {
				alertType = "2";
				status = MonitorStatus.FAIL;
			}

			ActionRecord value = new ActionRecord(status);
			value.setValue(valueList);
			// get the decision reason if fail.
			value.setDecisionReason((status == MonitorStatus.FAIL) ? response.getErrorMessage() : "");
			value.markMonitorEndNow();

			return value;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			
			// A record without values makes processLogging skip the value loop and
			// buildAlertObject send an empty alert value.
			ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
			value.setValue(null);
			value.setDecisionReason(e.getMessage());
			value.markMonitorEndNow();
			return value;

		}finally{
			
			// Runs on success and on exception, so the last execution time moves forward even for
			// failed queries.
			syncService.updateLastExecTime(monitorConfig.getCollection().getCollectId(), monitorConfig.getMonitoringDatetime(), "");
		}
	}

	@Override
	public void processLogging(ActionResult result) {
		ActionRecord actionValue = result.getAction();
		
		int collectId = monitorConfig.getCollection().getCollectId();
		String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();

		//// Analyze
		String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
		AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);

		// The acquire status decides between the short failure event and the full event. The alert
		// status supplies the status text in both.
		MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager((Integer) collectId).getCurrentStatus();
		MonitorStatus alertStatus = MonitorCollector.getStatusManager((Integer) collectId).getCurrentAlertStatus();

		String message = "";
		String error = "";
		String value = "";
		String value2 = "";
		String value3 = "";

		JSONArray observeArray = new JSONArray();
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();

		// On failure or unknown status, the event carries only the status text and the stored
		// decision reason, without observed data or analysis.
		if ((currentAcquireStatus == MonitorStatus.FAIL) || (currentAcquireStatus == null)) {
			message = "status=" + alertStatus.getValue();
			MonitorResult event = this.createEvent(currentAcquireStatus, actionValue.getMonitorStart(), actionValue.getMonitorEnd(), message, value, actionValue.getDecisionReason(), retryValList, retryStatusList);
			this.handleEvent(eventHandlers, event);

		} else {
			int resultCount = 0;
			if (actionValue.getValue() != null) {
				List<ModValueObject> list = (List<ModValueObject>) actionValue.getValue();

				// Each entry becomes {"n": sndName, "v": value, "t": valueType} in the observed
				// JSON. The first three display-flagged entries fill value, value2 and value3,
				// which here are the metric value and its unit.
				for (ModValueObject obj : list) {
					JSONObject jObject = new JSONObject();
					jObject.put("n", obj.getSndName());
					jObject.put("v", obj.getValue());
					jObject.put("t", String.valueOf(obj.getValueType()));

					observeArray.add(jObject);

					if (obj.getDisplayUsed().equals("1")) {
						resultCount++;
						if (resultCount == 1) {
							value = obj.getValue();
						} else if (resultCount == 2) {
							value2 = obj.getValue();
						} else if (resultCount == 3) {
							value3 = obj.getValue();
						}

					}
				}
			}

			List<ModValueObject> valueList = (List<ModValueObject>) actionValue.getValue();
			// The result looks like "status=X, <value label>=12.3400, <unit label>=Percent",
			// listing only display-flagged entries.
			message = "status=" + alertStatus.getValue();

			for (ModValueObject v : valueList) {
				if (v.getDisplayUsed().equals("1")) {
					if (!message.isEmpty()) {
						message = message + ", ";
					}
					message = message + v.getName() + "=" + v.getValue();
				}
			}

			// An error text is attached only when the alert status differs from OK and a decision
			// reason exists.
			if (alertStatus.getValue() != MonitorStatus.OK.getValue()) {
				if (!StringUtils.isEmpty(actionValue.getDecisionReason())) {
					error = actionValue.getDecisionReason();
				}
			}

			List<ActionRecord> retryList = result.getRecords();

			// Adds one retry entry per record, using its first entry's value (the response code)
			// or "" when the record has no values, alongside that record's status.
			for (ActionRecord v : retryList) {
				List<ModValueObject> rp = (List<ModValueObject>) v.getValue();
				if ((rp == null) || (rp.size() == 0)) {
					retryValList.add("");
				} else {
					retryValList.add(rp.get(0).getValue());
				}

				retryStatusList.add(v.getStatus());
			}

			MonitorResult event = this.createEvent(alertStatus, actionValue.getMonitorStart(), actionValue.getMonitorEnd(), message, value, error, retryValList, retryStatusList);
			// The note and extra fields receive the second and third display-flagged values, that
			// is the unit in the third slot is left empty here because only two entries are
			// display-flagged.
			event.setResultNote(value2);
			event.setResultExtra(value3);
			event.setMonitorModuleId(monModId);

			event.setObserved(observeArray.toJSONString());
			event.setAnalysis(analysisObj.getConditionArray().toJSONString());
			event.setAnalysisCond(analysisObj.getConditionText());

			this.handleEvent(eventHandlers, event);
		}
	}
	
	@Override
	public void processAcquireAlerting(AcquireStatusManager acquireStatusManager,
			ActionResult result) {
		
		// The same record and message map feed the shared acquire alert routine, and
		// setErrorMessage runs only after that routine.
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		AlertRecord alertObject = buildAlertObject(result);
		
		Map<String, String> messageMap = buildMessageMap();
		
		this.commonAcquireAlertProcess(collectName,alertObject,acquireStatusManager,messageMap);
		this.setErrorMessage(result);
	}

	@Override
	public void processMonitorAlerting(MonitorStatusManager monitorStatusManager,
			ActionResult result) {
		
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		AlertRecord alertObject = buildAlertObject(result);
		
		Map<String, String> messageMap = this.buildMessageMap();
		
		// Unlike the acquire path, this also passes the inherited warning-decision state to the
		// common monitor alert routine.
		this.commonMonitorAlertProcess(collectName,alertObject,monitorStatusManager,this.alertWarningDecisionStat,messageMap);
		this.setErrorMessage(result);
	}


	@Override
	protected List<MonitorHandler> createEventHandler() {
		List<MonitorHandler> eventHandlers = new ArrayList();
		MonitorHandler eventHandler = new LoggingMonitorHandler();
		eventHandlers.add(eventHandler);
		return eventHandlers;
	}
	
	/**
	 * The alert value joins the display-flagged entries as "name=value" separated by commas. Alert
	 * type and analysis value come from inherited fields set during earlier processing.
	 */
	private AlertRecord buildAlertObject(ActionResult result) {
		String deviceName = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String deviceId = monitorConfig.getDevice().getDeviceId().toString();
		String collectId = monitorConfig.getCollection().getCollectId().toString();
		
		AlertRecord alertObject = new AlertRecord();
		String alertValue = "";
		List<ModValueObject> list =	(List<ModValueObject>)result.getAction().getValue();
		if(list != null && list.size() > 0){
			for(ModValueObject mo:list){
				if(!mo.getDisplayUsed().equals("1")){continue;}
				if (!alertValue.isEmpty()) {
					alertValue = alertValue + ", ";
				}
				alertValue = alertValue + mo.getName() + "=" +mo.getValue();
			}
		}
		// The alert date is the ActionRecord's creation time, not the monitoring time.
		alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
		alertObject.setDeviceInfoLocalId(deviceId);
		alertObject.setBasicSettingLocalId(collectId);
		alertObject.setDeviceName(deviceName);
		alertObject.setCollectName(collectName);
		alertObject.setAlertType(alertType);
		alertObject.setAlertValue(alertValue);
		alertObject.setAlertInfo(result.getAction().getDecisionReason());
		alertObject.setAnalysisValue(alertCondVal);
		alertObject.setAlertFlg(0);
		alertObject.setLog("log");
		
		return alertObject;
	}

	/**
	 * Every title and body is resolved with the device name and collection display name as
	 * arguments. Both reason entries are left empty.
	 */
	private Map<String,String> buildMessageMap() {
		
		String deviceName = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
		String[] args = { deviceName, collectName };

		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.warning.mail_title", args);
		
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.warning.mail_message", args);

		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.caution.mail_title", args);
		
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.caution.mail_message", args);

		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.recovery.mail_title", args);
		
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage(
				"lsc.monitor.collect.support.acw.polling.recovery.mail_message", args);

		Map<String,String> messageMap = Maps.newHashMap();
		messageMap.put("warningTitle", warningTitle);
		messageMap.put("warningMessage", warningMessage);
		messageMap.put("cautionTitle", cautionTitle);
		messageMap.put("cautionMessage", cautionMessage);
		messageMap.put("recoveryTitle", recoveryTitle);
		messageMap.put("recoveryMessage", recoveryMessage);
		messageMap.put("reasonWarning", "");
		messageMap.put("reasonCaution", "");
		
		return messageMap;
	}
	
	/**
	 * Returns a response that never throws: any failure, including missing parameters, becomes
	 * code -1 with success false and the exception message.
	 */
	private CloudWatchResponse queryCloudWatch(CliShellConfiguration pollingConfig,MonitorParamConfig monitorModParam,String startDateTime,String endDateTime,int monitorInterval) {
		CloudWatchResponse response = new CloudWatchResponse();
		try {
			
			//// Monitoring
			int pos = 0;
			// The first five item parameters are read by position, so their stored order must stay
			// namespace, metric name, profile, dimensions, statistic; fewer than five entries
			// raise an exception.
			List<JSONObject> paramList = monitorModParam.getMonItemParams(); 
			
			String namespace = (String) paramList.get(pos++).get("mon_para_value");//名前空間
			String metricname = (String) paramList.get(pos++).get("mon_para_value");//メトリック名
			String profile = (String) paramList.get(pos++).get("mon_para_value");//プロフィール名
			String dimensions = (String) paramList.get(pos++).get("mon_para_value");//ディメンション
			String statistics = (String) paramList.get(pos++).get("mon_para_value");//統計(単一）
			String proxySetting="";
			for(JSONObject param: paramList){
				// The proxy setting is searched by parameter id rather than position and stays
				// empty when no entry matches.
				if("6".equals(String.valueOf(param.get("mon_para_id")))){
					proxySetting = (String) param.get("mon_para_value");
					break;
				}
			}
			// The CloudWatch period equals the monitoring interval in seconds, so a window of
			// interval × ratio holds about ratio data points.
			String period = monitorInterval + "";
			
			CaseInsensitiveMap watchResponse = cloudWatchClient.getMetricStatistics(namespace,metricname,profile,dimensions,statistics,startDateTime,endDateTime,period,proxySetting);
			String value = "";
			String unit = "";
			// The statistic name doubles as the key of the returned value. When it is absent,
			// value and unit stay empty and the response still counts as a success.
			if(watchResponse!=null && watchResponse.containsKey(statistics)){
				value = String.valueOf(watchResponse.get(statistics));
				unit = String.valueOf(watchResponse.get("Unit"));
				if(NumberUtils.isNumber(value)){
					BigDecimal bigDecimal = new BigDecimal(value);
					// HALF_DOWN to four places turns 12.34565 into 12.3456 and 3 into 3.0000.
					bigDecimal = bigDecimal.setScale(4,RoundingMode.HALF_DOWN);
					value = bigDecimal.toString();
				}
			}
			response.setCode(0);
			response.setSuccess(true);
	        response.setValue(value);
	        response.setUnit(unit);
			return response;
		} catch (Exception e) {
			
			LOGGER.error(e.getMessage(),e);
			
			response.setCode(-1);
			response.setSuccess(false);
			response.setErrorMessage(e.getMessage());
		}

		return response;
	}
}
