/*
 * Runs a ping check against one device address with retries, and mails alerts when the acquire
 * status moves between OK and not OK. processQueriesByPattern repeats processQuery, which wraps
 * performPing and the inherited ping call, and stores one ActionRecord per attempt in the shared
 * retryValueList. A failed reply becomes a WARNING record and a thrown exception becomes a FAIL
 * record; each record carries an IcmpPingResponse as its value. processAcquireAlerting later
 * compares the result's status with the previous status held by the AcquireStatusManager and sends
 * an error mail, a recovery mail or nothing.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingResponse;

public class DefaultPingAction extends PingActionSupport {

    private final Logger log3 = LogManager.getLogger(DefaultPingAction.class);
    
    public DefaultPingAction(MonitorConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected ActionRecord processQueriesByPattern() {
        // The timeout is read again from the environment settings on every run, with 3 as the
        // fallback, so a changed setting takes effect without rebuilding the action.
        pingTimeout = envMgmtService.getInteger("ping_timeout", 3);

        // Clearing the list first keeps records from an earlier run out of this run's retry list.
        retryValueList.clear();

        // Attempts stop at the first OK. For example, with a retry count of 3 and replies of fail
        // then OK, the list holds two records and the third ping is never sent.
        for (int i = 0; i < monitorConfig.getRetryCount(); ++i) {
            ActionRecord value = processQuery();
            retryValueList.add(value);

            if (value.getStatus() == MonitorStatus.OK) {
                break;
            }
        }

        return getLastActionValue();
    }

    @Override
    protected ActionRecord processQuery() {
        try {
            ActionRecord value = performPing();
            value.markMonitorEndNow();
            return value;
        } catch (Exception e) {
            log3.error(e.getMessage());

            // An exception still yields a record, with status FAIL and an empty IcmpPingResponse
            // as its value, so code that casts the value to a response finds an object. The
            // exception message becomes the decision reason.
            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            value.setValue(new IcmpPingResponse());
            value.setDecisionReason(e.getMessage());
            value.markMonitorEndNow();
            return value;
        }
    }

    private ActionRecord performPing() {
    	
        IcmpPingResponse response = ping(monitorConfig.getCollection().getCollectId(), monitorConfig.getDeviceIp(), pingTimeout);
    	
        String decisionReason = "";
        if (!response.getSuccessFlag()) {
            decisionReason = response.getErrorMessage();
        }

        // A reply that did not succeed is marked WARNING, not FAIL, because FAIL is kept for
        // exceptions caught in processQuery.
        MonitorStatus status = response.getSuccessFlag() ? MonitorStatus.OK : MonitorStatus.WARNING;

        ActionRecord value = new ActionRecord(status);
        value.setValue(response);
        value.setDecisionReason(decisionReason);

        return value;
    }

    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
        // Any value other than 0 keeps mail alerting on, and the default is 1.
        int mail_alert_opt = envMgmtService.getInteger("mail_alert_opt", 1); // 0: メール送信なし

        if (mail_alert_opt == 0) {
            return;
        }

        String deviceName = monitorConfig.getDeviceName();
        String collectType = monitorConfig.getCollection().getCollectType();
        Integer collectId = monitorConfig.getCollection().getCollectId();
        String moduleName = "";
        String collectName = CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(), collectType, "", "", moduleName, "", Locale.getDefault(), moduleVersion);
        String[] args = { monitorConfig.getDeviceName(), collectName };
        String alertDate = DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss");

        AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);

        mailVo.setCollectId(collectId);
        mailVo.setCollectName(collectName);
        mailVo.setDeviceName(deviceName);
        mailVo.setDeviceIp(monitorConfig.getDeviceIp());
        mailVo.setAcquireJudgeCount(monitorConfig.getCollection());

        MonitorStatus previousStatus = acquireStatusManager.getPreviousStatus();
        MonitorStatus currentStatus = result.getAction().getStatus();
        // An error mail goes out only when the status changes from OK to another status. A second
        // failing run, whose previous status is already not OK, sends nothing, and so does a
        // failure with a null previous status.
        if (currentStatus != MonitorStatus.OK) {
            if (previousStatus == MonitorStatus.OK) {
                // OK状態のケースのみ有効にするため
            	
                String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.ping.polling.error.mail_title", args);
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.ping.polling.error.mail_message", args);

                mailVo.setAlertMailEventType("2"); // エラー
                mailVo.setAlertMailEventDetailType(1); // 復旧しないケース

                mailVo.setSubject(subject);
                mailVo.setMessage(message);

                mailVo.setAlertRecovery(false);
                MailSender.syncAlertStatus(mailVo);
            }
        } else {
            // A recovery mail needs a previous status that is known and not OK, so an OK after a
            // null previous status, or after another OK, sends nothing.
            if (previousStatus != null && previousStatus != MonitorStatus.OK) {
                // OK以外状態から復旧のケースのみ有効にするため
            	
                String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.ping.polling.recovery.mail_title", args);
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.ping.polling.recovery.mail_message", args);

                mailVo.setAlertMailEventType("9"); // 復旧
                mailVo.setAlertMailEventDetailType(2); // 復旧ケース

                mailVo.setSubject(subject);
                mailVo.setMessage(message);

                mailVo.setAlertRecovery(true);
                MailSender.syncAlertStatus(mailVo);
            }
        }
    }

    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
        // none
    }

}
