/*
 * Port monitoring for module version "0". processQuery asks the port query processor chosen by
 * moduleVersion about the device IP and reduces the answer to OK or FAIL. processAcquireAlerting
 * compares that status with the previous one held by the AcquireStatusManager and mails only when
 * it crosses between OK and not-OK. processMonitorAlerting does nothing. processLogging turns the
 * ActionResult into a MonitorResult and passes it to the inherited event handlers. The methods
 * share the inherited monitorConfig, collectMgmtService, envMgmtService, moduleVersion and
 * eventHandlers.
 */
package com.selnolia.lsc.monitor.collection.support.action.port;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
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
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ポート監視 旧バージョン。<br>
 * バージョン「0」用。
 */
public class LegacyPortActionSupport extends PortActionSupport {
	/**
	 * Separate logger named after this class; the parent's logger field is named after
	 * PortActionSupport.
	 */
	protected static final Logger legacyLogger = LogManager.getLogger(LegacyPortActionSupport.class);

    public LegacyPortActionSupport(MonitorConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected String getTargetIp() {
        // The query always targets the configured device IP.
        String ipAddress = monitorConfig.getDeviceIp();
        return ipAddress;
    }

    /**
     * クエリ取得
     */
    @Override
    protected ActionRecord processQuery() {
        try {
            ServiceConfiguration pollingConfig = (ServiceConfiguration) monitorConfig.getCollection();
            String targetIp = getTargetIp();
            
            // Module parameters are optional: when no row exists for this collect id, null is
            // passed to queryPort as the parameter config.
            MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(pollingConfig.getCollectId());
            MonitorParamConfig monitorModParam = null;
            if (vo != null) {
            	monitorModParam = new MonitorParamConfig(vo);
            }
            // The processor is chosen by the inherited moduleVersion, so the same call can behave
            // differently per module version.
            PluginResult response = PortQueryProcessorFactory.create(moduleVersion).queryPort(targetIp, pollingConfig, monitorModParam);
            ModPluginResponseObject result = response.getResponse();
            List<ModValueObject> valueList = result.getValues();
            
            // 即エラー(this.processLogging発動) or 正常
            MonitorStatus status = MonitorStatus.FAIL;
    		// OK needs all of these: a successful call, a non-empty list, and a first value whose
    		// text equals the text of MonitorStatus.OK.getValue(). A failed call, a null or empty
    		// list, or any other first value leaves FAIL. A null first value makes equals throw,
    		// which the catch below also turns into FAIL.
    		if (response.isSuccess() && valueList != null && valueList.size() > 0 && valueList.get(0).getValue().equals(new StringBuilder().append(MonitorStatus.OK.getValue()).toString())) {
    			status = MonitorStatus.OK;
    		}
    		
    		// The record stores OK's value on success and null on failure, with the plugin's error
    		// message as the reason only on failure.
    		ActionRecord value = new ActionRecord(status);
    		// 取得データ。失敗時はnull
    		value.setValue(status == MonitorStatus.FAIL ? null : MonitorStatus.OK.getValue());
    		// エラー要因
    		value.setDecisionReason(status == MonitorStatus.FAIL ? response.getErrorMessage() : "");
    		// Stamps the end time that processLogging later reads through getMonitorEnd.
    		value.markMonitorEndNow();
    		
    		return value;

        }
        catch (Exception e) {
            // Any exception lands here, including a failed cast of the collection config or a null
            // response. Only the message is logged, without the stack trace.
            legacyLogger.error(e.getMessage());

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
     * 旧バージョン用アラート処理
     * 
     *       前回と異常状態がかわった場合にのみアラートメールを送信する。
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
        // アラート発報 mail_alert_opt=0の場合は送信しない
        int mail_alert_opt = this.envMgmtService.getInteger("mail_alert_opt", 1);
        // The setting defaults to 1 when unset. Only an explicit 0 suppresses every mail this
        // method would send.
        if (mail_alert_opt == 0) {
            return;
        }
        
        // previousStatus can be null, for example before any earlier result. The null checks below
        // then send no mail in either direction.
        MonitorStatus previousStatus = acquireStatusManager.getPreviousStatus();
        MonitorStatus currentStatus = result.getAction().getStatus();
        
        ServiceConfiguration pollingConfig = (ServiceConfiguration)monitorConfig.getCollection();
        String port = pollingConfig.getTarget();
        String deviceName = monitorConfig.getDeviceName();
        String collectType = monitorConfig.getCollection().getCollectType();
        Integer collectId = monitorConfig.getCollection().getCollectId();
        // The display name adds the port in brackets; for example, collect name "web" with target
        // "80" gives "web(80)".
        String collectName = new StringBuilder().append(monitorConfig.getCollection().getCollectName()).append("(").append(port).append(")").toString();

        /* アラートメールに送信
        *    正常 → 正常
        *       メール送信しない。
        *       
        *    正常 → 異常
        *       エラーメール送信
        *       
        *    異常 → 異常
        *       メール送信しない。
        *       
        *    異常 → 正常
        *       復旧メール送信する。
        *       
        */

        // 項目はAlertMailMgmtVO参照
        String alertDate = DateUtil.formatDate(result.getAction().getCreated() , "yyyy-MM-dd HH:mm:ss");
        // The alert date is the action record's creation time, not the moment the mail is built.
        AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);
        mailVo.setCollectId(collectId);
        mailVo.setCollectName(collectName);
        mailVo.setCollectType(collectType);
        mailVo.setDeviceName(deviceName);
        mailVo.setDeviceIp(monitorConfig.getDeviceIp());
        // 設定された閾値を使う
        mailVo.setAcquireJudgeCount(monitorConfig.getCollection());
        
        // Only OK counts as healthy; FAIL and every other status take the error branch.
        if (currentStatus == MonitorStatus.OK) {

            // 正常
            if (previousStatus != null && previousStatus != MonitorStatus.OK) {
               // 異常 → 正常 復旧
                String[] args = new String[] { deviceName, collectName };
                String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.recovery.mail_title", args);
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.recovery.mail_message", args);
                // The recovery mail is tagged with event type "9" and detail 2, and the error mail
                // below with "2" and 1. The two differ only in these tags, the message keys and
                // the recovery flag.
                mailVo.setAlertMailEventType("9");
                mailVo.setAlertMailEventDetailType(2);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                mailVo.setAlertRecovery(true);

                // 送信
                MailSender.syncAlertStatus(mailVo);
            }
        }
        else {
            // 異常
            if (previousStatus != null && previousStatus == MonitorStatus.OK) {
               // 正常 → 異常 通知
                String[] args = new String[] { deviceName, collectName };
                String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.error.mail_title", args);
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.port.polling.error.mail_message", args);
                mailVo.setAlertMailEventType("2");
                mailVo.setAlertMailEventDetailType(1);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                mailVo.setAlertRecovery(false);
                
                // 送信
                MailSender.syncAlertStatus(mailVo);
            }
        }
    }

    /**
     * 旧バージョン用アラート処理
     * 
     *       何もしない。
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result){
        // Version 0 raises no monitor-state alerts; its only mails come from
        // processAcquireAlerting.
        return;
    }

    /**
     * ロギング処理
     * 
     *       結果を記録する。
     */
    @Override
    public void processLogging(ActionResult result) {
        ActionRecord value = result.getAction();
        
        MonitorStatus status = value.getStatus();
        String error = result.getAction().getDecisionReason();

        
        // 送信メッセージのstatus
        MonitorStatus alertStatus = status;
        // 取得失敗時はアラートステータスを使う
        if (status == MonitorStatus.FAIL) {
            int collectId = monitorConfig.getCollection().getCollectId();
            // On FAIL, the logged status is the collector's current alert status for this collect
            // id rather than FAIL itself.
            alertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
        }

        // For example, target "80" yields "port=80, status=" followed by the chosen status value.
        String message = new StringBuilder().append("port=").append(monitorConfig.getCollection().getTarget()).append(", status=").append(alertStatus.getValue()).toString();
        // 結果値。取得失敗時は空
        String observeValue = "";
        // The observed value stays empty on FAIL and otherwise holds the status value as text.
        if (status != MonitorStatus.FAIL) {
        	observeValue = new StringBuilder().append(status.getValue()).toString(); 
        }
        
        // 結果記録
    	List<ActionRecord> retryList = result.getRecords();		// リトライ記録
    	
    	// リトライでの取得値と取得ステータス
		List<String> retryValList = Lists.newArrayList();
		List<MonitorStatus> retryStatusList = Lists.newArrayList();
		// The two retry lists are filled in step, so index i in each describes the same retry.
		for (ActionRecord v : retryList) {
			// Each retry value is cast to Integer before conversion. A null value becomes the text
			// "null", because String.valueOf on a null object returns it.
			String rp = String.valueOf((Integer)v.getValue());
			retryValList.add(rp);
			retryStatusList.add(v.getStatus());
		}
    	
    	// 結果生成
        MonitorResult event = createEvent(result.getAction().getStatus(), value.getMonitorStart(), value.getMonitorEnd(), 
            message, String.valueOf(observeValue), error, retryValList, retryStatusList);

        // メッセージ生成ハンドラ
        handleEvent(eventHandlers, event);
    }

}
