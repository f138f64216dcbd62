/*
 * Sends alert mails when the status of an SNMP collection changes between polls. It has two entry
 * points. The acquire-status path mails on a move to FAIL and on recovery to OK, and the
 * monitor-status path mails on a move to CAUTION, WARNING or OK. Both paths first build an
 * AlertRecord from the action result and wrap it in an AlertMailMgmtVO. Then they pick a subject
 * and message from message keys, set the event type codes and pass the mail object to
 * MailSender.syncAlertStatus. checkAlert tests a value against the collection's configured alert
 * conditions.
 */
package com.selnolia.lsc.monitor.collection.support.action.snmp;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.SnmpConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p><strong>SnmpAlertingAction</strong>クラス。<br/>
 * SNMP action support that sends alert mails on status changes.</p><br/>
 */
public class SnmpAlertingAction extends SnmpCollectionSupport {

    protected static final Logger alertLogger = LogManager.getLogger(SnmpAlertingAction.class.getName());

    /**
     * <p>creates an object of an action, use action config.</p>
     * @param configuration [MonitorConfiguration]
     */
    public SnmpAlertingAction(MonitorConfiguration configuration) {
        super(configuration);
    }

    /**
     * <p>get Ip to send query to.</p>
     * @return [String] ip address.
     */
    @Override
    protected String getTargetIp() {
        // The query goes to the device's own configured IP address, which processQuery in the base
        // class uses as the SNMP target.
        String ipAddress = monitorConfig.getDeviceIp();
        return ipAddress;
    }

    /**
     * <p>ret true if log according to config parameter.</p>
     * @param conditionType [String] alert type.
     * @param value [String] value.
     * @return [boolean] true if log.
     */
    @Override
    protected boolean checkAlert(String conditionType, String value) {

        // Conditions are checked in list order. The first enabled condition of the matching type
        // with operator "2" decides the result. A numeric operator also decides it when both
        // values parse as numbers; otherwise the loop moves on to the next condition.
        SnmpConfiguration pollingConfig = (SnmpConfiguration) ((SnmpConfiguration) monitorConfig.getCollection());
        List<AlertConditionMgmtVO> alertConditions = pollingConfig.getAlertConditions();

        for (AlertConditionMgmtVO cond : alertConditions) {

            // A detect-use flag of "0" turns the condition off, so it never takes part in the
            // check.
            if (cond.getDetectUse().equals("0")) {
                continue;
            }
            String type = cond.getAlertType();

            if (!type.equals(conditionType)) {
                continue;
            }

            String conditionValue = cond.getCondValue();
            String operator = cond.getOperator();

            // Operator "2" is a case-insensitive text match, so value "DOWN" against condition
            // "down" returns true; a null condition value gives false.
            if (operator.equals("2")) { // "=="
                if (value.equalsIgnoreCase(conditionValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (NumberUtils.isNumber(String.valueOf(conditionValue)) && NumberUtils.isNumber(value)) {

                Double value1 = Double.valueOf(String.valueOf(conditionValue));
                Double value2 = Double.valueOf(value);

                // Example: operator "1", condition "80", value "85.5" gives 85.5 > 80, so true;
                // with value "80" it is false because equality does not count.
                if (operator.equals("1")) { // ">"
                    if (value2.doubleValue() > value1.doubleValue()) {
                        return true;
                    } else {
                        return false;
                    }
                } else { // "<"
                    if (value2.doubleValue() < value1.doubleValue()) {
                        return true;
                    } else {
                        return false;
                    }
                }

            }
        }

        // Reached when no enabled condition has this type, or when every matching one needed
        // numbers and got a non-numeric value.
        return false;

    }

    /**
     * <p>process acquire status alert.</p>
     * @param acquireStatusManager [AcquireStatusManager] acquire register status.
     * @param result [ActionResult] action result.
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {

        // The environment setting mail_alert_opt defaults to 1; a value of 0 turns off all mail
        // from this method before any work is done.
        int mail_alert_opt = envMgmtService.getInteger("mail_alert_opt", 1);
        if (mail_alert_opt == 0) {
            return;
        }

        SnmpConfiguration pollingConfig = (SnmpConfiguration) monitorConfig.getCollection();

        String deviceName = monitorConfig.getDeviceName();
        String collectName = pollingConfig.getCollectName();
        String collectType = pollingConfig.getCollectType();
        String target = pollingConfig.getTarget();
        String moduleName = "";
        // The display title is built with an empty module name and the JVM default locale, and the
        // same title goes into both the alert record and the mail.
        String collectNameEx = CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(),
                collectType, "", collectName, moduleName, target, Locale.getDefault(), moduleVersion);

        AlertRecord alertObject = buildAlertObject(result);
        final AlertMailMgmtVO mailVo = buildMailVo(collectNameEx, alertObject);

        // Both statuses come from the acquire-status manager, so this path reacts to whether the
        // value could be acquired, not to threshold checks.
        MonitorStatus currentAcquireValueStatus = acquireStatusManager.getCurrentStatus();
        MonitorStatus previousStatus = acquireStatusManager.getPreviousStatus();
        // Enum identity compare: nothing is sent while the status stays the same. A first poll
        // with a null previous status and an OK current status passes this check, but neither
        // branch below matches it, so no mail goes out.
        if (previousStatus != currentAcquireValueStatus) {
            ModPluginResponseObject response = (ModPluginResponseObject) result.getAction().getValue();
            String value = "";
            // Only the first returned value is used for the alert; with no values the record keeps
            // the empty alert value set in buildAlertObject.
            if (response != null && response.getValues().size() > 0) {
                value = response.getValues().get(0).getValue();
                alertObject.setAlertValue(value);
                String valueEx = CollectDisplayUtil.formatDisplayValue(collectType, collectName, value, 1L, currentAcquireValueStatus, Locale.getDefault());
                alertObject.setAlertValueForDisplay(valueEx);
            }

            String subject = "";
            String message = "";
            String[] args = {deviceName, collectNameEx};

            if (currentAcquireValueStatus == MonitorStatus.FAIL) {
                // A failure mail goes out on entering FAIL, including on the first poll when no
                // previous status exists.
                if (previousStatus == null || previousStatus != MonitorStatus.FAIL) {
                    subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.warning.mail_title", args);
                    message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.warning.mail_message", args);
                    // Acquisition failure uses the warning title and message keys and alert type
                    // "2", with event detail 1 marking it apart from the monitor-path warning,
                    // which uses detail 4.
                    alertObject.setAlertType("2");

                    mailVo.setAlertRecovery(false);
                    mailVo.setAlertMailEventType("2");
                    mailVo.setAlertMailEventDetailType(1);
                    mailVo.setSubject(subject);
                    mailVo.setMessage(message);
                    MailSender.syncAlertStatus(mailVo);
                }
            } else if (previousStatus != null && currentAcquireValueStatus == MonitorStatus.OK) {
                subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.recovery.mail_title", args);
                message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.recovery.mail_message", args);
                alertObject.setAlertType("");

                // Recovery codes depend on the status being left: CAUTION gives "8"/5, WARNING
                // gives "9"/6 and FAIL gives "9"/2. Any other previous status keeps "2"/-1.
                String alertMainType = "2";
                int alertSubType = -1;
                if (previousStatus == MonitorStatus.CAUTION) {
                    alertMainType = "8";
                    alertSubType = 5;
                } else if (previousStatus == MonitorStatus.WARNING) {
                    alertMainType = "9";
                    alertSubType = 6;
                } else if (previousStatus == MonitorStatus.FAIL) {
                    alertMainType = "9";
                    alertSubType = 2;
                }

                mailVo.setAlertRecovery(true);
                mailVo.setAlertMailEventType(alertMainType);
                mailVo.setAlertMailEventDetailType(alertSubType);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                MailSender.syncAlertStatus(mailVo);
            }
        }
    }

    /**
     * <p>process alert for Snmp collection.</p>
     * @param monitorStatusManager [MonitorStatusManager] monitor status.
     * @param result [ActionResult] action result.
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {

        // The same mail_alert_opt switch as in processAcquireAlerting; 0 skips all monitor-status
        // mail.
        int mail_alert_opt = envMgmtService.getInteger("mail_alert_opt", 1);
        if (mail_alert_opt == 0) {
            return;
        }

        SnmpConfiguration pollingConfig = (SnmpConfiguration) monitorConfig.getCollection();

        String deviceName = monitorConfig.getDeviceName();
        String collectName = pollingConfig.getCollectName();
        String collectType = pollingConfig.getCollectType();
        String target = pollingConfig.getTarget();
        String moduleName = "";
        String collectNameEx = CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(),
                collectType, "", collectName, moduleName, target, Locale.getDefault(), moduleVersion);

        AlertRecord alertObject = buildAlertObject(result);
        final AlertMailMgmtVO mailVo = buildMailVo(collectNameEx, alertObject);

        // Despite the variable name, this holds the monitor-status manager's current status, which
        // reflects the threshold decision from processQuery.
        MonitorStatus currentAcquireValueStatus = monitorStatusManager.getCurrentStatus();
        MonitorStatus previousStatus = monitorStatusManager.getPreviousStatus();
        if (previousStatus != currentAcquireValueStatus) {
            ModPluginResponseObject response = (ModPluginResponseObject) result.getAction().getValue();
            String value = "";
            if (response != null && response.getValues().size() > 0) {
                value = response.getValues().get(0).getValue();
                alertObject.setAlertValue(value);
                String valueEx = CollectDisplayUtil.formatDisplayValue(collectType, collectName, value, 1L, currentAcquireValueStatus, Locale.getDefault());
                alertObject.setAlertValueForDisplay(valueEx);
            }

            String subject = "";
            String message = "";
            String[] args = {deviceName, collectNameEx};

            // CAUTION sends alert type "1" with detail 3. WARNING sends type "2" with detail 4. A
            // move to FAIL matches no branch here, so on this path no mail is sent for it.
            if (currentAcquireValueStatus == MonitorStatus.CAUTION) {
                subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.caution.mail_title", args);
                message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.caution.mail_message", args);
                alertObject.setAlertType("1");

                mailVo.setAlertRecovery(false);
                mailVo.setAlertMailEventType("1");
                mailVo.setAlertMailEventDetailType(3);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                MailSender.syncAlertStatus(mailVo);
            } else if (currentAcquireValueStatus == MonitorStatus.WARNING) {
                subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.warning.mail_title", args);
                message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.warning.mail_message", args);
                alertObject.setAlertType("2");

                mailVo.setAlertRecovery(false);
                mailVo.setAlertMailEventType("2");
                mailVo.setAlertMailEventDetailType(4);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                MailSender.syncAlertStatus(mailVo);
            } else if (previousStatus != null && currentAcquireValueStatus == MonitorStatus.OK) {
                subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.recovery.mail_title", args);
                message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.snmp.polling.recovery.mail_message", args);
                alertObject.setAlertType("");

                // Only CAUTION ("8"/5) and WARNING ("9"/6) change the recovery codes here; for any
                // other previous status the mail keeps "2"/-1.
                String alertMainType = "2";
                int alertSubType = -1;
                if (previousStatus == MonitorStatus.CAUTION) {
                    alertMainType = "8";
                    alertSubType = 5;
                } else if (previousStatus == MonitorStatus.WARNING) {
                    alertMainType = "9";
                    alertSubType = 6;
                } else {
                    MonitorStatus status = MonitorStatus.FAIL;
                }

                mailVo.setAlertRecovery(true);
                mailVo.setAlertMailEventType(alertMainType);
                mailVo.setAlertMailEventDetailType(alertSubType);
                mailVo.setSubject(subject);
                mailVo.setMessage(message);
                MailSender.syncAlertStatus(mailVo);
            }
        }

    }

    /**
     * <p>create alert object.</p>
     * @param result [ActionResult] action result.
     * @return [AlertRecord] alert result.
     */
    private AlertRecord buildAlertObject(ActionResult result) {
        // The alert date is the action's creation time as "yyyy-MM-dd HH:mm:ss". Device and
        // collect ids become strings through StringBuilder, so a null id is stored as the text
        // "null".
        SnmpConfiguration pollingConfig = (SnmpConfiguration) (monitorConfig.getCollection());
        Integer deviceId = monitorConfig.getDevice().getDeviceId();
        String deviceName = monitorConfig.getDeviceName();
        Integer collectId = pollingConfig.getCollectId();
        String collectName = pollingConfig.getCollectName();
        String collectType = pollingConfig.getCollectType();
        String target = pollingConfig.getTarget();
        String moduleName = "";
        String collectNameEx = CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(),
                collectType, "", collectName, moduleName, target, Locale.getDefault(), moduleVersion);
        AlertRecord alertObject = new AlertRecord();
        alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));
        alertObject.setDeviceInfoLocalId(new StringBuilder().append(deviceId).toString());
        alertObject.setBasicSettingLocalId(new StringBuilder().append(collectId).toString());
        alertObject.setDeviceName(deviceName);
        alertObject.setCollectName(collectNameEx);
        // Type and value start blank; the alerting methods fill them only for a status change that
        // they mail about.
        alertObject.setAlertType("");
        alertObject.setAlertValue("");
        alertObject.setAlertValueForDisplay("");
        // The alert info is the decision reason written by processQuery, for example the warning
        // reason text or the query error message.
        alertObject.setAlertInfo(result.getAction().getDecisionReason());
        alertObject.setAnalysisValue("");
        alertObject.setAlertFlg(0);
        alertObject.setLog("");
        return alertObject;
    }

    /**
     * <p>create mail object.</p>
     * @param collectNameEx [String] collect name for display.
     * @param alertObject [AlertRecord] alert object.
     * @return [AlertMailMgmtVO] alert result.
     */
    private AlertMailMgmtVO buildMailVo(String collectNameEx, AlertRecord alertObject) {
        // Adds the device, display title, collect id, device IP and the collection's acquire judge
        // count to the mail object, and turns off original log display for these mails.
        String deviceName = monitorConfig.getDeviceName();
        AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
        mailVo.setDeviceName(deviceName);
        mailVo.setCollectName(collectNameEx);
        mailVo.setCollectId(monitorConfig.getCollection().getCollectId());
        mailVo.setDeviceIp(monitorConfig.getDeviceIp());
        mailVo.setAcquireJudgeCount(monitorConfig.getCollection());
        mailVo.setOriginalLogDisplay(false);
        return mailVo;
    }

}
