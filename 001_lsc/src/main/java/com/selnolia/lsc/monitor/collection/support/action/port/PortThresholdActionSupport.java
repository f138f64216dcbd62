/*
 * Port monitoring for every version other than "0". processQuery grades a three-value plugin
 * answer into OK, WARNING, CAUTION or FAIL and sets alertType to "2" for warning or failure and
 * "1" for caution. processLogging builds a MonitorResult holding up to three display values, a
 * JSON array of all observed values and the analysis conditions. Both alerting methods build an
 * AlertRecord and a title/message map and pass them to inherited common alert routines. alertType
 * is instance state: buildAlertObject reads whatever the latest processQuery left in it.
 */
package com.selnolia.lsc.monitor.collection.support.action.port;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.func.port.PortQueryProcessorFactory;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.util.ObjectUtils;

/**
 * ポート監視 閾値判定バージョン。<br>
 * バージョン「0」以外で使う。<br>
 */
public class PortThresholdActionSupport extends PortActionSupport {
	protected static final Logger thresholdLogger = LogManager.getLogger(PortThresholdActionSupport.class);
	
    protected final int firstIndex  = 0;
    protected final int secondIndex = 1;
    protected final int thirdIndex  = 2;


    public PortThresholdActionSupport(MonitorConfiguration configuration) {
        super(configuration);

        //共通的な項目を設定する。
        commonWatchInitial(configuration);
    }
    
    /**
     * クエリ取得
     */
    @Override
    protected ActionRecord processQuery() {
        try {
            ServiceConfiguration pollingConfig = (ServiceConfiguration) monitorConfig.getCollection();
            String targetIp = getTargetIp();
            
            // As in the legacy class, a missing parameter row passes null to queryPort.
            MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(pollingConfig.getCollectId());
            MonitorParamConfig monitorModParam = null;
            if (vo != null) {
                monitorModParam = new MonitorParamConfig(vo);
            }

            // 取得 -> 結果判定 => ActionRecord
            PluginResult response = PortQueryProcessorFactory.create(moduleVersion).queryPort(targetIp, pollingConfig, monitorModParam);
            ModPluginResponseObject result = response.getResponse();
            List<ModValueObject> valueList = result.getValues();
            
            // 即エラー(this.processLogging発動) or 正常
            MonitorStatus status = MonitorStatus.OK;
            // 成功時は正常/注意/警報 + valueList
            if (response.isSuccess() && valueList != null && valueList.size() == 3) {
                // Only the first of the three values is graded.
                String matchValue = valueList.get(0).getValue();  
                // Warning is tested before caution, so a value that meets both conditions is
                // reported as WARNING.
                if (checkWarning(matchValue)) {
                    status = MonitorStatus.WARNING;
                    this.alertType = "2";
                }
                else if (checkCaution(matchValue)) {
                    status = MonitorStatus.CAUTION;
                    this.alertType = "1";
                }
            }
            else {
                // 失敗
                this.alertType = "2";
                // A failed call, a null list, or a successful call with any count other than three
                // values all count as FAIL with alert type "2".
                status = MonitorStatus.FAIL;
            }
            
            // Unlike the legacy class, the whole value list is stored even on FAIL, so later steps
            // may see a null or short list.
            ActionRecord value = new ActionRecord(status);
            
            // 取得データ
            value.setValue(valueList);
            // エラー要因。失敗時以外は空
            value.setDecisionReason(status == MonitorStatus.FAIL ? response.getErrorMessage() : "");
            value.markMonitorEndNow();
            
            return value;

        }
        catch (Exception e) {
            // Logs the stack trace as well as the message, and treats the exception as a failure
            // of warning type "2".
            thresholdLogger.error(e.getMessage(), e);

            this.alertType = "2";
            
            // 失敗
            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            
            // エラー要因
            value.setDecisionReason(e.getMessage());
            // 取得データ。失敗時はnull
            value.setValue(null);

            value.markMonitorEndNow();
            return value;
        }
    }
    
    /**
     * ロギング処理
     * 
     *       結果を記録と送信する。
     */
    @Override
    public void processLogging(ActionResult result) {
        ActionRecord value = result.getAction();

        int collectId = monitorConfig.getCollection().getCollectId();
        
        String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
        String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

        JSONArray observeArray = new JSONArray();
        
        List<String> retryValList = Lists.newArrayList();               // リトライでの取得値
        List<MonitorStatus> retryStatusList = Lists.newArrayList();     // リトライでの取得ステータス

        String observeValue = "";   // 1つ目の表示値
        String observeValue2 = "";  // 2つ目の表示値
        String observeValue3 = "";  // 3つ目の表示値

        String error = "";
        
        // Failure is decided from the collector's status manager for this collect id, not from the
        // record's own status; a null current status is treated as failure.
        MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
        MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();

        // 取得失敗の場合はこっち
        if (currentAcquireStatus == MonitorStatus.FAIL || currentAcquireStatus == null) {

            // On failure the result carries only the alert status and the record's reason, with
            // empty display value and empty retry lists.
            String message = new StringBuilder().append("status=").append(currentAlertStatus.getValue()).toString();
            
            // エラーメッセージ作成
            error = value.getDecisionReason();

            // 結果生成
            MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), 
                message, observeValue, error, retryValList, retryStatusList);

            event.setMonitorModuleId(monModId);
            
            // メッセージ生成ハンドラ
            handleEvent(eventHandlers, event);

            return;
        }
        
        // nullであれば何もはきださない
        if (result.getAction().getValue() != null) {
            int resultCount = 0;
            // Every returned value goes into the JSON array, whether or not it is displayed.
            List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();
            for (ModValueObject obj : list) {
                JSONObject jObject = new JSONObject();
                jObject.put("n", obj.getSndName());
                jObject.put("v", obj.getValue());
                // Each entry has the form {"n": send name, "v": value, "t": value type as text}.
                jObject.put("t", String.valueOf(obj.getValueType()));
                
                observeArray.add(jObject);

                // 表示値を抜き出す
                if (obj.getDisplayUsed().equals("1")) {
                    resultCount++;
                    if (resultCount == 1) {
                        observeValue = obj.getValue();
                    }
                    else if (resultCount == 2) {
                        observeValue2 = obj.getValue();
                    }
                    else if (resultCount == 3) {
                        observeValue3 = obj.getValue();
                    }
                }
            }
        }
    
        // Analysis conditions for the configured analysis type come from the inherited helper; its
        // condition array is stored on the event below.
        AnalysisParams analysisObj = getAnalysisValueAndCondition(analyType);
  
        // 結果記録

        List<ModValueObject> valueList = (List<ModValueObject>)value.getValue();     // 取得できたすべて
        // message always starts with "status=", so every value gets a ", " prefix. Two values give
        // "status=S, n1=v1, n2=v2".
        String message = new StringBuilder().append("status=").append(currentAlertStatus.getValue()).toString();
        if (!ObjectUtils.isEmpty(valueList)) {
        	for (ModValueObject v : valueList) {
        		if (!message.isEmpty()) {
        			message += ", ";
        		}
        		message += v.getName() + "=" + v.getValue();
    	    }
    	}
    	
        // リトライ用パラメータ作成
    	List<ActionRecord> retryList = result.getRecords();		// リトライ記録

    	// Each retry adds one entry to both lists, keeping them aligned. A retry with no values
    	// adds "", and otherwise only its first value's text is added.
    	if (!ObjectUtils.isEmpty(retryList)) {
    		for (ActionRecord v : retryList) {
    			List<ModValueObject> rp = (List<ModValueObject>)v.getValue();
    			if (rp == null || rp.size() == 0) {
        			retryValList.add("");   // 値がない場合は空文字
    			}
    			else {
    			    // 先頭の値のみ使う
    			    retryValList.add((rp.get(0)).getValue());
    			}
    			retryStatusList.add(v.getStatus());
    		}
    	}

    	// 結果生成
        MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), 
        	message, observeValue, error, retryValList, retryStatusList); 

        // 2つ目の表示値
        event.setResultNote(observeValue2);
        // 3つ目の表示値
        event.setResultExtra(observeValue3);
        
        // 詳細判定用パラメータ
        event.setMonitorModuleId(monModId);
        // Observed values and analysis conditions are stored as JSON text so they can be judged in
        // detail later.
        event.setObserved(observeArray.toJSONString());
        event.setAnalysis(analysisObj.getConditionArray().toJSONString());
       
        // メッセージ生成ハンドラ
        handleEvent(eventHandlers, event);

    }

    /**
     * 取得状態の変化に応じたアラート処理。
     * 
     * @param acquireStatusManager
     * @param result
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
        // Both alerting methods use the display name from the monitoring parameters, not the
        // collection's own name.
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        
        // アラート情報生成
        AlertRecord alertObject = buildAlertObject(result);
       
        Map<String, String> messageMap = buildMessageMap();
        
        commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
        
        setErrorMessage(result);
    }

    
    /**
     * 監視状態に応じたアラート処理。
     * 
     * @param monitorStatusManager
     * @param result
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        
        // アラート情報生成
        AlertRecord alertObject = buildAlertObject(result);
       
        Map<String, String> messageMap = buildMessageMap();

        // Unlike the acquire path, the monitor path also passes the inherited
        // alertWarningDecisionStat to the common routine.
        commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);
        
        setErrorMessage(result);
    }



    /**
     * The AlertRecord's value is the first returned value, or "" when the list is null or empty.
     * Its type is the alertType left by processQuery, and its info is the record's decision
     * reason.
     */
    private AlertRecord buildAlertObject(final ActionResult result) {
        String deviceName = monitorConfig.getDeviceName();
        String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        String deviceId = monitorConfig.getDevice().getDeviceId().toString();
        String collectId = monitorConfig.getCollection().getCollectId().toString();
        
        AlertRecord alertObject = new AlertRecord();
        // 先頭の値をアラート値とする
        String alertValue = "";
        List<ModValueObject> list = (List<ModValueObject>) result.getAction().getValue();
        if (list != null && list.size() > 0) {
            alertValue = list.get(0).getValue();
        }
        alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated() , "yyyy-MM-dd HH:mm:ss"));
        alertObject.setDeviceInfoLocalId(deviceId);
        alertObject.setBasicSettingLocalId(collectId);
        alertObject.setDeviceName(deviceName);
        alertObject.setCollectName(collectName);
        alertObject.setAlertType(alertType);
        alertObject.setAlertValue(alertValue);
        alertObject.setAlertInfo(result.getAction().getDecisionReason());
        // alertCondVal is inherited state carried into the record as its analysis value.
        alertObject.setAnalysisValue(alertCondVal);
        
        // Every record built here starts with flag 0 and log text "log".
        alertObject.setAlertFlg(0);
        alertObject.setLog("log");
        return alertObject;
    }

	/**
	 * Builds subject and body texts for warning, caution and recovery, each formatted with device
	 * name and display name. Both reason entries are always empty.
	 */
	private Map<String, String> buildMessageMap() {

		String deviceName = monitorConfig.getDeviceName();
		String collectName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();

		String[] args = new String[] { deviceName, collectName };
		String warningTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.warning.mail_title",
				args);
		String warningMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.warning.mail_message",
				args);
		String cautionTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.caution.mail_title", args);
		String cautionMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.caution.mail_message",
				args);
		String recoveryTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.recovery.mail_title",
				args);
		String recoveryMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.recovery.mail_message",
				args);

		Map<String, String> messageMap = Maps.newHashMap();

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



}
